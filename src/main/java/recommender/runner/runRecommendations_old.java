/*
 * Runs a cross-validated content-based recommendation experiment: for each fold it reads settings,
 * loads the fold's training ratings into a Mahout FileDataModel, opens or builds one Lucene item
 * index and one user index per configured algorithm, and optionally scores every test user's
 * held-out items into one text file per algorithm. The dataset kind in DB is set once from the
 * "home" property and decides which concrete item and user classes the create methods return and
 * which user fields getValues reads. main fills the static luceneItem, luceneUser, algorithmsList
 * and model fields for a fold before calculateScores reads them, so scoring must follow that
 * fold's algorithm loop.
 */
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
import recommender.model.LuceneItemBC;
import recommender.model.LuceneItemJester;
import recommender.model.LuceneItemML;
import recommender.model.LuceneUserAbstract;
import recommender.model.LuceneUserBC;
import recommender.model.LuceneUserJester;
import recommender.model.LuceneUserML;

public class runRecommendations_old {
	/**
	 * Indexed by algorithm position, the same as algorithmsList; an entry stays null when the
	 * algorithm filter skips that algorithm, and calculateScores relies on that null in
	 * luceneUser.
	 */
	private static LuceneItemAbstract[] luceneItem;
	private static LuceneUserAbstract[] luceneUser;
	
	/**
	 * Split from the "algorithms" property on "::"; position alg here selects entry alg of every
	 * other "::"-split setting list.
	 */
	private static String[] algorithmsList;
	/**
	 * Replaced for every fold with the ratings from that fold's training file.
	 */
	private static DataModel model;
	
	/**
	 * main sets this to one of the three names that the switches below handle.
	 */
	private static String DB;    	         
	
	/**
	 * Each constant describes a split of five numbered data parts: test is the held-out part and
	 * train lists the part numbers substituted for "<<k>>" in the data model file name, while nick
	 * is "F" + train + "-" + test. The fN constants train on the four other parts; fNvM also drops
	 * part N and tests on part M, for example f2v1 tests on 1 and trains on 3, 4 and 5.
	 */
	public enum Folds {
	    f1		("F2345-1", 	"1", "2345"),
	    f1v2	("F345-2", 		"2", "345"),
	    f1v3	("F245-3", 		"3", "245"),
	    f1v4	("F235-4", 		"4", "235"),
	    f1v5	("F234-5", 		"5", "234"),
	    
	    f2	    ("F1345-2",		"2", "1345"),
	    f2v1	("F345-1", 		"1", "345"),
	    f2v3	("F145-3", 		"3", "145"),
	    f2v4	("F135-4", 		"4", "135"),
	    f2v5	("F134-5", 		"5", "134"),
	    
	    f3		("F1245-3",		"3", "1245"),
	    f3v1	("F245-1", 		"1", "245"),
	    f3v2	("F145-2", 		"2", "145"),
	    f3v4	("F125-4", 		"4", "125"),
	    f3v5	("F124-5", 		"5", "124"),
	    
	    f4		("F1235-4",		"4", "1235"),
	    f4v1	("F235-1", 		"1", "235"),
	    f4v2	("F135-2", 		"2", "135"),
	    f4v3	("F125-3", 		"3", "125"),
	    f4v5	("F123-5", 		"5", "123"),
	    
	    f5		("F1234-5",		"5", "1234"),
	    f5v1	("F234-1", 		"1", "234"),
	    f5v2	("F134-2", 		"2", "134"),
	    f5v3	("F124-3", 		"3", "124"),
	    f5v4	("F123-4", 		"4", "123");
	    
	    private String nick;
	    private String test;
		private String train;
	    
	    Folds(String nick, String test, String train) {
	        this.nick = nick;
	        this.test = test;
	        this.train = train;
	    }
	    
	    public String getNick() {
	        return this.nick;
	    }
	    
	    public String getTest() {
	        return this.test;
	    }
	    
	    public String getTrain() {
	        return this.train;
	    }
	}
	
    /**
     * args[0] is an optional properties path, args[1] turns scoring on or off (default true), and
     * args[2] and args[3] are optional ";"-separated allow-lists of fold nicks and algorithm
     * names.
     */
    public static void main (String[] args) {
    	DOMConfigurator.configure("log4j.xml");
    	Locale.setDefault(Locale.US);
		Properties prop = new Properties();

    	try {
			// load a properties file
    		if(args.length > 0) {
    			prop.load(new FileInputStream(args[0]));
    		}
    		else {
    			prop.load(new FileInputStream("properties.amelia"));
    		}
    		
    		// Home is a path prefix that is put before every file setting; the dataset is picked
    		// by substring, and any home that names neither of the first two datasets is treated
    		// as ML1M.
    		String home = prop.getProperty("home");
    		if(home.contains("Bookcrossing")) {
    			DB = "Bookcrossing";
    		}
    		else if(home.contains("Jester")) {
    			DB = "Jester";
    		}
    		else {
    			DB = "ML1M";
    		}
    		
    		String propFile = prop.getProperty("propFile");
			// Loading into the same Properties object merges the second file, and its keys replace
			// any equal keys from the first.
			prop.load(new FileInputStream(propFile));
    		
    		// Starts at 1 because args[0] is the properties path, even when that argument is the
    		// only one given.
    		int argIndex = 1;
    		boolean calcScores = args.length > argIndex? Boolean.parseBoolean(args[argIndex++]):true;
    		// For example "F2345-1;F1345-2" runs only folds f1 and f2; a null filter lets every
    		// fold and every algorithm through.
    		HashSet<String> foldsFilter = args.length > argIndex? new HashSet<String>(Arrays.asList(args[argIndex++].split(";"))):null;
    		HashSet<String> algsFilter = args.length > argIndex? new HashSet<String>(Arrays.asList(args[argIndex++].split(";"))):null;
    		
    		for(Folds fold: Folds.values()) {
    			if(foldsFilter != null && !foldsFilter.contains(fold.getNick())) { 
    				continue;
    			}
    			System.out.println("\n=======\n "+fold.getNick()+"\n=======\n");
    			
    			// For fold f1 "<<k>>" becomes "2345" in the training file name and "1" in the test
    			// file name.
    			String dataModelFileName = home + prop.getProperty("dataModelFileName").replace("<<k>>", fold.getTrain());
    			String testFileName = home + prop.getProperty("testFileName").replace("<<k>>", fold.getTest());
    			// The item index path has no fold placeholder, so one item index per algorithm is
    			// shared by all folds, while user indexes and score files are keyed by the fold
    			// nick.
    			String luceneItemPath = home + prop.getProperty("luceneItemPath");
    			String luceneUserPath = home + prop.getProperty("luceneUserPath").replace("<<k>>", fold.getNick());
    			String scorePath = home + prop.getProperty("scorePath").replace("<<k>>", fold.getNick());
    			String itemDataFile = home + prop.getProperty("itemDataFile"); 
    			String algorithms = prop.getProperty("algorithms"); 
    			String numIndicators = prop.getProperty("numIndicators");
    			String searchOptions = prop.getProperty("searchOptions");
    			String luceneUserStrategy =  prop.getProperty("luceneUserStrategy");
    			String luceneUserRmin =  prop.getProperty("luceneUserRmin"); 
    			String similarity =  prop.getProperty("similarity");
    			
    			Boolean indexItem =  Boolean.parseBoolean(prop.getProperty("indexItem"));
    			Boolean indexUser =  Boolean.parseBoolean(prop.getProperty("indexUser"));
    			
    			StopWatch stTotal = new StopWatch();
    			StopWatch stPartial = new StopWatch();
    			
    			System.out.println("\nIniciando: " + new Date()); 	
    			stTotal.start();
    			
    			System.out.println("\n-------\nCriacao do DataModel: Iniciando. ");
    			stPartial.start();
    			model = new FileDataModel(new File(dataModelFileName)); // Create the model
    			stPartial.stop();
    			System.out.println("Criacao do DataModel: Concluido em "+stPartial.getTime()/1000+" segundos.\n-------");
    			
    			System.out.println("\n-------\nCriacao dos indices: Iniciando. ");
    			stPartial.reset();
    			stPartial.start();
    			
    			// Every "::"-split list must have at least as many entries as algorithmsList, or
    			// the lookups by alg below go out of bounds.
    			algorithmsList = algorithms.split("::");
    			String[] numIndicatorsList = numIndicators.split("::");
    			String[] searchOptionsList = searchOptions.split("::");
    			String[] luceneUserStrategyList = luceneUserStrategy.split("::");
    			String[] luceneUserRminList = luceneUserRmin.split("::");
    			String[] similarityList = similarity.split("::");
    			
    			luceneItem = createLuceneItems(algorithmsList.length);
    			luceneUser = createLuceneUsers(algorithmsList.length);
    			
    			// Writers stay null for algorithms the filter skips.
    			BufferedWriter[] bw = new BufferedWriter[algorithmsList.length];
    			
    			for(int alg=0;alg<algorithmsList.length;alg++) {
    				if(algsFilter != null && !algsFilter.contains(algorithmsList[alg])) { 
	    				continue;
	    			}
        			System.out.println("- Algoritimo: " + algorithmsList[alg]);
        			
        			System.out.println("  - Criacao de indices de Items. ");	
        			// A comma-separated list of booleans, for example "true,false,true" gives
        			// {true, false, true}; the item index receives it here and getValues reads the
        			// same entry as switches for the query fields.
        			String[] options = searchOptionsList[alg].split(",");
        			boolean[] boolOptions = new boolean[options.length];
        			for(int op=0; op<options.length;op++) {
        				boolOptions[op] = Boolean.parseBoolean(options[op]);
        			}
        			
        			Similarity sim = SimilatyFactory.getInstance(similarityList[alg]);
        			
        			Path path = Paths.get(luceneItemPath+algorithmsList[alg]);
        			// Checked before the item object is created, so the item index is built only
        			// when indexing is enabled and its directory does not exist yet; otherwise the
        			// existing index is reused.
        			boolean buildItem = indexItem && Files.notExists(path);
        			
        			luceneItem[alg] = createLuceneItem(luceneItemPath+algorithmsList[alg], Integer.parseInt(numIndicatorsList[alg]), itemDataFile, boolOptions, sim); 
        			if (buildItem) {
        				luceneItem[alg].index();
        			}
        			
        			// Stays null when no RelevantStrategy name equals the configured text exactly.
        			LuceneUserAbstract.RelevantStrategy rs = null;
        			for(LuceneUserAbstract.RelevantStrategy r : LuceneUserAbstract.RelevantStrategy.values()) {
        				if(r.name().equals(luceneUserStrategyList[alg])) {
        					rs = r;
        					break;
        				}
        			}
        			System.out.println("  - Criacao de indices de Usuarios. ");
        			// The user index is built from the fold's rating model together with this
        			// algorithm's item index, so the item index must be created first.
        			luceneUser[alg] = createLuceneUser(luceneUserPath+algorithmsList[alg], rs, Float.parseFloat(luceneUserRminList[alg]), model, sim, luceneItem[alg]);
        			if (indexUser) {
        				luceneUser[alg].index();
        			}

        			// The score file is overwritten (append false), and missing parent directories
        			// are created first.
        			File file = new File(scorePath+algorithmsList[alg]+".txt");
        			file.getParentFile().mkdirs();
        			bw[alg] = new BufferedWriter(new FileWriter(file, false));
    			}
    			indexItem = false;
    			
    			// With scoring off, the run only builds or opens the indexes for each fold.
    			if(calcScores) {
    				System.out.println("\n-------\nGerando Scores: Iniciando. ");
					stPartial.reset();
					stPartial.start();
					calculateScores(testFileName, searchOptionsList, bw);
					
					for(int alg=0;alg<algorithmsList.length;alg++) {
						// algorithms skipped by the filter have no writer
						if(bw[alg] != null) {
							bw[alg].close();
						}
					}
					
					stPartial.stop();
					System.out.println("Gerando Scores: Concluido em "+stPartial.getTime()/1000+" segundos.\n-------");
    			}
    			
    			stTotal.stop();
        		System.out.println("\nTermino de execucao "+fold.getNick()+": " + new Date() 
        				+ "\nTempo de Execucao: "+stTotal.getTime()/1000+" segundos."); 
    		}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
	/**
	 * The array's runtime type matches the dataset, so only objects of that dataset's item class
	 * can be stored in it.
	 */
	private static LuceneItemAbstract[] createLuceneItems(int length) {
		switch(DB) {
		case "ML1M":
        	return new LuceneItemML[length];
		case "Jester":
        	return new LuceneItemJester[length];
		case "Bookcrossing":
        	return new LuceneItemBC[length];
		}
		
		return null;
	}
	
	private static LuceneItemAbstract createLuceneItem(String path, int numIndicators, String itemDataFile,
			boolean[] boolOptions, Similarity sim) throws Exception {
		switch(DB) {
		case "ML1M":
        	return new LuceneItemML(path, numIndicators, itemDataFile, boolOptions, sim);
		case "Jester":
        	return new LuceneItemJester(path, numIndicators, itemDataFile, boolOptions, sim);
		case "Bookcrossing":
        	return new LuceneItemBC(path, numIndicators, itemDataFile, boolOptions, sim);
		}
		
		return null;
	}

	private static LuceneUserAbstract[] createLuceneUsers(int length) {
		switch(DB) {
		case "ML1M":
        	return new LuceneUserML[length];
		case "Jester":
        	return new LuceneUserJester[length];
		case "Bookcrossing":
        	return new LuceneUserBC[length];
		}
		
		return null;
	}

	private static LuceneUserAbstract createLuceneUser(String path,
			LuceneUserAbstract.RelevantStrategy rs, float luceneUserRmin, DataModel model, Similarity sim, LuceneItemAbstract luceneItem) throws Exception {
		switch(DB) {
		case "ML1M":
        	// The casts require the item index to be the ML or BC subtype; createLuceneItem gives
        	// that type for the same DB value.
        	return new LuceneUserML(path, rs, luceneUserRmin, model, sim, (LuceneItemML)luceneItem);
		case "Jester":
        	return new LuceneUserJester(path, rs, luceneUserRmin, model, sim, luceneItem);
		case "Bookcrossing":
        	return new LuceneUserBC(path, rs, luceneUserRmin, model, sim, (LuceneItemBC)luceneItem);
		}
		
		return null;
	}
	
	/**
	 * Groups the test file by user, then for each user and algorithm it writes one normalized
	 * score line per test item, using 0 for items the search did not return.
	 */
	private static void calculateScores(
			String testFileName, String[] searchOptionsList, BufferedWriter[] bw) throws Exception {
    	
    	BufferedReader br = new BufferedReader(new FileReader(testFileName));
        
        // Parsed again from the same option strings that main used, so the field switches match
        // those given to each item index.
        boolean[][] useFields = new boolean[algorithmsList.length][];
        for(int alg=0; alg<algorithmsList.length; alg++) {
        	String[] usage = searchOptionsList[alg].split(",");
        	useFields[alg] = new boolean[usage.length];
        	for(int f=0;f<useFields[alg].length;f++) {
        		useFields[alg][f] = Boolean.parseBoolean(usage[f]);
        	}
        }
        
    	HashMap<String,HashSet<String>> testUsers = new HashMap<String,HashSet<String>>();
    	String line;
    	
    	System.out.println("- Reading test file.");
    	while((line = br.readLine()) != null) {
    		// Reading stops at the first empty line, so any lines after it are ignored.
    		if(line.isEmpty()) break;
    		String[] fields = line.split("\t");
    		// Lines with fewer than three tab-separated fields are skipped, although only the user
    		// and item fields are used.
    		if(fields.length<3) continue;
    		
    		StringTokenizer st = new StringTokenizer(line,"\t");
			String userId = st.nextToken();
			String itemId = st.nextToken();
			
			// Collects each user's test items into a set, so a duplicate user-item line counts
			// once.
			if(!testUsers.containsKey(userId)) {
				testUsers.put(userId,new HashSet<String>());
			}
			testUsers.get(userId).add(itemId);
    	}

    	System.out.println("- Processing scores.");
    	int countUsers = 0;
    	
    	for(Map.Entry<String, HashSet<String>> test:testUsers.entrySet()) {
    		String userId = test.getKey();
			HashSet<String> itemIds = test.getValue();
			
        	for(int alg=0; alg<algorithmsList.length; alg++) {
        		// algorithms skipped by the filter were never created
        		if(luceneUser[alg] == null) {
        			continue;
        		}
        		// Users missing from an algorithm's user index get no output lines for that
        		// algorithm.
        		Document user = luceneUser[alg].getDocById(userId);
				if(user != null) {
					String[] values = getValues(useFields[alg], user);
					// The user's profile text, reduced to the enabled fields, is the query for
					// candidate items.
					ScoreDoc[] scoreDocs = luceneItem[alg].findCandidates(values);
					
					// Float.MIN_VALUE is the smallest positive float, so the maximum only grows
					// when one of this user's test items scores above it.
					float maxScore = Float.MIN_VALUE;

					for (ScoreDoc doc : scoreDocs) {
						Document d = luceneItem[alg].getDocById(doc.doc);
						if(itemIds.contains(d.get("id")) && maxScore < doc.score) {
							maxScore = doc.score;
						}
					}
					
					if(maxScore==0) {
						maxScore = 1;
					}
					
					// Verify if items were not founded 
					HashSet<String> notFoundedItems = new HashSet<String>(itemIds);
					
					for (ScoreDoc doc : scoreDocs) {
						Document d = luceneItem[alg].getDocById(doc.doc);
						if(itemIds.contains(d.get("id"))) {
							// Scores are divided by the best test-item score, for example 4.0 and
							// 2.0 become 1.0 and 0.5, and are written as "user,item,score" with 20
							// decimals.
							bw[alg].write(String.format("%s,%s,%.20f\n", userId, d.get("id"), doc.score / maxScore));
							notFoundedItems.remove(d.get("id"));
						}
					}
					
					// Test items that the candidate search did not return are written with a score
					// of 0.
					for(String item: notFoundedItems) {
						bw[alg].write(String.format("%s,%s,%.20f\n", userId, item, 0d));
					}
					
					// Flushing per user keeps the file complete up to the last processed user.
					bw[alg].flush();
				}
        	}
        	// Counts each test user once, whether or not any algorithm found them.
        	countUsers++;
	    	if(countUsers % 10000 == 0) {
	        	System.out.println("  - "+countUsers+" users.");
	    	}
    	}

    	br.close();
    }
    
    /**
     * Builds the query values in a fixed field order for each dataset; a disabled field becomes an
     * empty string, and useFields must have at least 3, 1 or 5 entries for ML1M, Jester or
     * Bookcrossing.
     */
    private static String[] getValues(boolean[] useFields, Document user) {
		switch(DB) {
			case "ML1M":{
				String title = useFields[0] ? user.get(LuceneUserML.userFields.title.name()) : "";
				String genre = useFields[1] ? user.get(LuceneUserML.userFields.genre.name()) : "";
				String plot =  useFields[2] ? user.get(LuceneUserML.userFields.plot.name()) : "";
		
				return new String[]{title.trim(),genre.trim(),plot.trim()};
			}
			case "Jester":{
				String content = useFields[0] ? user.get(LuceneUserJester.userFields.content.name()) : "";

				return new String[]{content.trim()};
			}
			case "Bookcrossing":{
				String title = useFields[0] ? user.get(LuceneUserBC.userFields.title.name()) : "";
				String language = useFields[1] ? user.get(LuceneUserBC.userFields.language.name()) : "";
				String category = useFields[2] ? user.get(LuceneUserBC.userFields.category.name()) : "";
				String description = useFields[3] ? user.get(LuceneUserBC.userFields.description.name()) : "";
				String editorialReview = useFields[4] ? user.get(LuceneUserBC.userFields.editorialReview.name()) : "";
		
				return new String[]{title.trim(),language.trim(),category.trim(),description.trim(),editorialReview.trim()};
			}
		}

		return null;
	}

    /**
     * Keeps the first occurrence of each space-separated token in its original order, for example
     * "a b a c" gives "a b c"; splitting on single spaces keeps empty tokens from runs of spaces.
     */
    protected static String removeDuplicates(String text) {
		String result = "";

		String[] tokens = text.split(" ");
		Set<String> set = new HashSet<String>();
    	for(String token : tokens) {
    		if(!set.contains(token)) {
    			set.add(token);
    			result += token + " ";
    		}
    	}

    	return result.trim();
	}
}
