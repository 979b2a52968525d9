/*
 * Builds user documents in which each relevant item contributes its single text field. For each
 * user in the DataModel, a rating at or above getCutValue adds the item ID to the relevant list
 * and, when an item index is set, adds the item's text as well. Lower ratings add the ID to the
 * non-relevant list. Documents go through the IndexWriter, with a commit every 1000 users and
 * another at the end.
 */
package recommender.model;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.mahout.cf.taste.impl.common.LongPrimitiveIterator;
import org.apache.mahout.cf.taste.model.DataModel;
import org.apache.mahout.cf.taste.model.PreferenceArray;

public class LuceneUserGeneric extends LuceneUserAbstract {
	public static enum userFields {
		/**
		 * These names serve as the field names of user documents and as the key for reading an
		 * item's text.
		 */
		id, relevantItems, notRelevantItems, text
	};

	public LuceneUserGeneric(String userDir, RelevantStrategy strategy, float Rmin, DataModel dataModel) throws Exception {
		super(userDir, strategy, Rmin, dataModel);
	}

	public LuceneUserGeneric(String userDir, RelevantStrategy strategy, float Rmin, DataModel dataModel, Similarity sim) throws Exception {
		super(userDir, strategy, Rmin, dataModel, sim);
	}
	
	public LuceneUserGeneric(String userDir, RelevantStrategy strategy, float Rmin, DataModel dataModel, Similarity sim,
			LuceneItemAbstract luceneItem) throws Exception {
		super(userDir, strategy, Rmin, dataModel, sim, luceneItem);
	}

	@Override
	protected void readData(IndexWriter w) throws Exception {
		System.out.println(" - Reading data...");

		int count = 0;
		LongPrimitiveIterator it = dataModel.getUserIDs();
		while (it.hasNext()) {
			Long userId = it.next();
			PreferenceArray ratingUserArray = dataModel.getPreferencesFromUser(userId);
			Float cut = getCutValue(ratingUserArray);

			// slots follow the field order without id: relevant, not relevant, text
			String[] fields = new String[LuceneUserGeneric.userFields.values().length];
			// Four constants give four slots; slot 3 stays null and createDocument never reads it.
			// The first three start empty so that += builds plain text.
			fields[0] = "";
			fields[1] = "";
			fields[2] = "";
			
			for (int i=0; i < ratingUserArray.length(); i++) {
				Float value = ratingUserArray.getValue(i);
				if (value >= cut) {
					String id = String.valueOf(ratingUserArray.getItemID(i));
					fields[0] += id + " ";
					if (luceneItem != null) {
						Document item = luceneItem.getDocById(id);
						// An item absent from the item index adds its ID but no text.
						if (item != null)
							fields[2] += item.get(LuceneUserGeneric.userFields.text.name()) + " ";
					}
				}
				else {
					fields[1] += ratingUserArray.getItemID(i) + " ";
				}
			}
			
			// The text slot is only filled when an item index exists, so otherwise the parent's
			// form writes just the two ID lists.
			if (luceneItem != null)
				w.addDocument(createDocument(userId, fields));
			else
				w.addDocument(createDocument(userId, fields[0], fields[1]));

			count++;
			// Commits in batches of 1000 users.
			if (count % 1000 == 0) {
				System.out.println("  - " + count + " docs.");
				w.commit();
			}
		}

		System.out.println("  - " + count + " docs.");
		// The final commit covers the users after the last full batch.
		w.commit();
	}
	
	@Override
	protected Document createDocument(Long userId, String[] fields) throws Exception {
		Document doc = new Document();
		// f tracks the next slot, so slots 0, 1 and 2 become relevantItems, notRelevantItems and
		// text.
		int f = 0;
		doc.add(new StringField(LuceneUserGeneric.userFields.id.name(), String.valueOf(userId), Field.Store.YES));
		
		if (fields.length > f)
			doc.add(new Field(LuceneUserGeneric.userFields.relevantItems.name(), fields[f++].trim(), customType));
		if (fields.length > f)
			doc.add(new Field(LuceneUserGeneric.userFields.notRelevantItems.name(), fields[f++].trim(), customType));
		
		if (fields.length > f)
			doc.add(new Field(LuceneUserGeneric.userFields.text.name(), fields[f++].trim(), customType));
		
		return doc;
	}
}
