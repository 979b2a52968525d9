package recommender.runner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
import recommender.model.LuceneItemAbstract;
import recommender.model.LuceneItemGeneric;
import recommender.model.LuceneUserAbstract;
import recommender.model.LuceneUserGeneric;

public class runRecommendations
{
	/**
	 * Each entry holds a folder nick, a test slice and training slices. fN tests on slice N and
	 * trains on the other four. fNvM leaves slice N out, tests on M and trains on the remaining
	 * three. values() runs them in declaration order.
	 */
	public static enum Folds
	{
		//nome da pasta, slice para teste, restante para treinamento
		f1 ("F2345-1", "1", "2345"),
		f1v2("F345-2", "2", "345"),
		f1v3("F245-3", "3", "245"),
		f1v4("F235-4", "4", "235"),
		f1v5("F234-5", "5", "234"),
		
		f2("F1345-2", "2", "1345"),
		f2v1("F345-1", "1", "345"),
		f2v3("F145-3", "3", "145"),
		f2v4("F135-4", "4", "135"),
		f2v5("F134-5", "5", "134"),
		
		f3("F1245-3", "3", "1245"),
		f3v1("F245-1", "1", "245"),
		f3v2("F145-2", "2", "145"),
		f3v4("F125-4", "4", "125"),
		f3v5("F124-5", "5", "124"),
		
		f4("F1235-4", "4", "1235"),
		f4v1("F235-1", "1", "235"),
		f4v2("F135-2", "2", "135"),
		f4v3("F125-3", "3", "125"),
		f4v5("F123-5", "5", "123"),
		
		f5("F1234-5", "5", "1234"),
		f5v1("F234-1", "1", "234"),
		f5v2("F134-2", "2", "134"),
		f5v3("F124-3", "3", "124"),
		f5v4("F123-4", "4", "123");
		
		
		private String nick;
		private String test;
		private String train;

		Folds(String nick, String test, String train)
		{
			this.nick = nick;
			this.test = test;
			this.train = train;
		}
		public String getNick() { return nick; }
		public String getTest() { return test; }
		public String getTrain() { return train; }
	}

	private static LuceneItemAbstract[] luceneItem;
	private static LuceneUserAbstract[] luceneUser;
	private static String []algorithmsList;
	private static DataModel model;
	
	
	public static void main(String[] args)
	{
		//carga do log4j.xml
		DOMConfigurator.configure("log4j.xml");
		// Forces '.' as the decimal separator, so the "%.20f" scores written later do not clash
		// with the comma that separates the CSV columns.
		Locale.setDefault(Locale.US);
		
		Properties prop = new Properties();
		
		try
		{
			//carga do arquivo de properties do projeto
			if (args.length > 0)
			{
				prop.load(new FileInputStream(args[0]));
			} else
			{
				prop.load(new FileInputStream("properties.amelia"));
			}
			//obtem o caminho completo do arquivo properties do reprositorio
			String home = prop.getProperty("home");
			String propFile = prop.getProperty("propFile");
			// Keys from propFile are merged into the same Properties and replace equal keys.
			// "home" was already read from the first file.
			prop.load(new FileInputStream(propFile));
			
			int argIndex=1;
			// Positional arguments are properties file, calcScores (default true), a ';'-separated
			// fold-nick filter, then a ';'-separated algorithm filter. A later argument can only
			// be given together with all earlier ones.
			boolean calcScores = args.length > argIndex ? Boolean.parseBoolean(args[argIndex++]) : true;
			//filtros
			HashSet<String> foldsFilter = args.length > argIndex ? new HashSet<String>(Arrays.asList(args[argIndex++].split(";"))) : null;
			HashSet<String> algsFilter = args.length > argIndex ? new HashSet<String>(Arrays.asList(args[argIndex++].split(";"))) : null;
			//executa todas as slices
			for(Folds fold : Folds.values())
			{
				//nao executa processamento para slices com filtro
				if(foldsFilter != null && !foldsFilter.contains(fold.getNick())) continue;
				
				System.out.println("\n=======\n " + fold.getNick() + "\n=======\n");
				
				//nomes de arquivos
				String dataModelFileName = home + prop.getProperty("dataModelFileName").replace("<<k>>", fold.getTrain());
				String testFileName = home + prop.getProperty("testFileName").replace("<<k>>", fold.getTest());
				String luceneItemPath = home + prop.getProperty("luceneItemPath");
				String luceneUserPath = home + prop.getProperty("luceneUserPath").replace("<<k>>", fold.getNick());
				String scorePath = home + prop.getProperty("scorePath").replace("<<k>>", fold.getNick());
				String itemDataFile = home + prop.getProperty("itemDataFile");
				
				String algorithms = prop.getProperty("algorithms");
				String numIndicators = prop.getProperty("numIndicators");
				String searchOptions = prop.getProperty("searchOptions");
				String luceneUserStrategy = prop.getProperty("luceneUserStrategy");
				String luceneUserRmin = prop.getProperty("luceneUserRmin");
				String similarity = prop.getProperty("similarity");
				
				Boolean indexItem = Boolean.parseBoolean(prop.getProperty("indexItem"));
				Boolean indexUser = Boolean.parseBoolean(prop.getProperty("indexUser"));
	
				//timers para configurar o tempo de execucao total e por blocos
				StopWatch stTotal = new StopWatch();
				StopWatch stPartial = new StopWatch();
	
				System.out.println("\nIniciando: " + new Date());
				stTotal.start();
				
				//-------------------------- UTILIZA APENAS OS DADOS DE TREINAMENTO DO CONJUNTO -------------------------------------------------------	
				
				//cria o DataModel
				System.out.println("\n-------\nCriacao do DataModel: Iniciando. ");
				stPartial.start();
				
				model = new FileDataModel(new File(dataModelFileName)); //this is a pure CF representation of preference as (user_id, item_id, value)
	
				stPartial.stop();
				System.out.println("Criacao do DataModel: Concluido em " + (stPartial.getTime()/1000) + " segundos.\n-------");
				
				//cria os indices do DataModel
				System.out.println("\n-------\nCriacao dos indices: Iniciando. ");
				stPartial.reset();
				stPartial.start();
	
				// The "::" lists are parallel by index. Every other list needs at least as many
				// entries as algorithms, or indexing past its end throws.
				algorithmsList = algorithms.split("::");
				String []numIndicatorsList = numIndicators.split("::");
				String []searchOptionsList = searchOptions.split("::");
				String []luceneUserStrategyList = luceneUserStrategy.split("::");
				String []luceneUserRminList = luceneUserRmin.split("::");
				String [] similarityList = similarity.split("::");
	
				//para cada uma das Strategy Selection Function cria um tipo de indice
				luceneItem = createLuceneItems(algorithmsList.length);
				luceneUser = createLuceneUsers(algorithmsList.length);
				// Entries stay null for algorithms removed by the filter. calculateScores and the
				// close loop skip those.
				BufferedWriter []bw = new BufferedWriter[algorithmsList.length];
				
				//IMPORTANTE: o indice key deve ter nexo entre todos os arrays, pois possuem o mesmo tamanho
				for(int alg=0;alg<algorithmsList.length;alg++)
				{
					//filtrar execucao para somente um algoritimo
					if(algsFilter != null && !algsFilter.contains(algorithmsList[alg])) continue;
					System.out.println("- Algoritimo: " + algorithmsList[alg]);
					System.out.println("  - Criacao de indices de Items. ");
					//processa o campo usar ou nao (user/item) do campo
					String options [] = searchOptionsList[alg].split(",");
					boolean boolOptions [] = new boolean[options.length];
					for(int op=0;op<options.length;op++) boolOptions[op] = Boolean.parseBoolean(options[op]);
					
					//cria o processador de similaridade para o DataModel/item
					Similarity sim = SimilatyFactory.getInstance(similarityList[alg]);
					//cria indice de LuceneItemAbstract dataSource dependent
					Path path = Paths.get(luceneItemPath + algorithmsList[alg]);
					// The item index path has no "<<k>>" placeholder, so all folds share one item
					// index. It is built only when indexing is enabled and the directory does not
					// exist yet.
					boolean buildItem = indexItem && Files.notExists(path);
					luceneItem[alg] = createLuceneItem(luceneItemPath + algorithmsList[alg], Integer.parseInt(numIndicatorsList[alg]), itemDataFile, boolOptions, sim);
					if(buildItem)
					{
						//indexa o itemDataFile com base em um DataModel
						luceneItem[alg].index();
					}
		
					//identificador da Strategy Selection Function
					LuceneUserAbstract.RelevantStrategy rs = null;
					for(LuceneUserAbstract.RelevantStrategy r : LuceneUserAbstract.RelevantStrategy.values())
					{
						// rs stays null when no RelevantStrategy name matches the configured text
						// exactly.
						if(r.name().equals(luceneUserStrategyList[alg])) { rs = r; break; }
					}
					
					System.out.println("  - Criacao de indices de Usuarios. ");
					//constroi os indices de usuario especificos para cada uma das Strategy Selection Function
					//cria indice de LuceneUserAbstract dataSource dependent
					luceneUser[alg] = createLuceneUser(luceneUserPath + algorithmsList[alg], rs, Float.parseFloat(luceneUserRminList[alg]), model, sim, luceneItem[alg]);
					if(indexUser)
					{
						//indexa o usuario com base em um DataModel
						luceneUser[alg].index();
					}
					
					//cria os dados para escrita em arquivo csv dos scores gerados para a matriz nao fatorada
					File file = new File(scorePath + algorithmsList[alg] + ".txt");
					file.getParentFile().mkdirs();
					// Opening with append=false empties any earlier score file for this algorithm
					// and fold.
					bw[alg] = new BufferedWriter(new FileWriter(file, false));
				}			
				indexItem = false; //desmarca para indice nao ser sobreposto
				
				
				//-------------------------- UTILIZA APENAS OS DADOS DE TESTE DO CONJUNTO -------------------------------------------------------	
				
				if(calcScores)
				{
					System.out.println("\n-------\nGerando Scores: Iniciando. ");
					stPartial.reset();
					stPartial.start();
					calculateScores(testFileName, searchOptionsList, bw);
					//algoritmos filtrados nao possuem arquivo aberto
					for(int alg=0;alg<algorithmsList.length;alg++) if(bw[alg] != null) bw[alg].close();
					stPartial.stop();
					System.out.println("Gerando Scores: Concluido em " + (stPartial.getTime()/1000) + " segundos.\n-------");
				}
				
				stTotal.stop();
	
				System.out.println("\nTermino de execucao " + fold.getNick() + ": " + new Date() + "\nTempo de Execucao: " + (stTotal.getTime()/1000) + " segundos.");	
			}// para cada fold	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static LuceneItemAbstract[] createLuceneItems(int length)
	{
		// The runtime array type is LuceneItemGeneric, so storing another LuceneItemAbstract
		// subtype in it throws ArrayStoreException.
		return new LuceneItemGeneric[length]; 
	}

	private static LuceneItemAbstract createLuceneItem(
			String luceneItemPath, int numIndicators,
			String itemDataFile, boolean[] boolOptions, Similarity sim)
			throws Exception
	{
		return new LuceneItemGeneric(luceneItemPath, numIndicators, itemDataFile, boolOptions, sim);
	}


	private static LuceneUserAbstract[] createLuceneUsers(int length)
	{
		return new LuceneUserGeneric[length];
	}


	private static LuceneUserAbstract createLuceneUser(String luceneUserPath,
			LuceneUserAbstract.RelevantStrategy rs, float value, DataModel model,
			Similarity sim, LuceneItemAbstract luceneItem) throws Exception
	{
		return new LuceneUserGeneric(luceneUserPath, rs, value, model, sim, luceneItem);
	}


	//calcula os scores
	private static void calculateScores(String testFileName, String[] searchOptionsList, BufferedWriter[] bw) throws Exception
	{
		//lê arquivo de teste
		BufferedReader br = new BufferedReader(new FileReader(testFileName));
		String line;
		
		boolean [][] useFields = new boolean[algorithmsList.length][];
		
		for(int alg=0; alg<algorithmsList.length; alg++)
		{
			//processa o campo usar ou nao (user/item) do campo
			String [] usage = searchOptionsList[alg].split(",");
			useFields[alg] = new boolean[usage.length];
			for(int f=0; f<useFields[alg].length; f++)
				useFields[alg][f] = Boolean.parseBoolean(usage[f]);
		}

		//lista de usuarios teste
		HashMap<String, HashSet<String>> testUsers = new HashMap<String, HashSet<String>>();
			
		System.out.println("- Reading test file.");		
		
		// Reading stops at the first empty line as well as at end of file.
		while ((line = br.readLine()) != null && !line.isEmpty()) 
			{
				//possui mais de duas colunas?
				if(line.split("\t").length < 3) continue;
				
				StringTokenizer st = new StringTokenizer(line, "\t");
				String userId = st.nextToken();
				String itemId = st.nextToken();

				if(!testUsers.containsKey(userId))
					testUsers.put(userId, new HashSet<String>());

				testUsers.get(userId).add(itemId);
			}
		
		int countUsers= 0;
		
		//filtra candidatos e salva scores					
		System.out.println("- Processing scores.");		
		// HashMap iteration order decides the order of users in the score files, not the order in
		// the test file.
		for(Map.Entry<String, HashSet<String>> test : testUsers.entrySet())
		{
			String userId = test.getKey();
			HashSet<String> itemIds = test.getValue();

			//para cada algoritimo
			for(int alg=0;alg<algorithmsList.length;alg++)
			{
				//algoritmo filtrado, sem indices criados
				if(luceneUser[alg] == null || bw[alg] == null) continue;
				
				Document user = luceneUser[alg].getDocById(userId);
				
				// A test user missing from the user index gets no output lines at all, not even
				// zero scores.
				if(user == null) continue;
				
				//processa filtro de campos
				String[] values = getValues(useFields[alg], user);
				
				//encontra os candidatos
				ScoreDoc[]scoreDocs = luceneItem[alg].findCandidates(values);
			
				// Float.MIN_VALUE is the smallest positive float, not the most negative one, so
				// maxScore never drops to zero or below. Dividing by it scales the best-matching
				// test item to 1.0: scores 4.0 and 2.0 are written as 1.0 and 0.5.
				float maxScore=Float.MIN_VALUE;
				
				//pega o maior score
				for(ScoreDoc doc : scoreDocs)
				{
					Document d = luceneItem[alg].getDocById(doc.doc);
	
					// Candidates that are not in this user's test set are ignored, both when
					// finding the maximum and when writing.
					if(!itemIds.contains(d.get("id"))) continue;
					
					if(maxScore < doc.score)
						maxScore = doc.score;
				}
	
				if(maxScore==0.0f) maxScore=1.0f;
				
				HashSet<String> notFoundedItems = new HashSet<String>(itemIds);
				
				for(ScoreDoc doc : scoreDocs)
				{
					Document d = luceneItem[alg].getDocById(doc.doc);
	
					if(!itemIds.contains(d.get("id"))) continue;
					
					bw[alg].write(String.format("%s,%s,%.20f\n", userId, d.get("id"), doc.score/maxScore));
					
					notFoundedItems.remove(d.get("id"));
				}
				
				//itens relevantes nao encontrados, devem receber score 0.0
				for(String item : notFoundedItems)
				{
					bw[alg].write(String.format("%s,%s,%.20f\n", userId, item, 0.0));						
				}
				
				bw[alg].flush();
			}	
			
			countUsers++;
			
			if(countUsers%10000 == 0)
				System.out.println("  - " + countUsers + " users.");  
		}
		
		//fecha arquivo de teste
		br.close();
	}

	private static String[] getValues(boolean[] useFields, Document user)
	{
		// Only the first search-option flag is consulted. When it is false, the query text is
		// empty.
		String text = useFields[0] ? user.get( LuceneUserGeneric.userFields.text.name()) : "";
		return new String[]{text.trim()};
	}

	/**
	 * Keeps the first occurrence of each space-separated token in order: "a b a c" gives "a b c".
	 */
	protected static String removeDuplicates(String text)
	{
		String result = "";
		String []tokens = text.split(" ");
		Set<String> set = new HashSet<String>();
		for(String token : tokens)
		{
			if(!set.contains(token))
			{
				set.add(token);
				result += token + " ";
			}
		}
		
		return result.trim();
	}
}
