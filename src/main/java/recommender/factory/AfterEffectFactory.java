/*
 * Turns a configuration token into a new Lucene DFR after-effect; only the name before any comma
 * counts, and unknown names return null.
 */
package recommender.factory;

import org.apache.lucene.search.similarities.AfterEffect;
import org.apache.lucene.search.similarities.AfterEffectB;
import org.apache.lucene.search.similarities.AfterEffectL;

public class AfterEffectFactory {
	
	public final static AfterEffect getInstance(String parameters) {
		String[] values = parameters.split(",");
		switch (values[0]) {
			case "AfterEffectB":
				return new AfterEffectB();
			case "AfterEffectL":
				return new AfterEffectL();
			case "NoAfterEffect":
				return new AfterEffect.NoAfterEffect();
			default:
				return null;
		}
	}

}
