/*
 * Reads every document slot of the Lucene index in the first argument and gives each distinct
 * space-separated token, across all documents, a 1-based number in the order it is first seen. For
 * each document it prints one "id<TAB>number" line per distinct token, so repeats within a
 * document are printed once. The growing token list is shared by all documents, while the
 * per-document set is reset whenever an "id" field is read. The second and third arguments are
 * only echoed.
 */
import java.io.IOException;
import java.nio.file.FileSystems;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.store.FSDirectory;

public class createJesterFeatures {

	public static void main(String[] args) throws IOException {
	
		System.out.println("\nIniciado: " + new Date() + "\n");
		
		String indexHome = args[0];
		String outputPath = args[1];
		String outputFile = args[2];
		
		System.out.println(String.format("[ %s, %s, %s ]", indexHome, outputPath, outputFile));
		
		IndexReader itemIndexReader = 
				DirectoryReader.open(FSDirectory.open(FileSystems.getDefault().getPath(indexHome)));

		// Position in this list plus one is the token's global number; indexOf is a linear scan.
		Vector<String> tokens = new Vector<String>();
		HashSet<String> docTokens = new HashSet<String>();
		for (int i = 0; i < itemIndexReader.maxDoc(); i++) {
			Document doc = itemIndexReader.document(i);
			// Stays "0" until the document's "id" field is read.
			String id = "0";
			for (IndexableField field : doc.getFields()) {
				String content = field.stringValue();
				if (field.name().equals("id")) {
					id = content;
					docTokens.clear();
				} else {
					int pos = 0, end;
					// For "a b a": "a" gets 1 and "b" gets 2, and the second "a" prints nothing.
					// Two adjacent spaces yield an empty token, which is numbered like any other.
					while ((end = content.indexOf(' ', pos)) >= 0) {
						String subcontent = content.substring(pos, end);
						int index = tokens.indexOf(subcontent);
						if (index < 0) {
							tokens.add(subcontent);
							index = tokens.size() - 1;
						}
						if (!docTokens.contains(subcontent)) {
							docTokens.add(subcontent);
							System.out.println(String.format("%s\t%d", id, index + 1));
						}
						pos = end + 1;
					}
					// Handles the text after the last space; an empty field adds no token.
					if (!content.isEmpty()) {
						String subcontent = content.substring(pos);
						int index = tokens.indexOf(subcontent);
						if (index < 0) {
							tokens.add(subcontent);
							index = tokens.size() - 1;
						}
						if (!docTokens.contains(subcontent)) {
							docTokens.add(subcontent);
							System.out.println(String.format("%s\t%d", id, index + 1));
						}
						
					}
				}
			}
		}
		
		System.out.println("\nConcluido: " + new Date() + "\n");
	}

}
