/*
 * Wraps a Metadata with an output file name and runs its measure calculation, either against a
 * separate index reader or, when none is set, on the metadata alone. CalculateAndSave normalizes
 * and then saves to the file, while CalculateSaving hands the file name to the calculation itself
 * and does not normalize. In both, an IOException is printed and not rethrown.
 */
package metadata;

import java.io.IOException;

import metadata.model.Metadata;

import org.apache.lucene.index.IndexReader;

public class Metric {
	
	private Metadata metadata;
	private String outputFile;
		
	private IndexReader targetReader;
	
	public Metric (Metadata _metadata, String _outputFile) {
		
		System.out.println("Metric: " + _outputFile);
		
		metadata = _metadata;
		outputFile = _outputFile;
		targetReader = null;
	}
	
	public Metric (Metadata _metadata, IndexReader _targetReader, String _outputFile) {

		System.out.println("Metric: " + _outputFile);

		metadata = _metadata;
		outputFile = _outputFile;
		
		// Se nulo direciona o calculo das medidas para o próprio metadata:
		targetReader = _targetReader;
	}
			
	public void CalculateAndSave() {
		
		try {
			System.out.println("Calculating: " + outputFile);
			
			if (targetReader != null)
				metadata.calculateMeasures(targetReader);
			else
				metadata.calculateMeasures();
		
			System.out.println("Saving: " + outputFile);

			// Normalization runs after the measures are calculated and before they are written.
			metadata.normalize();
			metadata.Save(outputFile);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void CalculateSaving() {
		
		try {
			System.out.println("Calculating and saving: " + outputFile);
			
			if (targetReader != null)
				metadata.calculateMeasures(targetReader, outputFile);
			else
				metadata.calculateMeasures(outputFile);
		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
