/*
 * Computes item-item and item-user metric files for one fixed dataset root, split over named
 * cross-validation folds. main reads an optional fold list and ten on/off flags from args, maps
 * each enabled version to its field set and opens the shared item index. For each enabled version
 * it then runs each enabled metric through runMetric, first with no second reader and then once
 * per selected fold with that fold's user index. Within a version, runMetric hands the first
 * metric's document and target tokens to every later metric, so the metrics of one version must be
 * built and run in sequence.
 */
package metadata.exe05;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import metadata.Metric;
import metadata.metrics.ContentSize;
import metadata.metrics.Cosine;
import metadata.metrics.Dice;
import metadata.metrics.Entropy;
import metadata.metrics.Jaccard;
import metadata.model.AbstractMetadata.Fields;
import metadata.model.AbstractMetadata.Versions;
import metadata.model.Metadata;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;

public class runMetricsCalcML {

	// Each fold: directory nick, test partition, training partitions
	public enum Folds {
		/**
		 * In the -V entries the training digits are 1 to 5 minus both the fold number and the test
		 * digit, e.g. F3-V1 tests on 1 and trains on 2, 4 and 5; plain entries such as F3 train on
		 * every digit but their own.
		 */
		f2("F2", "2", "1345"), f2v1("F2-V1", "1", "345"), f2v3("F2-V3", "3", "145"), f2v4("F2-V4", "4", "135"), f2v5(
				"F2-V5", "5", "134"),

		f3("F3", "3", "1245"), f3v1("F3-V1", "1", "245"), f3v2("F3-V2", "2", "145"), f3v4("F3-V4", "4", "125"), f3v5(
				"F3-V5", "5", "124"),

		f4("F4", "4", "1235"), f4v1("F4-V1", "1", "235"), f4v2("F4-V2", "2", "135"), f4v4("F4-V3", "3", "125"), f4v5(
				"F4-V5", "5", "123"),

		f5("F5", "5", "1234"), f5v1("F5-V1", "1", "234"), f5v2("F5-V2", "2", "134"), f5v4("F5-V3", "3", "124"), f5v5(
				"F5-V4", "4", "123");

		private String nick;
		private String test;
		private String train;

		Folds(String nick, String test, String train) {
			this.nick = nick;
			this.test = test;
			this.train = train;
		}

		public String getNick() {
			return nick;
		}

		public String getTest() {
			return test;
		}

		public String getTrain() {
			return train;
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println("\nIniciado: " + new Date() + "\n");

		// All indexes are read from, and all output files written under, this fixed root; per-fold
		// user results go to outputPath plus the fold nick as a subdirectory.
		String home = "/home/lab/researcher/Execution05/ML-100K/";
		String outputPath = home + "Metadata/";

		boolean doItem = true;
		boolean doUser = true;

		boolean doDice = true;
		boolean doEntropy = true;
		boolean doJaccard = true;
		boolean doContentSize = true;
		boolean doCosine = true;

		boolean doTGP = true;
		boolean doGP = true;
		boolean doG = true;

		HashSet<String> folds;
		// One argument is a semicolon-separated list of fold nicks such as "F2;F3-V1", with every
		// flag left true.
		if (args.length == 1)
			folds = new HashSet<String>(Arrays.asList(args[0].split(";")));
		else if (args.length == 11) {
			int p = 0;
			folds = new HashSet<String>(Arrays.asList(args[p++].split(";")));
			doItem = Boolean.parseBoolean(args[p++]);
			doUser = Boolean.parseBoolean(args[p++]);
			doDice = Boolean.parseBoolean(args[p++]);
			doEntropy = Boolean.parseBoolean(args[p++]);
			doJaccard = Boolean.parseBoolean(args[p++]);
			doContentSize = Boolean.parseBoolean(args[p++]);
			doCosine = Boolean.parseBoolean(args[p++]);
			doTGP = Boolean.parseBoolean(args[p++]);
			doGP = Boolean.parseBoolean(args[p++]);
			doG = Boolean.parseBoolean(args[p++]);
		} else {
			// Any other argument count selects all twenty folds.
			folds = new HashSet<String>();
			for (Folds fold : Folds.values())
				folds.add(fold.getNick());
		}

		// The first number is how many distinct nicks were requested, not how many match a Folds
		// entry.
		System.out.println(String.format("[ %d, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s ]", folds.size(), doItem,
				doUser, doDice, doEntropy, doJaccard, doContentSize, doCosine, doTGP, doGP, doG));

		HashSet<Fields> allFields = new HashSet<Fields>();
		allFields.add(Fields.title);
		allFields.add(Fields.genre);
		allFields.add(Fields.plot);

		HashSet<Fields> genrePlotFields = new HashSet<Fields>();
		genrePlotFields.add(Fields.genre);
		genrePlotFields.add(Fields.plot);

		HashSet<Fields> genreFields = new HashSet<Fields>();
		genreFields.add(Fields.genre);

		// Only enabled versions get a key, and both passes below skip any version without one.
		HashMap<Versions, HashSet<Fields>> fields = new HashMap<Versions, HashSet<Fields>>();

		if (doTGP)
			fields.put(Versions.TGP, allFields);

		if (doGP)
			fields.put(Versions.GP, genrePlotFields);

		if (doG)
			fields.put(Versions.G, genreFields);

		IndexReader indexItemReader;
		Metadata metadataA;
		Metadata metadataB = null;

		String dir = home + "LuceneIndexes/item/CB_Lucene_00/";

		// The item index is opened once and shared by the item pass and by every fold of the user
		// pass.
		indexItemReader = DirectoryReader.open(FSDirectory.open(FileSystems.getDefault().getPath(dir)));

		// Item - Item
		if (doItem) {
			for (Versions version : Versions.values()) {
				if (fields.containsKey(version)) {
					// Resetting per version keeps tokens built over one field set from being
					// handed to metrics over another field set.
					metadataB = null;
					if (doDice) {
						metadataA = new Dice(indexItemReader, fields.get(version));
						// A null reader is passed for the item-item run; the first enabled metric
						// of a version has no source yet, so runMetric leaves its tokens as they
						// are.
						runMetric(metadataA, metadataB, null,
								outputPath + "Dice-" + version.name() + "-01-Item.txt");
						// Only the first metric run in a version becomes the source; e.g. with
						// Dice off, Entropy becomes metadataB and Jaccard, ContentSize and Cosine
						// receive its tokens.
						if (metadataB == null)
							metadataB = metadataA;
					}
					if (doEntropy) {
						metadataA = new Entropy(indexItemReader, fields.get(version));
						runMetric(metadataA, metadataB, null,
								outputPath + "Entropy-" + version.name() + "-01-Item.txt");
						if (metadataB == null)
							metadataB = metadataA;
					}
					if (doJaccard) {
						metadataA = new Jaccard(indexItemReader, fields.get(version));
						runMetric(metadataA, metadataB, null,
								outputPath + "Jaccard-" + version.name() + "-01-Item.txt");
						if (metadataB == null)
							metadataB = metadataA;
					}

					if (doContentSize) {
						metadataA = new ContentSize(indexItemReader, fields.get(version));
						runMetric(metadataA, metadataB, null,
								outputPath + "ContentSize-" + version.name() + "-01-Item.txt");
						if (metadataB == null)
							metadataB = metadataA;
					}

					if (doCosine) {
						// The 0.2 argument matches the Cosine0_2 tag in the output name, so the
						// two should change together.
						metadataA = new Cosine(indexItemReader, fields.get(version), 0.2, true);
						runMetric(metadataA, metadataB, null,
								outputPath + "Cosine0_2-" + version.name() + "-01-Item.txt");
						if (metadataB == null)
							metadataB = metadataA;
					}
				}
			}
		}

		// Item x User
		dir = home + "LuceneIndexes/user/";

		if (doUser) {
			// Iterating the enum rather than the requested set gives a fixed fold order and
			// silently skips nicks that match no entry.
			for (Folds fold : Folds.values())
				if (folds.contains(fold.getNick())) {
					metadataB = null;
					// Each selected fold has its own user index, opened here and closed only after
					// all versions for that fold are done.
					IndexReader indexUserReader = DirectoryReader.open(FSDirectory.open(FileSystems.getDefault()
							.getPath(dir + fold.getNick() + "/CB_Lucene_00/")));

					for (Versions version : Versions.values()) {
						if (fields.containsKey(version)) {
							metadataB = null;
							if (doDice) {
								metadataA = new Dice(indexItemReader, fields.get(version));
								// Output goes to the fold's own subdirectory under outputPath,
								// with the version name and metric in the file name.
								runMetric(metadataA, metadataB, indexUserReader,
										outputPath + fold.getNick() + "/Dice-" + version.name() + "-02-User.txt");
								if (metadataB == null)
									metadataB = metadataA;
							}
							if (doEntropy) {
								metadataA = new Entropy(indexItemReader, fields.get(version));
								runMetric(metadataA, metadataB, indexUserReader,
										outputPath + fold.getNick() + "/Entropy-" + version.name() + "-02-User.txt");
								if (metadataB == null)
									metadataB = metadataA;
							}
							if (doJaccard) {
								metadataA = new Jaccard(indexItemReader, fields.get(version));
								runMetric(metadataA, metadataB, indexUserReader,
										outputPath + fold.getNick() + "/Jaccard-" + version.name() + "-02-User.txt");
								if (metadataB == null)
									metadataB = metadataA;
							}
							if (doContentSize) {
								metadataA = new ContentSize(indexItemReader, fields.get(version));
								runMetric(metadataA, metadataB, indexUserReader, outputPath + fold.getNick()
										+ "/ContentSize-" + version.name() + "-02-User.txt");
								if (metadataB == null)
									metadataB = metadataA;
							}
							if (doCosine) {
								metadataA = new Cosine(indexItemReader, fields.get(version), 0.2,
										true);
								runMetric(metadataA, metadataB, indexUserReader,
										outputPath + fold.getNick() + "/Cosine0_2-" + version.name() + "-02-User.txt");
								if (metadataB == null)
									metadataB = metadataA;
							}
						}
					}
					indexUserReader.close();
				}
		}

		System.out.println("\nConcluido: " + new Date() + "\n");
	}

	/**
	 * Copies metadataB's document and target field-content tokens into metadataA when a source
	 * exists, then builds a Metric over metadataA with the given reader (null in the item pass)
	 * and output file and calls CalculateAndSave; the copy always happens before the Metric is
	 * built.
	 */
	public static void runMetric(Metadata metadataA, Metadata metadataB, IndexReader indexReader, String outputFile) {
		if (metadataB != null) {
			metadataA.setDocumentFieldContentTokens(metadataB.getDocumentFieldContentTokens());
			metadataA.setTargetFieldContentTokens(metadataB.getTargetFieldContentTokens());
		}

		Metric m = new Metric(metadataA, indexReader, outputFile);
		m.CalculateAndSave();
	}
}
