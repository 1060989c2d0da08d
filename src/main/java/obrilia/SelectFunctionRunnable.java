package obrilia;

class SelectFunctionRunnable implements Runnable {
  final FunctionDecompiledEvent event;
  final DecompilePanel owner;

  SelectFunctionRunnable(DecompilePanel owner, FunctionDecompiledEvent event) {
    this.owner = owner;
    this.event = event;
  }

  public void run() {
    // Runs on the event dispatch thread, as selectFunction asserts.
    owner.selectFunction(this.event.getValue());
  }
}
