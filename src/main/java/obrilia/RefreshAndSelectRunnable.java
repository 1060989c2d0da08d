package obrilia;

class RefreshAndSelectRunnable implements Runnable {
  final FunctionSignatureEvent event;
  final DecompilePanel owner;

  RefreshAndSelectRunnable(DecompilePanel owner, FunctionSignatureEvent event) {
    this.owner = owner;
    this.event = event;
  }

  public void run() {
    // List first, so the selected function exists in the rebuilt model.
    owner.refreshFunctionList();
    owner.selectFunction(this.event.getKey());
  }
}
