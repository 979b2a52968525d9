/*
 * Measures a document's size in words: the document measure adds, for every stored field selected
 * in the inherited fields set, the count of pieces its text splits into on single spaces.
 */
package metadata.metrics;

import java.util.HashSet;

import metadata.model.AbstractMetadata;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;

public class ContentSize extends AbstractMetadata {

    public ContentSize(IndexReader reader, HashSet<AbstractMetadata.Fields> ignoredFields) {
        super(reader, ignoredFields);
    }

    @Override
    public double calculateDocMeasure(Document doc) {
        double sum = 0;
        if (fields.size() <= 0) return 0;
        for(IndexableField field : doc.getFields()){
            // Fields.valueOf throws for a name that is no Fields constant; "a  b" splits into
            // three pieces.
            if(fields.contains(Fields.valueOf(field.name())))
                sum += field.stringValue().split(" ").length;
        }
        return sum;
    }

    @Override
    public double calculateFieldMeasure(Document doc, IndexableField field) {
        return Double.NaN;
    }
}
