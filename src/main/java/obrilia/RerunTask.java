/*
 * Background worker started by the script panel's rerun; its background step calls reload on the
 * program and returns null.
 */
package obrilia;

class RerunTask extends ThrowingSwingWorker {
    final ScriptPanel owner;

    RerunTask(ScriptPanel panel) {
        owner = panel;
    }

    protected Void rerunAnalysis() {
        owner.program.reload();
        return null;
    }

    @Override
    protected Object runInBackground() {
        return rerunAnalysis();
    }
}
