/*
 * Runs a batch experiment over a range of k values. For each k it loads a rating file into a
 * Mahout FileDataModel, builds or reopens Lucene item and user indexes for every configured
 * algorithm, and can optionally write one score file per algorithm. main reads two properties
 * files into one Properties object and expands the "<<k>>" placeholder in the per-k paths. The
 * indexers and the model are kept in static fields, and calculateScores reads those fields, so it
 * must run only after main has assigned luceneUser and luceneItem for the current algorithm.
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
import recommender.model.LuceneItemBC;
import recommender.model.LuceneUserAbstract;
import recommender.model.LuceneUserBC;

/**
 * Classes para executar os testes.
 * 
 */
public class runExperimentationBC {
	
	/** Indexador para usuarios. */
	private static LuceneUserBC luceneUser;
	
	/** Indexador para itens. */
	private static LuceneItemBC luceneItem;
	
	/** Lista de algoritmos. */ 
	private static String[] algorithmsList;
	
	/** DataModel. */
	private static DataModel model;

	/**
	 * Metodo main.
	 * 
	 * @param args
	 *          Lista de argumentos da classe. 
	 *          [0]: properties file
	 *          [1]: calcScore (true/false)
	 */
	public static void main(String[] args) {
		/* Lida com a quantidade de parametros. */
		String propertiesFile = "";
		// The argument count picks the mode: no arguments uses the default properties path, one
		// sets the path, and two also set calcScore. Three or more print an error and stop before
		// anything is loaded. Boolean.parseBoolean returns true only for "true", ignoring case, so
		// any other second argument turns scoring off.
		boolean calcScore = true;
		if (0 == args.length) {
			propertiesFile = "properties/experimentation/propertiesBC";
		} else {
      if (1 == args.length) {
        propertiesFile = args[0];
      } else {
        if (2 == args.length) {
          propertiesFile = args[0];
          calcScore = Boolean.parseBoolean(args[1]);
        } else {
          if (args.length > 1) {
            System.err.println("Invalid number of arguments.");
            return;
          }
        }
      }
		}
		/** Configura o log do sistema. */
		DOMConfigurator.configure("log4j.xml");
		// A US default locale makes String.format in calculateScores write scores with a dot as
		// the decimal separator, which keeps the comma-separated score lines parseable.
		Locale.setDefault(Locale.US);
		/* Configuracoes */
		Properties prop = new Properties();
		try {
			prop.load(new FileInputStream(propertiesFile));
			/*
			 * ================================================================================================ Propriedades Gerais dos K.
			 * ================================================================================================
			 */
			int kIni = Integer.parseInt(prop.getProperty("kIni"));
			int kFim = Integer.parseInt(prop.getProperty("kFim"));
			String home = prop.getProperty("home");
			String propFile = prop.getProperty("propFile");
			// The second file is loaded into the same Properties object, so its keys are added to
			// those of the first and override any duplicates. kIni, kFim, home and propFile have
			// already been read from the first file.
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
			/*
			 * ================================================================================================ Para reaproveitamento dos indices calculados.
			 * ================================================================================================
			 */
			for (int n = kIni; n <= kFim; n++) {
				
				// The k loop runs from kIni to kFim inclusive. For example, kIni=1 and kFim=3 give
				// three passes, whose data model, test, user index and score paths have "<<k>>"
				// replaced by "1", "2" and "3". If kIni is greater than kFim, nothing runs.
				String k = String.valueOf(n);
				System.out.println("\n=======\nK = " + k + "\n=======\n");
				String dataModelFileName = home + prop.getProperty("dataModelFileName").replace("<<k>>", k);
				String testFileName = home + prop.getProperty("testFileName").replace("<<k>>", k);
				String luceneUserPath = home + prop.getProperty("luceneUserPath").replace("<<k>>", k);
				String scorePath = home + prop.getProperty("scorePath").replace("<<k>>", k);
				/* iniciando cronometro total */
				StopWatch stTotal = new StopWatch();
				StopWatch stPartial = new StopWatch();
				System.out.println("\nIniciando: " + new Date());
				stTotal.start();
				/*
				 * ================================================================================================ Criacao do DataModel.
				 * ================================================================================================
				 */
				BufferedWriter bw = null;
				System.out.println("\n-------\nCriacao do DataModel: Iniciando. ");
				stPartial.start();
				// The data model is rebuilt for every k and shared through the static model field
				// with the user indexer built below.
				model = new FileDataModel(new File(dataModelFileName));
				stPartial.stop();
				System.out.println("Criacao do DataModel: Concluido em " + stPartial.getTime() / 1000 + " segundos.\n-------");
				/*
				 * ================================================================================================ Reutilizacao dos indices.
				 * ================================================================================================
				 */
				System.out.println("\n-------\nCriacao dos indices: Iniciando. ");
				stPartial.reset();
				stPartial.start();
				// Every "::" list is indexed by algorithm position, so each must hold at least as
				// many entries as there are algorithms. A shorter list raises
				// ArrayIndexOutOfBoundsException, which the outer catch turns into a stack trace
				// that ends the whole run.
				algorithmsList = algorithms.split("::");
				String[] numIndicatorsList = numIndicators.split("::");
				String[] searchOptionsList = searchOptions.split("::");
				String[] luceneUserStrategyList = luceneUserStrategy.split("::");
				String[] luceneUserRminList = luceneUserRmin.split("::");
				String[] similarityList = similarity.split("::");
				
				for (int alg = 0; alg < algorithmsList.length; alg++) {
					System.out.println("- Algoritimo: " + algorithmsList[alg]);
					System.out.println("  - Criacao de indices de Items. ");
					// Search options are comma-separated booleans, one group per algorithm.
					// calculateScores reads the first five of them as the title, language,
					// category, description and editorialReview switches.
					String[] options = searchOptionsList[alg].split(",");
					boolean[] boolOptions = new boolean[options.length];
					for (int op = 0; op < options.length; op++) {
						boolOptions[op] = Boolean.parseBoolean(options[op]);
					}
					Similarity sim = SimilatyFactory.getInstance(similarityList[alg]);
					luceneItem = new LuceneItemBC(luceneItemPath + algorithmsList[alg], Integer.parseInt(numIndicatorsList[alg]), itemDataFile, boolOptions, sim);
					// The item index path does not depend on k, so the index is built only when
					// indexItem is true and is otherwise used as it already is on disk.
					if (indexItem) {
						luceneItem.index();
					}
					/* Escolhe a estrategia selecionada. */
					LuceneUserAbstract.RelevantStrategy rs = null;
					// An unknown strategy name leaves rs null, and that null is passed on to
					// LuceneUserBC unchanged.
					for (LuceneUserAbstract.RelevantStrategy r : LuceneUserAbstract.RelevantStrategy.values()) {
						if (r.name().equals(luceneUserStrategyList[alg])) {
							rs = r;
							break;
						}
					}
					System.out.println("  - Criacao de indices de Usuarios. ");
					// The user indexer receives the current model, the similarity and the item
					// indexer. Its path includes k, so with indexUser true it is rebuilt for every
					// k.
					luceneUser = new LuceneUserBC(luceneUserPath + algorithmsList[alg], rs, Float.parseFloat(luceneUserRminList[alg]), model, sim, luceneItem);
          if (indexUser) {
            luceneUser.index();
          }
					if (calcScore) {
						// Each algorithm gets its own file, named scorePath plus the algorithm
						// name plus ".txt". Missing parent directories are created, and an
						// existing file is overwritten because append is false.
						File file = new File(scorePath + algorithmsList[alg] + ".txt");
						file.getParentFile().mkdirs();
						bw = new BufferedWriter(new FileWriter(file, false));
						System.out.println("\n-------\nGerando Scores: Iniciando. ");
						stPartial.reset();
						stPartial.start();
						calculateScores(testFileName, searchOptionsList[alg], bw);
						bw.close();
						stPartial.stop();
						// getTime returns milliseconds and integer division truncates, so 2500 ms
						// is reported as 2 seconds.
						System.out.println("Gerando Scores: Concluido em " + stPartial.getTime() / 1000 + " segundos.\n-------");
					}
				}
				stTotal.stop();
				System.out.println("\nTermino de execucao K = " + k + ": " + new Date() + "\nTempo de Execucao: " + stTotal.getTime() / 1000 + " segundos.");
				// Turning indexItem off after the first k means item indexes are built at most
				// once per run and reused for every later k.
				indexItem = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Calcula os scores dos usuarios.
	 * 
	 * @param testFileName
	 *          Nome do arquivo de teste.
	 * @param searchOptionsList
	 *          Lista de opcoes de searchOptions
	 * @param bw
	 *          Arquivo de scores.
	 * @throws Exception 
	 */
	private static void calculateScores(String testFileName, String searchOptionsList, BufferedWriter bw) throws Exception {
		// Test lines are tab-separated with at least three fields: user id, item id, and further
		// fields that are ignored. Reading stops at the first empty line, so anything after it is
		// never read.
		BufferedReader br = new BufferedReader(new FileReader(testFileName));
		String line;
		
		boolean[] useFields = new boolean[5];
		String[] usage = searchOptionsList.split(",");
		useFields[0] = Boolean.parseBoolean(usage[0]);
		useFields[1] = Boolean.parseBoolean(usage[1]);
		useFields[2] = Boolean.parseBoolean(usage[2]);
		useFields[3] = Boolean.parseBoolean(usage[3]);
		useFields[4] = Boolean.parseBoolean(usage[4]);
		
		// Groups test items by user; duplicate user-item pairs collapse into one set entry.
		HashMap<String, HashSet<String>> testUsers = new HashMap<String, HashSet<String>>();
		
		System.out.println("- Reading test file : " + testFileName + ".");
		
		while ((line = br.readLine()) != null) {
			if (line.isEmpty()) {
				break;
			}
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
		int cFound = 0;
		int cNotFound = 0;
		// Users are visited in HashMap order, so the score lines do not follow the order of the
		// test file.
		for (Map.Entry<String, HashSet<String>> test : testUsers.entrySet()) {
			String userId = test.getKey();
			HashSet<String> itemIds = test.getValue();
			
			// A user missing from the user index is only counted in cNotFound and gets no score
			// lines at all.
			Document user = luceneUser.getDocById(userId);
			
			if (null != user) {
				cFound++;
				// Disabled fields become empty strings, so the query array always has five
				// positions in a fixed order, title first and editorialReview last.
				String title = useFields[0] ? user.get(LuceneUserBC.userFields.title.name()) : "";
				String language = (useFields[1] ? user.get(LuceneUserBC.userFields.language.name()) : "");
				String category = (useFields[2] ? user.get(LuceneUserBC.userFields.category.name()) : "");
				String description = (useFields[3] ? user.get(LuceneUserBC.userFields.description.name()) : "");
				String editorialReview = (useFields[4] ? user.get(LuceneUserBC.userFields.editorialReview.name()) : "");
				
				String[] values = new String[] { title.trim(), language.trim(), category.trim(), description.trim(), editorialReview.trim() };
				ScoreDoc[] scoreDocs = luceneItem.findCandidates(values);
				
				// The set starts with all test items of the user. Each item returned by the item
				// search is written with its Lucene score and removed, and whatever remains is
				// written with 0.0, so every test item of a found user appears in the output. For
				// example, test items {A,B} with only A returned at 0.7 give "u,A,0.7000…" and
				// "u,B,0.0000…". Returned items outside the test set are skipped.
				HashSet<String> notFoundedItems = new HashSet<String>(itemIds);
				for (ScoreDoc doc : scoreDocs) {
					Document d = luceneItem.getDocById(doc.doc);
					if (itemIds.contains(d.get("id"))) {
						bw.write(String.format("%s,%s,%.20f\n", userId, d.get("id"), doc.score));
						notFoundedItems.remove(d.get("id"));
					}
				}
				for (String item : notFoundedItems) {
					bw.write(String.format("%s,%s,%.20f\n", userId, item, 0.0));
				}
			} else {
				cNotFound++;
			}
			countUsers++;
			if (0 == countUsers % 1000) {
				// Progress is printed every 1000 users as processed count followed by
				// found/not-found counts.
				System.out.println("  - " + countUsers + " users (" + cFound + "/" + cNotFound + ").");
			}
		}
		
		// This only flushes; closing the writer is left to main after this method returns.
		bw.flush();
		br.close();
		
	}
	
	/**
	 * Elimina duplicadas.
	 * 
	 * @param text
	 *          Texto de entrada.
	 * @return Saida sem duplicadas.
	 */
	protected static String removeDuplicates(String text) {
		// Splits on single spaces and keeps the first occurrence of each token in order, joined by
		// one space; for example, "a b a c" gives "a b c". An empty token from repeated spaces is
		// kept once like any other token, and the final trim removes the trailing space.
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
