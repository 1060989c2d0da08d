/*
 * Runs on the event dispatch thread after a signature change: it rebuilds the function list, then
 * selects and shows the function named by the event's key.
 */
package obrilia;

class RefreshAndSelectRunnable implements Runnable {
  final FunctionSignatureChangedEvent event;
  final DecompilePanel owner;

  RefreshAndSelectRunnable(DecompilePanel owner, FunctionSignatureChangedEvent event) {
    this.owner = owner;
    this.event = event;
  }

  public void run() {
    owner.refreshFunctionList();
    owner.selectFunction(this.event.getKey());
  }
}
