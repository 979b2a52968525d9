/*
 * For each fold of a five-partition cross-validation, builds a Mahout FileDataModel from the
 * training partitions, builds a Lucene item index and user index for every configured algorithm,
 * and writes per-user scores for the held-out test items to one text file per algorithm. main
 * loads two property files into one Properties object, then loops over the Folds constants that
 * pass an optional nick filter. The static arrays and model are filled by main for the current
 * fold and then read by calculateScores, so calculateScores must only run after main has built
 * that fold's indexes and writers.
 */
package recommender.runner_old;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.mahout.cf.taste.impl.model.file.FileDataModel;
import org.apache.mahout.cf.taste.model.DataModel;

import recommender.factory.SimilatyFactory;
import recommender.model.LuceneItemBC;
import recommender.model.LuceneUserAbstract;
import recommender.model.LuceneUserBC;

public class runExperimentation05BC {
    /**
     * Indexed by algorithm position, aligned with algorithmsList; slots for algorithms excluded by
     * the command-line filter stay null.
     */
    private static LuceneUserBC[] luceneUser;
    private static LuceneItemBC[] luceneItem;
    private static String[] algorithmsList;
    private static DataModel model;

    // Folds: nick, test partition and training partitions
    public enum Folds {
        /**
         * Base folds test on one partition and train on the other four; the Vn variants test on
         * partition n and train on the three remaining, so f1v2 tests on 2, trains on 345 and
         * leaves partition 1 out entirely.
         */
        f1("F1", "1", "2345"),
        f1v2("F1-V2", "2", "345"),
        f1v3("F1-V3", "3", "245"),
        f1v4("F1-V4", "4", "235"),
        f1v5("F1-V5", "5", "234"),
        
        f2("F2", "2", "1345"),
        f2v1("F2-V1", "1", "345"),
        f2v3("F2-V3", "3", "145"),
        f2v4("F2-V4", "4", "135"),
        f2v5("F2-V5", "5", "134"),
        
        f3("F3", "3", "1245"),
        f3v1("F3-V1", "1", "245"),
        f3v2("F3-V2", "2", "145"),
        f3v4("F3-V4", "4", "125"),
        f3v5("F3-V5", "5", "124"),
        
        f4("F4", "4", "1235"),
        f4v1("F4-V1", "1", "235"),
        f4v2("F4-V2", "2", "135"),
        f4v3("F4-V3", "3", "125"),
        f4v5("F4-V5", "5", "123"),
        
        f5("F5", "5", "1234"),
        f5v1("F5-V1", "1", "234"),
        f5v2("F5-V2", "2", "134"),
        f5v3("F5-V3", "3", "124"),
        f5v4("F5-V4", "4", "123");
        
        private String nick;
        private String test;
        private String train;
        
        private Folds(String nick, String test, String train) {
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
    
    public static void main(String[] args) {
        DOMConfigurator.configure("log4j.xml");
        Locale.setDefault(Locale.US);
        Properties prop = new Properties();
        try {
            /* Loading properties */
            if (args.length > 0) {
                // The first argument, when present, is the path of the first property file;
                // otherwise a fixed default file name is used.
                prop.load(new FileInputStream(args[0]));
            } else {
                prop.load(new FileInputStream("properties.amelia"));
            }
            String home = prop.getProperty("home");
            String propFile = prop.getProperty("propFile");
            // The second file is loaded into the same Properties, so any key it repeats replaces
            // the value read from the first file.
            prop.load(new FileInputStream(propFile));
            
            int argIndex = 1;
            // Index 0 holds the property file, so optional flags start at 1: calcScores defaults
            // to true, and each filter is a semicolon list such as "F1;F2-V3"; a missing filter
            // (null) lets everything through.
            boolean calcScores = args.length > argIndex ? Boolean.parseBoolean(args[argIndex++]) : true;
            HashSet<String> foldsFilter = args.length > argIndex ? new HashSet<>(Arrays.asList(args[argIndex++].split(";"))) : null; 
            HashSet<String> algsFilter = args.length > argIndex ? new HashSet<>(Arrays.asList(args[argIndex++].split(";"))) : null;
            
            for (Folds fold : Folds.values()) {
                // Folds are matched by nick, not by enum constant name.
                if (foldsFilter != null && !foldsFilter.contains(fold.getNick())) {
                    continue;
                }
                
                System.out.println("\n=======\n " + fold.getNick() + "\n=======\n");
                
                /* Properties definition */
                String dataModelFileName = home + prop.getProperty("dataModelFileName").replace("<<k>>", fold.getTrain());
                // The "<<k>>" placeholder takes the training digits for the data model and the
                // test digit here, e.g. fold f1v2 reads training data ending in "345" and test
                // data "2"; the item index path has no placeholder, so it is shared by all folds,
                // while user index and score paths use the nick.
                String testFileName = home + prop.getProperty("testFileName").replace("<<k>>", fold.getTest());
                String luceneItemPath = home + prop.getProperty("luceneItemPath");
                String luceneUserPath = home + prop.getProperty("luceneUserPath").replace("<<k>>", fold.getNick());
                String scorePath = home + prop.getProperty("scorePath").replace("<<k>>", fold.getNick());
                String itemDataFile = home + prop.getProperty("itemDataFile");
                
                // Each of these settings holds one value per algorithm separated by "::", matched
                // by position; every list needs at least as many entries as algorithms or the loop
                // below fails with an index error.
                String algorithms = prop.getProperty("algorithms");
                String numIndicators = prop.getProperty("numIndicators");
                String searchOptions = prop.getProperty("searchOptions");
                String luceneUserStrategy = prop.getProperty("luceneUserStrategy");
                String luceneUserRmin = prop.getProperty("luceneUserRmin");
                String similarity = prop.getProperty("similarity");
                Boolean indexItem = Boolean.parseBoolean(prop.getProperty("indexItem"));
                Boolean indexUser = Boolean.parseBoolean(prop.getProperty("indexUser"));
                
                StopWatch stTotal = new StopWatch();
                StopWatch stPartial = new StopWatch();
                System.out.println("\nIniciando: " + new Date());
                stTotal.start();
                
                System.out.println("\n-------\nCriacao do DataModel: Iniciando. ");
                stPartial.start();
                // Rebuilt for every fold because the training partitions differ; the user index
                // built below reads from it.
                model = new FileDataModel(new File(dataModelFileName));
                stPartial.stop();
                System.out.println("Criacao do DataModel: Concluido em " + (stPartial.getTime() / 1000) + " segundos.\n-------");
                
                System.out.println("\n-------\nCriacao dos indices: Iniciando. ");
                stPartial.reset();
                stPartial.start();
                algorithmsList = algorithms.split("::");
                String[] numIndicatorsList = numIndicators.split("::");
                String[] searchOptionsList = searchOptions.split("::");
                String[] luceneUserStrategyList = luceneUserStrategy.split("::");
                String[] luceneUserRminList = luceneUserRmin.split("::");
                String[] similarityList = similarity.split("::");

                // Reallocated per fold, so the null slots left for filtered algorithms are what
                // calculateScores and the close loop check for.
                luceneItem = new LuceneItemBC[algorithmsList.length];
                luceneUser = new LuceneUserBC[algorithmsList.length];
                BufferedWriter[] bw = new BufferedWriter[algorithmsList.length];
                
                for (int alg = 0; alg < algorithmsList.length; alg++) {
                    if (algsFilter != null && !algsFilter.contains(algorithmsList[alg])) {
                        continue;
                    }
                    
                    System.out.println("- Algoritimo: " + algorithmsList[alg]);
                    
                    System.out.println("  - Criacao de indices de Items. ");
                    // Comma-separated flags for this algorithm; Boolean.parseBoolean gives false
                    // for anything other than "true" in any case.
                    String[] options = searchOptionsList[alg].split(",");
                    boolean[] boolOptions = new boolean[options.length];
                    for (int op = 0; op < options.length; op++) {
                        boolOptions[op] = Boolean.parseBoolean(options[op]);
                    }
                    Similarity sim = SimilatyFactory.getInstance(similarityList[alg]);
                    luceneItem[alg] = new LuceneItemBC(luceneItemPath + algorithmsList[alg], Integer.parseInt(numIndicatorsList[alg]), itemDataFile, boolOptions, sim);
                    if (indexItem) {
                        luceneItem[alg].index();
                    }

                    LuceneUserAbstract.RelevantStrategy rs = null;
                    // Looks the strategy up by exact, case-sensitive constant name; with no match
                    // rs stays null.
                    for (LuceneUserAbstract.RelevantStrategy r : LuceneUserAbstract.RelevantStrategy.values()) {
                        if (r.name().equals(luceneUserStrategyList[alg])) {
                            rs = r;
                            break;
                        }
                    }
                    
                    System.out.println("  - Criacao de indices de Usuarios. ");
                    // The user index is built from the training DataModel and this algorithm's
                    // item index and similarity, so the item index must exist first.
                    luceneUser[alg] = new LuceneUserBC(luceneUserPath + algorithmsList[alg], rs, Float.parseFloat(luceneUserRminList[alg]), model, sim, luceneItem[alg]);
                    if (indexUser) {
                        luceneUser[alg].index();
                    }

                    File file = new File(scorePath + algorithmsList[alg] + ".txt");
                    // Creates missing directories; the writer then truncates any earlier score
                    // file of the same name.
                    file.getParentFile().mkdirs();
                    bw[alg] = new BufferedWriter(new FileWriter(file, false));
                }
                indexItem = false;

                /* Calculating scores if needed */
                if (calcScores) {
                    System.out.println("\n-------\nGerando Scores: Iniciando. ");
                    stPartial.reset();
                    stPartial.start();
                    // Writers are closed only here, after all users have been scored.
                    calculateScores(testFileName, searchOptionsList, bw);
                    for (int alg = 0; alg < algorithmsList.length; alg++) {
                        if (bw[alg] != null) {
                            bw[alg].close();
                        }
                    }
                    stPartial.stop();
                    System.out.println("Gerando Scores: Concluido em " + (stPartial.getTime() / 1000) + " segundos.\n-------");
                }

                stTotal.stop();
                System.out.println("\nTermino de execucao " + fold.getNick() + ": " + new Date() + "\nTempo de Execucao: " + (stTotal.getTime() / 1000) + " segundos.");
            }
        } catch (Exception ex) {
            // An exception in any fold ends the whole run after the trace is printed; later folds
            // are not processed.
            ex.printStackTrace();
        }
    }

    /**
     * Groups the test file by user, then for each user and each built algorithm queries the item
     * index with the user's profile fields and writes one line per test item: user, item and score
     * divided by the best score among that user's test items, or 0 when the item was not among the
     * candidates.
     */
    private static void calculateScores(String testFileName, String[] searchOptionsList, BufferedWriter[] bw) throws Exception {
        BufferedReader br = new BufferedReader(new FileReader(testFileName));
        // Always five flags per algorithm, in the order title, language, category, description,
        // editorialReview, so each search option string needs at least five comma-separated
        // entries.
        boolean[][] useFields = new boolean[algorithmsList.length][5];
        for (int alg = 0; alg < algorithmsList.length; alg++) {
            String[] usage = searchOptionsList[alg].split(",");
            for (int f = 0; f < useFields[alg].length; f++) {
                useFields[alg][f] = Boolean.parseBoolean(usage[f]);
            }
        }
        
        String line;
        HashMap<String, HashSet<String>> testUsers = new HashMap<String, HashSet<String>>();
        System.out.println("- Reading test file.");
        // Reading stops at end of file or at the first empty line, whichever comes first.
        while ((line = br.readLine()) != null && !line.isEmpty()) {
            // Lines with fewer than three tab-separated fields are skipped; only the first two,
            // user and item, are used, and repeated pairs collapse in the set. For example
            // "u1\ti9\t4" adds i9 to u1's set.
            if (line.split("\t").length < 3) {
                continue;
            }
            StringTokenizer st = new StringTokenizer(line, "\t");
            String userId = st.nextToken();
            String itemId = st.nextToken();
            if (!testUsers.containsKey(userId)) {
                testUsers.put(userId, new HashSet<String>());
            }
            testUsers.get(userId).add(itemId);
        }
        
        System.out.println("- Processing scores.");
        int countUsers = 0;
        for (Map.Entry<String, HashSet<String>> test : testUsers.entrySet()) {
            String userId = test.getKey();
            HashSet<String> itemIds = test.getValue();
            for (int alg = 0; alg < algorithmsList.length; alg++) {
                // algorithms left out by the filter have no index
                if (luceneUser[alg] == null) {
                    continue;
                }
                Document user = luceneUser[alg].getDocById(userId);
                // A user missing from this algorithm's user index gets no lines at all in its
                // file, not even zero scores.
                if (user == null) {
                    continue;
                }
                // Disabled fields are sent as empty strings so findCandidates always receives five
                // values in a fixed order.
                String title = useFields[alg][0] ? user.get(LuceneUserBC.userFields.title.name()) : "";
                String language = useFields[alg][1] ? user.get(LuceneUserBC.userFields.language.name()) : "";
                String category = useFields[alg][2] ? user.get(LuceneUserBC.userFields.category.name()) : "";
                String description = useFields[alg][3] ? user.get(LuceneUserBC.userFields.description.name()) : "";
                String editorialReview = useFields[alg][4] ? user.get(LuceneUserBC.userFields.editorialReview.name()) : "";
                String[] values = {title.trim(), language.trim(), category.trim(), description.trim(), editorialReview.trim()};
                
                ScoreDoc[] scoreDocs = luceneItem[alg].findCandidates(values);
                // highest score among the user's test items, used to normalize
                float maxScore = Float.MIN_VALUE;
                // Candidates that are not test items are ignored. Example: scores 2.0 for test
                // item a, 4.0 for non-test b and 1.0 for test item c give maxScore 2.0, so a is
                // written as 1.0, c as 0.5 and b not at all.
                for (ScoreDoc doc : scoreDocs) {
                    Document d = luceneItem[alg].getDocById(doc.doc);
                    if (itemIds.contains(d.get("id")) && maxScore < doc.score) {
                        maxScore = doc.score;
                    }
                }
                if (maxScore == 0F) {
                    maxScore = 1F;
                }
                
                // Starts as a copy of the test items so those never retrieved can be written with
                // score 0 afterwards.
                HashSet<String> notFoundedItems = new HashSet<>(itemIds);
                for (ScoreDoc doc : scoreDocs) {
                    Document d = luceneItem[alg].getDocById(doc.doc);
                    if (itemIds.contains(d.get("id"))) {
                        // Locale.US, set in main, makes the decimal separator a point, which keeps
                        // the comma as the only field separator.
                        bw[alg].write(String.format("%s,%s,%.20f\n", userId, d.get("id"), doc.score / maxScore));
                        notFoundedItems.remove(d.get("id"));
                    }
                }
                
                for (String item : notFoundedItems) {
                    bw[alg].write(String.format("%s,%s,%.20f\n", userId, item, 0D));
                }
                
                // Flushing after each user and algorithm keeps finished output on disk if a later
                // user throws.
                bw[alg].flush();
            }
            // Progress is printed once per 10000 users processed.
            if (++countUsers % 10000 == 0) {
                System.out.println("  - "+ countUsers + " users.");
            }
        }
        br.close();
    }

    /**
     * Splits on single spaces and keeps each token's first occurrence in order; an empty token
     * from a double space is kept once, so "a b a  c" becomes "a b  c" after the final trim.
     */
    protected static String removeDuplicates(String text) {
        String result = "";
        String[] tokens = text.split(" ");
        Set<String> set = new HashSet<>();
        
        for (String token : tokens) {
            if (!set.contains(token)) {
                set.add(token);
                result += token + " ";
            }
        }
        
        return result.trim();
    }
}
