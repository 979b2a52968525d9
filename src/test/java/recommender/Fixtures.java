package recommender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.rules.TemporaryFolder;

/**
 * Small data sets written to a test's temporary folder, the settings the programs read, and their output.
 * User 1 likes item 1 (children comedy) and not item 3, user 2 likes item 3 (crime) and not item 1,
 * user 3 likes nothing; item 2 shares most with item 1, item 4 a little with both, item 5 nothing.
 */
public final class Fixtures {

	/**
	 * Items as id|title|genres|plot.
	 */
	public static final String ML_ITEMS = "1|Toy Story (1995)|Animation Children Comedy|toys come alive\n"
			+ "2|Babe (1995)|Children Comedy Drama|a pig on a farm\n"
			+ "3|Heat (1995)|Action Crime Thriller|a detective hunts thieves\n"
			+ "4|Casino (1995)|Crime Comedy|a mob boss in the desert\n"
			+ "5|Alien (1979)|Horror|a creature stalks a spaceship crew\n";
	/**
	 * Items as id|title|language|categories split by ;|plot|one more word.
	 */
	public static final String BC_ITEMS = "1|Toy Story|en|Children;Comedy|toys come alive|fun\n"
			+ "2|Babe|en|Children;Comedy;Drama|a pig on a farm|warm\n"
			+ "3|Heat|fr|Action;Crime;Thriller|a detective hunts thieves|tense\n"
			+ "4|Casino|fr|Crime;Comedy|a mob boss in the desert|long\n"
			+ "5|Alien|de|Horror|a creature stalks a spaceship crew|dark\n";
	public static final String TEXT_ITEMS = "1|toys come alive in a children comedy\n"
			+ "2|a children comedy about a pig on a farm\n"
			+ "3|a detective hunts thieves in a crime thriller\n"
			+ "4|a crime comedy about a mob boss\n"
			+ "5|a creature stalks a spaceship crew\n";
	/**
	 * Lines are user, item and rating. With Rmin 4 only user 1's item 1 and user 2's item 3 are
	 * relevant; user 3's only rating is 1.
	 */
	public static final String TRAIN = "1\t1\t5\n1\t3\t2\n2\t3\t5\n2\t1\t1\n3\t2\t1\n";
	/**
	 * These are the five pairs every score run must write: user 1 with items 2, 4 and 5, and user
	 * 2 with items 4 and 2.
	 */
	public static final String TEST = "1\t2\t4\n1\t4\t3\n1\t5\t1\n2\t4\t5\n2\t2\t2\n";

	/**
	 * Unlike Runnable, run may throw checked exceptions, so a program's main can be passed as a
	 * lambda.
	 */
	public interface Main {
		void run() throws Exception;
	}

	/** A data set folder: items, training partitions 2345 (fold F1) and 1 (k = 1), test partition 1. */
	public static File home(TemporaryFolder tmp, String name, String items) throws IOException {
		File home = tmp.newFolder(name);
		write(new File(home, "items.txt"), items);
		write(new File(home, "train2345.txt"), TRAIN);
		// Runners that count k read train1.txt, which holds the same ratings as the fold's
		// training file.
		write(new File(home, "train1.txt"), TRAIN);
		write(new File(home, "test1.txt"), TEST);
		return home;
	}

	/**
	 * Settings of the score runners: a first file with home, propFile and the extra keys, and a propFile
	 * that puts indexes in LuceneIndexes/ and scores in Scores/ under home, with Rmin 4 for each algorithm.
	 */
	public static String scoreSettings(File home, String itemDataFile, String algorithms, String numIndicators,
			String searchOptions, String similarity, String... firstKeys) throws IOException {
		// Each algorithm name becomes 4 or Rmin while the :: separators stay. So "A::B" gives
		// "4::4" and "Rmin::Rmin", one value per algorithm.
		String rmin = algorithms.replaceAll("[^:]+", "4"), strategy = algorithms.replaceAll("[^:]+", "Rmin");
		File propFile = new File(home, "run.properties");
		// <<k>> is left for the runners to fill with the fold or k, so Scores/<<k>>/ ends up as
		// Scores/F1/ or Scores/1/.
		write(propFile, "dataModelFileName=train<<k>>.txt\ntestFileName=test<<k>>.txt\nitemDataFile=" + itemDataFile
				+ "\nluceneItemPath=LuceneIndexes/item/\nluceneUserPath=LuceneIndexes/user/<<k>>/\nscorePath=Scores/<<k>>/"
				+ "\nalgorithms=" + algorithms + "\nnumIndicators=" + numIndicators + "\nsearchOptions=" + searchOptions
				+ "\nluceneUserStrategy=" + strategy + "\nluceneUserRmin=" + rmin + "\nsimilarity=" + similarity
				+ "\nindexItem=true\nindexUser=true\n");
		File first = new File(home, "run.amelia");
		// home is written with a trailing slash. Extra keys such as kIni=1 follow propFile, one
		// per line.
		write(first, "home=" + home.getPath() + "/\npropFile=" + propFile.getPath() + "\n" + String.join("\n", firstKeys));
		return first.getPath();
	}

	/** Score lines user,item,score keyed by "user,item". */
	public static Map<String, Double> scores(File file) throws IOException {
		Map<String, Double> scores = new HashMap<String, Double>();
		for (String line : Files.readAllLines(file.toPath())) {
			String[] v = line.split(",");
			assertEquals(line, 3, v.length);
			scores.put(v[0] + "," + v[1], Double.parseDouble(v[2]));
		}
		return scores;
	}

	/** Every test pair scored, by the user's best test item: 1 for it, 0 where no candidate matches. */
	public static void assertNormalised(Map<String, Double> s) {
		assertEquals(s.toString(), 5, s.size());
		assertEquals(1.0, s.get("1,2"), 1e-9);
		// Item 4 shares only part of item 1's genres, so it scores strictly between 0 and 1.
		assertTrue(s.toString(), s.get("1,4") > 0 && s.get("1,4") < 1);
		assertEquals(0.0, s.get("1,5"), 0);
		assertEquals(1.0, s.get("2,4"), 1e-9);
		assertEquals(0.0, s.get("2,2"), 0);
	}

	/** Raw scores: the same pairs, the user's best item first, 0 where no candidate matches. */
	public static void assertRaw(Map<String, Double> s) {
		assertEquals(s.toString(), 5, s.size());
		assertTrue(s.toString(), s.get("1,2") > s.get("1,4") && s.get("1,4") > 0 && s.get("2,4") > 0);
		assertEquals(0.0, s.get("1,5"), 0);
		assertEquals(0.0, s.get("2,2"), 0);
	}

	/** What a program prints to the console while it runs. */
	public static String stdout(Main main) throws Exception {
		// The caller's stream is put back in finally, so a failing program does not leave
		// System.out captured for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush is on, and UTF-8 is used on both sides so the printed text reads back
		// unchanged.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	public static void write(File file, String text) throws IOException {
		// The charset is fixed to UTF-8 rather than the platform's default, and an existing file
		// is overwritten.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
