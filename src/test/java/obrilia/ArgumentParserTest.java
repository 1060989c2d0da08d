/*
 * Exercises ArgumentParser directly: options registered by short and long name, a default value,
 * flags, the words left over, and the ArgumentException raised for bad input.
 */
package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

public class ArgumentParserTest {

    @Test
    public void readsOptionsByLongAndShortNameAndKeepsTheRest() throws ArgumentException {
        ArgumentParser parser = new ArgumentParser();
        FileOption exe = parser.fileOptions().option('e', "executable");
        StringOption command = (StringOption) parser.stringOptions().option('c', "command").withDefault("gui");
        FlagOption infix = parser.flagOptions().option('i', "print-infix");
        FlagOption help = parser.flagOptions().option('h', "help");
        parser.parse(new String[] { "--executable", "prog.com", "-i", "extra" });
        assertEquals(new File("prog.com"), exe.getValue());
        assertTrue(exe.isPresent());
        // Not given on the command line, command falls back to its withDefault value.
        assertEquals("gui", command.getValue());
        assertTrue(infix.getValue() && !help.getValue());
        // A word that is neither an option nor an option's value is kept in remainingArgs.
        assertEquals("extra", parser.remainingArgs()[0]);
    }

    @Test
    public void parserRejectsUnknownOptionAndMissingValue() {
        ArgumentParser parser = new ArgumentParser();
        parser.fileOptions().option('e', "executable");
        // An unregistered long option, and -e with no value after it, must each throw; reaching
        // fail means the parser accepted one of them.
        for (String[] args : new String[][] { { "--bogus" }, { "-e" } }) {
            try {
                parser.parse(args);
                fail("accepted " + String.join(" ", args));
            } catch (ArgumentException expected) {
            }
        }
    }
}
