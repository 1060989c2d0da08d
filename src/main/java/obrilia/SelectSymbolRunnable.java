/*
 * Event dispatch thread task that selects and shows the function given as a symbol-selection
 * event's value.
 */
package obrilia;

class SelectSymbolRunnable implements Runnable {
  final SymbolSelectedEvent event;
  final DecompilePanel owner;

  SelectSymbolRunnable(DecompilePanel owner, SymbolSelectedEvent event) {
    this.owner = owner;
    this.event = event;
  }

  public void run() {
    owner.selectFunction(this.event.getValue());
  }
}
