/*
 * Runs a recommender experiment over 25 train/test fold combinations. For each selected fold it
 * loads a Mahout data model from the training file and builds or opens one Lucene item index and
 * one Lucene user index per configured algorithm. It then scores each test user's held-out items
 * against the item candidates found from that user's profile fields, writing one CSV score file
 * per algorithm. `main` fills the static arrays `algorithmsList`, `luceneItem` and `luceneUser`,
 * and `calculateScores` reads them, so it must run only after `main` has built them for the
 * current fold.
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
import recommender.model.LuceneItemML;
import recommender.model.LuceneUserAbstract;
import recommender.model.LuceneUserML;

public class runExperimentation05ML {
	/**
	 * These arrays are parallel to `algorithmsList`, indexed by algorithm position, and are
	 * rebuilt for every fold; entries for algorithms skipped by the filter stay null.
	 */
	private static LuceneUserML[] luceneUser;
	private static LuceneItemML[] luceneItem;
	private static String[] algorithmsList;
	private static DataModel model;
	
	/**
	 * Each constant gives the test part and the training parts as digits, which are put into the
	 * `<<k>>` placeholders. For example, F2-V3 tests on part 3 and trains on 1, 4 and 5, all drawn
	 * from F2's training parts 1345.
	 */
	public static enum Folds {
		f1 ("F1", "1", "2345"),
		f1v2 ("F1-V2", "2", "345"),
		f1v3 ("F1-V3", "3", "245"),
		f1v4 ("F1-V4", "4", "235"),
		f1v5 ("F1-V5", "5", "234"),
		f2 ("F2", "2", "1345"),
		f2v1 ("F2-V1", "1", "345"),
		f2v3 ("F2-V3", "3", "145"),
		f2v4 ("F2-V4", "4", "135"),
		f2v5 ("F2-V5", "5", "134"),
		f3 ("F3", "3", "1245"),
		f3v1 ("F3-V1", "1", "245"),
		f3v2 ("F3-V2", "2", "145"),
		f3v4 ("F3-V4", "4", "125"),
		f3v5 ("F3-V5", "5", "124"),
		f4 ("F4", "4", "1235"),
		f4v1 ("F4-V1", "1", "235"),
		f4v2 ("F4-V2", "2", "135"),
		f4v3 ("F4-V3", "3", "125"),
		f4v5 ("F4-V5", "5", "123"),
		f5 ("F5", "5", "1234"),
		f5v1 ("F5-V1", "1", "234"),
		f5v2 ("F5-V2", "2", "134"),
		f5v3 ("F5-V3", "3", "124"),
		f5v4 ("F5-V4", "4", "123");
				
		private String nick, test, train;
		
		private Folds (String nick, String test, String train){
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
	
	/**
	 * @param args
	 * Parametros:
	 * 	- [0]: arquivo de propriedades (padrao "properties.amelia")
	 * 	- [1]: calcular scores (padrao true)
	 * 	- [2]: lista de folds a executar, separados por ";"
	 * 	- [3]: lista de algoritmos a executar, separados por ";"
	 */
	public static void main(String[] args) {
		DOMConfigurator.configure("log4j.xml");
		
		// The US locale makes `%.20f` write a dot as the decimal separator, which keeps the
		// comma-separated score lines at three fields.
		Locale.setDefault(Locale.US);
		Properties prop = new Properties();
		try {
			if (args.length > 0){
				prop.load(new FileInputStream(args[0]));
			}else{
				prop.load(new FileInputStream("properties.amelia"));
			}
			
			String home = prop.getProperty("home");
			String propFile = prop.getProperty("propFile");
			// The second load merges the named file into the same `Properties` object, overriding
			// equal keys; `home` and `propFile` are taken from the first file before this happens.
			prop.load(new FileInputStream(propFile));
			
			// The optional arguments are positional and each is consumed only if present, so an
			// algorithm filter can be given only together with a folds filter.
			int i = 1;
			
			boolean calculateScores = (args.length > i ? Boolean.parseBoolean(args[i++]) : true);
			// A null filter means every fold, or every algorithm, is run.
			HashSet<String> foldsFilter = (args.length > i ? new HashSet<String>(Arrays.asList(args[i++].split(";"))) : null);
			HashSet<String> algorithmFilter = (args.length > i ? new HashSet<String>(Arrays.asList(args[i++].split(";"))) : null);

			for (Folds fold : Folds.values()) {
				// Folds are matched by nick, for example "F1-V2", not by constant name.
				if (foldsFilter != null && !foldsFilter.contains(fold.getNick())){
					continue;
				}
				
				System.out.println("\n=======\n " + fold.getNick() + "\n=======\n");

				
				// The training file gets the train digits, the test file gets the test digit, and
				// the user index and score paths get the nick, so they are per fold; the item
				// index and item data are shared by all folds.
				String dataModelFileName = home + prop.getProperty("dataModelFileName").replace("<<k>>", fold.getTrain());
				String testFileName = home + prop.getProperty("testFileName").replace("<<k>>", fold.getTest());
				String luceneItemPath = home + prop.getProperty("luceneItemPath");
				String luceneUserPath = home + prop.getProperty("luceneUserPath").replace("<<k>>", fold.getNick());
				String scorePath = home + prop.getProperty("scorePath").replace("<<k>>", fold.getNick());
				String itemDataFile = home + prop.getProperty("itemDataFile");
				String similarity = prop.getProperty("similarity");
						
				String algorithms = prop.getProperty("algorithms");
				String numIndicators = prop.getProperty("numIndicators");
				String searchOptions = prop.getProperty("searchOptions");
				String luceneUserStrategy = prop.getProperty("luceneUserStrategy");
				String luceneUserRmin = prop.getProperty("luceneUserRmin");
				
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
				System.out.println("Criacao do DataModel: Concluido em " + (stPartial.getTime()/1000) + " segundos.\n-------");
						
				System.out.println("\n-------\nCriacao dos indices: Iniciando. ");
				stPartial.reset();
				stPartial.start();
				// Every "::" list is positional, and entry j of each belongs to algorithm j. A
				// shorter list throws an index exception that is caught below and ends the whole
				// run.
				algorithmsList = algorithms.split("::");
				String[] numIndicatorsList = numIndicators.split("::");
				String[] searchOptionsList = searchOptions.split("::");
				String[] luceneUserStrategyList = luceneUserStrategy.split("::");
				String[] luceneUserRminList = luceneUserRmin.split("::");
				String[] similarityList = similarity.split("::");
				
				luceneItem = new LuceneItemML[algorithmsList.length];
				luceneUser = new LuceneUserML[algorithmsList.length];
				BufferedWriter[] bw = new BufferedWriter[algorithmsList.length];
				
				for (int j = 0; j < algorithmsList.length; j++) {
					if (algorithmFilter != null && !algorithmFilter.contains(algorithmsList[j])){
						continue;
					}
					
					System.out.println("- Algoritimo: " + algorithmsList[j]);
					
					System.out.println("  - Criacao de indices de Items. ");
					// The search options entry is a comma-separated list of booleans;
					// `parseBoolean` yields false for anything other than "true", ignoring case.
					String[] options = searchOptionsList[j].split(",");
					boolean[] boolOptions = new boolean[options.length];
					for (int k = 0; k < options.length; k++) {
						boolOptions[k] = Boolean.parseBoolean(options[k]);
					}
					
					Similarity sim = SimilatyFactory.getInstance(similarityList[j]);
					
					// Each algorithm gets its own item index directory, formed as the base path
					// plus the algorithm name.
					luceneItem[j] = new LuceneItemML(luceneItemPath + algorithmsList[j], Integer.parseInt(numIndicatorsList[j]), itemDataFile, boolOptions, sim);
					if(indexItem){
						luceneItem[j].index();
					}

					// The strategy is matched by its exact enum constant name; if nothing matches,
					// `rs` stays null and is passed on as null.
					LuceneUserAbstract.RelevantStrategy rs = null;
					for (LuceneUserAbstract.RelevantStrategy r : LuceneUserAbstract.RelevantStrategy.values()) {
						if (r.name().equals(luceneUserStrategyList[j])){
							rs = r;
							break;
						}
					}
					
					System.out.println("  - Criacao de indices de Usuarios. ");
					luceneUser[j] = new LuceneUserML(luceneUserPath + algorithmsList[j], rs, Float.parseFloat(luceneUserRminList[j]), model, sim, luceneItem[j]);
					if(indexUser){
						luceneUser[j].index();
					}
					
					// The score file is recreated for each fold and algorithm, and its parent
					// directories are created first.
					File file = new File(scorePath + algorithmsList[j] + ".txt");
			        file.getParentFile().mkdirs();			       
			        bw[j] = new BufferedWriter(new FileWriter(file, false));
				}
				indexItem = false;
				
				if (calculateScores){
					System.out.println("\n-------\nGerando Scores: Iniciando. ");
					stPartial.reset();
					stPartial.start();
					calculateScores(testFileName, searchOptionsList, bw);
					for (int j = 0; j < algorithmsList.length; j++) {
						// algorithms skipped by the filter have no writer
						if (bw[j] != null){
							bw[j].close();
						}
					}
					stPartial.stop();
					System.out.println("Gerando Scores: Concluido em " + (stPartial.getTime()/1000) + " segundos.\n-------");
				}
				
				stTotal.stop();   
				System.out.println("\nTermino de execucao " + fold.getNick() + ": " + new Date() + "\nTempo de Execucao: " + (stTotal.getTime()/1000) + " segundos.");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads the test file into a map from user to held-out items. For each user and each built
	 * algorithm, it queries the item index with the user document's enabled fields, then writes
	 * one normalized score line per test item to that algorithm's writer. The writers are left
	 * open for the caller to close.
	 */
	private static void calculateScores(String testFileName, String[] searchOptionsList, BufferedWriter[] bw) throws Exception {
		BufferedReader br = new BufferedReader(new FileReader(testFileName));
		// The three flags stand for title, genre and plot, in that order; only the first three
		// entries are read, and fewer than three throws.
		boolean[][] useFields = new boolean[algorithmsList.length][3];
		for (int i = 0; i < algorithmsList.length; i++) {
			String[] usage = searchOptionsList[i].split(",");
			for (int j = 0; j < useFields[i].length; j++) {
				useFields[i][j] = Boolean.parseBoolean(usage[j]);
				
			}
		}
		
		String line;
		Map<String, HashSet<String>> testUsers = new HashMap<String, HashSet<String>>();
		
		System.out.println("- Reading test file.");
		while((line = br.readLine()) != null){
			// The first empty line ends reading, and any lines after it are ignored.
			if (line.isEmpty()){
				break;
			}
			
			// Lines with fewer than three tab-separated fields are skipped; only user and item are
			// used, and the third field is not read.
			if (line.split("\t").length < 3){
				continue;
			}
			
			StringTokenizer st = new StringTokenizer(line, "\t");
			String userId = st.nextToken();
			String itemId = st.nextToken();
			
			// Repeated user/item pairs collapse into the set, so each test item is scored once per
			// user.
			if (!testUsers.containsKey(userId)){
				testUsers.put(userId, new HashSet<String>());
			}
			testUsers.get(userId).add(itemId);
		}

		System.out.println("- Processing scores.");
		int countUsers = 0;
		for (Map.Entry<String, HashSet<String>> entry : testUsers.entrySet()) {
			String userId = entry.getKey();
			HashSet<String> itemIds = entry.getValue();
			
			for (int i = 0; i < algorithmsList.length; i++) {
				// algorithms skipped by the filter have no indices
				if (luceneUser[i] == null){
					continue;
				}
				
				Document user = luceneUser[i].getDocById(userId);
				
				// A user with no document in this algorithm's user index gets no lines at all for
				// that algorithm.
				if (user == null){
					continue;
				}
				
				// Disabled fields are sent as empty strings, so they add nothing to the query.
				String title = (useFields[i][0] ? user.get(LuceneUserML.userFields.title.name()) : "");
				String genre = (useFields[i][1] ? user.get(LuceneUserML.userFields.genre.name()) : "");
				String plot = (useFields[i][2] ? user.get(LuceneUserML.userFields.plot.name()) : "");
				
				String[] values = new String[]{
						title.trim(),
						genre.trim(),
						plot.trim(),
				};
				
				ScoreDoc[] scoreDocs = luceneItem[i].findCandidates(values);
				
				// Get the max score
				{
					// Only candidates that are among the user's test items count toward the
					// maximum. For example, with test items {A, B} and candidates A=4.0, C=6.0 and
					// B=2.0, the maximum is 4.0, the lines written are A 1.0 and B 0.5, and C is
					// skipped.
					float maxScore = Float.MIN_VALUE;
					for (ScoreDoc scoreDoc : scoreDocs) {
						Document itemDoc = luceneItem[i].getDocById(scoreDoc.doc);
						if (!itemIds.contains(itemDoc.get("id"))){
							continue;
						}
						
						if (maxScore < scoreDoc.score){
							maxScore = scoreDoc.score;
						}
					}
					
					// If score has zero value
					if (maxScore == 0){
						maxScore = 1;
					}

					// Test items that the search did not return are written afterwards with score
					// 0.0, so a scored user gets a line for every test item.
					HashSet<String> notFoundedItems = new HashSet<String>(itemIds);
					for (ScoreDoc scoreDoc : scoreDocs) {
						Document itemDoc = luceneItem[i].getDocById(scoreDoc.doc);
						if (!itemIds.contains(itemDoc.get("id"))){
							continue;
						}
						
						bw[i].write(String.format("%s,%s,%.20f\n", userId, itemDoc.get("id"), scoreDoc.score/maxScore));
						notFoundedItems.remove(itemDoc.get("id"));
					}
					
					for (String item : notFoundedItems) {
						bw[i].write(String.format("%s,%s,%.20f\n", userId, item, 0.0));
					}
					// Flushing after each user keeps finished users on disk if a later user fails.
					bw[i].flush();
				}
			}
			
			countUsers++;
			// Progress is printed every 10000 users processed.
			if (countUsers % 10000 == 0){
				System.out.println("  - " + countUsers + " users.");
			}
		}
		
		br.close();
	}


	/**
	 * Keeps the first occurrence of each space-separated token in order and joins them with single
	 * spaces, so "a b a c b" becomes "a b c".
	 */
	protected static String removeDuplicates(String text) {
		String result = "";
		String[] tokens = text.split(" ");
		
		Set<String> previousValues = new HashSet<String>();
		for (String token : tokens) {
			if (!previousValues.contains(token)){
				previousValues.add(token);
				result += token + " ";
			}
		}		
		
		return result.trim();
	}
}
