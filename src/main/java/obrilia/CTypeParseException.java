package obrilia;

/**
 * Thrown while parsing C type declarations.
 *
 */
public class CTypeParseException extends RuntimeException {

  /**
   * Construct a new exception with <code>null</code>
   * as its detail message.
   */
  public CTypeParseException() {
  }

  /**
   * Construct a new exception with the specified detail message.
   *
   * @param message The detail message.
   */
  public CTypeParseException(String message) {
    // Unchecked, so parse failures propagate without a throws clause.
    super(message);
  }
}
