package obrilia;

import java.io.File;

/**
 * An option whose value is a file path.
 */
public class FileOption extends ArgumentParser.Option<File> {

    public FileOption(char shortName, String longName) {
        super(shortName, longName, null);
    }

    @Override
    protected File convert(String argument) {
        // new File only wraps the text; the path is neither resolved nor checked to exist.
        return new File(argument);
    }
}
