package obrilia;

/**
 * The size given for a struct differs from the sum of its member sizes.
 */
public class StructSizeException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; the message carries the sizes involved.
     */
    public StructSizeException(String message) {
        super(message);
    }
}
