package metadata.model;

import java.io.IOException;
import java.util.HashMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;

public interface Metadata {

	/**
	 * return a HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> with content tokens by document and field
	 * @return a HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> with content tokens by document and field
	 */
	HashMap<Long, HashMap<AbstractMetadata.Fields, HashMap<String, Integer>>> getDocumentFieldContentTokens();

	/**
	 * set HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> with content tokens by document and field
	 * @param documentFieldContentTokens a HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> with content tokens by document and field
	 */
	void setDocumentFieldContentTokens(HashMap<Long, HashMap<AbstractMetadata.Fields, HashMap<String, Integer>>> documentFieldContentTokens);

	/**
	 * return a HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> with content tokens by document and field
	 * @return a HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> with content tokens by document and field
	 */
	HashMap<Long, HashMap<AbstractMetadata.Fields, HashMap<String, Integer>>> getTargetFieldContentTokens();

	/**
	 * set HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> with content tokens by document and field
	 * @param targetFieldContentTokens a HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> with content tokens by document and field
	 */
	void setTargetFieldContentTokens(HashMap<Long, HashMap<AbstractMetadata.Fields, HashMap<String, Integer>>> targetFieldContentTokens);

	/**
	 * calculate metadata for all documents
	 * @throws IOException 
	 */
	void calculateMeasures() throws IOException;

	/**
	 * @param metadataFileName
	 * @throws IOException 
	 */
	void calculateMeasures(String metadataFileName) throws IOException;


	/**
	 * @param reader
	 * @throws IOException 
	 */
	void calculateMeasures(IndexReader reader) throws IOException;

	/**
	 * @param reader
	 * @param metadataFileName
	 * @throws IOException 
	 */
	void calculateMeasures(IndexReader reader, String metadataFileName) throws IOException;

	/**
	 * calculate the metadata for a document
	 * @param doc
	 * @return value
	 */
	double calculateDocMeasure(Document doc);

	/**
	 * get the value of a field from a document
	 * @param doc
	 * @param field
	 * @return value
	 */
	double calculateFieldMeasure(Document doc, IndexableField field);

	/**
	 * normalize values between 0 and 1
	 */
	void normalize();

	/**
	 * save metadata in a file
	 * @param metadataFileName
	 * @throws IOException 
	 */
	void Save(String metadataFileName) throws IOException;

	/**
	 * @return the minimum between all documents
	 */
	double getMinValue();

	/**
	 * @return the maximum between all documents
	 */
	double getMaxValue();

}
