/*
 * Runs a batch recommendation experiment over a range of folds k. For each fold it loads a rating
 * DataModel and, for each configured algorithm, builds or opens a Lucene item index and user
 * index, then writes one score file. main reads two property files: the first gives the k range,
 * home and the path of the second. Per-algorithm settings are parallel "::"-separated lists read
 * by the same position. calculateScores reads the static luceneUser and luceneItem, so main must
 * assign both before calling it.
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
import recommender.model.LuceneItemJester;
import recommender.model.LuceneUserAbstract;
import recommender.model.LuceneUserJester;

public class runExperimentationJester {
  /**
   * Static state that main replaces for each algorithm and calculateScores then reads.
   */
  private static LuceneUserJester luceneUser;
	private static LuceneItemJester luceneItem;
  private static String[] algorithmsList;
	private static DataModel model;
	
	public static void main(String[] args) {
		String propertiesFile = "";
		// With no argument a default properties path is used, and more than one argument aborts
		// the run.
		if (args.length == 0) propertiesFile = "properties/experimentation/propertiesJester"; 
		else if (args.length == 1) propertiesFile = args[0];
		else if (args.length > 1) { System.err.println("Invalid number of arguments."); return; }
		
		DOMConfigurator.configure("log4j.xml");
		// With the US locale the %.20f in the score lines writes a dot as the decimal separator.
		Locale.setDefault(Locale.US);
		
		Properties prop = new Properties();
    try {
			prop.load(new FileInputStream(propertiesFile));
			int kIni = Integer.parseInt(prop.getProperty("kIni"));
			int kFim = Integer.parseInt(prop.getProperty("kFim"));
			String home = prop.getProperty("home");
			
			String propFile = prop.getProperty("propFile");
			// The second file is merged into the same Properties, so its keys overwrite same-named
			// ones. kIni, kFim and home were already read from the first file.
			prop.load(new FileInputStream(propFile));
	    String luceneItemPath = home + prop.getProperty("luceneItemPath");
			String itemDataFile = prop.getProperty("itemDataFile");
			String algorithms = prop.getProperty("algorithms");
			String numIndicators = prop.getProperty("numIndicators");
			String searchOptions = prop.getProperty("searchOptions");
			String luceneUserStrategy = prop.getProperty("luceneUserStrategy");
			String luceneUserRmin = prop.getProperty("luceneUserRmin");
			String similarity = prop.getProperty("similarity");
			Boolean indexItem = Boolean.parseBoolean(prop.getProperty("indexItem"));
			Boolean indexUser = Boolean.parseBoolean(prop.getProperty("indexUser"));
			
			// The range is inclusive: kIni=1 and kFim=5 run five folds, and kIni greater than kFim
			// runs none.
			for (int k=kIni; k<=kFim; k++) {
				String sK = String.valueOf(k);
				System.out.println("\n=======\nK = " + sK + "\n=======\n");
				
				// "<<k>>" is replaced by the fold number; for example "u<<k>>.base" with k=3
				// becomes home + "u3.base".
				String dataModelFileName = home + prop.getProperty("dataModelFileName").replace("<<k>>", sK);
				String testFileName = home + prop.getProperty("testFileName").replace("<<k>>", sK);
			  String luceneUserPath = home + prop.getProperty("luceneUserPath").replace("<<k>>", sK);
				String scorePath = home + prop.getProperty("scorePath").replace("<<k>>", sK);
				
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
        // Entry alg of every list belongs to algorithm alg. A list shorter than algorithmsList
        // throws an index exception, which the outer catch prints, ending the run.
        algorithmsList = algorithms.split("::");
        String[] numIndicatorsList = numIndicators.split("::");
        String[] searchOptionsList = searchOptions.split("::");
        String[] luceneUserStrategyList = luceneUserStrategy.split("::");
        String[] luceneUserRminList = luceneUserRmin.split("::");
        String[] similarityList = similarity.split("::");
        
        for (int alg = 0; alg < algorithmsList.length; alg++) {
          System.out.println("- Algoritimo: " + algorithmsList[alg]);  

          System.out.println("  - Criacao de indices de Items. ");
          // Each entry is comma-separated flags; "true,false" gives {true,false}. parseBoolean
          // yields false for anything but "true", ignoring case.
          String[] options = searchOptionsList[alg].split(",");
          boolean[] boolOptions = new boolean[options.length];
          for (int op = 0; op < options.length; op++) {
            boolOptions[op] = Boolean.parseBoolean(options[op]);
          }
          
          Similarity sim = SimilatyFactory.getInstance(similarityList[alg]);
          luceneItem = new LuceneItemJester(luceneItemPath + algorithmsList[alg], 
                  Integer.parseInt(numIndicatorsList[alg]), itemDataFile, boolOptions, sim);
          // When indexItem is false, the index already at that path is used as it stands.
          if (indexItem) luceneItem.index();
          
          // The strategy must equal an enum constant name exactly; with no match rs stays null and
          // null is passed on.
          LuceneUserAbstract.RelevantStrategy rs = null;
          for (LuceneUserAbstract.RelevantStrategy r : LuceneUserAbstract.RelevantStrategy.values()) {
            if (r.name().equals(luceneUserStrategyList[alg])) {
              rs = r;
              break;
            }
          }
          
          System.out.println("  - Criacao de indices de Usuarios. ");
          // The user path includes k, so each fold gets its own user index. That index is built
          // from that fold's model and the current item index.
          luceneUser = new LuceneUserJester(luceneUserPath + algorithmsList[alg], rs,
                  Float.parseFloat(luceneUserRminList[alg]), model, sim, luceneItem);
          if (indexUser) luceneUser.index();
          
          File file = new File(scorePath + algorithmsList[alg] + ".txt");
          // Missing parent folders are created, and append=false overwrites an earlier score file.
          file.getParentFile().mkdirs();
          BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));
          
          System.out.println("\n-------\nGerando Scores: Iniciando. ");
          stPartial.reset();
          stPartial.start();
          // The whole comma string is passed, but calculateScores uses only its first flag.
          calculateScores(testFileName, searchOptionsList[alg], bw);
          bw.close();
          stPartial.stop();
          System.out.println("Gerando Scores: Concluido em " + stPartial.getTime()/1000 + " segundos.\n" + "-------");
        }
        
        stTotal.stop();
        System.out.println("\nTermino de execucao K = " + sK + ": " + new Date() + "\nTempo de Execucao: " + stTotal.getTime()/1000 + " segundos.");
        
        // Executa a criação dos indices apenas na primeira execução para todos os valores de k.
        indexItem = false;
			}
    } 
    catch(Exception ex) {
    	ex.printStackTrace();
    }
	}

  /**
   * Groups the test file's item ids by user. For each user found in the user index, it queries the
   * item index with that user's content and writes one "user,item,score" line per test item. Test
   * items missing from the candidates get score 0. Users absent from the index write nothing and
   * are only counted.
   */
  private static void calculateScores(String testFileName, String searchOptionsList, BufferedWriter bw) throws Exception {
    BufferedReader br = new BufferedReader(new FileReader(testFileName));
    
    boolean[] useFields = new boolean[1];
    String[] usage = searchOptionsList.split(",");
    // This flag decides whether the query uses the user's content field or an empty string.
    useFields[0] = Boolean.parseBoolean(usage[0]);
    
    // carrega os itens de teste de cada usuario
    HashMap<String, HashSet<String>> testUsers = new HashMap<String, HashSet<String>>();
    String line;
    
    System.out.println("- Reading test file.");
    // Reading stops at end of file or at the first empty line. Lines with fewer than three tab
    // fields are skipped, and only the first two fields are used.
    while ((line = br.readLine()) != null && !line.isEmpty()) {
      if (line.split("\t").length < 3)
        continue;
      
      StringTokenizer st = new StringTokenizer(line, "\t");
      String userId = st.nextToken();
      String itemId = st.nextToken();
      
      // A set per user collapses repeated user-item pairs into one line of output.
      if (!testUsers.containsKey(userId))
        testUsers.put(userId, new HashSet<String>());
      testUsers.get(userId).add(itemId);
    }
    
    System.out.println("- Processing scores.");
    int countUsers = 0;
    int cFound = 0;
    int cNotFound = 0;
    // HashMap iteration order is unspecified, so users appear in no fixed order in the file.
    for (Map.Entry<String, HashSet<String>> test : testUsers.entrySet()) {
      String userId = test.getKey();
      HashSet<String> itemIds = test.getValue();
      Document user = luceneUser.getDocById(userId);
      
      if (user != null) {
        cFound++;
        String content = useFields[0] ? user.get(LuceneUserJester.userFields.content.name()) : "";
      
        String[] values = {content.trim()};
        ScoreDoc[] scoreDocs = luceneItem.findCandidates(values);
        
        // Starts as a copy of all test items; each one matched by a candidate is removed, leaving
        // those to write with 0.
        HashSet<String> notFoundedItems = new HashSet<String>(itemIds);
        for (ScoreDoc doc : scoreDocs) {     
          Document d = luceneItem.getDocById(doc.doc);
          
          // Candidates outside the user's test set are skipped. With test {a,b} and candidates a
          // (0.8) and c (0.5), the output is "u,a,0.8…" then "u,b,0.0…".
          if (itemIds.contains(d.get("id"))) {
            bw.write(String.format("%s,%s,%.20f\n", userId, d.get("id"), doc.score));
            notFoundedItems.remove(d.get("id"));
          }
        }
        
        for (String item : notFoundedItems)
          bw.write(String.format("%s,%s,%.20f\n", userId, item, 0.0));
      }
      else cNotFound++;
      
      countUsers++;
      // Progress is printed every 1000 users as found/not-found counts.
      if (countUsers % 1000 == 0)
        System.out.println("  - " + countUsers + " users (" + cFound + "/" + cNotFound + ")."); 
    }
    
    bw.flush();
    br.close();
  }

	/**
	 * Splits on single spaces and keeps the first occurrence of each token in order, then rejoins
	 * with one space and trims. For example, "a b a c" becomes "a b c".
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
