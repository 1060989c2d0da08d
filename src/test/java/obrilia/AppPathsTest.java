/*
 * Checks how AppPaths.parseArguments fills the static AppPaths.current: the run mode chosen by -c,
 * the executable, the info file and the flags. Each test parses with --home set to a fresh
 * temporary folder, so library paths can be checked against that folder.
 */
package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppPathsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Prepends --home and a new folder to the given arguments and returns the folder; the result
     * lives in static state, so each test reads AppPaths.current right after its own call.
     */
    private File parse(String... args) throws IOException {
        File home = tmp.newFolder();
        String[] all = new String[args.length + 2];
        all[0] = "--home";
        all[1] = home.getPath();
        System.arraycopy(args, 0, all, 2, args.length);
        AppPaths.parseArguments(all);
        return home;
    }

    @Test
    public void batchModeReadsExecutableAndPutsInfoFileBesideIt() throws IOException {
        File exe = tmp.newFile("prog.com");
        File home = parse("-c", "allFunctions", "--executable", exe.getPath(), "-i", "--repeatable");
        assertEquals(RunMode.AllFunctions, AppPaths.current.mode);
        assertEquals(exe, AppPaths.current.executable);
        // Without --info, the info file is the executable's name with ".info" appended, in the
        // executable's folder.
        assertEquals(new File(tmp.getRoot(), "prog.com.info"), AppPaths.current.infoFile);
        assertTrue(AppPaths.current.printInfix && AppPaths.current.printerOptions.infix);
        assertTrue(AppPaths.current.repeatable);
        // The first library path lies under the home folder given by --home.
        assertEquals(new File(home, "library_signatures/libc"), AppPaths.current.libraries.get(0));
        assertEquals(3, AppPaths.current.libraries.size());
    }

    @Test
    public void otherCommandIsAFunctionPatternAndInfoOptionWins() throws IOException {
        File exe = tmp.newFile("prog.exe");
        File info = new File(tmp.getRoot(), "other.info");
        parse("-c", "main.*,helper", "-e", exe.getPath(), "--info", info.getPath());
        // Any -c value that is not a known mode name is taken as a function pattern.
        assertEquals(RunMode.FunctionPattern, AppPaths.current.mode);
        assertEquals("main.*,helper", AppPaths.current.functionPattern);
        // An explicit --info replaces the default file beside the executable.
        assertEquals(info, AppPaths.current.infoFile);
    }

    @Test
    public void guiIsTheDefaultAndNeedsNoExecutable() throws IOException {
        parse();
        assertEquals(RunMode.ShowGui, AppPaths.current.mode);
        // With no arguments the mode is the GUI and no info file is set.
        assertNull(AppPaths.current.infoFile);
    }
}
