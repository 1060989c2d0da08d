package obrilia;

/**
 * Validator - abstract check on a block container.
 */
public abstract class Validator {
  private static final Logger log = Logger.forClass(Validator.class);

  /**
   * Returns whether the container passes this check.
   */
  public abstract boolean accepts(BlockContainer container);

  /**
   * Subclasses may override this to record issues; the base version ignores them.
   */
  protected void report(String issue) {
    // does nothing by default
  }
}
