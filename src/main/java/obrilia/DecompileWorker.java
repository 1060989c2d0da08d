package obrilia;

class DecompileWorker extends ThrowingSwingWorker {
  final DecompileButtonListener owner;

  DecompileWorker(DecompileButtonListener owner) {
    this.owner = owner;
  }

  /**
   * Failures surface on the event dispatch thread through ThrowingSwingWorker.done.
   */
  protected Void runInBackground() {
    owner.owner.resetFunction();
    return null;
  }
}
