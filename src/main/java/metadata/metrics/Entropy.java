/*
 * Scores how evenly a field's tokens are spread: the field measure looks up the token counts for
 * the document's id, preferring the target token maps when they are set, and returns the base-10
 * Shannon entropy of those counts. Per-field collection totals are summed once and cached.
 */
package metadata.metrics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import metadata.model.AbstractMetadata;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;

public class Entropy extends AbstractMetadata {

    /**
     * Cache of total token counts per field across all documents, filled lazily by
     * getCollectionTokensSum.
     */
    private HashMap<AbstractMetadata.Fields, Integer> fieldTokenSum;

    public Entropy(IndexReader reader, HashSet<AbstractMetadata.Fields> ignoredFields) {
        super(reader,ignoredFields);
        fieldTokenSum = new HashMap<Fields, Integer>();
    }

    @Override
    public double calculateFieldMeasure(Document doc, IndexableField field) {
        double sum = 0;
        Long targetId = getDocId(doc.get("id"));
        HashMap<String,Integer> tokens = targetFieldContentTokens == null ?
                documentFieldContentTokens.get(targetId).get(Fields.valueOf(field.name())) :
                targetFieldContentTokens.get(targetId).get(Fields.valueOf(field.name()));
        double tokensSum = getDocumentTokensSum(tokens);
        for(Map.Entry<String,Integer> token : tokens.entrySet()){
            double pd = token.getValue() / tokensSum;
            sum += pd * Math.log10(pd);
        }
        // Negated because each pd*log10(pd) is at most zero; counts {a:2, b:2} give pd 0.5 twice
        // and a result of about 0.301.
        return -1 * sum;
    }

    private int getDocumentTokensSum(HashMap<String,Integer> tokens){
        int sum = 0;
        for(Map.Entry<String,Integer> token : tokens.entrySet()){
            sum += token.getValue();
        }
        return sum;
    }

    private int getCollectionTokensSum(Fields field) {
        // Only the first call for a field walks every document; later calls read the cached sum.
        if(!fieldTokenSum.containsKey(field)){
            int sum = 0;
            HashMap<Long, HashMap<Fields, HashMap<String, Integer>>> contentTokens = targetFieldContentTokens == null ? documentFieldContentTokens : targetFieldContentTokens;
            for(HashMap<Fields,HashMap<String,Integer>> docValues : contentTokens.values()){
                for(int value : docValues.get(field).values()){
                    sum+=value;
                }
            }
            fieldTokenSum.put(field,sum);
        }
        return fieldTokenSum.get(field);
    }
}
