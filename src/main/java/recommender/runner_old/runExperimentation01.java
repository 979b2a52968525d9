/*
 * Runs a scoring experiment over several configured algorithms and writes one score file for each.
 * It loads a property file named on the command line and then a second one named by its propFile
 * key, and builds a Mahout FileDataModel. For each entry in the "::"-separated algorithms list it
 * builds an item index and a user index tied to that item index, reindexing only when asked.
 * calculateScores then reads a tab-separated test file, queries each algorithm's item index with
 * the user's stored text, and writes candidate scores. The static arrays are indexed by algorithm
 * position, so main must fill them before calculateScores runs.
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
import java.util.HashSet;
import java.util.Locale;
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
import recommender.model.LuceneItemML;
import recommender.model.LuceneUserAbstract;
import recommender.model.LuceneUserML;

public class runExperimentation01 {
    private static LuceneUserML[] luceneUser;
    private static LuceneItemML[] luceneItem;
    private static String[] algorithmsList;
    private static DataModel model;

    public static void main(String[] args) {
        // The single argument is the path of the first property file.
        if (args.length != 1) {
            System.err.println("Invalid number of arguments.");
            return;
        }
        DOMConfigurator.configure("log4j.xml");
        // The US locale makes the "%.20f" scores in the output files use a dot as the decimal
        // separator.
        Locale.setDefault(Locale.US);
        Properties prop = new Properties();
        try {
            /* Loading properties */
            prop.load(new FileInputStream(args[0]));
            String propFile = prop.getProperty("propFile");
            // The second file loads into the same Properties, so its keys override matching keys
            // from the first; a missing propFile key makes this call throw, and the catch at the
            // bottom ends the run.
            prop.load(new FileInputStream(propFile));
            
            /* Properties definition */
            String dataModelFileName = prop.getProperty("dataModelFileName");
            String testFileName = prop.getProperty("testFileName");
            String itemDataFile = prop.getProperty("itemDataFile");
            String luceneItemPath = prop.getProperty("luceneItemPath");
            String luceneUserPath = prop.getProperty("luceneUserPath");
            String scorePath = prop.getProperty("scorePath");
            
            String algorithms = prop.getProperty("algorithms");
            String numIndicators = prop.getProperty("numIndicators");
            String searchOptions = prop.getProperty("searchOptions");
            String luceneUserStrategy = prop.getProperty("luceneUserStrategy");
            String luceneUserRmin = prop.getProperty("luceneUserRmin");
            String similarity = prop.getProperty("similarity");
            // parseBoolean yields false for a missing key or any text other than "true" in any
            // letter case, so indexing is skipped unless it is enabled explicitly.
            Boolean indexItem = Boolean.parseBoolean(prop.getProperty("indexItem"));
            Boolean indexUser = Boolean.parseBoolean(prop.getProperty("indexUser"));
            
            StopWatch stTotal = new StopWatch();
            StopWatch stPartial = new StopWatch();
            System.out.println("\nIniciando: " + new Date());
            stTotal.start();
            
            System.out.println("\n-------\nCriacao do DataModel: Iniciando. ");
            stPartial.start();
            model = new FileDataModel(new File(dataModelFileName));
            stPartial.stop();
            System.out.println("Criacao do DataModel: Concluido em " + (stPartial.getTime() / 1000) + " segundos.\n-------");
            
            System.out.println("\n-------\nCriacao dos indices: Iniciando. ");
            stPartial.reset();
            stPartial.start();
            // Every "::" list is read by position, so entry alg of each list configures algorithm
            // alg; for example, algorithms "a::b" with numIndicators "10::20" gives a 10 and b 20,
            // and a shorter list throws ArrayIndexOutOfBoundsException inside the loop.
            algorithmsList = algorithms.split("::");
            String[] numIndicatorsList = numIndicators.split("::");
            String[] searchOptionsList = searchOptions.split("::");
            String[] luceneUserStrategyList = luceneUserStrategy.split("::");
            String[] luceneUserRminList = luceneUserRmin.split("::");
            String[] similarityList = similarity.split("::");
            
            luceneItem = new LuceneItemML[algorithmsList.length];
            luceneUser = new LuceneUserML[algorithmsList.length];
            BufferedWriter[] bw = new BufferedWriter[algorithmsList.length];
            
            for (int alg = 0; alg < algorithmsList.length; alg++) {
                System.out.println("- Algoritimo: " + algorithmsList[alg]);
                
                System.out.println("  - Criacao de indices de Items. ");
                // An entry such as "true,false,true" becomes one flag per field; calculateScores
                // reads the first three flags as title, genre and plot.
                String[] options = searchOptionsList[alg].split(",");
                boolean[] boolOptions = new boolean[options.length];
                for (int op = 0; op < options.length; op++) {
                    boolOptions[op] = Boolean.parseBoolean(options[op]);
                }
                Similarity sim = SimilatyFactory.getInstance(similarityList[alg]);
                luceneItem[alg] = new LuceneItemML(luceneItemPath + algorithmsList[alg], Integer.parseInt(numIndicatorsList[alg]), itemDataFile, boolOptions, sim);
                if (indexItem) {
                    luceneItem[alg].index();
                }
                
                // rs stays null when no enum constant name matches the configured text exactly,
                // including letter case, and that null is passed on to LuceneUserML.
                LuceneUserAbstract.RelevantStrategy rs = null;
                for (LuceneUserAbstract.RelevantStrategy r : LuceneUserAbstract.RelevantStrategy.values()) {
                    if (r.name().equals(luceneUserStrategyList[alg])) {
                        rs = r;
                        break;
                    }
                }
                // The path is a plain concatenation of scorePath, the algorithm name and ".txt",
                // so scorePath must end with its own separator.
                bw[alg] = new BufferedWriter(new FileWriter(scorePath + algorithmsList[alg] + ".txt"));
                
                System.out.println("  - Criacao de indices de Usuarios. ");
                // The user index of an algorithm receives that same algorithm's item index and
                // Similarity.
                luceneUser[alg] = new LuceneUserML(luceneUserPath + algorithmsList[alg], rs, Float.parseFloat(luceneUserRminList[alg]), model, sim, luceneItem[alg]);
                if (indexUser) {
                    luceneUser[alg].index();
                }
            }
            
            System.out.println("\n-------\nGerando Scores: Iniciando. ");
            stPartial.reset();
            stPartial.start();
            calculateScores(testFileName, searchOptionsList, bw);
            // The writers are closed only after every score is written; an exception skips these
            // closes.
            for (int alg = 0; alg < algorithmsList.length; alg++) {
                bw[alg].close();
            }
            stPartial.stop();
            System.out.println("Gerando Scores: Concluido em " + (stPartial.getTime() / 1000) + " segundos.\n-------");
            
            stTotal.stop();
            System.out.println("\nTermino de execucao: " + new Date() + "\nTempo de Execucao: " + (stTotal.getTime() / 1000) + " segundos.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void calculateScores(String testFileName, String[] searchOptionsList, BufferedWriter[] bw) throws Exception {
        BufferedReader br = new BufferedReader(new FileReader(testFileName));
        boolean[][] useFields = new boolean[algorithmsList.length][3];
        for (int alg = 0; alg < algorithmsList.length; alg++) {
            String[] usage = searchOptionsList[alg].split(",");
            useFields[alg][0] = Boolean.parseBoolean(usage[0]);
            useFields[alg][1] = Boolean.parseBoolean(usage[1]);
            useFields[alg][2] = Boolean.parseBoolean(usage[2]);
        }
        
        String line;
        int count = 0;
        // Reading stops at end of file or at the first empty line, whichever comes first.
        while ((line = br.readLine()) != null && !line.isEmpty()) {
            // Lines with fewer than three tab-separated fields are skipped.
            if (line.split("\t").length < 3) {
                continue;
            }
            StringTokenizer st = new StringTokenizer(line, "\t");
            String userId = st.nextToken();
            // The second and third fields are joined with a comma and split again, so "u1\t5,7\t9"
            // gives candidates 5, 7 and 9; any fields after the third are ignored.
            String[] candidates = (st.nextToken() + "," + st.nextToken()).split(",");
            Set<String> set = new HashSet<>(Arrays.asList(candidates));
            
            for (int alg = 0; alg < algorithmsList.length; alg++) {
                Document user = luceneUser[alg].getDocById(userId);
                // A user missing from this algorithm's index gets no lines in its file.
                if (user == null) continue;
                // A disabled field becomes an empty string, so values always holds three entries
                // in title, genre, plot order.
                String title = useFields[alg][0] ? user.get(LuceneUserML.userFields.title.name()) : "";
                String genre = useFields[alg][1] ? user.get(LuceneUserML.userFields.genre.name()) : "";
                String plot = useFields[alg][2] ? user.get(LuceneUserML.userFields.plot.name()) : "";
                String[] values = {title.trim(), genre.trim(), plot.trim()};

                ScoreDoc[] scoreDocs = luceneItem[alg].findCandidates(values);
                if (scoreDocs.length == 0) {
                    // With no hits, every candidate is written with score 0; this iterates the
                    // array rather than the set, so a repeated candidate is written once per
                    // occurrence.
                    for (String cand : candidates) {
                        bw[alg].write(String.format("%s,%s,%.20f\n", userId, cand, 0D));
                        count++;
                        // count is shared across all algorithms and users, giving one progress
                        // line per 100000 written rows.
                        if (count % 100000 == 0) {
                            System.out.println(" - Processed: " + count);
                        }
                    }
                } else {
                    for (ScoreDoc doc : scoreDocs) {
                        Document d = luceneItem[alg].getDocById(doc.doc);
                        // Only hits whose id is among the user's candidates are written, with the
                        // hit's score; candidates the search did not return get no line in this
                        // branch.
                        if (set.contains(d.get("id"))) {
                            bw[alg].write(String.format("%s,%s,%.20f\n", userId, d.get("id"), doc.score));
                            count++;
                            if (count % 100000 == 0) {
                                System.out.println(" - Processed: " + count);
                            }
                        }
                    }
                }
                // Flushing after each user keeps the file current even if a later user throws.
                bw[alg].flush();
            }
        }
        br.close();
    }

    /**
     * Keeps the first occurrence of each space-separated token in its original order and rejoins
     * the tokens with single spaces; for example, "a b a c" becomes "a b c".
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
