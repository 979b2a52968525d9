/*
 * Indexes a pipe-separated book catalogue into Lucene and builds similarity queries over five text
 * fields: title, language, category, description and editorial review. readData parses each line
 * and hands the five values to createDocument. It adds each resulting document to the writer and
 * calls createIndicators once every line is committed. documentSearchQuery turns a stored document
 * into a query string that leaves out its own id, with clauses chosen by the searchOptions flags.
 * Those flags use indexes 0 to 4 in the same field order as the values array. findCandidates
 * builds an escaped query from raw values and searches with numDocs() as the hit count.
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
 * BookCrossing database.
 *
 */
public class LuceneItemBC extends LuceneItemAbstract {

    /**
     * Passes all arguments straight to the superclass; the overload below also supplies a
     * Similarity.
     */
    public LuceneItemBC(String itemDir, int numIndicators, String dataFile, boolean[] searchOptions) throws Exception {
        super(itemDir, numIndicators, dataFile, searchOptions);
    }

    public LuceneItemBC(String itemDir, int numIndicators, String dataFile, boolean[] searchOptions, Similarity sim) throws Exception {
        super(itemDir, numIndicators, dataFile, searchOptions, sim);
    }
    
    /**
     * Reads dataFile line by line, expecting
     * id|title|language|category|description|editorialReview. StringTokenizer skips empty tokens,
     * so two adjacent pipes collapse and later fields shift one slot left. Missing trailing fields
     * become empty strings. A blank line has no token at all, so nextToken throws.
     */
    @Override
    protected void readData(IndexWriter w) throws Exception {
        System.out.println(" - Reading data...");

        String line;
        BufferedReader br = new BufferedReader(new FileReader(dataFile));
        int count = 0;
        while ((line = br.readLine()) != null) {
            StringTokenizer st = new StringTokenizer(line, "|");
            String itemID = st.nextToken();
            String itemTitle = st.hasMoreTokens() ? st.nextToken().trim() : "";
            String itemLanguage = st.hasMoreTokens() ? st.nextToken().trim() : "";
            String itemCategory = st.hasMoreTokens() ? st.nextToken().trim() : "";
            String itemDescription = st.hasMoreTokens() ? st.nextToken().trim() : "";
            String itemEditorialReview = st.hasMoreTokens() ? st.nextToken().trim() : "";

            // A language value with an underscore is only reported on stderr; the record is still
            // indexed with that value.
            if (itemLanguage.contains("_")) {
                System.err.println("*** Error reading: " + line);
            }

            // Semicolons in the category become spaces so the category list reads as
            // space-separated words. The array order here is the index order that createDocument
            // and findCandidates rely on.
            String[] values = {itemTitle, itemLanguage, itemCategory.replace(";", " "), itemDescription, itemEditorialReview};
            Document doc = createDocument(itemID, values);

            w.addDocument(doc);

            // Commits after the 10,000th, 20,000th and so on; the commit after the loop covers the
            // remainder, so createIndicators runs only once every document is committed.
            if ((++count % 10000) == 0) {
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
     * Builds the query text for an existing document. Nothing is escaped, but the query-syntax
     * characters ( ) ! / : ' " * ? are removed from title, description and editorial review.
     * Language and category are used exactly as stored.
     */
    @Override
    protected String documentSearchQuery(Document doc, int k) throws IOException, ParseException {
        String id = getId(doc);
        String title = getTitle(doc).replaceAll("[()!/:'\"*?]", "");
        String language = getLanguage(doc);
        String category = getCategory(doc);
        String description = getDescription(doc).replaceAll("[()!/:'\"*?]", "");
        String editorialReview = getEditorialReview(doc).replaceAll("[()!/:'\"*?]", "");

        // The prohibited id clause keeps the document out of its own results. Every other clause
        // is optional, so with all flags off or all fields empty the query holds only this
        // exclusion.
        String query = String.format("-id:%s", id);

        if (searchOptions[0] && !title.isEmpty()) {
            query += String.format(" title:(%s)", title);
        }
        if (searchOptions[1] && !language.isEmpty()) {
            query += String.format(" language:(%s)", language);
        }
        if (searchOptions[2] && !category.isEmpty()) {
            query += String.format(" category:(%s)", category);
        }
        if (searchOptions[3] && !description.isEmpty()) {
            query += String.format(" description:(%s)", description);
        }
        if (searchOptions[4] && !editorialReview.isEmpty()) {
            query += String.format(" editorialReview:(%s)", editorialReview);
        }

        return query;
    }

    /**
     * Builds one document with the id as an untokenized, stored StringField. Each of values[0] to
     * values[4] is passed through removeStopWords and added with the shared customType settings.
     * values must therefore hold at least five entries.
     */
    @Override
    protected Document createDocument(String itemID, String[] values) throws Exception {
        Document doc = new Document();

        // title, language, category, description, editorialReview
        doc.add(new StringField("id", itemID, Field.Store.YES));

        doc.add(new Field("title", removeStopWords(values[0]), customType));
        doc.add(new Field("language", removeStopWords(values[1]), customType));
        doc.add(new Field("category", removeStopWords(values[2]), customType));
        doc.add(new Field("description", removeStopWords(values[3]), customType));
        doc.add(new Field("editorialReview", removeStopWords(values[4]), customType));

        return doc;
    }

    /**
     * Builds a query from raw values in the order title, language, category, description,
     * editorial review, skipping null or empty entries. Text is escaped with QueryParser.escape
     * rather than stripped, so special characters are matched literally instead of being dropped.
     */
    @Override
    public ScoreDoc[] findCandidates(String[] values) throws IOException, ParseException {
        String title = values[0];
        String language = values[1];
        String category = values[2];
        String description = values[3];
        String editorialReview = values[4];

        String query = "";

        if (title != null && !title.isEmpty()) {
            // When there is more then 1024 terms, Lucene gives error
            // Limit is 1024 terms in a query, otherwise gives: too many boolean clauses
            String[] searchValues = title.split(" ");

            // Above 1000 space-separated tokens, the value is cut into chunks of 1000, and each
            // chunk becomes its own title clause. For example, 2,500 tokens give clauses of 1000,
            // 1000 and 500 tokens. Consecutive spaces produce empty tokens that still count toward
            // a chunk.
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

        // Language, category, description and editorial review repeat the same chunking as title,
        // each under its own field name.
        if (language != null && !language.isEmpty()) {
            String[] searchValues = language.split(" ");

            if (searchValues.length > 1000) {
                for (int i = 0; i < searchValues.length; i += 1000) {
                    String subquery = "";
                    for (int j = i; j < Math.min(i + 1000, searchValues.length); j++) {
                        subquery += searchValues[j] + " ";
                    }
                    query += String.format(" language:(%s)", QueryParser.escape(subquery.trim()));
                }
            } else {
                query += String.format(" language:(%s)", QueryParser.escape(language));
            }
        }

        if (category != null && !category.isEmpty()) {
            String[] searchValues = category.split(" ");

            if (searchValues.length > 1000) {
                for (int i = 0; i < searchValues.length; i += 1000) {
                    String subquery = "";
                    for (int j = i; j < Math.min(i + 1000, searchValues.length); j++) {
                        subquery += searchValues[j] + " ";
                    }
                    query += String.format(" category:(%s)", QueryParser.escape(subquery.trim()));
                }
            } else {
                query += String.format(" category:(%s)", QueryParser.escape(category));
            }
        }

        if (description != null && !description.isEmpty()) {
            String[] searchValues = description.split(" ");

            if (searchValues.length > 1000) {
                for (int i = 0; i < searchValues.length; i += 1000) {
                    String subquery = "";
                    for (int j = i; j < Math.min(i + 1000, searchValues.length); j++) {
                        subquery += searchValues[j] + " ";
                    }
                    query += String.format(" description:(%s)", QueryParser.escape(subquery.trim()));
                }
            } else {
                query += String.format(" description:(%s)", QueryParser.escape(description));
            }
        }

        if (editorialReview != null && !editorialReview.isEmpty()) {
            String[] searchValues = editorialReview.split(" ");

            if (searchValues.length > 1000) {
                for (int i = 0; i < searchValues.length; i += 1000) {
                    String subquery = "";
                    for (int j = i; j < Math.min(i + 1000, searchValues.length); j++) {
                        subquery += searchValues[j] + " ";
                    }
                    query += String.format(" editorialReview:(%s)", QueryParser.escape(subquery.trim()));
                }
            } else {
                query += String.format(" editorialReview:(%s)", QueryParser.escape(editorialReview));
            }
        }

        // With every value null or empty no clause exists, so an empty array is returned and no
        // search runs.
        if (query.isEmpty()) {
            return new ScoreDoc[0];
        }

        return search(query, numDocs());
    }

    /**
     * These getters read stored values by field name. documentSearchQuery calls replaceAll on
     * title, description and editorial review, so a document lacking one of them throws
     * NullPointerException there.
     */
    private String getTitle(Document doc) {
        return doc.get("title");
    }

    private String getLanguage(Document doc) {
        return doc.get("language");
    }

    private String getCategory(Document doc) {
        return doc.get("category");
    }

    private String getDescription(Document doc) {
        return doc.get("description");
    }

    private String getEditorialReview(Document doc) {
        return doc.get("editorialReview");
    }
    
}
