/*
 * Computes content metrics (Dice, Entropy, Jaccard, ContentSize and Cosine) from a Lucene item
 * index and writes one text file per metric and field version, first for items and then, per fold,
 * for users. Command-line arguments choose the base folder, the folds and which metrics, versions
 * and passes run. Within one version, the first metric built is kept as metadataB, and runMetric
 * copies its document and target token contents into each later metric before a Metric object
 * calculates and saves the result.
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
import metadata.model.AbstractMetadata;
import metadata.model.Metadata;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;

public class runMetricsCalc05ML {

	public static void main(String[] args) throws IOException {
		
		System.out.println("\nIniciado: " + new Date() + "\n");

		// The first argument is required and is joined to subpaths without a separator, so it must
		// end with one: "/data/" gives "/data/Metadata/".
		String home = args[0];

		String outputPath = home + "Metadata/";
		
		boolean doItem = true, doUser = true;
		boolean doDice = true, doEntropy = true, doJaccard = true, doContentSize = true, doCosine = true;
		boolean doTGP = true, doGP = false, doG = false;
		
		// Folds utilizados para a coleção ml05:
		String folds[];	
		// With exactly two arguments, only the semicolon-separated folds are read and every flag
		// keeps its default. For example, "Fold-1;Fold-2" gives two folds.
		if (args.length == 2) {
			// Folds informados como parâmetros desconsiderando demais flags:
			folds = args[1].split(";");
		} else if (args.length == 12) {
			// With twelve arguments, the order is home, folds, then ten flags in the order below.
			// Boolean.parseBoolean yields false for any text other than "true" in any case.
			int argIndex = 1;
			folds = args[argIndex++].split(";");
			doItem = Boolean.parseBoolean(args[argIndex++]);
			doUser = Boolean.parseBoolean(args[argIndex++]);
			doDice = Boolean.parseBoolean(args[argIndex++]);
			doEntropy = Boolean.parseBoolean(args[argIndex++]);
			doJaccard = Boolean.parseBoolean(args[argIndex++]);
			doContentSize = Boolean.parseBoolean(args[argIndex++]);
			doCosine = Boolean.parseBoolean(args[argIndex++]);
			doTGP = Boolean.parseBoolean(args[argIndex++]);
			doGP = Boolean.parseBoolean(args[argIndex++]);
			doG = Boolean.parseBoolean(args[argIndex++]);
			
		} else {		
			// Folds padrão:
			folds = new String[4];
			// With any other count, four folds are used, from "Fold-Valid-2" to "Fold-Valid-5".
			for (int f = 2; f <= 5; f++)
			folds[f-2] = "Fold-Valid-" + f;
		}
		
		// Echoes the chosen configuration so a run's log shows which passes were enabled.
		System.out.println(String.format("[ %s %d, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s ]", 
				home, folds.length, doItem, doUser, doDice, doEntropy, doJaccard, 
				doContentSize, doCosine, doTGP, doGP, doG));
		
		// Conjuntos de campos utilizados (TGP, GP, G):
		HashSet<AbstractMetadata.Fields> allFields = new HashSet<AbstractMetadata.Fields>();
		// TGP uses title, genre and plot, GP drops title, and G keeps only genre.
		allFields.add(AbstractMetadata.Fields.title);
		allFields.add(AbstractMetadata.Fields.genre);
		allFields.add(AbstractMetadata.Fields.plot);
		
		HashSet<AbstractMetadata.Fields> genrePlotFields = new HashSet<AbstractMetadata.Fields>();
		genrePlotFields.add(AbstractMetadata.Fields.genre);
		genrePlotFields.add(AbstractMetadata.Fields.plot);

		HashSet<AbstractMetadata.Fields> genreFields = new HashSet<AbstractMetadata.Fields>();
		genreFields.add(AbstractMetadata.Fields.genre);

		// Definição das versões consideradas:
		HashMap<AbstractMetadata.Versions, HashSet<AbstractMetadata.Fields>> fields = 
				new HashMap<AbstractMetadata.Versions, HashSet<AbstractMetadata.Fields>>();
		// Only enabled versions become keys, so the loops below skip the rest by checking
		// containsKey.
		if (doTGP) fields.put(AbstractMetadata.Versions.TGP, allFields);
		if (doGP) fields.put(AbstractMetadata.Versions.GP, genrePlotFields);
		if (doG) fields.put(AbstractMetadata.Versions.G, genreFields);
		
		// Calculando medidas para Itens
		String dir = home + "LuceneIndexes/item/CB_Lucene_00/";
		// The item index is opened once and backs the metrics of both the item pass and the user
		// pass.
		IndexReader itemIndexReader = 
				DirectoryReader.open(FSDirectory.open(FileSystems.getDefault().getPath(dir)));

		Metadata metadataB = null;
		if (doItem) {
			// Iterating over Versions.values() runs versions in enum declaration order, not in
			// HashMap order.
			for (AbstractMetadata.Versions version : AbstractMetadata.Versions.values())
				if (fields.containsKey(version)) {
					// Reset per version, so token contents built for one field set are never
					// copied into metrics for another.
					metadataB = null;
					if (doDice) {
						Metadata metadataA = new Dice(itemIndexReader, fields.get(version));
						runMetric(metadataA, metadataB, null, 
								outputPath + "Dice-" + version.name() + "-01-Item.txt");
						// Only the first enabled metric of this version becomes the token source
						// for the following ones.
						if (metadataB == null)
							metadataB = metadataA;
					}
					if (doEntropy) {
						Metadata metadataA = new Entropy(itemIndexReader, fields.get(version));
						runMetric(metadataA, metadataB, null, 
								outputPath + "Entropy-" + version.name() + "-01-Item.txt");
						if (metadataB == null)
							metadataB = metadataA;
					}
					if (doJaccard) {
						Metadata metadataA = new Jaccard(itemIndexReader, fields.get(version));
						runMetric(metadataA, metadataB, null, 
								outputPath + "Jaccard-" + version.name() + "-01-Item.txt");
						if (metadataB == null)
							metadataB = metadataA;
					}
					if (doContentSize) {
						Metadata metadataA = new ContentSize(itemIndexReader, fields.get(version));
						runMetric(metadataA, metadataB, null, 
								outputPath + "ContentSize-" + version.name() + "-01-Item.txt");
						if (metadataB == null)
							metadataB = metadataA;
					}
					if (doCosine) {
						// Cosine also takes 0.2 and true, and its file name carries "Cosine0_2" to
						// match.
						Metadata metadataA = new Cosine(itemIndexReader, fields.get(version), 0.2, true);
						runMetric(metadataA, metadataB, null, 
								outputPath + "Cosine0_2-" + version.name() + "-01-Item.txt");
						if (metadataB == null)
							metadataB = metadataA;
					}
				}
		}
		
		// Calculando medidas para Usuários
		dir = home + "LuceneIndexes/user/";
		
		if (doUser) {
			for (int f = 0; f < folds.length; f++) {
				
				metadataB = null;
				// Each fold has its own user index, for example home +
				// "LuceneIndexes/user/Fold-Valid-2/CB_Lucene_00/".
				IndexReader userIndexReader = 
						DirectoryReader.open(FSDirectory.open(FileSystems.getDefault().
								getPath(dir + folds[f] + "/CB_Lucene_00/")));
				
				for (AbstractMetadata.Versions version : AbstractMetadata.Versions.values())
					if (fields.containsKey(version)) {
						metadataB = null;
						if (doDice) {
							// Metrics are still built over the item index, and the fold's user
							// index is passed as the target reader. Output goes to a subfolder
							// named after the fold.
							Metadata metadataA = new Dice(itemIndexReader, fields.get(version));
							runMetric(metadataA, metadataB, userIndexReader, 
									outputPath + folds[f] + "/Dice-" + version.name() + "-02-User.txt");
							if (metadataB == null)
								metadataB = metadataA;
						}
						if (doEntropy) {
							Metadata metadataA = new Entropy(itemIndexReader, fields.get(version));
							runMetric(metadataA, metadataB, userIndexReader, 
									outputPath + folds[f] + "/Entropy-" + version.name() + "-02-User.txt");
							if (metadataB == null)
								metadataB = metadataA;
						}
						if (doJaccard) {
							Metadata metadataA = new Jaccard(itemIndexReader, fields.get(version));
							runMetric(metadataA, metadataB, userIndexReader, 
									outputPath + folds[f] + "/Jaccard-" + version.name() + "-02-User.txt");
							if (metadataB == null)
								metadataB = metadataA;
						}
						if (doContentSize) {
							Metadata metadataA = new ContentSize(itemIndexReader, fields.get(version));
							runMetric(metadataA, metadataB, userIndexReader, 
									outputPath + folds[f] + "/ContentSize-" + version.name() + "-02-User.txt");
							if (metadataB == null)
								metadataB = metadataA;
						}
						if (doCosine) {
							Metadata metadataA = new Cosine(itemIndexReader, fields.get(version), 0.2, true);
							runMetric(metadataA, metadataB, userIndexReader, 
									outputPath + folds[f] + "/Cosine0_2-" + version.name() + "-02-User.txt");
							if (metadataB == null)
								metadataB = metadataA;
						}
					}
				// Closed only after every version and metric for this fold has run, since all of
				// them share this reader.
				userIndexReader.close();
			}
		}
		
		System.out.println("\nConcluido: " + new Date() + "\n");
	}
	
	/**
	 * A null metadataB means metadataA is the first metric of its version and keeps its own token
	 * contents. A null targetReader is passed in the item pass.
	 */
	public static void runMetric(Metadata metadataA, Metadata metadataB, IndexReader targetReader, String outputFile) {
		if (metadataB != null) {
			// The copy happens before the Metric is built, so its calculation runs on the source
			// metric's document and target token contents.
			metadataA.setDocumentFieldContentTokens(metadataB.getDocumentFieldContentTokens());
			metadataA.setTargetFieldContentTokens(metadataB.getTargetFieldContentTokens());
		}
		Metric m = new Metric(metadataA, targetReader, outputFile);
		// Calculates the metric and writes it to outputFile in a single call.
		m.CalculateAndSave();
	}	
}
