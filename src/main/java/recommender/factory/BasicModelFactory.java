/*
 * Maps a configuration token to a new Lucene basic-model instance for divergence-from-randomness
 * scoring, used when a similarity spec names a DFR model.
 */
package recommender.factory;

import org.apache.lucene.search.similarities.BasicModel;
import org.apache.lucene.search.similarities.BasicModelBE;
import org.apache.lucene.search.similarities.BasicModelD;
import org.apache.lucene.search.similarities.BasicModelG;
import org.apache.lucene.search.similarities.BasicModelIF;
import org.apache.lucene.search.similarities.BasicModelIn;
import org.apache.lucene.search.similarities.BasicModelIne;
import org.apache.lucene.search.similarities.BasicModelP;

public class BasicModelFactory {
	
	/**
	 * Matches only the first comma-separated field, because these models take no parameters, so
	 * "BasicModelIn,5" still builds BasicModelIn; any unmatched name returns null instead of
	 * throwing.
	 */
	public final static BasicModel getInstance(String parameters) {
		String[] values = parameters.split(",");
		switch (values[0]) {
			case "BasicModelBE":
				return new BasicModelBE();
			case "BasicModelD":
				return new BasicModelD();
			case "BasicModelG":
				return new BasicModelG();
			case "BasicModelIF":
				return new BasicModelIF();
			case "BasicModelIn":
				return new BasicModelIn();
			case "BasicModelIne":
				return new BasicModelIne();
			case "BasicModelP":
				return new BasicModelP();
			default:
				return null;
		}
	}

}
