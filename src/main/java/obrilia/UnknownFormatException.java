package obrilia;

/**
 * Thrown by BinaryFormatRegistry when no format matches a file and it is not to be treated as COM.
 */
public class UnknownFormatException extends RuntimeException {

  public UnknownFormatException() {
    // Default message used when no detail is given.
    super("Unknown binary format");
  }

  public UnknownFormatException(String message) {
    super(message);
  }
}
