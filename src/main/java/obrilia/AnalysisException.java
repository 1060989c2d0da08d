/*
 * A checked exception that only carries a message string.
 */
package obrilia;

public class AnalysisException extends Exception {

	public AnalysisException(String str) {
		super(str);
	}
}
