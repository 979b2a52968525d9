/*
 * Runs a batch pipeline driven by a two-stage property file: it builds an item index, then a user
 * index from a Mahout file data model, then writes one recommendation line per user. The indexes
 * and the data model live in static fields that main fills in order. makeRecommendations reads all
 * three, so it can run only after both index() calls have finished. Each phase is timed with a
 * StopWatch and reported in whole seconds. Any exception ends the run and is printed, not
 * rethrown.
 */
package recommender.cb;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.mahout.cf.taste.common.TasteException;
import org.apache.mahout.cf.taste.impl.common.LongPrimitiveIterator;
import org.apache.mahout.cf.taste.impl.model.file.FileDataModel;
import org.apache.mahout.cf.taste.model.DataModel;

import recommender.factory.SimilatyFactory;
import recommender.model.LuceneItemML;
import recommender.model.LuceneUserAbstract;
import recommender.model.LuceneUserML;

public class magicField {
    

	/**
	 * Shared by main and makeRecommendations and set only in main, so these fields stay null until
	 * the indexing phases run.
	 */
	private static LuceneUserML luceneUser;
    private static LuceneItemML luceneItem;
    private static DataModel model;


    public static void main(String[] args) {
        
        // Expects exactly one argument, the path of a bootstrap property file; otherwise it prints
        // an error and returns before loading anything.
        if (args.length != 1) {
            System.err.println("Invalid number of arguments.");
            return;
        }

        DOMConfigurator.configure("log4j.xml");

        Properties prop = new Properties();

        try {

            // the given file points to the actual property file
            prop.load(new FileInputStream(args[0]));
            String propFile = prop.getProperty("propFile");
            
            // The bootstrap file must define propFile. The file it names is loaded into the same
            // Properties, so its keys replace any bootstrap keys with the same name.
            prop.load(new FileInputStream(propFile));
            
            // XXX: falta verificar se todos os parametros existem e tambem se possuem o valor vàlido

            String dataModelFileName = prop.getProperty("dataModelFileName");
            
            String itemDataFile = prop.getProperty("itemDataFile");
            String luceneItemPath = prop.getProperty("luceneItemPath");
            
            // Numeric keys are parsed directly, so a missing or malformed value throws and ends
            // the run through the catch block.
            int NumIndicators = Integer.parseInt(prop.getProperty("NumIndicators"));
            
            String searchOptions = prop.getProperty("searchOptions");
            
            String luceneUserPath = prop.getProperty("luceneUserPath");
            String luceneUserStrategy = prop.getProperty("luceneUserStrategy");
            float luceneUserRmin = Float.parseFloat(prop.getProperty("luceneUserRmin"));
            
            
            int topN = Integer.parseInt(prop.getProperty("topN"));
            String recommendationFile = prop.getProperty("recommendationFile"); // arquivo de recomendacao

            String similarity = prop.getProperty("similarity");


            StopWatch stTotal = new StopWatch();
            StopWatch stPartial = new StopWatch();

            System.out.println("\nIniciando: " + new Date());
            stTotal.start();

            // searchOptions is a comma list of booleans, one per position. Boolean.parseBoolean
            // maps anything but a case-insensitive true to false, so "true,x,TRUE" gives
            // {true,false,true}.
            String[] options = searchOptions.split(",");
            boolean[] boolOptions = new boolean[options.length];
            for(int op = 0; op < options.length; op++) {
            	boolOptions[op] = Boolean.parseBoolean(options[op]);
            }

            // luceneUserStrategy
            LuceneUserAbstract.RelevantStrategy rs = null;
            // Compares the configured name exactly with each enum constant name; if none matches,
            // rs stays null and is passed on as is.
            for(LuceneUserAbstract.RelevantStrategy r: LuceneUserAbstract.RelevantStrategy.values()) {
				if(r.name().equals(luceneUserStrategy)) {
					rs = r;
					break;
				}
			}

            // similaridade
			Similarity sim = SimilatyFactory.getInstance(similarity);


			System.out.println("\n-------\nCriacao dos indices de Items: Iniciando. ");
            stPartial.start();
            luceneItem = new LuceneItemML(luceneItemPath, NumIndicators, itemDataFile, boolOptions, sim);
            luceneItem.index();
            stPartial.stop();
            // getTime returns milliseconds and integer division truncates, so 1999 ms is reported
            // as 1 second.
            System.out.println("Criacao dos indices de Items: Concluido em " + (stPartial.getTime() / 1000) + " segundos.\n-------");



            System.out.println("\n-------\nCriacao do indice de Usuarios: Iniciando. ");
            // A stopped commons-lang StopWatch must be reset before start, or start throws
            // IllegalStateException.
            stPartial.reset();
            stPartial.start();
            // The model is loaded only now; the user index and makeRecommendations both read it.
            model = new FileDataModel(new File(dataModelFileName));
            luceneUser = new LuceneUserML(luceneUserPath, rs, luceneUserRmin, model, sim);
            luceneUser.index();
            stPartial.stop();
            System.out.println("Criacao do indice de Usuarios: Concluido em " + (stPartial.getTime() / 1000) + " segundos.\n-------");


            System.out.println("\n-------\nGerando recomendacoes: Iniciando. ");
            stPartial.reset();
            stPartial.start();
            makeRecommendations(recommendationFile, topN);
            stPartial.stop();
            System.out.println("Gerando recomendacoes: Concluido em " + (stPartial.getTime() / 1000) + " segundos.\n-------");

            stTotal.stop();
            System.out.println("\nTermino de execucao: " + new Date() + "\nTempo de Execucao: " + (stTotal.getTime() / 1000) + " segundos.");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * For each user ID in the model, gets the relevant and not-relevant item strings from the user
     * index and passes them with topN to the item index. It writes one line per user: user 7 with
     * results 3 and 9 gives "7|3 9", and an empty result gives "7|".
     */
    private static void makeRecommendations(String recommendationFile, int topN) throws IOException, TasteException, ParseException {
    	long[] found;
		// Append is false, so any earlier recommendation file is overwritten.
		BufferedWriter bw = new BufferedWriter(new FileWriter(new File(recommendationFile), false));

		LongPrimitiveIterator it = model.getUserIDs();
		while(it.hasNext()) {
			String userId = String.valueOf(it.next());
			String relevantItems = luceneUser.getRelevantItems(userId);
			String notRelevantItems = luceneUser.getNotRelevantItems(userId);
			found = luceneItem.findSimilar(relevantItems, notRelevantItems, topN);
			String items = userId + "|";
			for(long id: found) {
				items += id + " ";
			}
			// trim drops the space left after the last ID.
			bw.write(items.trim());
			bw.newLine();
		}
		
		bw.flush();
		bw.close();
    }

    
}
