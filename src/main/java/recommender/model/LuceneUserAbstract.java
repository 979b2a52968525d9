/*
 * Turns each user's ratings from a Mahout DataModel into a Lucene document. The document lists, as
 * space-separated item IDs, the items rated at or above a per-user cut and the items rated below
 * it. Subclasses implement readData to walk the users, call getCutValue to split each user's
 * ratings, and build each document with one of the createDocument forms. The lookup methods then
 * read the stored id and item lists back, finding a user through the parent's getDocById.
 */
package recommender.model;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.mahout.cf.taste.model.DataModel;
import org.apache.mahout.cf.taste.model.PreferenceArray;

public abstract class LuceneUserAbstract extends ContentHandler {
	/**
	 * Selects how getCutValue derives the relevance cut from a user's ratings.
	 */
	public static enum RelevantStrategy {
		Rmin, K, MEAN,
	};
	
	private RelevantStrategy strategy;
	/**
	 * Used as the fixed cut under Rmin and, cast to int, as the rank under K; MEAN ignores it.
	 */
	private float Rmin;

	protected DataModel dataModel;
	/**
	 * Optional item index; while it is null, subclasses write only the two item-ID lists.
	 */
	protected LuceneItemAbstract luceneItem; 
	
	public LuceneUserAbstract(String userDir, RelevantStrategy strategy, float Rmin, DataModel dataModel) throws Exception {
		super(userDir);
		
		this.strategy = strategy;
		this.Rmin = Rmin;
		
		this.dataModel = dataModel;
		this.luceneItem = null;
	}
	
	public LuceneUserAbstract(String userDir, RelevantStrategy strategy, float Rmin, DataModel dataModel, Similarity sim) throws Exception {
		super(userDir, sim);
		
		this.strategy = strategy;
		this.Rmin = Rmin;
		
		this.dataModel = dataModel;
		this.luceneItem = null;
	}
	
	public LuceneUserAbstract(String userDir, RelevantStrategy strategy, float Rmin, DataModel dataModel, Similarity sim,
			LuceneItemAbstract luceneItem) throws Exception {
		super(userDir, sim);
		
		this.strategy = strategy;
		this.Rmin = Rmin;
	
		this.dataModel = dataModel;
		this.luceneItem = luceneItem;
	}

	@Override
	protected abstract void readData(IndexWriter w) throws Exception;
	
	/**
	 * Returns the threshold a rating must reach (compared with >=) to count as relevant.
	 */
	protected Float getCutValue(PreferenceArray ratingUserArray) {
		switch (strategy) {
			//single Rmin
			case Rmin:
			return Rmin;
			
			//rating of the K-th most relevant item to the user
			case K:
			// Sorts the caller's array in place, highest first, so the subclasses later walk the
			// ratings in that order. Example: ratings 5,3,4,2 with Rmin 2 become 5,4,3,2, and
			// index min(2,4)-1 = 1 gives 4. With Rmin 10 the index is min(10,4)-1 = 3, which gives
			// the lowest value, 2.
			ratingUserArray.sortByValueReversed();
			return ratingUserArray.getValue(Math.min((int) Rmin, ratingUserArray.length())-1);
			
			//mean of the user's ratings
			case MEAN:
			// Example: ratings 4 and 2 give a mean of 3, so with >= the 4 is relevant and the 2 is
			// not.
			Float mean = 0F;
			for (int i=0; i < ratingUserArray.length(); i++)
				mean += ratingUserArray.getValue(i);
			return mean/ratingUserArray.length();
		}
		
		return null;
	}

	/**
	 * trim removes the trailing space left by the subclasses' "id " appends; the id goes in as a
	 * StringField, so it is stored as one exact term.
	 */
	protected Document createDocument(Long userId, String relevantItems, String notRelevantItems) {
		Document doc = new Document();
		doc.add(new StringField("id", String.valueOf(userId), Field.Store.YES));
		doc.add(new Field("relevantItems", relevantItems.trim(), customType));
		doc.add(new Field("notRelevantItems", notRelevantItems.trim(), customType));
		return doc;
	}
	
	protected abstract Document createDocument(Long userId, String[] fields) throws Exception;
	
	public void listAllDocs() throws IOException {
		IndexReader reader = DirectoryReader.open(index);
		System.out.println(" - Listing all Users (" + reader.numDocs() + "):");
		// Walks document numbers 0 to numDocs-1 and prints each user's id and relevant item list.
		for (int i = 0; i < reader.numDocs(); i++) {
			Document doc = reader.document(i);
			System.out.println(String.format("\t%s|%s", getId(doc), getRelevantItems(doc)));
		}
		reader.close();
	}
	
	protected String getId(Document doc) {
		return doc.get("id");
	}
	
	protected String getRelevantItems(Document doc) {
		return doc.get("relevantItems");
	}
	
	public String getRelevantItems(String id) throws ParseException, IOException {
		Document doc = getDocById(id);
		// An unknown id yields an empty string rather than null.
		return doc == null ? "" : doc.get("relevantItems");
	}
	
	protected String getNotRelevantItems(Document doc) {
		return doc.get("notRelevantItems");
	}
	
	public String getNotRelevantItems(String id) throws ParseException, IOException {
		Document doc = getDocById(id);
		return doc.get("notRelevantItems");
	}
}
