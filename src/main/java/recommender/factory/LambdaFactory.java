/*
 * Selects the Lucene information-based lambda, document-frequency or total-term-frequency, from
 * the token's first comma field, returning null otherwise.
 */
package recommender.factory;

import org.apache.lucene.search.similarities.Lambda;
import org.apache.lucene.search.similarities.LambdaDF;
import org.apache.lucene.search.similarities.LambdaTTF;

public class LambdaFactory {
	
	public final static Lambda getInstance(String parameters) {
		String[] values = parameters.split(",");
		switch (values[0]) {
			case "LambdaDF":
				return new LambdaDF();
			case "LambdaTTF":
				return new LambdaTTF();
			default:
				return null;
		}
	}

}
