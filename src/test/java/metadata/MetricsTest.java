/*
 * Checks each metric class against values worked out by hand on two tiny in-memory indexes. A
 * Metric wraps a metric and an output path. CalculateSaving writes the raw value for each id,
 * while CalculateAndSave writes the values normalised. read turns either file back into a map for
 * assertValues. Passing a user index as targets makes the ids written users instead of items.
 */
package metadata;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.RAMDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import metadata.metrics.ContentSize;
import metadata.metrics.Cosine;
import metadata.metrics.Dice;
import metadata.metrics.Entropy;
import metadata.metrics.Jaccard;
import metadata.model.AbstractMetadata.Fields;
import metadata.model.Metadata;

/**
 * Metric values worked out by hand. Items (genre | plot): 1 "a b" | "x", 2 "b c c c" | "x y", 3 "c d" | "x y z";
 * users (genre): 1 "a c", 2 "d". Users and items share the ids 1 and 2.
 */
public class MetricsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Most metrics here read only the genre field.
	 */
	private static final HashSet<Fields> GENRE = new HashSet<Fields>(Arrays.asList(Fields.genre));
	/**
	 * Item 1's genre vector (a b) has norm √2 and item 2's (b c c c) has norm √10, so their norms
	 * multiply to √20. Items 2 and 3 give the same product.
	 */
	private static final double R20 = Math.sqrt(20);

	/**
	 * Builds an in-memory index, adding documents in argument order. The id is stored untokenised,
	 * genre and plot are analysed text, and plot is added only when the row has a third entry.
	 */
	private static IndexReader index(String[]... docs) throws Exception {
		RAMDirectory dir = new RAMDirectory();
		IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer()));
		for (String[] doc : docs) {
			Document d = new Document();
			d.add(new StringField("id", doc[0], Field.Store.YES));
			d.add(new TextField("genre", doc[1], Field.Store.YES));
			if (doc.length > 2) {
				d.add(new TextField("plot", doc[2], Field.Store.YES));
			}
			w.addDocument(d);
		}
		// Closing commits the documents, so the reader opened next sees them.
		w.close();
		return DirectoryReader.open(dir);
	}

	private static IndexReader items() throws Exception {
		return index(new String[] {"1", "a b", "x"}, new String[] {"2", "b c c c", "x y"}, new String[] {"3", "c d", "x y z"});
	}

	private static IndexReader users() throws Exception {
		return index(new String[] {"1", "a c"}, new String[] {"2", "d"});
	}

	/** Streams the metric's values, not normalised, as CalculateSaving does, and reads them back. */
	private Map<String, Double> saving(Metadata metadata, IndexReader targets) throws Exception {
		File file = new File(tmp.getRoot(), "out/metric.txt");
		new Metric(metadata, targets, file.getPath()).CalculateSaving();
		return read(file);
	}

	/**
	 * Keys each value by its id and skips the header row, whose first column is id; a repeated id
	 * keeps the last value.
	 */
	private static Map<String, Double> read(File file) throws Exception {
		Map<String, Double> values = new HashMap<String, Double>();
		for (String line : Files.readAllLines(file.toPath())) {
			String[] v = line.split(";");
			if (!v[0].equals("id")) {
				values.put(v[0], Double.parseDouble(v[1]));
			}
		}
		return values;
	}

	/**
	 * expected[i] is the value for id i + 1, and the size check makes any extra id fail.
	 */
	private static void assertValues(Map<String, Double> values, double... expected) {
		assertEquals(values.toString(), expected.length, values.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(values.toString(), expected[i], values.get(String.valueOf(i + 1)), 1e-9);
		}
	}

	@Test
	public void itemItemValues() throws Exception {
		IndexReader items = items();
		// Each item's value is the mean over the other two items, with terms taken as sets so the
		// repeated c counts once. Dice gives 2·1/(2+2) = 0.5 for items 1 and 2, 0 for 1 and 3, and
		// 0.5 for 2 and 3, so item 1 gets (0.5 + 0)/2 = 0.25.
		assertValues(saving(new Dice(items, GENRE), null), 0.25, 0.5, 0.25);
		// For Jaccard, pairs 1-2 and 2-3 share one term of three and 1-3 shares none, giving means
		// of 1/6, 1/3 and 1/6.
		assertValues(saving(new Jaccard(items, GENRE), null), 1 / 6.0, 1 / 3.0, 1 / 6.0);
		// Entropy is taken over each item's own term frequencies in base 10. Two equal terms give
		// log10 2, and item 2 has b once and c three times, so its probabilities are 1/4 and 3/4.
		assertValues(saving(new Entropy(items, GENRE), null), Math.log10(2),
				-(0.25 * Math.log10(0.25) + 0.75 * Math.log10(0.75)), Math.log10(2));
		// ContentSize counts tokens over both fields, repeats included; item 2 has four genre
		// tokens and two plot tokens, giving 6.
		assertValues(saving(new ContentSize(items, new HashSet<Fields>(Arrays.asList(Fields.genre, Fields.plot))), null), 3, 6, 5);
		// cosines: 1-2 1/sqrt(20), 1-3 0, 2-3 3/sqrt(20); the mean of those at or above the threshold (0 by default), or their count
		assertValues(saving(new Cosine(items, GENRE), null), 0.5 / R20, 2 / R20, 1.5 / R20);
		// With a threshold of 0.5 only 3/√20 (about 0.67) passes and 1/√20 (about 0.22) does not,
		// so item 1 keeps no cosine and gets 0.
		assertValues(saving(new Cosine(items, GENRE, 0.5, false), null), 0, 3 / R20, 3 / R20);
		// Counting instead of averaging, threshold 0.2 admits both nonzero cosines, so items 1 and
		// 3 have one each and item 2 has two.
		assertValues(saving(new Cosine(items, GENRE, 0.2, true), null), 1, 2, 1);
	}

	@Test
	public void itemByUserValuesComputeEveryPair() throws Exception {
		// Dice for user 1 (a c) is 2·1/4 = 0.5 with every item. User 2 (d) reaches only item 3, at
		// 2·1/3, so its mean over three items is 2/9.
		IndexReader items = items();
		// each user is compared with all three items
		assertValues(saving(new Dice(items, GENRE), users()), 0.5, 2 / 9.0);
		// User 1 shares one term of three with each item, giving 1/3. User 2 shares one of two
		// with item 3 only, so its value is (0 + 0 + 1/2)/3 = 1/6.
		assertValues(saving(new Jaccard(items, GENRE), users()), 1 / 3.0, 1 / 6.0);
		// Entropy uses the user's own terms: a c gives log10 2 and the single term d gives 0.
		assertValues(saving(new Entropy(items, GENRE), users()), Math.log10(2), 0);
		// User 1's cosines are 0.5, 3/√20 and 0.5, all above 0.2, and their mean is taken. User
		// 2's only nonzero cosine, with item 3, is 1/√2, and the zeros below the threshold are
		// left out of the mean.
		assertValues(saving(new Cosine(items, GENRE, 0.2, false), users()), (1 + 3 / R20) / 3, 1 / Math.sqrt(2));
	}

	@Test
	public void savedValuesAreNormalisedBetweenMinAndMax() throws Exception {
		File file = new File(tmp.getRoot(), "ContentSize.txt");
		new Metric(new ContentSize(items(), new HashSet<Fields>(Arrays.asList(Fields.genre, Fields.plot))), file.getPath())
				.CalculateAndSave();
		// The raw sizes 3, 6 and 5 have a minimum of 3 and a maximum of 6, so item 3 becomes (5 −
		// 3)/(6 − 3) = 2/3.
		assertValues(read(file), 0, 1, 2 / 3.0);
	}

	@Test
	public void bareFileNamesAreWrittenInTheWorkingFolder() throws Exception {
		// A bare name with no folder, made unique by the clock, so the file lands in the working
		// directory; the finally block removes it.
		File file = new File("MetricsTest-" + System.nanoTime() + ".txt");
		try {
			new Metric(new ContentSize(items(), GENRE), file.getPath()).CalculateAndSave();
			// With genre only, the sizes 2, 4 and 2 normalise to 0, 1 and 0.
			assertValues(read(file), 0, 1, 0);
			new Metric(new ContentSize(items(), GENRE), file.getPath()).CalculateSaving();
			// CalculateSaving overwrites the same file with the raw sizes.
			assertValues(read(file), 2, 4, 2);
			new Metric(new ContentSize(items(), GENRE), users(), file.getPath()).CalculateSaving();
			// With user targets, ContentSize measures each user's own genre text: a c is 2 tokens
			// and d is 1.
			assertValues(read(file), 2, 1);
		} finally {
			file.delete();
		}
	}
}
