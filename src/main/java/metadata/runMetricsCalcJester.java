/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package metadata;

public class runMetricsCalcJester {
	
}
