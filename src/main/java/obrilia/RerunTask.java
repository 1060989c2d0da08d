package obrilia;

/**
 * Runs project analysis again off the Swing thread.
 */
class RerunTask extends BackgroundTask {
    final ScriptPanel owner;

    RerunTask(ScriptPanel panel) {
        owner = panel;
    }

    protected Void rerunAnalysis() {
        owner.project.rerun();
        return null;
    }

    @Override
    protected Object doInBackground() {
        return rerunAnalysis();
    }
}
