/*
 * Callbacks that PassRunner makes around each pass, with its 1-based index. onPassFailed comes
 * before the exception is rethrown.
 */
package obrilia;

public interface PassListener {
    void onPassStart(DecompilerPass pass, int index, MethodDecompiler decompiler);
    void onPassEnd(DecompilerPass pass, int index, MethodDecompiler decompiler);
    void onPassFailed(DecompilerPass pass, int index, MethodDecompiler decompiler, Exception exception);
}
