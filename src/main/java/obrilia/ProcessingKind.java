/*
 * The two modes a LinePreprocessor can be asked to preprocess for.
 */
package obrilia;

public enum ProcessingKind {
	MAY_CHANGE_CONTROL_FLOW,
	SYNTAX_SUGAR;
}
