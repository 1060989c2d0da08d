package obrilia;

/**
 * A command line that ArgumentParser cannot read: an unknown option or a missing value.
 */
public class ArgumentException extends Exception {

    /**
     * Messages from ArgumentParser name the argument, as in "Unknown option --foo".
     */
    public ArgumentException(String message) {
        super(message);
    }
}
