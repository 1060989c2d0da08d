/*
 * Immutable record of an issue's severity, line and message; without an equals override, two
 * Issues are equal only when identical.
 */
package obrilia;

public class Issue
{
	private final Severity severity;
	private final int line;
	private final String message;

	public Issue(Severity severity, int line, String message) {
		this.severity = severity;
		this.line = line;
		this.message = message;
	}

	public Severity getSeverity() {
		return severity;
	}

	public int getLine() {
		return line;
	}

	public String getMessage() {
		return message;
	}
}
