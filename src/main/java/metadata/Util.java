/*
 * Computes intersection and union sizes of two string sets by iterating the smaller set and
 * probing the larger one.
 */
package metadata;

import java.util.Set;

public class Util {

	public static int calcIntersectionSize(Set<String> setA, Set<String> setB) {
		
		int count = 0;
		
		Set<String> set1, set2;
		if (setA.size() <= setB.size()) {
			set1 = setA;
			set2 = setB;
		} else {
			set1 = setB;
			set2 = setA;
		}
			
		for (String token : set1)
			if (set2.contains(token))
				count++;

		return count;
	}

	public static int calcUnionSize(Set<String> setA, Set<String> setB) {
		
		int count = 0;
		
		Set<String> set1, set2;
		if (setA.size() <= setB.size()) {
			set1 = setA;
			set2 = setB;
		} else {
			set1 = setB;
			set2 = setA;
		}
			
		// Union is |A|+|B| minus the shared count: {a,b} and {b,c} give 4 - 1 = 3.
		count = set1.size() + set2.size();
		for (String token : set1)
			if (set2.contains(token))
				count--;
		
		return count;
	}

}
