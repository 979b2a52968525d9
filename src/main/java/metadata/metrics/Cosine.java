/*
 * Scores a document by cosine similarity between its term vector and the vector of every other
 * indexed document, then averages the scores that reach a threshold or, if asked, counts them. The
 * first call builds a token-to-index dictionary from all document tokens. Unless preprocessing is
 * switched off, it also builds one L1-normalised sparse vector per document and per target;
 * otherwise vectors are rebuilt on each request. Vector norms and pair scores go through the
 * inherited cache, so a scored pair is reused and a pair below threshold is remembered as -1.
 */
package metadata.metrics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import metadata.model.AbstractMetadata;

import org.apache.commons.math.linear.OpenMapRealVector;
import org.apache.commons.math.linear.SparseRealVector;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;

public class Cosine extends AbstractMetadata {

    private double threshold;
    private Boolean returnCount;
    /**
     * Maps each distinct token to its vector index; it stays null until the first scoring call
     * builds it.
     */
    private HashMap<String, Integer> terms;
    /**
     * Precomputed vectors keyed by "D" plus a document id or "T" plus a target id, so a target and
     * a document with the same id keep separate vectors.
     */
    private HashMap<String, SparseRealVector> vectors;
    private Boolean preProcessVectors;

    public Cosine(IndexReader reader, HashSet<AbstractMetadata.Fields> ignoredFields) {
        super(reader,ignoredFields);
        // Defaults: threshold 0.0 keeps every non-negative score, the mean is returned rather than
        // the count, and vectors are precomputed.
        startAttributes(0.0, false, true);
    }

    public Cosine(IndexReader reader, HashSet<AbstractMetadata.Fields> ignoredFields, double threshold, Boolean returnCount) {
        super(reader,ignoredFields);
        startAttributes(threshold, returnCount, true);
    }

    public Cosine(IndexReader reader, HashSet<AbstractMetadata.Fields> ignoredFields, double threshold, Boolean returnCount, Boolean preProcessVectors) {
        super(reader,ignoredFields);
        startAttributes(threshold, returnCount, preProcessVectors);
    }

    private void startAttributes(double threshold, Boolean returnCount, Boolean preProcessVectors){
        terms = null;
        vectors = null;
        this.threshold = threshold;
        this.returnCount = returnCount;
        this.preProcessVectors = preProcessVectors;
    }

    @Override
    public double calculateDocMeasure(Document doc) {
        // Terms must exist before vectors, because createVector sizes each vector by the
        // dictionary.
        if(terms == null)
            genTerms();
        if(vectors == null && preProcessVectors)
            genVectors();
        double sum = 0;
        double count = 0;
        Long targetId = getDocId(doc.get("id"));
        SparseRealVector vectorA = getVector(targetId,true);
        Double normA = getNorm(targetId, vectorA);
        for (Long docId : documentFieldContentTokens.keySet()) {
            // When targets have their own token map, every document is compared, even one sharing
            // the target id; otherwise the target is itself a document and is skipped.
            if(targetFieldContentTokens != null || !docId.equals(targetId)) {
                // The cache is read with the ids in the order opposite to the writes below, so a
                // score stored while the other document was the target is found again.
                Double preComputed = getCachedField(AbstractMetadata.Fields.normAB, docId, targetId);
                if (preComputed != null) {
                    if(preComputed >= 0) {
                        sum += preComputed;
                        count += 1;
                    }
                } else {
                    SparseRealVector vectorB = getVector(docId, false);
                    Double normB = getNorm(docId, vectorB);
                    // Example: A = [0.5, 0.5] and B = [1, 0] give a dot product of 0.5 and norms
                    // of about 0.707 and 1, so d is about 0.707.
                    double d = vectorA.dotProduct(vectorB) / (normA * normB);
                    if (d >= threshold) {
                        sum += d;
                        count += 1;
                        putCachedField(AbstractMetadata.Fields.normAB, targetId, docId, d);
                    } else {
                        // -1 marks a pair below the threshold
                        putCachedField(AbstractMetadata.Fields.normAB, targetId, docId, -1.0);
                    }
                }
            }
        }
        if(count == 0)
            return 0;
        // Count mode returns how many pairs reached the threshold instead of their mean.
        if(returnCount)
            return count;
        return sum / count;
    }

    @Override
    public double calculateFieldMeasure(Document doc, IndexableField field) {
        // Cosine is computed over all fields of a document at once, so there is no per-field
        // value.
        return Double.NaN;
    }

    private Double getNorm(Long id, SparseRealVector vector) {
        // The norm is cached per id with -1 as the second key, since it belongs to one vector
        // rather than to a pair.
        Double norm = getCachedField(AbstractMetadata.Fields.vectorNorm, id, -1l);
        if (norm == null) {
            norm = vector.getNorm();
            putCachedField(AbstractMetadata.Fields.vectorNorm,id,-1l,norm);
        }
        return norm;
    }

    private void genTerms() {
        terms = new HashMap<String, Integer>();
        int pos = 0;
        // Indices follow the order in which tokens are first met across all documents and fields,
        // so each token gets exactly one index; tokens found only in targets get none.
        for(Map.Entry<Long,HashMap<Fields,HashMap<String,Integer>>> docEntry : documentFieldContentTokens.entrySet()){
            for(Map.Entry<Fields,HashMap<String,Integer>> fieldEntry : docEntry.getValue().entrySet()){
                for(Map.Entry<String,Integer> termEntry : fieldEntry.getValue().entrySet()){
                    if(!terms.containsKey(termEntry.getKey()))
                        terms.put(termEntry.getKey(),pos++);
                }
            }
        }
    }

    private void genVectors() {
        vectors = new HashMap<String, SparseRealVector>();
        for(Map.Entry<Long,HashMap<Fields,HashMap<String,Integer>>> docEntry : documentFieldContentTokens.entrySet()){
            vectors.put("D"+docEntry.getKey(),createVector(docEntry.getValue()));
        }
        if(targetFieldContentTokens != null) {
            for(Map.Entry<Long,HashMap<Fields,HashMap<String,Integer>>> docEntry : targetFieldContentTokens.entrySet()){
                vectors.put("T"+docEntry.getKey(),createVector(docEntry.getValue()));
            }
        }
    }

    private SparseRealVector createVector(HashMap<Fields, HashMap<String, Integer>> fieldTokens) {
        SparseRealVector vector = new OpenMapRealVector(terms.size());
        for(Map.Entry<Fields,HashMap<String,Integer>> fieldEntry : fieldTokens.entrySet()){
            for(Map.Entry<String,Integer> termEntry : fieldEntry.getValue().entrySet()){
                // Tokens absent from the dictionary are dropped, and the counts of a token that
                // appears in several fields add into one entry.
                if(terms.get(termEntry.getKey()) != null) {
                    int pos = terms.get(termEntry.getKey());
                    double value = vector.getEntry(pos) == Double.NaN ? 0 : vector.getEntry(pos);
                    vector.setEntry(pos, termEntry.getValue() + value);
                }
            }
        }
        // Dividing by the L1 norm turns counts into proportions that sum to 1; counts a:2, b:2
        // become 0.5 and 0.5.
        double sum = vector.getL1Norm();
        return (SparseRealVector) vector.mapDivide(sum);
    }

    private SparseRealVector getVector(Long id, Boolean isTarget) {
        // In preprocessing mode the vector is read from the map; otherwise it is rebuilt from the
        // tokens on every call.
        if(preProcessVectors){
            if(isTarget && targetFieldContentTokens != null)
                return vectors.get("T"+id);
            else
                return vectors.get("D"+id);
        } else {
            if(isTarget && targetFieldContentTokens != null)
                return createVector(targetFieldContentTokens.get(id));
            else
                return createVector(documentFieldContentTokens.get(id));
        }
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public Boolean getReturnCount() {
        return returnCount;
    }

    public void setReturnCount(Boolean returnCount) {
        this.returnCount = returnCount;
    }

    public void setPreProcessVectors(Boolean preProcessVectors) {this.preProcessVectors = preProcessVectors;}
}
