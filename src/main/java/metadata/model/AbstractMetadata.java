/*
 * Gives each Lucene document one numeric score by averaging per-field measures from
 * calculateFieldMeasure, and tracks the lowest and highest score for later scaling to [0,1].
 * Before scoring, the calculateMeasures variants split the selected fields of every main-reader
 * document into per-field token counts, once per instance. When a targets reader is passed, its
 * documents are tokenized too and are the ones scored. Scores either stay in memory for normalize
 * and Save or are written straight to a semicolon-separated file. The string-to-number id map is
 * static and shared by all instances.
 */
package metadata.model;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;

public abstract class AbstractMetadata implements Metadata {

	/**
	 * possible versions
	 */
	public enum Versions {
		LCDE, LCD, LCE, LC, TGP, GP, G, C
	}

	/**
	 * possible fields
	 */
	public enum Fields {
		/**
		 * Every stored field name in an indexed document must match one of these constants
		 * exactly, because calculateDocMeasure and processTokens pass each name to Fields.valueOf,
		 * which throws IllegalArgumentException for any other name.
		 */
		id, title, language,
		category,
		description,
		editorialReview,
		content,
		genre,
		plot,

		normAB, vectorNorm, relevantItems, notRelevantItems,
	}

	protected static final String ID = "id";

	/**
	 * main reader
	 */
	protected IndexReader reader;

	/**
	 * metadata values by document id
	 */
	private HashMap<Long, Double> values;

	/**
	 * min value found
	 */
	private double minValue;

	/**
	 * max value found
	 */
	private double maxValue;

	/**
	 * fields to consider
	 */
	protected HashSet<Fields> fields;

	/**
	 * sequential numeric ids assigned to the documents' string ids
	 */
	protected static HashMap<String, Long> docsIds = new HashMap<String, Long>();
	/**
	 * Returns the number already given to a string id, or else the current map size, so ids run 0,
	 * 1, 2 in first-seen order; for "a", "b", "a" it returns 0, 1, 0.
	 */
	protected long getDocId(String id) {
		long docId = docsIds.size();
		if(docsIds.containsKey(id)) {
			docId = docsIds.get(id);
		} else {
			docsIds.put(id,docId);
		}
		return docId;
	}


	/**
	 * content tokens by document and field
	 */
	protected HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> documentFieldContentTokens = null;
	public HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> getDocumentFieldContentTokens() {return documentFieldContentTokens;}
	public void setDocumentFieldContentTokens(HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> documentFieldContentTokens) {this.documentFieldContentTokens = documentFieldContentTokens;}

	/**
	 * content tokens by document and field
	 */
	protected HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> targetFieldContentTokens = null;
	/**
	 * Stays null unless a targets reader is tokenized or a map is set here; while it is non-null
	 * the pair cache is bypassed.
	 */
	public HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> getTargetFieldContentTokens() {return targetFieldContentTokens;}
	public void setTargetFieldContentTokens(HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> targetFieldContentTokens) {this.targetFieldContentTokens = targetFieldContentTokens;}

	/**
	 * cache of values calculated in previous document.
	 */
	protected HashMap<Fields, HashMap<String, Double>> fieldCache;


	/**
	 * @param reader
	 * @param fields
	 */
	public AbstractMetadata(IndexReader reader, HashSet<Fields> fields) {
		// Token maps start null so the first calculateMeasures call builds them, unless the
		// setters supply them first.
		this.startAttributes(reader, fields, null, null);
	}

	/**
	 * initialize class attributes
	 * @param reader
	 * @param fields
	 */
	private void startAttributes(IndexReader reader, HashSet<Fields> fields,
			HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> documentFieldContentTokens, 
			HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> targetFieldContentTokens) {

		this.reader = reader;
		this.values = new HashMap<Long, Double>();
		// The extreme starting values let the first score replace both bounds; with no documents
		// they stay at these extremes.
		this.minValue = Double.MAX_VALUE;
		this.maxValue = -Double.MAX_VALUE;
		this.fields = fields;
		this.documentFieldContentTokens = documentFieldContentTokens;
		this.targetFieldContentTokens = targetFieldContentTokens;
		this.fieldCache = new HashMap<Fields, HashMap<String, Double>>();
	}

	/* (non-Javadoc)
	 * @see metadata.model.Metadata#calculateMeasures()
	 */
	@Override
	public void calculateMeasures() throws IOException {
		// verify if tokens are already calculated
		System.out.println("Calculating " + reader.maxDoc() + " documents.");
		// Tokens are built only once, so a map from a setter or an earlier call is reused as is.
		if(this.documentFieldContentTokens == null) {
			this.documentFieldContentTokens = this.processTokens(reader);
		}
		for(int docId = 0; docId < reader.maxDoc(); docId++) {
			Document doc = reader.document(docId);
			double value = this.calculateDocMeasure(doc);
			minValue = value < minValue ? value : minValue;
			maxValue = value > maxValue ? value : maxValue;
			// Scores are keyed by the parsed numeric "id" field, unlike token maps, which use
			// getDocId numbers; a non-numeric id makes Long.parseLong throw NumberFormatException.
			values.put(Long.parseLong(doc.get("id")), value);
		}
		System.out.println(" " + reader.maxDoc());

	}

	/* (non-Javadoc)
	 * @see metadata.model.Metadata#calculateMeasures(java.lang.String)
	 */
	@Override
	public void calculateMeasures(String metadataFileName) throws IOException {
		// verify if tokens are already calculated
		System.out.println("Calculating " + reader.maxDoc() + " documents.");
		File file = new File(metadataFileName);
		file.getAbsoluteFile().getParentFile().mkdirs();
		BufferedWriter outFile = new BufferedWriter(new FileWriter(file, false));
		outFile.write("id"+";"+"value"+";"+"dummy"+"\n");
		if(this.documentFieldContentTokens == null) {
			this.documentFieldContentTokens = this.processTokens(reader);
		}
		for(int docId = 0; docId < reader.maxDoc(); docId++) {
			Document doc = reader.document(docId);
			double value = this.calculateDocMeasure(doc);
			minValue = value < minValue ? value : minValue;
			maxValue = value > maxValue ? value : maxValue;
			// Raw, unnormalized scores are streamed as they are computed and the values map is not
			// filled, so a later Save or normalize sees only values from earlier calls; the bounds
			// are still updated.
			outFile.write(String.format("%s;%.16f;0\n", doc.get("id"), value));
		}
		outFile.close();
		System.out.println(" " + reader.maxDoc());

	}

	@Override
	public void calculateMeasures(IndexReader targetsReader) throws IOException {
		System.out.println("Calculating " + reader.maxDoc() + " documents.");
		if(this.documentFieldContentTokens == null) {
			this.documentFieldContentTokens = this.processTokens(reader);
		}
		if(this.targetFieldContentTokens == null) {
			this.targetFieldContentTokens = this.processTokens(targetsReader);
		}
		// Only documents of targetsReader are scored, and both token maps are filled while they
		// are.
		for(int docId = 0; docId < targetsReader.maxDoc(); docId++) {
			Document doc = targetsReader.document(docId);
			double value = this.calculateDocMeasure(doc);
			minValue = value < minValue ? value : minValue;
			maxValue = value > maxValue ? value : maxValue;
			values.put(Long.parseLong(doc.get("id")), value);
		}

	}

	@Override
	public void calculateMeasures(IndexReader targetsReader, String metadataFileName) throws IOException {
		// verify if tokens are already calculated
		System.out.println("Calculating " + reader.maxDoc() + " documents.");
		File file = new File(metadataFileName);
		file.getAbsoluteFile().getParentFile().mkdirs();
		BufferedWriter outFile = new BufferedWriter(new FileWriter(file, false));
		outFile.write("id"+";"+"value"+";"+"dummy"+"\n");
		if(this.documentFieldContentTokens == null) {
			this.documentFieldContentTokens = this.processTokens(reader);
		}
		if(this.targetFieldContentTokens == null) {
			this.targetFieldContentTokens = this.processTokens(targetsReader);
		}
		for(int docId = 0; docId < targetsReader.maxDoc(); docId++) {
			Document doc = targetsReader.document(docId);
			double value = this.calculateDocMeasure(doc);
			minValue = value < minValue ? value : minValue;
			maxValue = value > maxValue ? value : maxValue;
			outFile.write(String.format("%s;%.16f;0\n", doc.get("id"), value));
		}
		outFile.close();

	}

	/* (non-Javadoc)
	 * @see metadata.model.Metadata#calculateDocMeasure(org.apache.lucene.document.Document)
	 */
	@Override
	public double calculateDocMeasure(Document doc) {
		double sum = 0;

		// With no selected fields, 0 is returned, so the later division never divides by zero.
		if(fields.size() <= 0) {
			return 0;
		}

		for(IndexableField field: doc.getFields()) {
			if(!fields.contains(Fields.valueOf(field.name()))) {
				continue;
			}
			sum += this.calculateFieldMeasure(doc, field);
		}
		// The sum is divided by the count of selected fields, not of fields present; with {title,
		// genre} selected and only title scoring 0.8, the result is 0.4.
		return sum / fields.size();
	}

	/**
	 * counts the frequency of each token
	 */
	class ContentToken {
		/**
		 * Maps each token to the number of times it occurred.
		 */
		public HashMap<String, Integer> Tokens;

		public ContentToken() {
			this.Tokens = new HashMap<String, Integer>();
		}

		public void putToken(String token) {
			// Empty tokens are dropped, so leading, trailing or doubled spaces add nothing.
			if(token.isEmpty()) {
				return;
			}
			if(this.Tokens.containsKey(token)) {
				this.Tokens.put(token, this.Tokens.get(token) + 1);
			} else {
				this.Tokens.put(token, 1);
			}
		}
	}

	/**
	 * receive a Field type object and return its space separated tokens with their frequency
	 * @param field
	 * @return ContentToken with all tokens with their frequency
	 */
	private ContentToken processFieldTokens(IndexableField field) {
		ContentToken contentTokens = new ContentToken();
		String content = field.stringValue();

		int start = 0;
		int end = 0;
		// Splits on the space character only, so tabs and newlines stay inside tokens; "a b  a"
		// gives tokens "a", "b", an empty one that putToken drops, then "a" from the tail, so a=2
		// and b=1.
		while((end = content.indexOf(' ', start)) >= 0) {
			contentTokens.putToken(content.substring(start, end));
			start = end + 1;
		}
		// Adds the text after the last space, or the whole string when it has no space.
		if(!content.isEmpty()) {
			contentTokens.putToken(content.substring(start));
		}
		return contentTokens;

	}

	public HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> processTokens(IndexReader index) throws IOException {
		System.out.println("Processing Tokens: " + index.maxDoc() + " documents.");
		HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> result = new HashMap<Long, HashMap<Fields, HashMap<String, Integer>>>();
		for(int d = 0; d < index.maxDoc(); d++) {
			Document doc = index.document(d);
			HashMap<Fields, HashMap<String, Integer>> fieldContentTokens = new HashMap<Fields, HashMap<String, Integer>>();
			for(IndexableField field: doc.getFields()) {
				if(!fields.contains(Fields.valueOf(field.name()))) {
					continue;
				}
				ContentToken ct = processFieldTokens(field);
				// If a document has two fields with the same name, the later one's counts replace
				// the earlier ones.
				fieldContentTokens.put(Fields.valueOf(field.name()), ct.Tokens);
			}
			// Keys come from getDocId, so they follow first-seen order across all readers
			// processed by any instance.
			result.put(this.getDocId(doc.get("id")), fieldContentTokens);
			// Prints progress every 50000 documents.
			if((d + 1) % 50000 == 0) {
				System.out.println(" - " + (d + 1));
			}
		}
		System.out.println(" - " + index.maxDoc());
		return result;
	}

	@Override
	public void normalize() {
		for(Long docId: values.keySet()) {
			double value = values.get(docId);
			// Min-max scaling: with min 2, max 6 and value 5 the result is (5-2)/(6-2)=0.75; when
			// all scores are equal, every value becomes 0.
			value = maxValue > minValue ? (value - minValue) / (maxValue - minValue) : 0;
			values.put(docId, value);
		}
		// The bounds now describe the scaled range, so a second normalize leaves values unchanged.
		minValue = 0;
		maxValue = 1;
	}

	@Override
	public void Save(String metadataFileName) throws IOException {
		File file = new File(metadataFileName);
		// Parent folders are created as needed, and the file is overwritten rather than appended
		// to.
		file.getAbsoluteFile().getParentFile().mkdirs();
		BufferedWriter outFile = new BufferedWriter(new FileWriter(file, false));
		outFile.write("id"+";"+"value"+";"+"dummy"+"\n");
		for(Map.Entry<Long, Double> entry : values.entrySet()) {
			// Rows follow HashMap order, not id order, and the third column is always 0.
			outFile.write(String.format("%d;%.16f;0\n", entry.getKey(), entry.getValue()));
		}
		outFile.close();
	}

	@Override
	public double getMinValue() {
		return minValue;
	}

	@Override
	public double getMaxValue() {
		return maxValue;
	}

	/**
	 * Looks up a value stored by putCachedField for a target and source pair, returning null on a
	 * miss or whenever target tokens are loaded.
	 */
	protected Double getCachedField(Fields field, Long targetDocId,
			Long sourceDocId) {
		// with a target reader users and items share ids: no cache
		if(targetFieldContentTokens != null || !fieldCache.containsKey(field)) {
			return null;
		}
		// The key is "target;source", so (1,2) and (2,1) are separate entries.
		return fieldCache.get(field).get(targetDocId + ";" + sourceDocId);
	}

	protected void putCachedField(Fields field, Long targetDocId,
			Long sourceDocId, Double value) {
		if(targetFieldContentTokens != null) {
			return;
		}
		if(!fieldCache.containsKey(field)) {
			fieldCache.put(field, new HashMap<String, Double>());
		}
		// Entries build up for the instance's lifetime; startAttributes is the only place the
		// cache is replaced.
		fieldCache.get(field).put(targetDocId + ";" + sourceDocId, value);
	}

}
