/*
 * Builds the Lucene indexes for fold F1 of each data set with its score runner, then runs the
 * metric programs on those indexes and checks the files they leave. Item-item metrics go to
 * Metadata with an -01-Item suffix and item-by-user metrics go to Metadata/F1 with -02-User. Each
 * suffix carries a version tag that the flags choose. The runner goes first because the metric
 * programs read the indexes it writes.
 */
package metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static recommender.Fixtures.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import recommender.runner_old.runExperimentation05BC;
import recommender.runner_old.runExperimentation05JE;
import recommender.runner_old.runExperimentation05ML;

/** The metric programs over the indexes that the fold runners write (algorithm CB_Lucene_00, fold F1). */
public class MetadataJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These are the five metric names, and each output file is named metric plus suffix, so every
	 * check covers five files.
	 */
	private static final String[] METRICS = {"Dice", "Entropy", "Jaccard", "ContentSize", "Cosine0_2"};

	/**
	 * For each metric the file must start with the header id;value;dummy and every value must lie
	 * between 0 and 1. The ids read must equal the given ids as a set, so a missing or extra id
	 * fails while a repeated one passes.
	 */
	private static void assertMetricFiles(File dir, String suffix, String... ids) throws Exception {
		for (String metric : METRICS) {
			List<String> lines = Files.readAllLines(new File(dir, metric + suffix).toPath());
			assertEquals("id;value;dummy", lines.get(0));
			HashSet<String> found = new HashSet<String>();
			// Skips the header row before parsing.
			for (String line : lines.subList(1, lines.size())) {
				String[] v = line.split(";");
				double value = Double.parseDouble(v[1]);
				assertTrue(metric + ": " + line, value >= 0 && value <= 1);
				found.add(v[0]);
			}
			assertEquals(metric, new HashSet<String>(Arrays.asList(ids)), found);
		}
	}

	@Test
	public void metricsCalcMLItemItemAndItemByUser() throws Exception {
		File home = home(tmp, "ML", ML_ITEMS);
		runExperimentation05ML.main(new String[] {
				scoreSettings(home, "items.txt", "CB_Lucene_00", "0", "true,true,true", "DefaultSimilarity"), "true", "F1"});
		// With only home and fold, runMetricsCalc06ML writes both the item file for items 1 to 5
		// and the user file for users 1 to 3.
		runMetricsCalc06ML.main(new String[] {home + "/", "F1"});
		assertMetricFiles(new File(home, "Metadata"), "-TGP-01-Item.txt", "1", "2", "3", "4", "5");
		assertMetricFiles(new File(home, "Metadata/F1"), "-TGP-02-User.txt", "1", "2", "3");
		// runMetricsCalc05ML with the same two arguments writes the user file under the same name,
		// replacing the one just checked.
		runMetricsCalc05ML.main(new String[] {home + "/", "F1"});
		assertMetricFiles(new File(home, "Metadata/F1"), "-TGP-02-User.txt", "1", "2", "3");
		// home, folds and the ten flags: users only, version GP
		runMetricsCalc05ML.main(new String[] {home + "/", "F1", "false", "true", "true", "true", "true", "true", "true", "false", "true", "false"});
		assertMetricFiles(new File(home, "Metadata/F1"), "-GP-02-User.txt", "1", "2", "3");
		// No item file is written for version GP, so this run leaves the item-item metrics out.
		assertFalse(new File(home, "Metadata/Dice-GP-01-Item.txt").exists());
	}

	@Test
	public void metricsCalcBCWithItemIdsApartFromUserIds() throws Exception {
		File home = tmp.newFolder("BC");
		// Prefixes each item id with 1, so items 1 to 5 become 11 to 15 and no item shares an id
		// with users 1 to 3.
		write(new File(home, "items.txt"), BC_ITEMS.replaceAll("(?m)^(.)", "1$1"));
		// Renames the item column of the ratings the same way: the rating 1, 1, 5 becomes 1, 11,
		// 5, and user ids stay unchanged.
		write(new File(home, "train2345.txt"), TRAIN.replaceAll("\t(.)\t", "\t1$1\t"));
		write(new File(home, "test1.txt"), TEST.replaceAll("\t(.)\t", "\t1$1\t"));
		runExperimentation05BC.main(new String[] {
				scoreSettings(home, "items.txt", "CB_Lucene_00", "0", "true,true,true,true,true", "DefaultSimilarity"), "true", "F1"});
		runMetricsCalc06BC.main(new String[] {home + "/", "F1"});
		// Item files list the renamed ids 11 to 15 while user files list users 1 to 3, so the two
		// kinds of id are kept apart.
		assertMetricFiles(new File(home, "Metadata"), "-LCDE-01-Item.txt", "11", "12", "13", "14", "15");
		assertMetricFiles(new File(home, "Metadata/F1"), "-LCDE-02-User.txt", "1", "2", "3");
		// versions LCD and LCE: each reads its own fields
		runMetricsCalc06BC.main(new String[] {home + "/", "F1", "true", "true", "true", "true", "true", "true", "true", "false", "true", "true", "false"});
		// With the eleven flags the LCE files come out under their own tag, next to the LCDE files
		// from the first run.
		assertMetricFiles(new File(home, "Metadata"), "-LCE-01-Item.txt", "11", "12", "13", "14", "15");
		assertMetricFiles(new File(home, "Metadata/F1"), "-LCE-02-User.txt", "1", "2", "3");
	}

	@Test
	public void metricsCalcJEItemItemAndItemByUser() throws Exception {
		// One search option matches the single text field of these items.
		File home = home(tmp, "JE", TEXT_ITEMS);
		runExperimentation05JE.main(new String[] {
				scoreSettings(home, "items.txt", "CB_Lucene_00", "0", "true", "DefaultSimilarity"), "true", "F1"});
		runMetricsCalc06JE.main(new String[] {home + "/", "F1"});
		assertMetricFiles(new File(home, "Metadata"), "-C-01-Item.txt", "1", "2", "3", "4", "5");
		assertMetricFiles(new File(home, "Metadata/F1"), "-C-02-User.txt", "1", "2", "3");
	}
}
