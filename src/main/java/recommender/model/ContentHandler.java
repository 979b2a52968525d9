package recommender.model;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.FileSystems;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.SlowCompositeReaderWrapper;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.mahout.cf.taste.common.TasteException;
import org.tartarus.snowball.ext.PorterStemmer;

/**
 * Base for an index of entities. Subclasses fill it in readData through the writer that index()
 * passes, and the same analyzer and similarity serve both indexing and querying.
 */
public abstract class ContentHandler {

	// The Lucene index.
	protected Directory index;
	
	// Lucene objects (Analyzer, IndexWriterConfig, QueryParser, ...)
	protected Analyzer analyzer;
	protected FieldType customType;
	protected QueryParser qp;
	protected Similarity sim;
	
	protected IndexSearcher searcher;

	// To read the subclass data.
	protected abstract void readData(IndexWriter writer) throws IOException, ParseException, TasteException, Exception;
	
	public ContentHandler(String itemDir) throws IOException {
		
		// Initializing Lucene objects
		analyzer = new EnglishAnalyzer();
				        
		// This is the folder where the index will be saved
		// If itemDir is null or empty, we will use RAM
		if (itemDir!=null && !itemDir.equals("") && !itemDir.isEmpty()) {
			// Will create the folder, if not exists
			File diretorio = new File(itemDir);
			if (!diretorio.exists()) {
				diretorio.mkdirs();
			}
			index = FSDirectory.open(FileSystems.getDefault().getPath(itemDir)); 
		} else {
			index = new RAMDirectory();
		}
				
        // The FieldType is a schema for a field type in a document
		customType = new FieldType();
		// printTFIDF reads the term vectors back, and without them getTermVector returns null.
		// Storing the values is what lets doc.get return them.
		customType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
		customType.setStored(true);
		customType.setStoreTermVectors(true);
		
		// The QueryParser use the analyzer to break the query in tokens,
		// and use it in the treated fields
		qp = new QueryParser("", analyzer);
		
		// Default Similarity
		sim = new DefaultSimilarity();
	}
	
	/**
	 * Unlike the other constructor, this one tokenizes with StandardAnalyzer, so there is no
	 * stemming or English stop-word removal. It scores with the given similarity.
	 */
	public ContentHandler(String itemDir, Similarity sim) throws IOException {
		// Initializing Lucene objects
		analyzer = new StandardAnalyzer();
				        
		// This is the folder where the index will be saved
		// If itemDir is null or empty, we will use RAM
		if (itemDir!=null && !itemDir.equals("") && !itemDir.isEmpty()) {
			// Will create the folder, if not exists
			File diretorio = new File(itemDir);
			if (!diretorio.exists()) {
				diretorio.mkdirs();
			}
			index = FSDirectory.open(FileSystems.getDefault().getPath(itemDir)); 
		} else {
			index = new RAMDirectory();
		}
				
        // The FieldType is a schema for a field type in a document
		customType = new FieldType();
		customType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
		customType.setStored(true);
		customType.setStoreTermVectors(true);
		
		// The QueryParser use the analyzer to break the query in tokens,
		// and use it in the treated fields
		qp = new QueryParser("", analyzer);
		
		this.sim = sim;
	}
	
	// Index Entities (Items or Users) metadata.
	public void index() throws Exception {
        IndexWriterConfig config = new IndexWriterConfig(analyzer);
        config.setSimilarity(sim);
        IndexWriter w = new IndexWriter(index, config);
		
		// Cleaning up!
		System.out.println(" - Cleaning index...");
		// Every call rebuilds the index from scratch. The commit also leaves a committed, empty
		// index in a fresh directory, so readers opened while readData runs can find one.
		w.deleteAll();
		w.commit();
		
		readData(w);
		
		w.close();
	}
	
	// Removes stop words and stems the remaining tokens
	protected String removeStopWords(String text) throws Exception {
		Analyzer analyzer =
				new EnglishAnalyzer();
		  TokenStream ts = analyzer.tokenStream("myfield", new StringReader(text));
		  // The Analyzer class will construct the Tokenizer, TokenFilter(s), and CharFilter(s),
		  //   and pass the resulting Reader to the Tokenizer.
		  CharTermAttribute termAtt = ts.addAttribute(CharTermAttribute.class);
		  
		  // EnglishAnalyzer already stems its tokens, and this runs a second stemming pass over
		  // each one. Empty input yields "".
		  PorterStemmer stemmer = new PorterStemmer();
		  String result = "";
		  
		  try {
		    ts.reset(); // Resets this stream to the beginning. (Required)
		    while (ts.incrementToken()) {
		      stemmer.setCurrent(termAtt.toString());
		      stemmer.stem();
		      result += stemmer.getCurrent() + " ";
		    }
		    ts.end();   // Perform end-of-stream operations, e.g. set the final offset.
		  }
		  finally {
		    ts.close(); // Release resources associated with this stream.
		  	analyzer.close();
		  }
		
		return result.trim();
	}
	
	public ScoreDoc[] search(String query, int hitsPerPage) throws IOException, ParseException {
		
		// Opens a new reader on each call so results reflect the latest commit, and closes the old
		// one first. ScoreDoc ids are therefore valid only until the next search.
		if (searcher != null) searcher.getIndexReader().close();
		searcher = new IndexSearcher(DirectoryReader.open(index));  
		searcher.setSimilarity(sim);
			
		// The default field is empty, so every query term needs an explicit field, such as id:.
		Query q = qp.parse(query);
		// hitsPerPage must be at least 1.
		TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage); 
		
		searcher.search(q, collector);
		return collector.topDocs().scoreDocs;
	}
	
	// Number of indexed docs (Items or Users)
	public int numDocs() throws IOException {
		IndexReader reader = DirectoryReader.open(index);
		int numDocs = reader.numDocs();
		reader.close();
		return numDocs;
	}
	

	// Return a Lucene Document, given the value of its 'id' field
	public Document getDocById(String id) throws ParseException, IOException { 
			Document doc = null;
			// The id goes through the query parser, so it must be a single term with no query
			// syntax.
			String query = "id:" + id;
			ScoreDoc[] scoreDocs = search(query, 1);
			if (scoreDocs.length>0) {
				doc = searcher.doc(scoreDocs[0].doc);
			}
			return doc;
	}
	
	// Return a Lucene Document, given its uid
	// uid is the internal Lucene doc id
	public Document getDocById(int id) throws ParseException, IOException {
		// Needs a prior search, because the id is resolved against that search's reader.
		return searcher.doc(id);
	}
	
	// Closes the index
	public void close() throws IOException {
		if (searcher != null) searcher.getIndexReader().close();
		index.close();
	}
	
	// Exibe o dicionário da base
	public void printDictionaryCache(String field) throws IOException {
		IndexReader reader = DirectoryReader.open(index);
		
		Terms allTerms = SlowCompositeReaderWrapper.wrap(reader).terms(field);
		BytesRef bytesTerm = null;
		
		TermsEnum allTermsIterator = allTerms.iterator();
		while ((bytesTerm = allTermsIterator.next()) != null) {
			Term termInstance = new Term(field, bytesTerm);
			
			long totalTF = reader.totalTermFreq(termInstance);
			long DF = reader.docFreq(termInstance);
			System.out.println("TTF: " + totalTF + "\tDF: " + DF + "\t" + termInstance.text());
		}
		
		reader.close();
	}
	
	// Prints the TF.IDF of each term of a document field
	public void printTFIDF(int docId, String field) throws IOException {
		// Only available with DefaultSimilarity
		if (!(this.sim instanceof DefaultSimilarity)) return;

		IndexReader reader = DirectoryReader.open(index);

		Terms docTerms = reader.getTermVector(docId, field); 
		TermsEnum docTermIterator = docTerms.iterator();
		BytesRef bytesTerm;

		while ((bytesTerm = docTermIterator.next()) != null) {
			Term termInstance = new Term(field, bytesTerm);

			// A term vector covers one document, so its postings hold only that doc. nextDoc moves
			// onto it before freq is read.
			PostingsEnum postings = docTermIterator.postings(MultiFields.getLiveDocs(reader), null);
			postings.nextDoc();
			int termFreq = postings.freq();

			long docFreq = reader.docFreq(termInstance);
			
			// With DefaultSimilarity, idf = 1 + ln(numDocs/(docFreq+1)) and tf = sqrt(freq). For
			// freq 4, docFreq 2 and numDocs 9, that gives tf 2, idf ≈ 2.10 and TF.IDF ≈ 4.20.
			float idf = ((DefaultSimilarity)this.sim).idf(docFreq, reader.numDocs());
			float tf = ((DefaultSimilarity)this.sim).tf(termFreq);
			
			// Pads or cuts the term to 16 characters so the columns line up.
			String strFor = (termInstance.text() + "                            ").substring(0,16);
			
			System.out.println(strFor+"\tTF.IDF= " + tf*idf + " [TF= "+tf+" / IDF= "+idf+"]");
		}
		reader.close();

	}
}
