/*
 * Runs each scoring program end to end on the fixture data sets and checks the score files it
 * leaves. Fold runners take the settings file, a flag and a fold name, and write
 * Scores/<fold>/<algorithm>.txt. The k runners read kIni and kFim from the settings file and write
 * under Scores/<k>/. Normalised output is checked with assertNormalised and raw output with
 * assertRaw. Programs without a home get absolute paths from singleSettings. Further tests cover
 * argument checking, the indicator runner's console output and magicField's recommendation file.
 */
package recommender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static recommender.Fixtures.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.similarities.BM25Similarity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import recommender.cb.magicField;
import recommender.model.LuceneItemML;
import recommender.model.LuceneUserAbstract.RelevantStrategy;
import recommender.model.LuceneUserBC;
import recommender.runner.runRecommendations;
import recommender.runner.runRecommendations_old;
import recommender.runner_old.runExperimentation01;
import recommender.runner_old.runExperimentation05BC;
import recommender.runner_old.runExperimentation05JE;
import recommender.runner_old.runExperimentation05ML;
import recommender.runner_old.runExperimentationBC;
import recommender.runner_old.runExperimentationIndicator;
import recommender.runner_old.runExperimentationJester;
import recommender.runner_old.runExperimentationML;

public class RecommenderJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runRecommendationsScoresGenericTextPerFold() throws Exception {
		File home = home(tmp, "Generic", TEXT_ITEMS);
		// Two algorithms separated by ::, each paired by position with its own number of
		// indicators, search options and similarity.
		String props = scoreSettings(home, "items.txt", "CB_Generic_00::CB_Generic_02", "0::2", "true::true,true",
				"DefaultSimilarity::DefaultSimilarity");
		// the first algorithm's item index is there already, the second's is built; each reads its own options
		runRecommendations.main(new String[] {props, "true", "F2345-1", "CB_Generic_00"});
		runRecommendations.main(new String[] {props, "true", "F2345-1"});
		// Only the second algorithm's scores are checked, after the run that named no algorithm.
		assertNormalised(scores(new File(home, "Scores/F2345-1/CB_Generic_02.txt")));
	}

	@Test
	public void runRecommendationsOldPicksTheDataSetFromHome() throws Exception {
		// Here only the folder name marks the data set. The BC rows have five fields after the id,
		// matched by five search options for each algorithm.
		File home = home(tmp, "Bookcrossing", BC_ITEMS);
		String props = scoreSettings(home, "items.txt", "CB_Lucene_LM::CB_Lucene_00", "0::0", "true,true,true,true,true::true,true,true,true,true",
				"DefaultSimilarity::DefaultSimilarity");
		runRecommendations_old.main(new String[] {props, "true", "F2345-1", "CB_Lucene_LM"});
		runRecommendations_old.main(new String[] {props, "true", "F2345-1"});
		assertNormalised(scores(new File(home, "Scores/F2345-1/CB_Lucene_00.txt")));
		// Opens the user index written for fold F2345-1 and algorithm CB_Lucene_00, splitting
		// ratings at Rmin 4 as the settings do.
		LuceneUserBC users = new LuceneUserBC(home + "/LuceneIndexes/user/F2345-1/CB_Lucene_00", RelevantStrategy.Rmin, 4, null);
		// User 1 rated only item 1 at 4 or more in training, so its category is item 1's
		// Children;Comedy, lowercased and stemmed by the analyser.
		assertEquals("children comedi", users.getDocById("1").get("category"));
	}

	@Test
	public void runExperimentation05MLNormalisesRawScoresByTheBestTestItem() throws Exception {
		File home = home(tmp, "ML", ML_ITEMS);
		String props = scoreSettings(home, "items.txt", "CB_Lucene_00", "0", "true,true,true", "DefaultSimilarity");
		runExperimentation05ML.main(new String[] {props, "true", "F1"});
		Map<String, Double> normalised = scores(new File(home, "Scores/F1/CB_Lucene_00.txt"));
		assertNormalised(normalised);

		// The k runners take itemDataFile as a full path, where the fold runners get it relative
		// to home. kIni and kFim set k to 1, so the run reads train1.txt, which holds the same
		// ratings as train2345.txt.
		String kProps = scoreSettings(home, home + "/items.txt", "CB_Lucene_00", "0", "true,true,true", "DefaultSimilarity",
				"kIni=1", "kFim=1");
		runExperimentationML.main(new String[] {kProps});
		Map<String, Double> raw = scores(new File(home, "Scores/1/CB_Lucene_00.txt"));
		// Normalising divides each score by the user's best test score. User 1's best is item 2,
		// so raw 1,4 over raw 1,2 must equal the normalised 1,4.
		assertEquals(raw.get("1,4") / raw.get("1,2"), normalised.get("1,4"), 1e-6);
	}

	@Test
	public void runExperimentation05BCScoresPerFold() throws Exception {
		File home = home(tmp, "BC", BC_ITEMS);
		runExperimentation05BC.main(new String[] {
				scoreSettings(home, "items.txt", "CB_Lucene_00", "0", "true,true,true,true,true", "DefaultSimilarity"), "true", "F1"});
		assertNormalised(scores(new File(home, "Scores/F1/CB_Lucene_00.txt")));
	}

	@Test
	public void runExperimentation05JEScoresPerFold() throws Exception {
		File home = home(tmp, "JE", TEXT_ITEMS);
		runExperimentation05JE.main(new String[] {
				scoreSettings(home, "items.txt", "CB_Lucene_00", "0", "true", "DefaultSimilarity"), "true", "F1"});
		assertNormalised(scores(new File(home, "Scores/F1/CB_Lucene_00.txt")));
	}

	@Test
	public void runExperimentationMLScoresEachAlgorithmWithItsSimilarity() throws Exception {
		File home = home(tmp, "ML", ML_ITEMS);
		write(new File(home, "test1.txt"), TEST + "0\t1\t5\n"); // user 0 has no ratings in training
		// Algorithms DEF and BM25 use 0 and 2 indicators, and BM25's spec carries k1 1.2 and b
		// 0.75.
		runExperimentationML.main(new String[] {scoreSettings(home, home + "/items.txt", "DEF::BM25", "0::2",
				"true,true,true::true,true,true", "DefaultSimilarity::BM25Similarity;1.2;0.75", "kIni=1", "kFim=1")});
		Map<String, Double> def = scores(new File(home, "Scores/1/DEF.txt"));
		Map<String, Double> bm25 = scores(new File(home, "Scores/1/BM25.txt"));
		// assertRaw still expects five pairs, so user 0, with no training profile, gets no score
		// line.
		assertRaw(def);
		assertRaw(bm25);
		// The two similarities must give user 1's item 2 different scores, showing that each
		// algorithm used its own similarity.
		assertNotEquals(def.get("1,2"), bm25.get("1,2"), 1e-4);
	}

	@Test
	public void runExperimentationBCScoresForK() throws Exception {
		File home = home(tmp, "BC", BC_ITEMS);
		runExperimentationBC.main(new String[] {scoreSettings(home, home + "/items.txt", "CB_Lucene_00", "0",
				"true,true,true,true,true", "DefaultSimilarity", "kIni=1", "kFim=1"), "true"});
		assertRaw(scores(new File(home, "Scores/1/CB_Lucene_00.txt")));
	}

	@Test
	public void runExperimentationJesterScoresForK() throws Exception {
		File home = home(tmp, "JE", TEXT_ITEMS);
		// The Jester runner takes the settings file alone. Its one search option suits the single
		// text field, and the similarity is DFR with normalisation H2 at c 1.0.
		runExperimentationJester.main(new String[] {scoreSettings(home, home + "/items.txt", "CB_Lucene_00", "0", "true",
				"DFRSimilarity;BasicModelIn;AfterEffectL;NormalizationH2,1.0", "kIni=1", "kFim=1")});
		assertRaw(scores(new File(home, "Scores/1/CB_Lucene_00.txt")));
	}

	@Test
	public void runnerWithTooManyArgumentsSaysSoAndWritesNothing() throws Exception {
		File home = home(tmp, "JE", TEXT_ITEMS);
		String props = scoreSettings(home, home + "/items.txt", "CB_Lucene_00", "0", "true", "DefaultSimilarity", "kIni=1", "kFim=1");
		// System.err is swapped for a buffer and restored in finally, so a failing run cannot
		// leave it redirected.
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			// A second argument is one too many for this runner.
			runExperimentationJester.main(new String[] {props, "true"});
		} finally {
			System.setErr(err);
		}
		assertEquals("Invalid number of arguments.", buffer.toString().trim());
		// Neither output folder exists, so the runner stopped before building indexes or scores.
		assertFalse(new File(home, "LuceneIndexes").exists() || new File(home, "Scores").exists());
	}

	/** Settings of the programs that take one file, with paths of their own (not under a home). */
	private String singleSettings(File home, String name, String... keys) throws Exception {
		File propFile = new File(home, name + ".properties");
		// Training always comes from train1.txt and relevant items are those rated 4 or more;
		// callers append the keys that differ.
		write(propFile, "dataModelFileName=" + home + "/train1.txt\nitemDataFile=" + home + "/items.txt\n"
				+ "searchOptions=true,true,true\nluceneUserStrategy=Rmin\nluceneUserRmin=4\n" + String.join("\n", keys));
		File first = new File(home, name + ".amelia");
		// The first file carries only propFile, so no home is set and every path must be absolute.
		write(first, "propFile=" + propFile);
		return first.getPath();
	}

	@Test
	public void runExperimentation01ScoresTheCandidatesFound() throws Exception {
		File home = home(tmp, "ML", ML_ITEMS);
		// Candidate lines exist for users 1 and 3 only, and user 2 has none.
		write(new File(home, "candidates1.txt"), "1\t2,4\t5\n3\t1,4\t5\n");
		runExperimentation01.main(new String[] {singleSettings(home, "exp01", "testFileName=" + home + "/candidates1.txt",
				"luceneItemPath=" + home + "/idx/item/", "luceneUserPath=" + home + "/idx/user/", "scorePath=" + home + "/exp01-",
				"algorithms=A", "numIndicators=0", "similarity=DefaultSimilarity", "indexItem=true", "indexUser=true")});
		Map<String, Double> s = scores(new File(home, "exp01-A.txt"));
		// Exactly these pairs are scored: items 2 and 4 for user 1, items 1, 4 and 5 for user 3,
		// and nothing for user 2.
		assertEquals(new HashSet<String>(Arrays.asList("1,2", "1,4", "3,1", "3,4", "3,5")), s.keySet());
		assertTrue(s.get("1,2") > s.get("1,4") && s.get("1,4") > 0);
		// User 3 rated only item 2, at 1, so with Rmin 4 it has no relevant items and each of its
		// candidates scores 0.
		assertEquals(0.0, s.get("3,1") + s.get("3,4") + s.get("3,5"), 0);
	}

	@Test
	public void runExperimentationIndicatorPrintsScoresOfItemsIndicatingTheProfile() throws Exception {
		File home = home(tmp, "ML", ML_ITEMS);
		write(new File(home, "indicator1.txt"), "1|2,4|5\n3|1,4|5\n9|1|2\n"); // user 9 has no ratings in training
		// Builds the item index beforehand, with two indicators and BM25, at item/A under the
		// luceneIndexPath given below, matching algorithm A and numIndicators=2.
		new LuceneItemML(home + "/idx/item/A", 2, home + "/items.txt", new boolean[] {true, true, true}, new BM25Similarity()).index();
		String props = singleSettings(home, "indicator", "testFileName=" + home + "/indicator1.txt", "luceneIndexPath=" + home + "/idx",
				"scorePath=" + home + "/ind.txt", "algorithms=A", "numIndicators=2", "similarity=BM25Similarity;1.2;0.75");
		String out = stdout(() -> runExperimentationIndicator.main(new String[] {props}));
		// User 1's score for item 2 is printed as user,item,score, and item 5 is not scored for
		// user 1.
		assertTrue(out, out.matches("(?s).*\n1,2,[0-9.]+\n.*"));
		assertFalse(out, out.contains("1,5,"));
		// User 3 has no relevant items, so all of its pairs print 0.0.
		assertTrue(out, out.contains("3,1,0.0\n3,4,0.0\n3,5,0.0\n"));
		// the score lines, and only those, are saved in scorePath
		String saved = new String(Files.readAllBytes(new File(home, "ind.txt").toPath()));
		// The 1,4 line may or may not appear, and user 9, with no training ratings, scores 0 on
		// items 1 and 2.
		assertTrue(saved, saved.matches("1,2,[0-9.]+\n(1,4,[0-9.]+\n)?3,1,0.0\n3,4,0.0\n3,5,0.0\n9,1,0.0\n9,2,0.0\n"));
	}

	@Test
	public void magicFieldRecommendsUnratedItemsToEveryUser() throws Exception {
		File home = home(tmp, "ML", ML_ITEMS);
		File recommendations = new File(home, "recommendations.txt");
		// Recommendations come from indexes built under magic/, with two indicators and at most
		// two items per user.
		magicField.main(new String[] {singleSettings(home, "magic", "luceneItemPath=" + home + "/magic/item",
				"luceneUserPath=" + home + "/magic/user", "NumIndicators=2", "topN=2", "recommendationFile=" + recommendations,
				"similarity=DefaultSimilarity")});
		List<String> lines = Files.readAllLines(recommendations.toPath());
		// There is one line per training user, users 1 to 3.
		assertEquals(3, lines.size());
		// User 1's list starts with item 2, the item that shares most with item 1, which user 1
		// liked.
		assertTrue(lines.toString(), lines.get(0).startsWith("1|2"));
		for (String line : lines) {
			// The limit -1 keeps an empty trailing field, so a user with no recommendations still
			// has parts[1].
			String[] parts = line.split("\\|", -1);
			Set<String> items = new HashSet<String>(Arrays.asList(parts[1].split(" ")));
			assertTrue(line, items.size() <= 2);
			// No recommended item may be one that the same user rated in training.
			for (String rated : TRAIN.split("\n")) {
				String[] r = rated.split("\t");
				assertFalse(line, r[0].equals(parts[0]) && items.contains(r[1]));
			}
		}
	}
}
