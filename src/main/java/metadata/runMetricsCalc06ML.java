/*
 * Computes a set of metadata metrics over Lucene indexes rooted at a home directory given as the
 * first argument. It runs first on the item index alone and then, for each fold, against that
 * fold's user index. main resolves the folds and on/off flags from the arguments, maps each
 * enabled version to its field set, and runs the enabled metrics for each version in a fixed order
 * through runMetric. Within one version the first metric run supplies its document and target
 * field content tokens to every later metric, and this sharing restarts for each version and fold.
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

public class runMetricsCalc06ML {

	public static void main(String[] args) throws IOException {
		
		System.out.println("\nIniciado: " + new Date() + "\n");
		
		// home is joined directly to subpaths, so it must end with a path separator. With no
		// arguments at all, this index throws ArrayIndexOutOfBoundsException.
		String home = args[0];
		String outputPath = home + "Metadata/";
		
		// These defaults hold unless exactly twelve arguments are given. GP and G start off, so
		// only TGP runs unless the flags enable the others.
		boolean doItem = true;
		boolean doUser = true;
		boolean doDice = true;
		boolean doEntropy = true;
		boolean doJaccard = true;
		boolean doContentSize = true;
		boolean doCosine = true;
		boolean doTGP = true;
		boolean doGP = false;
		boolean doG = false;
		
		String[] folds;
		// Two arguments means home plus a semicolon-separated fold list, so "F1;F2-V3" gives two
		// folds. Twelve means home, the fold list and ten flags in the order read below. Any other
		// count uses the built-in fold list and ignores every argument after home.
		if(args.length == 2) {
			folds = args[1].split(";");
		} else if(args.length == 12) {
			int argIndex = 1;
			folds = args[argIndex++].split(";");
			// Boolean.parseBoolean is true only for "true" in any letter case, so any other text
			// turns that step off without an error.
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
			// Each base fold F1 to F5 is followed by its four variants, skipping the variant with
			// its own number; F2, for example, is followed by V1, V3, V4 and V5. Five groups of
			// five fill all 25 slots.
			folds = new String[25];
			int i=0;
			folds[i++] = "F1";
			folds[i++] = "F1-V2";
			folds[i++] = "F1-V3";
			folds[i++] = "F1-V4";
			folds[i++] = "F1-V5";
			folds[i++] = "F2";
			folds[i++] = "F2-V1";
			folds[i++] = "F2-V3";
			folds[i++] = "F2-V4";
			folds[i++] = "F2-V5";
			folds[i++] = "F3";
			folds[i++] = "F3-V1";
			folds[i++] = "F3-V2";
			folds[i++] = "F3-V4";
			folds[i++] = "F3-V5";
			folds[i++] = "F4";
			folds[i++] = "F4-V1";
			folds[i++] = "F4-V2";
			folds[i++] = "F4-V3";
			folds[i++] = "F4-V5";
			folds[i++] = "F5";
			folds[i++] = "F5-V1";
			folds[i++] = "F5-V2";
			folds[i++] = "F5-V3";
			folds[i++] = "F5-V4";
					
		}
		
		// Echoes home, the fold count and all ten flags, so a run's settings appear in its log.
		System.out.println(String.format("[ %s %d, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s ]", home, folds.length, doItem, doUser, doDice, doEntropy, doJaccard, doContentSize, doCosine, doTGP, doGP, doG));
		
        HashSet<AbstractMetadata.Fields> allFields = new HashSet<>();
        allFields.add(AbstractMetadata.Fields.title);
        allFields.add(AbstractMetadata.Fields.genre);
        allFields.add(AbstractMetadata.Fields.plot);
        
        HashSet<AbstractMetadata.Fields> genrePlotFields = new HashSet<>();
        genrePlotFields.add(AbstractMetadata.Fields.genre);
        genrePlotFields.add(AbstractMetadata.Fields.plot);
        
        HashSet<AbstractMetadata.Fields> genreFields = new HashSet<>();
        genreFields.add(AbstractMetadata.Fields.genre);
        
        // Only enabled versions get an entry. The loops below test membership with containsKey, so
        // a version absent here produces no output.
        HashMap<AbstractMetadata.Versions, HashSet<AbstractMetadata.Fields>> fields = new HashMap<>();
        if(doTGP) {
        	fields.put(AbstractMetadata.Versions.TGP, allFields);
        }
        if(doGP) {
        	fields.put(AbstractMetadata.Versions.GP, genrePlotFields);
        }
        if(doG) {
        	fields.put(AbstractMetadata.Versions.G, genreFields);
        }
        
        
        
        String dir = home + "LuceneIndexes/item/CB_Lucene_00/";
        // Opened once; this reader backs every metric object in both phases, including the
        // per-fold user phase.
        IndexReader itemIndexReader = DirectoryReader.open(FSDirectory.open(FileSystems.getDefault().getPath(dir)));
        Metadata metadataB = null;
                
        if(doItem) {
            // Iterating Versions.values() instead of the map keys keeps versions in enum
            // declaration order, whatever the HashMap order is.
            for(AbstractMetadata.Versions version: AbstractMetadata.Versions.values()) {
            	if(fields.containsKey(version)) {      		
                    // Cleared for each version, so tokens built for one field set are never handed
                    // to a metric of another version.
                    metadataB = null;
                    if(doDice) {
                        Metadata metadataA = new Dice(itemIndexReader, fields.get(version));
                        // The item phase passes a null target reader. Output goes to files such as
                        // Metadata/Dice-TGP-01-Item.txt under home.
                        runMetric(metadataA, metadataB, null, outputPath + "Dice-" + version.name() + "-01-Item.txt");
                        // The first metric run for this version becomes the token source for the
                        // later ones. If Dice is disabled, Entropy becomes the source instead.
                        if(metadataB==null) {
                        	metadataB = metadataA;
                        }
                    }
                    if(doEntropy) {
                        Metadata metadataA = new Entropy(itemIndexReader, fields.get(version));
    					runMetric(metadataA, metadataB, null, outputPath + "Entropy-" + version.name() + "-01-Item.txt");
                        if(metadataB==null) {
                        	metadataB = metadataA;
                        }
                    }
                    if(doJaccard) {
                        Metadata metadataA = new Jaccard(itemIndexReader, fields.get(version));
    					runMetric(metadataA, metadataB, null, outputPath + "Jaccard-" + version.name() + "-01-Item.txt");
                        if(metadataB==null) {
                        	metadataB = metadataA;
                        }
                    }
                    if(doContentSize) {
                        Metadata metadataA = new ContentSize(itemIndexReader, fields.get(version));
    					runMetric(metadataA, metadataB, null, outputPath + "ContentSize-" + version.name() + "-01-Item.txt");
                        if(metadataB==null) {
                        	metadataB = metadataA;
                        }
                    }
                    if(doCosine) {
                        // 0.2D and true are passed to Cosine as they stand. The Cosine0_2 tag in
                        // the file name mirrors the 0.2.
                        Metadata metadataA = new Cosine(itemIndexReader, fields.get(version), 0.2D, true);
    					runMetric(metadataA, metadataB, null, outputPath + "Cosine0_2-" + version.name() + "-01-Item.txt");
                        if(metadataB==null) {
                        	metadataB = metadataA;
                        }
                    }                
            	}
            }
        }
        
        
        dir = home + "LuceneIndexes/user/";
        if(doUser) {
        	// Each fold reruns every enabled version and metric and writes into a subfolder named
        	// after the fold, such as Metadata/F1/Dice-TGP-02-User.txt.
        	for(int f=0;f<folds.length;f++) {
            	metadataB = null;
            	
            	// The metric objects below are still built on the item index. This fold's user
            	// index reaches Metric only as its target reader.
            	IndexReader userIndexReader = DirectoryReader.open(FSDirectory.open(FileSystems.getDefault().getPath(dir + folds[f] + "/CB_Lucene_00/")));
                for(AbstractMetadata.Versions version: AbstractMetadata.Versions.values()) {
                	if(fields.containsKey(version)) {
                        metadataB = null;
                        if(doDice) {
                            Metadata metadataA = new Dice(itemIndexReader, fields.get(version));
        					runMetric(metadataA, metadataB, userIndexReader, outputPath + folds[f] + "/Dice-" + version.name() + "-02-User.txt");
                            if(metadataB==null) {
                            	metadataB = metadataA;
                            }
                        }
                        if(doEntropy) {
                            Metadata metadataA = new Entropy(itemIndexReader, fields.get(version));
        					runMetric(metadataA, metadataB, userIndexReader, outputPath + folds[f] + "/Entropy-" + version.name() + "-02-User.txt");
                            if(metadataB==null) {
                            	metadataB = metadataA;
                            }
                        }
                        if(doJaccard) {
                            Metadata metadataA = new Jaccard(itemIndexReader, fields.get(version));
        					runMetric(metadataA, metadataB, userIndexReader, outputPath + folds[f] + "/Jaccard-" + version.name() + "-02-User.txt");
                            if(metadataB==null) {
                            	metadataB = metadataA;
                            }
                        }
                        if(doContentSize) {
                            Metadata metadataA = new ContentSize(itemIndexReader, fields.get(version));
        					runMetric(metadataA, metadataB, userIndexReader, outputPath + folds[f] + "/ContentSize-" + version.name() + "-02-User.txt");
                            if(metadataB==null) {
                            	metadataB = metadataA;
                            }
                        }
                        if(doCosine) {
                            Metadata metadataA = new Cosine(itemIndexReader, fields.get(version), 0.2D, true);
        					runMetric(metadataA, metadataB, userIndexReader, outputPath + folds[f] + "/Cosine0_2-" + version.name() + "-02-User.txt");
                            if(metadataB==null) {
                            	metadataB = metadataA;
                            }
                        }                
                	}
                }
            	// Closed at the end of each fold, so only one user index is held open at a time.
            	userIndexReader.close();
        	}
        }
	    

				
	    System.out.println("\nConcluido: " + new Date() + "\n");

	}
	
	/**
	 * When metadataB is given, metadataA's document and target field content tokens are replaced
	 * by metadataB's before the Metric is built. In main, metadataB is always a metric already run
	 * earlier in the same version, and passing null leaves metadataA with its own tokens. The
	 * Metric then receives the target reader, which is null in the item phase, and the output
	 * path, and CalculateAndSave does the work.
	 */
	public static void runMetric(Metadata metadataA, Metadata metadataB, IndexReader targetReader, String outputFile) {
		if(metadataB != null) {
			metadataA.setDocumentFieldContentTokens(metadataB.getDocumentFieldContentTokens());
			metadataA.setTargetFieldContentTokens(metadataB.getTargetFieldContentTokens());
		}
		Metric metric = new Metric(metadataA, targetReader, outputFile);
		metric.CalculateAndSave();
    }


}
