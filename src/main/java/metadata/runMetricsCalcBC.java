/*
 * Runs the same two-phase metric computation over a fixed home directory, writing to its
 * MetadataTest/ folder. It uses four field-set versions, LCDE, LCD, LCE and LC, with their own
 * index directories. main picks folds and eleven flags from the arguments, maps enabled versions
 * to field sets, and runs the enabled metrics per version through runMetric. This happens first on
 * the item index and then against each fold's user index. Within one version the first metric run
 * hands its document and target field content tokens to the later metrics, and this sharing
 * restarts for each version and fold.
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

public class runMetricsCalcBC {

	public static void main(String[] args) throws IOException {
		
		System.out.println("\nIniciado: " + new Date() + "\n");
		
		// home is fixed here rather than read from the arguments, so every argument position is
		// shifted down by one.
		String home = "/home/user/Execution02/BookCrossing/";
		String outputPath = home + "MetadataTest/";
		
		// Everything defaults to on. Without exactly twelve arguments, all five metrics run for
		// all four versions.
		boolean doItem = true;
		boolean doUser = true;
		boolean doDice = true;
		boolean doEntropy = true;
		boolean doJaccard = true;
		boolean doContentSize = true;
		boolean doCosine = true;		
		boolean doLCDE = true;
		boolean doLCD = true;
		boolean doLCE = true;
		boolean doLC = true;
		
		String[] folds;
		// One argument is a semicolon-separated fold list. Twelve are the fold list followed by
		// eleven flags in the order read below. Any other count, including none, uses the built-in
		// folds and ignores the arguments.
		if(args.length == 1) {
			folds = args[0].split(";");
		} else if(args.length == 12) {
			int argIndex = 0;
			folds = args[argIndex++].split(";");
			// Boolean.parseBoolean is true only for "true" in any letter case, so any other text
			// disables that step.
			doItem = Boolean.parseBoolean(args[argIndex++]);
			doUser = Boolean.parseBoolean(args[argIndex++]);
			doDice = Boolean.parseBoolean(args[argIndex++]);
			doEntropy = Boolean.parseBoolean(args[argIndex++]);
			doJaccard = Boolean.parseBoolean(args[argIndex++]);
			doContentSize = Boolean.parseBoolean(args[argIndex++]);
			doCosine = Boolean.parseBoolean(args[argIndex++]);	
			doLCDE = Boolean.parseBoolean(args[argIndex++]);
			doLCD = Boolean.parseBoolean(args[argIndex++]);
			doLCE = Boolean.parseBoolean(args[argIndex++]);
			doLC = Boolean.parseBoolean(args[argIndex++]);
		} else {
			// Test folds fill slots 0 to 4 and Probe folds fill slots 5 to 9. For f=3, for
			// example, folds[2] becomes "Test3" and folds[7] becomes "Probe3".
			folds = new String[10];
			for(int f=1; f<=5; f++) {
				folds[f-1] = "Test" + f;
				folds[f+4] = "Probe" + f;
			}
		}
		
		// Logs the fold count and all eleven flags, so a run's settings appear in its output.
		System.out.println(String.format("[ %d, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s ]", 
				folds.length, doItem, doUser, doDice, doEntropy, doJaccard, doContentSize, doCosine, doLCDE, doLCD, doLCE, doLC));
		
        // LCDEfields holds four fields. LCD drops editorialReview, LCE drops description, and LC
        // keeps only language and category.
        HashSet<AbstractMetadata.Fields> LCDEfields = new HashSet<>();
        LCDEfields.add(AbstractMetadata.Fields.language);
        LCDEfields.add(AbstractMetadata.Fields.category);
        LCDEfields.add(AbstractMetadata.Fields.description);
        LCDEfields.add(AbstractMetadata.Fields.editorialReview);
        
        HashSet<AbstractMetadata.Fields> LCDfields = new HashSet<>();
        LCDfields.add(AbstractMetadata.Fields.language);
        LCDfields.add(AbstractMetadata.Fields.category);
        LCDfields.add(AbstractMetadata.Fields.description);
        
        HashSet<AbstractMetadata.Fields> LCEfields = new HashSet<>();
        LCEfields.add(AbstractMetadata.Fields.language);
        LCEfields.add(AbstractMetadata.Fields.category);
        LCEfields.add(AbstractMetadata.Fields.editorialReview);
        
        HashSet<AbstractMetadata.Fields> LCfields = new HashSet<>();
        LCfields.add(AbstractMetadata.Fields.language);
        LCfields.add(AbstractMetadata.Fields.category);
        
        // Only enabled versions are put here, and the loops below skip any version whose key is
        // missing.
        HashMap<AbstractMetadata.Versions, HashSet<AbstractMetadata.Fields>> fields = new HashMap<>();
        if(doLCDE) {
        	fields.put(AbstractMetadata.Versions.LCDE, LCDEfields);
        }
        if(doLCD) {
        	fields.put(AbstractMetadata.Versions.LCD, LCDfields);
        }
        if(doLCE) {
        	fields.put(AbstractMetadata.Versions.LCE, LCEfields);
        }
        if(doLC) {
        	fields.put(AbstractMetadata.Versions.LC, LCfields);
        }
        
        String dir = home + "LuceneIndexes/item/LCDE-rmin9-50-tfidf/";
        // One item reader serves every metric in both phases. The same subdirectory name is looked
        // up under each fold's user folder below.
        IndexReader itemIndexReader = DirectoryReader.open(FSDirectory.open(FileSystems.getDefault().getPath(dir)));
        Metadata metadataB = null;
                
        if(doItem) {
            // Walking Versions.values() keeps output in enum declaration order, not HashMap order.
            // Enum constants with no entry here are skipped.
            for(AbstractMetadata.Versions version: AbstractMetadata.Versions.values()) {
            	if(fields.containsKey(version)) {      		
                    // Reset for each version, so a metric never receives tokens built for a
                    // different field set.
                    metadataB = null;
                    if(doDice) {
                        Metadata metadataA = new Dice(itemIndexReader, fields.get(version));
                        // A null target reader marks the item phase. The file lands in places such
                        // as MetadataTest/Dice-LCDE-01-Item.txt.
                        runMetric(metadataA, metadataB, null, outputPath + "Dice-" + version.name() + "-01-Item.txt");
                        // The first enabled metric becomes the token source for the rest of this
                        // version. If Dice is off, Entropy takes that role.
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
                        // 0.2D and true go to Cosine unchanged, and the file name's Cosine0_2 tag
                        // mirrors the 0.2.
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
        	// Each fold repeats every enabled version and metric with its own user reader and
        	// writes under a subfolder named for the fold, such as
        	// MetadataTest/Test1/Dice-LC-02-User.txt.
        	for(int f=0;f<folds.length;f++) {
            	metadataB = null;
            	
            	// The metrics below still read the item index. This reader is passed only as
            	// Metric's target.
            	IndexReader userIndexReader = DirectoryReader.open(FSDirectory.open(FileSystems.getDefault().getPath(dir + folds[f] + "/LCDE-rmin9-50-tfidf/")));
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
            	// Closed at the end of every fold, so user readers do not pile up across the ten
            	// default folds.
            	userIndexReader.close();
        	}
        }
	    

				
	    System.out.println("\nConcluido: " + new Date() + "\n");

	}
	
	/**
	 * If metadataB is non-null, its document and target field content tokens overwrite metadataA's
	 * before metadataA is wrapped in a Metric. main always passes either null or a metric already
	 * run in the same version. The Metric receives the target reader, which is null for the item
	 * phase, and the output path, and CalculateAndSave performs the calculation and writing.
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
