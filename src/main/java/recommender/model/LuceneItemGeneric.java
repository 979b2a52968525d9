/*
 * Indexes a pipe-separated file of ids and free text into Lucene documents with a single text
 * field, then builds queries to find similar items. readData turns each line into a one-element
 * values array for createDocument, commits in batches and calls createIndicators at the end.
 * documentSearchQuery and findCandidates both query the text field. The first works from a stored
 * document and excludes its own id; the second works from raw text.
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
 * Generic CBRS Dataset
 *
 */
public class LuceneItemGeneric extends LuceneItemAbstract {

    public LuceneItemGeneric(String itemDir, int numIndicators, String dataFile, boolean[] searchOptions) throws Exception {
        super(itemDir, numIndicators, dataFile, searchOptions);
    }

    public LuceneItemGeneric(String itemDir, int numIndicators, String dataFile, boolean[] searchOptions, Similarity sim) throws Exception {
        super(itemDir, numIndicators, dataFile, searchOptions, sim);
    }

    /**
     * Expects id|text on each line; anything after a second pipe is ignored, and a missing text
     * becomes an empty string. A blank line throws from nextToken. Commits every 1000 documents,
     * and once more after the loop, so createIndicators sees every document.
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
            String itemText = st.hasMoreTokens() ? st.nextToken().trim() : "";

            String[] values = new String[1];
            values[0] = itemText;

            Document doc = createDocument(itemID, values);

            w.addDocument(doc);

            if ((++count % 1000) == 0) {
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
     * Strips query-syntax characters from the stored text and adds it only when searchOptions[0]
     * is set. Otherwise the query is just the self-exclusion clause.
     */
    @Override
    protected String documentSearchQuery(Document doc, int k) throws IOException, ParseException {
        String id = getId(doc);
        String text = getText(doc).replaceAll("[()!/:'\"*?]", "");

        String query = String.format("-id:%s", id);

        if (searchOptions[0] && !text.isEmpty()) {
            query += String.format(" text:(%s)", text);
        }

        return query;
    }

    /**
     * Stores the id as an untokenized field and the text, after removeStopWords, under the
     * customType settings.
     */
    @Override
    protected Document createDocument(String itemID, String[] values) throws Exception {
        Document doc = new Document();

        // text
        doc.add(new StringField("id", itemID, Field.Store.YES));

        doc.add(new Field("text", removeStopWords(values[0]), customType));

        return doc;
    }

    /**
     * Splits on single spaces, and above 1000 tokens each 1000-token chunk gets its own escaped
     * text clause. The outer bound stops at 1,024,000 tokens, so at most 1024 clauses are built.
     * For example, 1,500,000 tokens give 1024 clauses, and the last 476,000 tokens are dropped.
     */
    @Override
    public ScoreDoc[] findCandidates(String[] values) throws IOException, ParseException {
        String text = values[0];

        String query = "";

        if (text != null && !text.isEmpty()) {
            // When there is more then 1024 terms, Lucene gives error
            // Limit is 1024 terms in a query, otherwise gives: too many boolean clauses
            String[] searchValues = text.split(" ");

            if (searchValues.length > 1000) {
                for (int i = 0; i < Math.min(searchValues.length, 1024000); i += 1000) {
                    String subquery = "";
                    for (int j = i; j < Math.min(i + 1000, searchValues.length); j++) {
                        subquery += searchValues[j] + " ";
                    }
                    query += String.format(" text:(%s)", QueryParser.escape(subquery.trim()));
                }
            } else {
                query += String.format(" text:(%s)", QueryParser.escape(text));
            }
        }

        // Null or empty text yields an empty array without running a search.
        if (query.isEmpty()) {
            return new ScoreDoc[0];
        }

        return search(query, numDocs());
    }

    private String getText(Document doc) {
        return doc.get("text");
    }
    
}
