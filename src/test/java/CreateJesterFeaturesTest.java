/*
 * Indexes two small documents with LuceneItemJester, runs createJesterFeatures on that index and
 * checks what it prints to the console. The listing has one document and feature pair per line,
 * and each feature is numbered by the first document that uses it.
 */
import static org.junit.Assert.assertTrue;
import static recommender.Fixtures.stdout;
import static recommender.Fixtures.write;

import java.io.File;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import recommender.model.LuceneItemJester;

public class CreateJesterFeaturesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsEachDocumentsFeaturesOnceNumberedInOrderOfFirstUse() throws Exception {
		File items = tmp.newFile("items.txt");
		write(items, "1|red blue red\n2|blue green\n");
		String index = tmp.getRoot() + "/item";
		new LuceneItemJester(index, 0, items.getPath(), new boolean[] {true}, new DefaultSimilarity()).index();
		String out = stdout(() -> createJesterFeatures.main(new String[] {index, tmp.getRoot().getPath(), "features.txt"}));
		// Document 1 gives red the number 1 and blue the number 2, and its second red adds
		// nothing. Document 2 reuses blue as 2 and gives green 3.
		assertTrue(out, out.contains("\n1\t1\n1\t2\n2\t2\n2\t3\n\nConcluido"));
	}
}
