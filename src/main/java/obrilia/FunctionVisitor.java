/*
 * Implements PassListener with empty handlers, so pass start, end and failure notifications are
 * all ignored.
 */
package obrilia;

public class FunctionVisitor implements PassListener {

	@Override
	public void onPassStart(DecompilerPass pass, int number, MethodDecompiler owner) {
	}

	@Override
	public void onPassEnd(DecompilerPass pass, int number, MethodDecompiler owner) {
	}

	@Override
	public void onPassFailed(DecompilerPass pass, int number, MethodDecompiler owner, Exception ex) {
	}

}
