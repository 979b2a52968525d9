/*
 * Parses a similarity spec string into a Lucene Similarity, delegating component names to the
 * other factories. Specs nest three separators: "|" separates whole similarities, ";" separates a
 * similarity's fields, and "," separates a component's name from its parameter. For example
 * "DFRSimilarity;BasicModelIn;AfterEffectL;NormalizationH2,1.0" yields one DFR similarity.
 */
package recommender.factory;

import org.apache.lucene.search.similarities.AfterEffect;
import org.apache.lucene.search.similarities.BM25Similarity;
import org.apache.lucene.search.similarities.BasicModel;
import org.apache.lucene.search.similarities.DFRSimilarity;
import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.Distribution;
import org.apache.lucene.search.similarities.IBSimilarity;
import org.apache.lucene.search.similarities.LMDirichletSimilarity;
import org.apache.lucene.search.similarities.LMJelinekMercerSimilarity;
import org.apache.lucene.search.similarities.Lambda;
import org.apache.lucene.search.similarities.MultiSimilarity;
import org.apache.lucene.search.similarities.Normalization;
import org.apache.lucene.search.similarities.Similarity;

public class SimilatyFactory {

	public final static Similarity getInstance(String parameters) {
		// The pipe is escaped because split takes a regex; a spec without "|" yields one element
		// and skips the combined wrapper.
		String[] similarities = parameters.split("\\|");
		if (similarities.length==1) {
			return getSingleInstance(similarities[0]);
		} else {
			Similarity[] sims = new Similarity[similarities.length];
			for (int s=0; s<similarities.length; s++) {
				sims[s] = getSingleInstance(similarities[s]);
			}
			// Lucene's MultiSimilarity sums the scores of its parts, so
			// "BM25Similarity;1.2;0.75|DefaultSimilarity" scores with both models added together.
			return new MultiSimilarity(sims);
		}
	}
	
	private final static Similarity getSingleInstance(String parameters) {
		// Semicolons are used here so component fields like "NormalizationZ,0.3" can keep their
		// commas for the component factories.
		String[] values = parameters.split(";");
		switch (values[0]) {
			case "DefaultSimilarity":
				return new DefaultSimilarity();
			case "BM25Similarity":
				// Takes k1 then b, so "BM25Similarity;1.2;0.75" builds BM25 with k1 1.2 and b
				// 0.75.
				return new BM25Similarity(Float.parseFloat(values[1]),
						Float.parseFloat(values[2]));
			case "IBSimilarity":
				// Fields 1 to 3 must be distribution, lambda and normalization in that order; an
				// unknown component name passes null to the constructor.
				Distribution dIB = DistributionFactory.getInstance(values[1]);
				Lambda lIB = LambdaFactory.getInstance(values[2]);
				Normalization nIB = NormalizationFactory.getInstance(values[3]);
				return new IBSimilarity(dIB, lIB, nIB);
			case "DFRSimilarity":
				BasicModel bm = BasicModelFactory.getInstance(values[1]);
				AfterEffect ae = AfterEffectFactory.getInstance(values[2]);
				Normalization n = NormalizationFactory.getInstance(values[3]);
				return new DFRSimilarity(bm, ae, n);
			case "LMJelinekMercerSimilarity":
				float lambda = Float.parseFloat(values[1]);
				return new LMJelinekMercerSimilarity(lambda);
			case "LMDirichletSimilarity":
				float mu = Float.parseFloat(values[1]);
				return new LMDirichletSimilarity(mu);
			default:
				return null;
		}
	}
	
}
