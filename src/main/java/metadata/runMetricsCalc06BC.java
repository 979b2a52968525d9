/*
 * Command-line driver that computes Dice, Entropy, Jaccard, ContentSize and Cosine metadata
 * metrics over Lucene indexes and writes each result to a text file under home plus Metadata/. The
 * arguments choose the folds and which passes, metrics and field-set versions run; only the LCDE
 * version is on by default. One item index reader is opened first and builds every metric. The
 * item pass runs with no target, then each fold opens its own user index as the target. Within a
 * version, the first metric run lends its document and target token sets to the later ones through
 * runMetric.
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

import static metadata.model.AbstractMetadata.Fields.category;
import static metadata.model.AbstractMetadata.Fields.description;
import static metadata.model.AbstractMetadata.Fields.editorialReview;
import static metadata.model.AbstractMetadata.Fields.language;
import static metadata.model.AbstractMetadata.Versions.LC;
import static metadata.model.AbstractMetadata.Versions.LCD;
import static metadata.model.AbstractMetadata.Versions.LCDE;
import static metadata.model.AbstractMetadata.Versions.LCE;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;

public class runMetricsCalc06BC {

    /**
     * @param args the command line arguments
     * Argumentos possíveis, com indicadores ligando e desligando (true e false) determinadas métricas
     * 0 = Home: diretório com os arquivos de indexação e, onde eses arquivos serão salvos
     * 1 = String folds: folds criados que serão utilizados nos índices.
     * 2 a 12 = Booleans indicando se uma métrica será executada ou não (true = executar, false = não executar)
     * @throws java.io.IOException
     */
    public static void main(String[] args) throws IOException {
        // Start and end timestamps bracket the whole run, so its duration can be read from the
        // console.
        System.out.println("\nIniciado: " + new Date() + "\n");

        // args[0] is read before any length check, so at least one argument is required. Paths are
        // built by plain concatenation, so home needs a trailing separator, e.g. /data/ gives
        // /data/Metadata/.
        String home = args[0];
        String savePath = home + "Metadata/";

        String[] folds;
        
        // These defaults apply when exactly two arguments are given and when the built-in fold
        // list is used.
        boolean doItem = true;
        boolean doUser = true;
        boolean doDice = true;
        boolean doEntropy = true;
        boolean doJaccard = true;
        boolean doContentSize = true;
        boolean doCosine = true;
        boolean doLCDE = true;
        boolean doLCD = false;
        boolean doLCE = false;
        boolean doLC = false;

        // The argument count picks the mode. Two arguments give folds only, and thirteen give
        // folds plus eleven flags. Any other count ignores everything after args[0] and uses the
        // 25 built-in folds with the default flags.
        if (args.length == 2){
            // Folds are separated by semicolons. For example, F1;F2-V3 yields two folds, read from
            // LuceneIndexes/user/F1/CB_Lucene_00/ and LuceneIndexes/user/F2-V3/CB_Lucene_00/.
            folds = args[1].split(";");
        } else if (args.length == 13) {
            int index = 1;

            folds = args[index++].split(";");
            
            // args[2] to args[12] map in this order to item, user, the five metrics, then LCDE,
            // LCD, LCE and LC. Boolean.parseBoolean returns true only for true in any letter case,
            // so a value such as yes or 1 switches that step off.
            doItem = Boolean.parseBoolean(args[index++]);
            doUser = Boolean.parseBoolean(args[index++]);
            doDice = Boolean.parseBoolean(args[index++]);
            doEntropy = Boolean.parseBoolean(args[index++]);
            doJaccard = Boolean.parseBoolean(args[index++]);
            doContentSize = Boolean.parseBoolean(args[index++]);
            doCosine = Boolean.parseBoolean(args[index++]);
            doLCDE = Boolean.parseBoolean(args[index++]);
            doLCD = Boolean.parseBoolean(args[index++]);
            doLCE = Boolean.parseBoolean(args[index++]);
            doLC = Boolean.parseBoolean(args[index++]);
        } else {
            // Each base fold F1 to F5 is followed by its four variants, whose numbers skip the
            // fold's own number, e.g. F2 is followed by F2-V1, F2-V3, F2-V4 and F2-V5. Five groups
            // of five fill exactly the 25 slots.
            folds = new String[25];
            int index = 0;

            folds[index++] = "F1";
            folds[index++] = "F1-V2";
            folds[index++] = "F1-V3";
            folds[index++] = "F1-V4";
            folds[index++] = "F1-V5";
            
            folds[index++] = "F2";
            folds[index++] = "F2-V1";
            folds[index++] = "F2-V3";
            folds[index++] = "F2-V4";
            folds[index++] = "F2-V5";

            folds[index++] = "F3";
            folds[index++] = "F3-V1";
            folds[index++] = "F3-V2";
            folds[index++] = "F3-V4";
            folds[index++] = "F3-V5";

            folds[index++] = "F4";
            folds[index++] = "F4-V1";
            folds[index++] = "F4-V2";
            folds[index++] = "F4-V3";
            folds[index++] = "F4-V5";

            folds[index++] = "F5";
            folds[index++] = "F5-V1";
            folds[index++] = "F5-V2";
            folds[index++] = "F5-V3";
            folds[index++] = "F5-V4";
        }
        // Echoes the home path, the fold count and all eleven flags, so the effective
        // configuration shows before any index is opened.
        System.out.println(String.format("[ %s %d, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s ]",
                home, folds.length, doItem, doUser, doDice, doEntropy, doJaccard, doContentSize, doCosine, doLCDE, doLCD, doLCE, doLC));
        // Each version names a field set. LCDE has language, category, description and editorial
        // review. LCD drops editorial review, LCE drops description, and LC keeps only language
        // and category.
        HashSet<Fields> LCDEfields = new HashSet<>();
        LCDEfields.add(language);
        LCDEfields.add(category);
        LCDEfields.add(description);
        LCDEfields.add(editorialReview);
        
        HashSet<Fields> LCDfields = new HashSet<>();
        LCDfields.add(language);
        LCDfields.add(category);
        LCDfields.add(description);
        
        HashSet<Fields> LCEfields = new HashSet<>();
        LCEfields.add(language);
        LCEfields.add(category);
        LCEfields.add(editorialReview);
        
        HashSet<Fields> LCfields = new HashSet<>();
        LCfields.add(language);
        LCfields.add(category);
        
        // Only enabled versions get an entry, so the containsKey checks below skip the others. If
        // all four version flags are false, the map is empty and neither pass writes a file.
        HashMap<Versions, HashSet<Fields>> fields = new HashMap<>();
        if (doLCDE){
            fields.put(LCDE, LCDEfields);
        }
        if (doLCD){
            fields.put(LCD, LCDfields);
        }
        if (doLCE){
            fields.put(LCE, LCEfields);
        }
        if (doLC){
            fields.put(LC, LCfields);
        }

        // referencia Item
        String dir = home + "LuceneIndexes/item/CB_Lucene_00/";
        // This reader stays open for the whole run and is passed to every metric constructor, in
        // the item pass and in every fold of the user pass.
        IndexReader itemIndexReader = DirectoryReader.open(FSDirectory.open(FileSystems.getDefault().getPath(dir)));
        
        Metadata metadataB = null;
        if (doItem){
            // Iterating Versions.values() rather than the map keys gives enum declaration order,
            // so files are produced in a fixed order whatever the HashMap order is.
            for (Versions version : Versions.values()){
                if (fields.containsKey(version)){
                    // Reset per version, so token data gathered under one version's field set is
                    // never handed to a metric built for another version's fields.
                    metadataB = null;
                    if (doDice) {
                        Metadata metadataA = new Dice(itemIndexReader, fields.get(version));
                        // A null target makes runMetric build the Metric without a user index. The
                        // name joins metric, version and -01-Item, e.g. Dice-LCDE-01-Item.txt.
                        runMetric(metadataA, metadataB, null, savePath + "Dice-" + version.name() + "-01-Item.txt");
                        // Only the first metric run for a version becomes the shared source, and
                        // every later metric receives that object's tokens. If Dice is off,
                        // Entropy takes this role, and so on down the chain.
                        if (metadataB == null) {
                            metadataB = metadataA;
                        }
                    }

                    if (doEntropy) {
                        Metadata metadataA = new Entropy(itemIndexReader, fields.get(version));
                        runMetric(metadataA, metadataB, null, savePath + "Entropy-" + version.name() + "-01-Item.txt");
                        if (metadataB == null) {
                            metadataB = metadataA;
                        }
                    }

                    if (doJaccard) {
                        Metadata metadataA = new Jaccard(itemIndexReader, fields.get(version));

                        runMetric(metadataA, metadataB, null, savePath + "Jaccard-" + version.name() + "-01-Item.txt");
                        if (metadataB == null) {
                            metadataB = metadataA;
                        }
                    }

                    if (doContentSize) {
                        Metadata metadataA = new ContentSize(itemIndexReader, fields.get(version));

                        runMetric(metadataA, metadataB, null, savePath + "ContentSize-" + version.name() + "-01-Item.txt");
                        if (metadataB == null) {
                            metadataB = metadataA;
                        }
                    }

                    if (doCosine) {
                        // The output name Cosine0_2 mirrors the 0.2 passed here.
                        Metadata metadataA = new Cosine(itemIndexReader, fields.get(version), 0.2, true, false);

                        runMetric(metadataA, metadataB, null, savePath + "Cosine0_2-" + version.name() + "-01-Item.txt");
                        if (metadataB == null) {
                            metadataB = metadataA;
                        }
                    }
                }
            }
        }
        
        // User indexes sit one folder per fold below this directory.
        dir = home + "LuceneIndexes/user/";
        if (doUser){
            for (int i = 0; i < folds.length; i++) {
                metadataB = null;
                // referencia User
                IndexReader userIndexReader = DirectoryReader.open(FSDirectory.open(FileSystems.getDefault().getPath(dir + folds[i] + "/CB_Lucene_00/")));
                
                for (Versions version : Versions.values()){
                    if (fields.containsKey(version)){
                        metadataB = null;
                        if (doDice) {
                            // Metrics are still built on the item reader. The fold's user reader
                            // goes in only as the target, and results land in a subfolder named
                            // after the fold, e.g. Metadata/F1/Dice-LCDE-02-User.txt.
                            Metadata metadataA = new Dice(itemIndexReader, fields.get(version));

                            runMetric(metadataA, metadataB, userIndexReader, savePath + folds[i] + "/Dice-" + version.name() + "-02-User.txt");
                            if (metadataB == null) {
                                metadataB = metadataA;
                            }
                        }

                        if (doEntropy) {
                            Metadata metadataA = new Entropy(itemIndexReader, fields.get(version));

                            runMetric(metadataA, metadataB, userIndexReader, savePath + folds[i] + "/Entropy-" + version.name() + "-02-User.txt");
                            if (metadataB == null) {
                                metadataB = metadataA;
                            }
                        }

                        if (doJaccard) {
                            Metadata metadataA = new Jaccard(itemIndexReader, fields.get(version));
                            runMetric(metadataA, metadataB, userIndexReader, savePath + folds[i] + "/Jaccard-" + version.name() + "-02-User.txt");
                            if (metadataB == null) {
                                metadataB = metadataA;
                            }
                        }

                        if (doContentSize) {
                            Metadata metadataA = new ContentSize(itemIndexReader, fields.get(version));
                            runMetric(metadataA, metadataB, userIndexReader, savePath + folds[i] + "/ContentSize-" + version.name() + "-02-User.txt");
                            if (metadataB == null) {
                                metadataB = metadataA;
                            }
                        }

                        if (doCosine) {
                            Metadata metadataA = new Cosine(itemIndexReader, fields.get(version), 0.2, true, false);
                            runMetric(metadataA, metadataB, userIndexReader, savePath + folds[i] + "/Cosine0_2-" + version.name() + "-02-User.txt");
                            if (metadataB == null) {
                                metadataB = metadataA;
                            }
                        }
                    }
                }
                // Each fold's reader is closed before the next fold opens its own, so only one
                // user index is open at a time.
                userIndexReader.close();
            }
        }
        
        System.out.println("\nConcluido: " + new Date() + "\n");
    }
    
    /**
     * Runs one metric and saves it under savePath. When metadataB is given, its document and
     * target token sets are first set on metadataA, so metadataA works on the same token data as
     * the first metric run for that version. When metadataB is null, metadataA is used as
     * constructed.
     */
    public static void runMetric(Metadata metadataA, Metadata metadataB, IndexReader target, String savePath) {
        if (metadataB != null) {
            metadataA.setDocumentFieldContentTokens(metadataB.getDocumentFieldContentTokens());
            metadataA.setTargetFieldContentTokens(metadataB.getTargetFieldContentTokens());
        }
        
        // target is passed through unchanged: null in the item pass and the fold's user reader in
        // the user pass.
        Metric m = new Metric(metadataA, target, savePath);
        m.CalculateAndSave();
    }
}
