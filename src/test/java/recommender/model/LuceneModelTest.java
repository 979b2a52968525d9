/*
 * Checks the Lucene-backed user and item models on small rating and item files. LuceneUserML
 * splits each user's ratings into relevant and not relevant items by strategy. LuceneItemML
 * indexes the items, finds candidates for a profile and offers printing and similarity helpers,
 * each called here only after index.
 */
package recommender.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static recommender.Fixtures.ML_ITEMS;
import static recommender.Fixtures.stdout;
import static recommender.Fixtures.write;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.similarities.BM25Similarity;
import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.mahout.cf.taste.impl.model.file.FileDataModel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import recommender.model.LuceneUserAbstract.RelevantStrategy;

public class LuceneModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lists are space-separated, and an empty one becomes the set holding one empty string, on
	 * both sides of a comparison.
	 */
	private static Set<String> set(String items) {
		return new HashSet<String>(Arrays.asList(items.split(" ")));
	}

	/** User 1 rates items 1..5 with 5, 2, 4, 1, 3 (mean 3). */
	private void assertSplit(RelevantStrategy strategy, float rmin, String relevant, String notRelevant) throws Exception {
		File ratings = tmp.newFile();
		write(ratings, "1\t1\t5\n1\t2\t2\n1\t3\t4\n1\t4\t1\n1\t5\t3\n");
		LuceneUserML users = new LuceneUserML(null, strategy, rmin, new FileDataModel(ratings), new DefaultSimilarity());
		users.index();
		assertEquals(strategy.name(), set(relevant), set(users.getRelevantItems("1")));
		assertEquals(strategy.name(), set(notRelevant), set(users.getNotRelevantItems("1")));
	}

	@Test
	public void relevantItemsAreThoseRatedAtOrAboveTheCut() throws Exception {
		// Rmin 4 keeps ratings of 4 or more: items 1 (rated 5) and 3 (rated 4).
		assertSplit(RelevantStrategy.Rmin, 4, "1 3", "2 4 5");
		// K 4 keeps the four best ratings, 5, 4, 3 and 2, and leaves item 4 (rated 1) out.
		assertSplit(RelevantStrategy.K, 4, "1 2 3 5", "4");
		// MEAN keeps ratings at or above the user's mean of 3, giving items 1, 3 and 5; the cut
		// passed is 0.
		assertSplit(RelevantStrategy.MEAN, 0, "1 3 5", "2 4");
		// fewer ratings than K: all of them
		assertSplit(RelevantStrategy.K, 9, "1 2 3 4 5", "");
	}

	@Test
	public void candidatesMatchProfileTermsThatHoldQuerySyntax() throws Exception {
		File items = tmp.newFile();
		// Item 1's title holds a colon, which is Lucene query syntax.
		write(items, "1|Re:Animator (1985)|Horror|a doctor\n2|Alien (1979)|Horror|a crew\n");
		LuceneItemML index = new LuceneItemML(null, 0, items.getPath(), new boolean[] {true, true, true}, new DefaultSimilarity());
		index.index();
		// The profile gives item 1's stored title for the first field and nothing for the other
		// two, and the search must still find item 1 alone.
		ScoreDoc[] found = index.findCandidates(new String[] {index.getDocById("1").get("title"), "", ""});
		assertEquals(1, found.length);
		assertEquals("1", index.getDocById(found[0].doc).get("id"));
	}

	@Test
	public void indexCalls() throws Exception {
		File items = tmp.newFile();
		write(items, ML_ITEMS);
		LuceneItemML index = new LuceneItemML(tmp.getRoot() + "/item", 2, items.getPath(), new boolean[] {true, true, true},
				new DefaultSimilarity());
		index.index();
		assertEquals(5, index.numDocs());
		// Stored titles come back lowercased and without the year.
		assertEquals("babe", index.getDocById("2").get("title"));
		assertTrue(stdout(index::listAllDocs).endsWith("\t1\n\t2\n\t3\n\t4\n\t5\n"));
		// Comedy appears once in each of items 1, 2 and 4, so its total term frequency and
		// document frequency are both 3, shown under the stem comedi.
		assertTrue(stdout(() -> index.printDictionaryCache("genre")).contains("TTF: 3\tDF: 3\tcomedi\n"));
		assertTrue(stdout(() -> index.printTFIDF(0, "genre")).contains("\tTF.IDF= "));
		// similar to item 1 through the indicators, leaving out the user's items
		long[] similar = index.findSimilar("1", "3", 5);
		// Item 2 shares Children and Comedy with item 1 and comes first.
		assertEquals(2L, similar[0]);
		assertFalse(Arrays.toString(similar), Arrays.toString(similar).matches(".*\\b[13]\\b.*"));
		index.close();

		LuceneItemML bm25 = new LuceneItemML(tmp.getRoot() + "/bm25", 0, items.getPath(), new boolean[] {true, true, true},
				new BM25Similarity());
		bm25.index();
		// The BM25 index, built with no indicators, prints no TF.IDF lines at all.
		assertEquals("", stdout(() -> bm25.printTFIDF(0, "genre")));
	}
}
