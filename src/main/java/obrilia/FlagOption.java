package obrilia;

/**
 * An option without a value: false until it is given.
 */
public class FlagOption extends ArgumentParser.Option<Boolean> {

    public FlagOption(char shortName, String longName) {
        super(shortName, longName, false);
    }

    @Override
    protected boolean takesValue() {
        // With no value taken, the option never consumes the following argument.
        return false;
    }

    @Override
    protected Boolean convert(String argument) {
        // The argument is ignored; being given is what sets the flag.
        return true;
    }
}
