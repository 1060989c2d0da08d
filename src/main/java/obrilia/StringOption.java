package obrilia;

/**
 * An option whose value is the argument as given.
 */
public class StringOption extends ArgumentParser.Option<String> {

    public StringOption(char shortName, String longName) {
        // The argument comes back unchanged, so this option never rejects a value.
        super(shortName, longName, null);
    }

    @Override
    protected String convert(String argument) {
        return argument;
    }
}
