/*
 * Checks that SimilatyFactory.getInstance builds the similarity a spec string names. A spec is a
 * class name followed by semicolon-separated parameters. DFR and IB parameters are component class
 * names, with the normalisation's constant after a comma. Several specs joined by | give a
 * MultiSimilarity, and a name the factory does not know gives null.
 */
package recommender.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.lucene.search.similarities.AfterEffectL;
import org.apache.lucene.search.similarities.BM25Similarity;
import org.apache.lucene.search.similarities.BasicModelIn;
import org.apache.lucene.search.similarities.DFRSimilarity;
import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.DistributionLL;
import org.apache.lucene.search.similarities.IBSimilarity;
import org.apache.lucene.search.similarities.LMDirichletSimilarity;
import org.apache.lucene.search.similarities.LMJelinekMercerSimilarity;
import org.apache.lucene.search.similarities.LambdaDF;
import org.apache.lucene.search.similarities.MultiSimilarity;
import org.apache.lucene.search.similarities.NormalizationH1;
import org.apache.lucene.search.similarities.NormalizationH2;
import org.junit.Test;

public class SimilatyFactoryTest {

	@Test
	public void eachNameGivesItsSimilarityWithItsParameters() {
		assertTrue(SimilatyFactory.getInstance("DefaultSimilarity") instanceof DefaultSimilarity);
		// The parameters come in the order k1, then b.
		BM25Similarity bm25 = (BM25Similarity) SimilatyFactory.getInstance("BM25Similarity;1.5;0.5");
		assertEquals(1.5f, bm25.getK1(), 0);
		assertEquals(0.5f, bm25.getB(), 0);
		// The order is distribution, then lambda, then the normalisation with its c after the
		// comma.
		IBSimilarity ib = (IBSimilarity) SimilatyFactory.getInstance("IBSimilarity;DistributionLL;LambdaDF;NormalizationH1,2.0");
		assertTrue(ib.getDistribution() instanceof DistributionLL && ib.getLambda() instanceof LambdaDF);
		assertEquals(2.0f, ((NormalizationH1) ib.getNormalization()).getC(), 0);
		// The order is basic model, then after-effect, then normalisation H2 with c 3.0.
		DFRSimilarity dfr = (DFRSimilarity) SimilatyFactory.getInstance("DFRSimilarity;BasicModelIn;AfterEffectL;NormalizationH2,3.0");
		assertTrue(dfr.getBasicModel() instanceof BasicModelIn && dfr.getAfterEffect() instanceof AfterEffectL);
		assertEquals(3.0f, ((NormalizationH2) dfr.getNormalization()).getC(), 0);
		// Jelinek-Mercer takes lambda and Dirichlet takes mu.
		assertEquals(0.7f, ((LMJelinekMercerSimilarity) SimilatyFactory.getInstance("LMJelinekMercerSimilarity;0.7")).getLambda(), 0);
		assertEquals(500f, ((LMDirichletSimilarity) SimilatyFactory.getInstance("LMDirichletSimilarity;500")).getMu(), 0);
	}

	@Test
	public void severalNamesGiveAMultiSimilarityAndAnUnknownNameNull() {
		assertTrue(SimilatyFactory.getInstance("DefaultSimilarity|BM25Similarity;1.2;0.75") instanceof MultiSimilarity);
		// An unknown name returns null rather than throwing.
		assertNull(SimilatyFactory.getInstance("CosineSimilarity"));
	}
}
