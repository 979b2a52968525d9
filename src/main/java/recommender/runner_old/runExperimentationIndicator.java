/*
 * Runs one scoring experiment for several algorithms at once. main loads a properties file plus
 * the file it names, builds a Mahout FileDataModel, and creates one Lucene item indexer and one
 * user indexer per algorithm in parallel static arrays, always rebuilding the user indexes.
 * calculateScores then reads a test file of per-user candidates and, for each algorithm in turn,
 * ranks the candidates through that algorithm's pair of indexers. It writes "user,item,score"
 * lines to one output file and echoes them to standard output, relying on the arrays and
 * algorithmsList filled by main.
 */
package recommender.runner_old;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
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
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.mahout.cf.taste.impl.model.file.FileDataModel;
import org.apache.mahout.cf.taste.model.DataModel;

import recommender.factory.SimilatyFactory;
import recommender.model.LuceneItemML;
import recommender.model.LuceneUserAbstract;
import recommender.model.LuceneUserML;

/**
 * Classes para executar os testes.
 * 
 */
public class runExperimentationIndicator {
	
	/** Indexador para usuarios. */
	private static LuceneUserML[] luceneUser;
	
	/** Indexador para itens. */
	private static LuceneItemML[] luceneItem;
	
	/** Lista de algoritmos. */
	private static String[] algorithmsList;
	
	/** DataModel. */
	private static DataModel model;
	
	/**
	 * Metodo main.
	 * 
	 * @param args
	 *          Lista de argumentos da classe.
	 *          [0]: propFile
	 */
	public static void main(String[] args) {
		
		/* Lida com a quantidade de parametros. */
		if (1 != args.length) {
			// Exactly one argument, the properties file path, is accepted; any other count stops
			// before logging is configured.
			System.err.println("Invalid number of arguments.");
			return;
		}
		
		/* Configura o log do sistema. */
		DOMConfigurator.configure("log4j.xml");
		// The US locale keeps the decimal separator a dot in the formatted scores, so the
		// comma-separated lines stay parseable.
		Locale.setDefault(Locale.US);
		/* Configuracoes */
		Properties prop = new Properties();
		try {
			prop.load(new FileInputStream(args[0]));
			String propFile = prop.getProperty("propFile");
			// The file named by propFile is loaded into the same Properties object, so its values
			// override equal keys from the first file.
			prop.load(new FileInputStream(propFile));
			String dataModelFileName = prop.getProperty("dataModelFileName");
			String testFileName = prop.getProperty("testFileName");
			String itemDataFile = prop.getProperty("itemDataFile");
			String luceneIndexPath = prop.getProperty("luceneIndexPath");
			String scorePath = prop.getProperty("scorePath");
			
			String algorithms = prop.getProperty("algorithms");
			String numIndicators = prop.getProperty("numIndicators");
			String searchOptions = prop.getProperty("searchOptions");
			String luceneUserStrategy = prop.getProperty("luceneUserStrategy");
			String luceneUserRmin = prop.getProperty("luceneUserRmin");
			String similarity = prop.getProperty("similarity");
			
			/* Iniciando cronometro total. */
			StopWatch stTotal = new StopWatch();
			StopWatch stPartial = new StopWatch();
			System.out.println("\nIniciando: " + new Date());
			stTotal.start();
			/*
			 * ================================================================================================ Criacao do DataModel.
			 * ================================================================================================
			 */
			System.out.println("\n-------\nCriacao do DataModel: Iniciando. ");
			stPartial.start();
			model = new FileDataModel(new File(dataModelFileName));
			stPartial.stop();
			System.out.println("Criacao do DataModel: Concluido em " + stPartial.getTime() / 1000 + " segundos.\n-------");
			/*
			 * ================================================================================================ Criacao dos indices.
			 * ================================================================================================
			 */
			System.out.println("\n-------\nCriacao dos indices: Iniciando. ");
			stPartial.reset();
			stPartial.start();
			// All "::" lists are indexed by algorithm position and need at least as many entries
			// as there are algorithms; otherwise the run ends in the outer catch.
			algorithmsList = algorithms.split("::");
			String[] numIndicatorsList = numIndicators.split("::");
			String[] searchOptionsList = searchOptions.split("::");
			String[] luceneUserStrategyList = luceneUserStrategy.split("::");
			String[] luceneUserRminList = luceneUserRmin.split("::");
			String[] similarityList = similarity.split("::");
			// Item and user indexers sit at the same array position as their algorithm, so
			// calculateScores can pair them by index.
			luceneItem = new LuceneItemML[algorithmsList.length];
			luceneUser = new LuceneUserML[algorithmsList.length];
			
			for (int alg = 0; alg < algorithmsList.length; alg++) {
				System.out.println("- Algoritimo: " + algorithmsList[alg]);
				System.out.println("  - Criacao de indices de Items. ");
				String[] options = searchOptionsList[alg].split(",");
				boolean[] boolOptions = new boolean[options.length];
				for (int op = 0; op < options.length; op++) {
					boolOptions[op] = Boolean.parseBoolean(options[op]);
				}
				Similarity sim = SimilatyFactory.getInstance(similarityList[alg]);
				// index() is never called on the item indexer here, while the user indexer below
				// is always indexed.
				luceneItem[alg] = new LuceneItemML(luceneIndexPath + "/item/" + algorithmsList[alg], Integer.parseInt(numIndicatorsList[alg]), itemDataFile, boolOptions, sim);
				/* Escolhe a estrategia selecionada. */
				LuceneUserAbstract.RelevantStrategy rs = null;
				for (LuceneUserAbstract.RelevantStrategy r : LuceneUserAbstract.RelevantStrategy.values()) {
					// An unmatched strategy name leaves rs null, and that null is passed on
					// unchanged.
					if (r.name().equals(luceneUserStrategyList[alg])) {
						rs = r;
						break;
					}
				}
				System.out.println("  - Criacao de indices de Usuarios. ");
				luceneUser[alg] = new LuceneUserML(luceneIndexPath + "/user/" + algorithmsList[alg], rs, Float.parseFloat(luceneUserRminList[alg]), model, sim);
				luceneUser[alg].index();
			}
			
			System.out.println("\n-------\nGerando Scores: Iniciando. ");
			stPartial.reset();
			stPartial.start();
			calculateScores(testFileName, scorePath);
			stPartial.stop();
			System.out.println("Gerando Scores: Concluido em " + stPartial.getTime() / 1000 + " segundos.\n-------");

			stTotal.stop();
			System.out.println("\nTermino de execucao: " + new Date() + "\nTempo de Execucao: " + stTotal.getTime() / 1000 + " segundos.");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Calcula os scores dos usuarios.
	 * 
	 * @param testFileName
	 *          Nome do arquivo de teste.
	 * @param scorePath
	 *          Nome do arquivo de saida.
	 * @throws IOException
	 * @throws ParseException
	 */
	private static void calculateScores(String testFileName, String scorePath) throws IOException, ParseException {
		BufferedReader br = new BufferedReader(new FileReader(testFileName));
		// FileWriter opens scorePath without append, so an existing output file is overwritten.
		BufferedWriter bw = new BufferedWriter(new FileWriter(scorePath));
		String line;
		while ((line = br.readLine()) != null) {
			if (line.isEmpty()) {
				break;
			}
			// Each test line holds a user id and then two pipe-separated candidate lists with
			// comma-separated items, and both lists are merged; for example, "u1|i1,i2|i3" gives
			// candidates i1, i2 and i3. A line with fewer than three fields makes nextToken throw
			// NoSuchElementException, which ends the whole run in main's catch.
			StringTokenizer st = new StringTokenizer(line, "|");
			String userId = st.nextToken();
			String[] candidates = (st.nextToken() + "," + st.nextToken()).split(",");
			// The set gives fast membership checks against the item ids returned by the search,
			// while the array keeps file order and duplicates for the zero-score case.
			Set<String> set = new HashSet<String>(Arrays.asList(candidates));
			// Output lines carry no algorithm column, so with several algorithms each user's lines
			// appear once per algorithm, grouped in algorithm order.
			for (int alg = 0; alg < algorithmsList.length; alg++) {
				String userProfile = luceneUser[alg].getRelevantItems(userId);
				// With an empty profile no search is run, and every candidate is written with
				// score 0.0 at one decimal.
				if (userProfile.isEmpty()) {
					for (String cand : candidates) {
						System.out.println(String.format("%s,%s,%.1f", userId, cand, 0.0));
						bw.write(String.format("%s,%s,%.1f\n", userId, cand, 0.0));
					}
				} else {
					// Only search hits whose id is among the candidates are written, with 20
					// decimals. Candidates the search does not return get no line in this branch.
					ScoreDoc[] scoreDocs = luceneItem[alg].findCandidates(userProfile);
					for (ScoreDoc doc : scoreDocs) {
						Document d = luceneItem[alg].getDocById(doc.doc);
						if (set.contains(d.get("id"))) {
							System.out.println(userProfile);
							System.out.println(d.get("indicator"));
							System.out.println(String.format("%s,%s,%.20f", userId, d.get("id"), doc.score));
							bw.write(String.format("%s,%s,%.20f\n", userId, d.get("id"), doc.score));
						}
					}
				}
			}
		}
		
		br.close();
		bw.close();
	}
	
}
