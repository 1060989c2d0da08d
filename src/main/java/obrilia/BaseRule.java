package obrilia;

/**
 * Common and default implementations without most arguments being important.
 */
public abstract class BaseRule extends PatternPreprocessor {
    protected BaseRule(String pattern) {
        super(pattern);
    }

    protected BaseRule(String pattern, int argForAddresses) {
        super(pattern, argForAddresses);
    }

    @Override
    protected String formatAddress(Address addressPrefixed) {
        // Formats an address as 0x<address>(loc), which is the form JumpTable looks for.
        return "0x" + addressPrefixed + "(loc)";
    }

}
