/*
 * Builds an item index whose documents gain an "indicator" field listing the ids of their most
 * similar items, then answers recommendation queries against that field. Subclasses index the
 * items in readData and may call createIndicators, which uses their documentSearchQuery to find
 * each item's neighbours through the inherited search. findSimilar and findCandidates turn id
 * lists into query strings over the id and indicator fields. Each search replaces the shared
 * searcher, so a hit's document must be read before the next search.
 */
package recommender.model;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.similarities.Similarity;

public abstract class LuceneItemAbstract extends ContentHandler {
	
	private int numIndicators;
	protected String dataFile;
	protected boolean[] searchOptions;
		
	public LuceneItemAbstract(String itemDir, int numIndicators, String dataFile, boolean[] searchOptions) throws Exception {
		super(itemDir);
		
		// Only this constructor checks that searchOptions holds exactly three flags; any other
		// length stops construction.
		if (searchOptions.length!=3) throw new Exception("Invalid number of searchOptions.");
		this.numIndicators = numIndicators;
		this.dataFile = dataFile;
		this.searchOptions = searchOptions;
	}
	
	public LuceneItemAbstract(String itemDir, int numIndicators, String dataFile, boolean[] searchOptions, Similarity sim) throws Exception {
		super(itemDir, sim);
		this.numIndicators = numIndicators;
		this.dataFile = dataFile;
		this.searchOptions = searchOptions;
	}
	
	@Override
	protected abstract void readData(IndexWriter w) throws Exception;
	
	protected void createIndicators(IndexWriter w) throws IOException, ParseException {
		// Não indexar indicadores
		if (this.numIndicators<=0) return;
		
		System.out.println(" - Indexing indicators data...");
		// The reader is opened once, so the loop reads the documents as last committed, not the
		// updates made through w.
		IndexReader reader = DirectoryReader.open(index);
		int count=0;
		for(int i=0; i<reader.numDocs(); i++) {
			Document doc = reader.document(i);
			String queryStr = this.documentSearchQuery(doc,this.numIndicators);
			// Asks for as many neighbours as numIndicators; search also swaps this.searcher, which
			// the loop below relies on.
			ScoreDoc[] scoreDocs = this.search(queryStr, this.numIndicators);
			String indicator = "";
			for (ScoreDoc scoreDoc : scoreDocs) {
				Document aSimilar = this.searcher.doc(scoreDoc.doc);
				indicator += this.getId(aSimilar) + " ";
			}

			// The stored document gets the extra field and then replaces, through the id term, the
			// indexed document with the same id.
			this.updateDocument(doc,indicator);

			w.updateDocument(new Term("id", this.getId(doc)), doc);
			
			count++;
			// Commits every 1000 documents, e.g. after 1000 and 2000; the commit after the loop
			// covers the remainder.
			if ((count % 1000)==0) {
				System.out.println("  - "+ count+ " docs.");
				w.commit();
			}
		}
		System.out.println("  - "+ count+ " docs.");
		w.commit();
		reader.close();
	}
	
	protected abstract String documentSearchQuery(Document doc, int numRelevants) throws IOException, ParseException;
	
	//Criar documento
	protected abstract Document createDocument(String id, String[] values) throws Exception;
	
	// Preenche o campo [indicator] do documento.
	private  void updateDocument(Document doc, String indicator) {
		FieldType type = new FieldType();
		type.setIndexOptions(IndexOptions.DOCS_AND_FREQS);
		type.setStored(true);
		type.setStoreTermVectors(true);
		
		doc.add(new Field("indicator",indicator, type));
	}
	
	public long[] findSimilar(String relevantItems, String notRelevantItems,int k) throws IOException, ParseException {
		String query="";

		// Create a query to get indexed docs
		if (!notRelevantItems.isEmpty()) {
			// With relevantItems "3 7" and notRelevantItems "5", the query becomes " -id:(5)
			// -id:(3 7) indicator:(3 7)", so all listed items are excluded and hits are items
			// whose indicator names 3 or 7.
			query += String.format(" -id:(%s)", notRelevantItems);
		}
		if (!relevantItems.isEmpty())  {
			query += String.format(" -id:(%s) indicator:(%s)", relevantItems, relevantItems);
		}
		
		// Return similar items
		ScoreDoc[] scoreDocs = this.search(query, k);
		long[] result = new long[scoreDocs.length];
		for (int count=0; count<scoreDocs.length; count++) {
			Document doc = searcher.doc(scoreDocs[count].doc);
			// Every hit's id must parse as a long, or parseLong throws.
			result[count] = Long.parseLong(this.getId(doc));
		}
		return result;
	}
	
	public ScoreDoc[] findCandidates(String userProfile) throws IOException, ParseException {
		// Seleciona todos os indexados
		int numDocs = this.numDocs();
		
		// Create a query to find candidates
		// If a userProfile is not defined, no candidates are returned
		String query="";
		if (!userProfile.isEmpty()) {
			query += String.format(" indicator:(%s)", userProfile);
		}
		if (query.isEmpty()) return new ScoreDoc[0];

		// Using the document count as the hit limit lets every matching document come back, ranked
		// by score.
		return this.search(query, numDocs);
	}
	
	public abstract ScoreDoc[] findCandidates(String[] recommendableItems) throws IOException, ParseException;
	
	public void listAllDocs() throws IOException {
		IndexReader reader = DirectoryReader.open(index);
		System.out.println(" - Listing all Items (" + reader.numDocs()+"):");
		for(int i=0; i<reader.numDocs(); i++) {
	         Document doc = reader.document(i);
	         System.out.println( String.format("\t%s", this.getId(doc)) );
		}
		reader.close();
	}

	// Retorna o ID do documento. ID contem o id do item
	protected String getId(Document doc) {
		// Returns null when the document has no stored id field.
		return doc.get("id");
	}
	
	protected String getIndicator(Document doc) {
		return doc.get("indicator");
	}
}
