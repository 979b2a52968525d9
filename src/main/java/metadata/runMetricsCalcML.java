/*
 * Writes item-item and item-user metric files for one dataset root, with folds given as plain
 * user-index directory names. main takes an optional semicolon-separated fold list and ten on/off
 * flags from args, maps each enabled version to its field set and opens the item index once. It
 * runs each enabled metric per version, first with a null second reader and then against each
 * fold's user index. runMetric passes the first metric's document and target tokens of each
 * version on to every later metric of that version, so the order within a version matters.
 */
package metadata;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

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

	public static void main(String[] args) throws IOException {
		System.out.println("\nIniciado: " + new Date() + "\n");

		String home = "/Users/researcher/Downloads/temp/Execution05/ML-100K/";
		String outputPath = home + "Metadata/";

		boolean doItem = true;
		boolean doUser = true;

		boolean doDice = true;
		boolean doEntropy = true;
		boolean doJaccard = true;
		boolean doContentSize = true;
		boolean doCosine = true;

		boolean doTGP = true;
		// By default only the TGP version, over title, genre and plot, is computed.
		boolean doGP = false;
		boolean doG = false;

		String folds[];
		// One argument lists fold directory names separated by semicolons; each name is used as
		// given, so a repeated name is processed twice.
		if (args.length == 1)
			folds = args[0].split(";");
		else if (args.length == 11) {
			int p = 0;
			folds = args[p++].split(";");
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
			// Default folds: f from 2 to 5 fills slot f-2, giving Fold-Valid-2 at index 0 through
			// Fold-Valid-5 at index 3.
			folds = new String[4];
			for (int f = 2; f <= 5; f++)
				folds[f - 2] = "Fold-Valid-" + f;
		}

		System.out.println(String.format("[ %d, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s ]", folds.length, doItem, doUser,
				doDice, doEntropy, doJaccard, doContentSize, doCosine, doTGP, doGP, doG));

		HashSet<Fields> allFields = new HashSet<Fields>();
		allFields.add(Fields.title);
		allFields.add(Fields.genre);
		allFields.add(Fields.plot);

		HashSet<Fields> genrePlotFields = new HashSet<Fields>();
		genrePlotFields.add(Fields.genre);
		genrePlotFields.add(Fields.plot);

		HashSet<Fields> genreFields = new HashSet<Fields>();
		genreFields.add(Fields.genre);

		// Disabled versions get no key and are skipped by both passes below.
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

		// The item index is opened once and shared by the item pass and every fold.
		indexItemReader = DirectoryReader.open(FSDirectory.open(FileSystems.getDefault().getPath(dir)));

		// Item - Item
		if (doItem) {
			for (Versions version : Versions.values()) {
				if (fields.containsKey(version)) {
					// Reset per version so tokens built over one field set never reach a metric
					// over another.
					metadataB = null;
					if (doDice) {
						metadataA = new Dice(indexItemReader, fields.get(version));
						// A null reader is passed for the item-item run.
						runMetric(metadataA, metadataB, null,
								outputPath + "Dice-" + version.name() + "-01-Item.txt");
						// The first metric actually run in a version becomes the token source;
						// e.g. with only Jaccard and Cosine on, Cosine reuses Jaccard's tokens.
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
			// Each fold name is used directly as the user-index subdirectory and as the output
			// subdirectory.
			for (int f = 0; f < folds.length; f++) {
				metadataB = null;
				IndexReader indexUserReader = DirectoryReader.open(FSDirectory.open(FileSystems.getDefault().getPath(
						dir + folds[f] + "/CB_Lucene_00/")));

				for (Versions version : Versions.values()) {
					if (fields.containsKey(version)) {
						metadataB = null;
						if (doDice) {
							metadataA = new Dice(indexItemReader, fields.get(version));
							runMetric(metadataA, metadataB, indexUserReader,
									outputPath + folds[f] + "/Dice-" + version.name() + "-02-User.txt");
							if (metadataB == null)
								metadataB = metadataA;
						}
						if (doEntropy) {
							metadataA = new Entropy(indexItemReader, fields.get(version));
							runMetric(metadataA, metadataB, indexUserReader,
									outputPath + folds[f] + "/Entropy-" + version.name() + "-02-User.txt");
							if (metadataB == null)
								metadataB = metadataA;
						}
						if (doJaccard) {
							metadataA = new Jaccard(indexItemReader, fields.get(version));
							runMetric(metadataA, metadataB, indexUserReader,
									outputPath + folds[f] + "/Jaccard-" + version.name() + "-02-User.txt");
							if (metadataB == null)
								metadataB = metadataA;
						}
						if (doContentSize) {
							metadataA = new ContentSize(indexItemReader, fields.get(version));
							runMetric(metadataA, metadataB, indexUserReader,
									outputPath + folds[f] + "/ContentSize-" + version.name() + "-02-User.txt");
							if (metadataB == null)
								metadataB = metadataA;
						}
						if (doCosine) {
							metadataA = new Cosine(indexItemReader, fields.get(version), 0.2, true);
							runMetric(metadataA, metadataB, indexUserReader,
									outputPath + folds[f] + "/Cosine0_2-" + version.name() + "-02-User.txt");
							if (metadataB == null)
								metadataB = metadataA;
						}
					}
				}
				// Closing per fold keeps only one user index open at a time, while the item reader
				// stays open across all folds.
				indexUserReader.close();
			}
		}

		System.out.println("\nConcluido: " + new Date() + "\n");
	}

	/**
	 * Copies metadataB's document and target field-content tokens into metadataA when a source
	 * exists, then builds a Metric over metadataA with the given reader and output file and calls
	 * CalculateAndSave.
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
