/*
 * Scores one field of a document by Jaccard similarity against the same field in each other
 * document. Each pair scores its shared tokens over the size of the union, and the scores are
 * averaged over the compared documents. Cached pair scores for the field are read first; pairs
 * with an empty union are cached as -1 and left out of the sum.
 */
package metadata.metrics;

import java.util.HashSet;
import java.util.Set;

import metadata.Util;
import metadata.model.AbstractMetadata;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;

public class Jaccard extends AbstractMetadata {

    public Jaccard(IndexReader reader, HashSet<AbstractMetadata.Fields> ignoredFields) {
        super(reader,ignoredFields);
    }

    @Override
    public double calculateFieldMeasure(Document doc, IndexableField field) {
        double sum = 0;
        double count = 0;
        Long targetId = getDocId(doc.get("id"));
        // Target tokens come from the separate target map when one is present, and from the
        // document map otherwise.
        Set<String> setA = targetFieldContentTokens == null ?
                documentFieldContentTokens.get(targetId).get(Fields.valueOf(field.name())).keySet() :
                targetFieldContentTokens.get(targetId).get(Fields.valueOf(field.name())).keySet();
        for (Long docId : documentFieldContentTokens.keySet()) {
            // Without a separate target map the target is one of the documents, so comparing it
            // with itself is skipped.
            if(targetFieldContentTokens != null || !docId.equals(targetId)) {
                Double preComputed = getCachedField(Fields.valueOf(field.name()), docId, targetId);
                if (preComputed != null) {
                    if(preComputed >= 0) {
                        sum += preComputed;
                        count += 1;
                    }
                } else {
                    Set<String> setB = documentFieldContentTokens.get(docId).get(Fields.valueOf(field.name())).keySet();
                    double us = Util.calcUnionSize(setA, setB);
                    if (us > 0) {
                        // Example: {a,b} and {b,c} give an intersection of 1 and a union of 3,
                        // adding about 0.333.
                        double is = Util.calcIntersectionSize(setA, setB);
                        sum += is / us;
                        count += 1;
                    } else {
                        // -1 marks a pair with an empty union
                        putCachedField(Fields.valueOf(field.name()), targetId, docId, -1.0);
                    }
                }
            }
        }
        if(count == 0)
            return 0;
        // The sum is divided by the number of compared documents rather than by count, so pairs
        // with an empty union still count in the denominator.
        return sum/(documentFieldContentTokens.keySet().size() - (targetFieldContentTokens == null ? 1 : 0));
    }
}
