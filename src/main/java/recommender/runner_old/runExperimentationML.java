/*
 * Runs a batch scoring experiment for each fold number k from kIni to kFim. For each fold, main
 * loads a Mahout FileDataModel and, for each configured algorithm, builds or opens a Lucene item
 * index and user index and opens one score file. calculateScores then queries each algorithm's
 * item index with text from each test user's document and writes a score for every test pair. The
 * static arrays carry the per-fold indexes from main into calculateScores, so main must fill them
 * before scoring. They are replaced on every fold.
 */
package recommender.runner_old;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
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
import recommender.model.LuceneItemML;
import recommender.model.LuceneUserAbstract;
import recommender.model.LuceneUserML;

public class runExperimentationML {
  /**
   * Indexed in parallel with algorithmsList: slot alg holds the user and item index for the
   * algorithm at that position.
   */
  private static LuceneUserML[] luceneUser;
	private static LuceneItemML[] luceneItem;
  private static String[] algorithmsList;
	private static DataModel model;
	
	public static void main(String[] args) {
		// The single argument is the path of a properties file that supplies kIni, kFim, home and
		// propFile.
		if (args.length != 1) { System.err.println("Invalid number of arguments."); return; }
		
		DOMConfigurator.configure("log4j.xml");
		// Setting Locale.US makes String.format print "." as the decimal separator, so the
		// comma-separated score lines stay parseable.
		Locale.setDefault(Locale.US);
		
		Properties prop = new Properties();
    try {
			prop.load(new FileInputStream(args[0]));
			// A missing key makes parseInt throw, which the catch below reports with a stack trace
			// before ending the whole run.
			int kIni = Integer.parseInt(prop.getProperty("kIni"));
			int kFim = Integer.parseInt(prop.getProperty("kFim"));
			String home = prop.getProperty("home");
			
			String propFile = prop.getProperty("propFile");
			// Loading into the same Properties object adds propFile's keys to the first file's
			// keys, and replaces any key both files define.
			prop.load(new FileInputStream(propFile));
			
			for (int k=kIni; k<=kFim; k++) {
				String sK = String.valueOf(k);
				System.out.println("\n=======\nK = " + sK + "\n=======\n");
				
				// The "<<k>>" placeholder takes the fold number, so "u<<k>>.base" with k = 3
				// becomes home + "u3.base". luceneItemPath has no substitution, so every fold uses
				// the same item index directory.
				String dataModelFileName = home + prop.getProperty("dataModelFileName").replace("<<k>>", sK);
				String testFileName = home + prop.getProperty("testFileName").replace("<<k>>", sK);
			  String luceneItemPath = home + prop.getProperty("luceneItemPath");
			  String luceneUserPath = home + prop.getProperty("luceneUserPath").replace("<<k>>", sK);
				String scorePath = home + prop.getProperty("scorePath").replace("<<k>>", sK);
				String itemDataFile = prop.getProperty("itemDataFile");
				String algorithms = prop.getProperty("algorithms");
				String numIndicators = prop.getProperty("numIndicators");
				String searchOptions = prop.getProperty("searchOptions");
				String luceneUserStrategy = prop.getProperty("luceneUserStrategy");
				String luceneUserRmin = prop.getProperty("luceneUserRmin");
				String similarity = prop.getProperty("similarity");
				// parseBoolean gives false for a missing key or for anything other than "true" in
				// any case. Indexing then runs only when the flag is explicitly set; otherwise the
				// indexes already on disk are opened.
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
  			System.out.println("Criacao do DataModel: Concluido em " + stPartial.getTime()/1000 + " segundos.\n" + "-------");

  			System.out.println("\n-------\nCriacao dos indices: Iniciando. ");
  			stPartial.reset();
        stPartial.start();
        // Each "::" list is matched by position to algorithmsList, so each list needs at least as
        // many entries as there are algorithms.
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
          // The comma-separated flags select the title, genre and plot fields, in that order, as
          // calculateScores reads them.
          String[] options = searchOptionsList[alg].split(",");
          boolean[] boolOptions = new boolean[options.length];
          for (int op = 0; op < options.length; op++) {
            boolOptions[op] = Boolean.parseBoolean(options[op]);
          }
          
          Similarity sim = SimilatyFactory.getInstance(similarityList[alg]);
          luceneItem[alg] = new LuceneItemML(luceneItemPath + algorithmsList[alg], 
                  Integer.parseInt(numIndicatorsList[alg]), itemDataFile, boolOptions, sim);
          if (indexItem) luceneItem[alg].index();
          
          // rs stays null when no RelevantStrategy constant's name matches the configured text
          // exactly, including case.
          LuceneUserAbstract.RelevantStrategy rs = null;
          for (LuceneUserAbstract.RelevantStrategy r : LuceneUserAbstract.RelevantStrategy.values()) {
            if (r.name().equals(luceneUserStrategyList[alg])) {
              rs = r;
              break;
            }
          }
          
          System.out.println("  - Criacao de indices de Usuarios. ");
          luceneUser[alg] = new LuceneUserML(luceneUserPath + algorithmsList[alg], rs,
                  Float.parseFloat(luceneUserRminList[alg]), model, sim, luceneItem[alg]);
          if (indexUser) luceneUser[alg].index();

          // Each algorithm gets its own file named scorePath + algorithm + ".txt". Passing false
          // to FileWriter truncates any file left from an earlier run.
          File file = new File(scorePath + algorithmsList[alg] + ".txt");
          file.getParentFile().mkdirs();
          bw[alg] = new BufferedWriter(new FileWriter(file, false));
        }
        
        System.out.println("\n-------\nGerando Scores: Iniciando. ");
        stPartial.reset();
        stPartial.start();
        // The writers are closed only after every user has been scored for every algorithm.
        calculateScores(testFileName, searchOptionsList, bw);
        for (int alg = 0; alg < algorithmsList.length; alg++) {
          bw[alg].close();
        }       
        stPartial.stop();
        System.out.println("Gerando Scores: Concluido em " + stPartial.getTime()/1000 + " segundos.\n" + "-------");
        
        stTotal.stop();
        System.out.println("\nTermino de execucao K = " + sK + ": " + new Date() + "\nTempo de Execucao: " + stTotal.getTime()/1000 + " segundos.");
			}
    } 
    catch(Exception ex) {
    	ex.printStackTrace();
    }
	}

  private static void calculateScores(String testFileName, String[] searchOptionsList, BufferedWriter[] bw) throws Exception {
    BufferedReader br = new BufferedReader(new FileReader(testFileName));
    
    // Each searchOptions entry must hold at least three comma-separated flags, or indexing
    // usage[2] throws.
    boolean[][] useFields = new boolean[algorithmsList.length][3];
    for (int alg = 0; alg < algorithmsList.length; alg++) {
      String[] usage = searchOptionsList[alg].split(",");
      useFields[alg][0] = Boolean.parseBoolean(usage[0]);
      useFields[alg][1] = Boolean.parseBoolean(usage[1]);
      useFields[alg][2] = Boolean.parseBoolean(usage[2]);
    }
    
    // carrega os itens de teste de cada usuario
    HashMap<String, HashSet<String>> testUsers = new HashMap<String, HashSet<String>>();
    String line;
    
    System.out.println("- Reading test file.");
    // Reading stops at the first empty line as well as at end of file. Lines with fewer than three
    // tab-separated fields are skipped, and of the rest only the user and item ids are kept.
    while ((line = br.readLine()) != null && !line.isEmpty()) {
      if (line.split("\t").length < 3)
        continue;
      
      StringTokenizer st = new StringTokenizer(line, "\t");
      String userId = st.nextToken();
      String itemId = st.nextToken();
      
      // A repeated user-item pair adds nothing, because the item set is a HashSet.
      if (!testUsers.containsKey(userId))
        testUsers.put(userId, new HashSet<String>());
      testUsers.get(userId).add(itemId);
    }
    
    System.out.println("- Processing scores.");
    int countUsers = 0;
    // HashMap iteration order is unspecified, so users appear in the score files in no fixed
    // order.
    for (Map.Entry<String, HashSet<String>> test : testUsers.entrySet()) {
      String userId = test.getKey();
      HashSet<String> itemIds = test.getValue();
      for (int alg = 0; alg < algorithmsList.length; alg++) {
        System.out.println("  - " + algorithmsList[alg]);
        Document user = luceneUser[alg].getDocById(userId);
        // A test user missing from this algorithm's user index gets no lines at all in that file,
        // not even zero scores.
        if (user == null) continue;
        // A disabled field becomes an empty string, so that slot of the query carries no text.
        String title = useFields[alg][0] ? user.get(LuceneUserML.userFields.title.name()) : "";
        String genre = useFields[alg][1] ? user.get(LuceneUserML.userFields.genre.name()) : "";
        String plot = useFields[alg][2] ? user.get(LuceneUserML.userFields.plot.name()) : "";
        
        String[] values = {title.trim(), genre.trim(), plot.trim()};
        ScoreDoc[] scoreDocs = luceneItem[alg].findCandidates(values);

        // A copy of the test items tracks the ones no candidate matched. For example, if the test
        // items are {10, 20, 30} and only item 20 comes back with score 1.5, the file gets
        // "u,20,1.5…" followed by zero-score lines for 10 and 30.
        HashSet<String> notFoundedItems = new HashSet<String>(itemIds);
        for (ScoreDoc doc : scoreDocs) {     
          Document d = luceneItem[alg].getDocById(doc.doc);
          if (itemIds.contains(d.get("id"))) {
            bw[alg].write(String.format("%s,%s,%.20f\n", userId, d.get("id"), doc.score));
            notFoundedItems.remove(d.get("id"));
          }
        }
        
        for (String item : notFoundedItems)
          bw[alg].write(String.format("%s,%s,%.20f\n", userId, item, 0.0));
        
        // Flushing after each user keeps the finished results on disk even if a later user fails.
        bw[alg].flush();
      }
      
      countUsers++;
      // Progress is printed once every 10000 users.
      if (countUsers % 10000 == 0)
        System.out.println("  - " + countUsers + " users."); 
    }
    
    br.close();
  }

	/**
	 * Splits on single spaces and keeps only the first occurrence of each token, in its original
	 * order, so "x y x z" becomes "x y z". Because consecutive spaces produce an empty token, the
	 * first empty token is kept too: "a b a  c" becomes "a b  c".
	 */
	protected static String removeDuplicates(String text) {
		String result = "";
    
		String[] tokens = text.split(" ");
		Set<String> set = new HashSet<String>();
		
		for (String token : tokens) {
			if (!set.contains(token)) {
				set.add(token);
				result += token + " ";
			}
		}
		
		return result.trim();
	}
}
