/*
 * Builds the Lucene information-based distribution named by a configuration token, ignoring
 * anything after the first comma and returning null for unknown names.
 */
package recommender.factory;

import org.apache.lucene.search.similarities.Distribution;
import org.apache.lucene.search.similarities.DistributionLL;
import org.apache.lucene.search.similarities.DistributionSPL;

public class DistributionFactory {
	
	public final static Distribution getInstance(String parameters) {
		String[] values = parameters.split(",");
		switch (values[0]) {
			case "DistributionLL":
				return new DistributionLL();
			case "DistributionSPL":
				return new DistributionSPL();
			default:
				return null;
		}
	}

}
