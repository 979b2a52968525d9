/*
 * Indexes a pipe-separated movie file into Lucene documents with title, genre and plot fields,
 * then builds similarity queries over them. readData parses each line and strips a trailing
 * four-digit year from the title. It passes the three values to createDocument and calls
 * createIndicators after the final commit. documentSearchQuery builds an unescaped query with
 * syntax characters removed from a stored document, excluding its own id. Its searchOptions
 * indexes 0 to 2 select title, genre and plot. findCandidates builds an escaped query from raw
 * values and searches with numDocs() as the hit count.
 */
package recommender.model;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.similarities.Similarity;

/**
 * Movielens database.
 *
 */
public class LuceneItemML extends LuceneItemAbstract {

    public LuceneItemML(String itemDir, int numIndicators, String dataFile, boolean[] searchOptions) throws Exception {
        super(itemDir, numIndicators, dataFile, searchOptions);
    }

    public LuceneItemML(String itemDir, int numIndicators, String dataFile, boolean[] searchOptions, Similarity sim) throws Exception {
        super(itemDir, numIndicators, dataFile, searchOptions, sim);
    }

    /**
     * Expects id|title|genre|plot on each line. The title is mandatory: a line holding only an id
     * throws from nextToken, while genre and plot default to empty strings. StringTokenizer skips
     * empty tokens, so an empty genre between two pipes shifts the plot into the genre slot.
     */
    @Override
    protected void readData(IndexWriter w) throws Exception {
        System.out.println(" - Reading data...");

        String line;
        BufferedReader br = new BufferedReader(new FileReader(dataFile));

        int count = 0;
        while ((line = br.readLine()) != null) {
            StringTokenizer st = new StringTokenizer(line, "|");
            String itemID = st.nextToken().trim();
            // The title is trimmed before the year is removed, so "Night Train (1995)" becomes
            // "Night Train". A title like "Night Train (95)" is left unchanged because exactly
            // four digits are required.
            String itemTitle = st.nextToken().trim();
            // Drops the trailing " (yyyy)" year suffix
            itemTitle = itemTitle.replaceFirst(" \\(\\d{4}\\)$", "");
            String itemGenre = st.hasMoreTokens() ? st.nextToken().trim() : "";
            String itemPlot = st.hasMoreTokens() ? st.nextToken().trim() : "";

            String[] values = {itemTitle, itemGenre, itemPlot};
            Document doc = createDocument(itemID, values);

            w.addDocument(doc);
            // count is incremented before the check, so commits land after the 1000th, 2000th and
            // later documents. The post-loop commit covers whatever is left.
            count++;

            if (count % 1000 == 0) {
                System.out.println("  - " + count + " docs.");
                w.commit();
            }
        }
        br.close();

        System.out.println("  - " + count + " docs.");
        w.commit();

        createIndicators(w);
    }

    /**
     * Title and plot have query-syntax characters removed, while genre is used as stored. Each
     * field is added only when its flag is set and its value is non-empty.
     */
    @Override
    protected String documentSearchQuery(Document doc, int k) throws IOException, ParseException {
        String id = getId(doc);
        String title = getTitle(doc).replaceAll("[()!/:'\"*?]", "");
        String genre = getGenre(doc);
        String plot = getPlot(doc).replaceAll("[()!/:'\"*?]", "");

        String query = String.format("-id:%s", id);

        if (searchOptions[0] && !title.isEmpty()) {
            query += String.format(" title:(%s)", title);
        }
        if (searchOptions[1] && !genre.isEmpty()) {
            query += String.format(" genre:(%s)", genre);
        }
        if (searchOptions[2] && !plot.isEmpty()) {
            query += String.format(" plot:(%s)", plot);
        }

        return query;
    }

    /**
     * values must hold title, genre and plot at indexes 0 to 2. Each is run through
     * removeStopWords and indexed with customType, while the id stays an untokenized, stored
     * field.
     */
    @Override
    protected Document createDocument(String itemID, String[] values) throws Exception {
        Document doc = new Document();

        // title, genre, plot
        doc.add(new StringField("id", itemID, Field.Store.YES));

        doc.add(new Field("title", removeStopWords(values[0]), customType));
        doc.add(new Field("genre", removeStopWords(values[1]), customType));
        doc.add(new Field("plot", removeStopWords(values[2]), customType));

        return doc;
    }

    /**
     * Null or empty values are skipped, and each remaining value is split on single spaces. Above
     * 1000 tokens a value becomes several clauses of the same field, one per 1000-token chunk,
     * each escaped with QueryParser.escape. For example, a 3,001-token plot gives four plot
     * clauses, the last holding one token.
     */
    @Override
    public ScoreDoc[] findCandidates(String[] values) throws IOException, ParseException {
        String title = values[0];
        String genre = values[1];
        String plot = values[2];

        String query = "";

        if (title != null && !title.isEmpty()) {
            // When there is more then 1024 terms, Lucene gives error 
            // Limit is 1024 terms in a query, otherwise gives: too many boolean clauses
            String[] searchValues = title.split(" ");

            if (searchValues.length > 1000) {
                for (int i = 0; i < searchValues.length; i += 1000) {
                    String subquery = "";
                    for (int j = i; j < Math.min(i + 1000, searchValues.length); j++) {
                        subquery += searchValues[j] + " ";
                    }
                    query += String.format(" title:(%s)", QueryParser.escape(subquery.trim()));
                }
            } else {
                query += String.format(" title:(%s)", QueryParser.escape(title));
            }
        }

        // Genre follows the same chunking as title, under the genre field name.
        if (genre != null && !genre.isEmpty()) {
            String[] searchValues = genre.split(" ");

            if (searchValues.length > 1000) {
                for (int i = 0; i < searchValues.length; i += 1000) {
                    String subquery = "";
                    for (int j = i; j < Math.min(i + 1000, searchValues.length); j++) {
                        subquery += searchValues[j] + " ";
                    }
                    query += String.format(" genre:(%s)", QueryParser.escape(subquery.trim()));
                }
            } else {
                query += String.format(" genre:(%s)", QueryParser.escape(genre));
            }
        }

        // Plot follows the same chunking as title, under the plot field name.
        if (plot != null && !plot.isEmpty()) {
            String[] searchValues = plot.split(" ");

            if (searchValues.length > 1000) {
                for (int i = 0; i < searchValues.length; i += 1000) {
                    String subquery = "";
                    for (int j = i; j < Math.min(i + 1000, searchValues.length); j++) {
                        subquery += searchValues[j] + " ";
                    }
                    query += String.format(" plot:(%s)", QueryParser.escape(subquery.trim()));
                }
            } else {
                query += String.format(" plot:(%s)", QueryParser.escape(plot));
            }
        }

        // When no clause was built there is nothing to search, so an empty array is returned.
        if (query.isEmpty()) {
            return new ScoreDoc[0];
        }

        return search(query, numDocs());
    }

    /**
     * These getters return stored values by field name. documentSearchQuery calls replaceAll on
     * title and plot, so a document without them throws NullPointerException.
     */
    private String getTitle(Document doc) {
        return doc.get("title");
    }

    private String getGenre(Document doc) {
        return doc.get("genre");
    }

    private String getPlot(Document doc) {
        return doc.get("plot");
    }
    
}
