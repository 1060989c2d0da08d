/*
 * Lets FunctionInfoPanel.refresh run again on the event dispatch thread.
 */
package obrilia;

class RefreshRunnable implements Runnable {
  final FunctionInfoPanel owner;

  RefreshRunnable(FunctionInfoPanel owner) {
    this.owner = owner;
  }

  public void run() {
    owner.refresh();
  }
}
