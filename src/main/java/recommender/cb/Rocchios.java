/*
 * Declares an entry point whose main method does nothing when run.
 */
package recommender.cb;

public class Rocchios {

	public static void main(String[] args) {
	}

}
