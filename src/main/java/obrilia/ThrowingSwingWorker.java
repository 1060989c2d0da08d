/*
 * SwingWorker base that checks the outcome when the work ends: done calls get, which rethrows any
 * failure from runInBackground, and that failure is then thrown again wrapped in a
 * RuntimeException naming the worker class.
 */
package obrilia;

import javax.swing.SwingWorker;

public abstract class ThrowingSwingWorker extends SwingWorker<Object, Object> {

  protected abstract Object runInBackground() ;

  @Override
  protected final Object doInBackground() {
    return runInBackground();
  }

  @Override
  protected final void done() {
    try {
      get(); // Throws if the background work failed
    } catch (Exception e) {
      throw new RuntimeException("Failed to execute " + this.getClass(), e);
    }
  }
}
