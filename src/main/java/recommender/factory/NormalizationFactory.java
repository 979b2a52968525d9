/*
 * Builds a Lucene length normalization from a comma-separated token whose first field names the
 * variant and whose second field holds its float parameter.
 */
package recommender.factory;

import org.apache.lucene.search.similarities.Normalization;
import org.apache.lucene.search.similarities.NormalizationH1;
import org.apache.lucene.search.similarities.NormalizationH2;
import org.apache.lucene.search.similarities.NormalizationH3;
import org.apache.lucene.search.similarities.NormalizationZ;

public class NormalizationFactory {
	
	public final static Normalization getInstance(String parameters) {
		String[] values = parameters.split(",");
		switch (values[0]) {
			case "NoNormalization":
				return new Normalization.NoNormalization();
			case "NormalizationH1":
				// The H1, H2, H3 and Z variants need values[1], so "NormalizationH2" alone throws
				// ArrayIndexOutOfBoundsException and a non-numeric value throws
				// NumberFormatException; NoNormalization ignores extra fields.
				return new NormalizationH1(Float.parseFloat(values[1]));
			case "NormalizationH2":
				return new NormalizationH2(Float.parseFloat(values[1]));
			case "NormalizationH3":
				return new NormalizationH3(Float.parseFloat(values[1]));
			case "NormalizationZ":
				return new NormalizationZ(Float.parseFloat(values[1]));
			default:
				return null;
		}
	}

}
