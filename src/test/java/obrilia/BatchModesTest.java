package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each batch mode from the program's start, obrilia.Obrilia in a child JVM (the program writes
 * into its working directory and exits through System.exit on a usage error), on the programs of
 * src/test/resources/programs: prog.com (prog.asm), prog.exe (prog_exe.asm), locals.com
 * (locals.asm), taken.com (taken.asm), fib.com (fib.asm), ind.com (ind.asm), rep.com (rep.asm),
 * fact.com (fact.asm) and tail_elf32 (tail_elf32.s).
 */
public class BatchModesTest {

    /**
     * The file the child writes its C into, in its working directory; every helper below reads it
     * from there.
     */
    private static final String C_FILE = "all_decompiled_source_code.c";

    /**
     * A fresh folder per test is the child's working directory, so the .info files and outputs of
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The exit code and the console output (stdout, then stderr) of one run. */
    private int exitCode;
    /**
     * Holds all of stdout followed by all of stderr, so the order of lines between the two streams
     * is lost.
     */
    private String log;

    /** Copies the program into the working directory and runs obrilia there with the arguments. */
    private void run(String program, String... args) throws Exception {
        // A null program runs without a copied file and without -e, for options like -h that need
        // no input.
        if (program != null) {
            // REPLACE_EXISTING lets one test run the same program several times in the same
            // folder.
            try (InputStream in = getClass().getResourceAsStream("/programs/" + program)) {
                Files.copy(in, file(program).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The program runs in its own JVM with the test's JRE and class path, so its System.exit
        // ends only the child; -ea turns on Java assertions there.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-ea",
                "-cp", System.getProperty("java.class.path"), "obrilia.Obrilia",
                "--home", file("home").getPath(), "--repeatable"));
        if (program != null) {
            cmd.addAll(Arrays.asList("-e", program));
            // A COM file is an unknown format unless this option is given (see
            // BinaryFormatsTest.unknownFileIsComOnlyWhenAsked).
            if (program.endsWith(".com")) {
                cmd.add("--treat-unknown-files-as-ms-dos-com");
            }
        }
        // The test's own arguments come after the fixed ones.
        cmd.addAll(Arrays.asList(args));
        // Output goes to files rather than pipes, so a child that writes a lot cannot block on a
        // full pipe while waitFor waits. Redirecting to a file truncates it, so each run starts
        // with empty logs.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot())
                .redirectOutput(file("stdout.txt")).redirectError(file("stderr.txt")).start();
        // No timeout: a child that never exits hangs the test.
        exitCode = p.waitFor();
        // Read only after waitFor, when the child has closed both files.
        log = read("stdout.txt") + read("stderr.txt");
    }

    private File file(String name) {
        return new File(tmp.getRoot(), name);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String name, String text) throws IOException {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text of one function in the C file, from its signature line to its closing brace. */
    private String function(String name) throws IOException {
        // (?ms) lets ^ and $ match at each line and . cross lines. The lazy .*? stops at the first
        // line that is only "}", so a function ends at its first closing brace in column 0. The
        // name goes into the regex unquoted, and the return type must be one word, as in "d2
        // F_00000116(d2 ARG_0, d2 ARG_1)".
        Matcher m = Pattern.compile("(?ms)^\\w+ " + name + "\\(.*?^}$").matcher(read(C_FILE));
        // A failure message carries the whole C file.
        assertTrue(name + " in\n" + read(C_FILE), m.find());
        return m.group();
    }

    /** The addresses of the functions the C file holds or names as failed, in order. */
    private List<String> decompiled() throws IOException {
        List<String> result = new ArrayList<>();
        // Written functions carry "// address: 00000116.0"; failure comments carry "0x00000100"
        // instead.
        Matcher m = Pattern.compile("// address: (\\S+)|The decompilation of 0x(\\S+)").matcher(read(C_FILE));
        while (m.find()) {
            // group(1) is null when the second alternative matched. Appending ".0" turns
            // "00000100" into "00000100.0", so both kinds share one form and keep their order in
            // the file.
            result.add(m.group(1) != null ? m.group(1) : m.group(2) + ".0");
        }
        return result;
    }

    /**
     * find, not matches: the regex may match anywhere in the text.
     */
    private static void assertFind(String regex, String text) {
        assertTrue(regex + " in\n" + text, Pattern.compile(regex).matcher(text).find());
    }

    /**
     * prog.com's three functions in address order, as the C file lists them.
     */
    private static final List<String> ALL_COM = Arrays.asList("00000100.0", "00000116.0", "00000121.0");

    @Test
    public void helpAndBadOptionPrintTheUsage() throws Exception {
        run(null, "-h");
        // -h exits with 1, the same as a bad option.
        assertEquals(1, exitCode);
        assertTrue(log, log.startsWith("obrilia [options]"));
        assertTrue(log, log.contains("-c/--command"));
        run(null, "--no-such-option");
        assertEquals(1, exitCode);
        assertTrue(log, log.contains("obrilia [options]"));
    }

    /** prog.asm: main calls add2(5, 7) and sum(n), then ends the program (int 0x21, ah=0x4c). */
    @Test
    public void allFunctionsWritesTheCOfEachFunctionAndTheSymbolTable() throws Exception {
        run("prog.com", "-c", "allFunctions", "-i");
        assertEquals(log, 0, exitCode);
        assertEquals(ALL_COM, decompiled());
        assertEquals("00000100.0: F_00000100\n00000116.0: F_00000116\n00000121.0: F_00000121\n",
                read("symbol_table.txt"));
        String main = function("F_00000100");
        assertFind("F_00000116\\(", main);
        assertFind("F_00000121\\(", main);
        // main ends at the interrupt that ends the program: add2's body (its a + b) is not part of it
        assertFind("F_00000100\\(void\\)", main);
        // A " + " in main would mean add2's a + b had been pulled into it.
        assertFalse(main, main.contains(" + "));
        assertFind("_obrilia_ia32_deferredInterrupt\\([^)]*\\);\\s*return;\\s*}", main);
        // add2: return a + b
        String add2 = function("F_00000116");
        // The parameter names come from the output, so the check holds whatever names the printer
        // picks, as long as they are returned as a sum in order.
        Matcher params = Pattern.compile("F_00000116\\(\\w+ (\\w+), \\w+ (\\w+)\\)").matcher(add2);
        assertTrue(add2, params.find());
        assertFind("return " + params.group(1) + " \\+ " + params.group(2) + ";", add2);
        // sum: the loop with its test of n, the exit at 9, the odd test and s += i * 3
        String sum = function("F_00000121");
        assertFind("while\\(", sum);
        // Either form of the test is accepted.
        assertFind("!= 9|== 9", sum);
        assertFind("& 1", sum);
        assertFind("\\+= smult\\(\\w+, 3\\)", sum);
        assertFind("\\w+\\+\\+;", sum);
    }

    /** prog_exe.asm: max(a, b) with a condition, product(n) with a loop that breaks at r > 1000. */
    @Test
    public void allFunctionsDecompilesTheExe() throws Exception {
        run("prog.exe", "-c", "allFunctions", "-i");
        assertEquals(Arrays.asList("00000010.0", "00000026.0", "00000036.0"), decompiled());
        assertFind("if\\(", function("F_00000026"));
        String product = function("F_00000036");
        assertFind("while\\(", product);
        assertFind("if\\(.*1000.*\\) \\{\\s*break;", product);
        assertFind("smult\\(.*\\) \\+ 2;", product);
        assertFind("\\w+--;", product);
    }

    /** No DOS format excludes a function, and without active functions activeOrMost is most. */
    @Test
    public void mostAndActiveOrMostFunctionsTakeEveryFunction() throws Exception {
        run("prog.com", "-c", "mostFunctions");
        assertEquals(ALL_COM, decompiled());
        run("prog.com", "-c", "activeOrMostFunctions");
        assertEquals(ALL_COM, decompiled());
    }

    @Test
    public void activeFunctionsTakesTheFunctionsOfTheInfoFile() throws Exception {
        // The [activeFunctions] section lists addresses; 0x000121 selects 00000121.0 only.
        write("prog.com.info", "[activeFunctions]\n0x000121\n");
        run("prog.com", "-c", "activeFunctions");
        assertEquals(Arrays.asList("00000121.0"), decompiled());
    }

    @Test
    public void aPatternTakesTheFunctionsWhoseAddressMatches() throws Exception {
        // The pattern is matched against the address form: of 00000100.0, 00000116.0 and
        // 00000121.0, only the last matches 0000012.*.
        run("prog.com", "-c", "0000012.*");
        assertEquals(Arrays.asList("00000121.0"), decompiled());
    }

    /** The include pattern matches a name from the .info, the exclude pattern an address. */
    @Test
    public void aPatternIncludesByNameAndExcludes() throws Exception {
        write("prog.com.info", "[0x000116]\nsignature: s2 add2(s2 a, s2 b)\n");
        // The include list takes add2 by its .info name plus 00000121.0 and 00000100.0. The
        // exclude after the comma, 00000100.*, removes main again and leaves 116 and 121.
        run("prog.com", "-c", "add2|00000121.0|00000100.0,00000100.*");
        assertEquals(Arrays.asList("00000116.0", "00000121.0"), decompiled());
    }

    @Test
    public void testParserParsesEachLineAlone() throws Exception {
        run("prog.com", "-c", "testParser");
        assertEquals(log, 0, exitCode);
        assertTrue(log, log.contains("Done. Parsed the asm lines without a problem."));
        assertFalse(log, log.contains("Failed to parse"));
        // m68k: movea.w d1,a0 writes all of a0; then rts. An ELF32 m68k header with one segment at 0x1000.
        ByteBuffer b = ByteBuffer.allocate(88);
        b.put(new byte[] { 0x7f, 'E', 'L', 'F', 1, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        b.putShort((short) 2).putShort((short) 4).putInt(1).putInt(0x1054).putInt(52).putInt(0).putInt(0);
        b.putShort((short) 52).putShort((short) 32).putShort((short) 1).putShort((short) 40).putInt(0);
        b.putInt(1).putInt(0).putInt(0x1000).putInt(0x1000).putInt(88).putInt(88).putInt(5).putInt(0x1000);
        b.putShort((short) 0x3041).putShort((short) 0x4e75);
        Files.write(file("movea").toPath(), b.array());
        // With a null program, run passes neither -e nor the COM option, so both are given here.
        run(null, "-e", "movea", "-c", "testParser");
        assertTrue(read("asm_lines2").contains(" movea.w d1,a0\n"));
        assertFalse(log, log.contains("Failed to parse"));
    }

    /** mov ax,0x4c00; int 0x21 and nothing after it: the exit and its terminated line end the list of lines. */
    @Test
    public void aProgramThatEndsWithItsExit() throws Exception {
        // Nothing follows the exit: the program must still end its lines there and write main.
        Files.write(file("exit.com").toPath(), new byte[] { (byte) 0xb8, 0x00, 0x4c, (byte) 0xcd, 0x21 });
        run(null, "-e", "exit.com", "--treat-unknown-files-as-ms-dos-com", "-c", "allFunctions");
        assertEquals(log, 0, exitCode);
        assertEquals(Arrays.asList("00000100.0"), decompiled());
    }

    /** jmp 0x103 jumps into the middle of mov ax,0x90c3 (its byte c3 is a ret). */
    @Test
    public void printCDPLogsTheCodeAndDataProblems() throws Exception {
        Files.write(file("bad.com").toPath(), new byte[] { (byte) 0xeb, 0x01, (byte) 0xb8, (byte) 0xc3, (byte) 0x90, (byte) 0xc3 });
        run(null, "-e", "bad.com", "--treat-unknown-files-as-ms-dos-com", "-c", "printCDP");
        assertEquals(log, 0, exitCode);
        assertFind("INFO  DecompilerMain -   CODE_RUNS_INTO_DATA at 00000100.0", log);
        // Each test has its own folder, so the missing file shows that printCDP writes no C.
        assertFalse(file(C_FILE).exists());
    }

    @Test
    public void printFunctionRelationWritesTheCallGraph() throws Exception {
        run("prog.com", "-c", "printFunctionRelation");
        String dot = read("__03_overview");
        assertFind("digraph", dot);
        // The quotes around node names are optional in the match.
        assertFind("\"?F_00000100\"? -> \"?F_00000116\"?", dot);
        assertFind("\"?F_00000100\"? -> \"?F_00000121\"?", dot);
        assertFalse(file(C_FILE).exists());
    }

    @Test
    public void methodcacheEndsAfterTheAnalysis() throws Exception {
        run("prog.com", "-c", "methodcache");
        assertEquals(log, 0, exitCode);
        assertTrue(file("method_cache").isDirectory());
        assertFalse(log, log.contains("Unknown command"));
        assertFalse(file(C_FILE).exists());
    }

    /** A result on the stack is not supported: add2 fails, and so does main at its call of add2. */
    private static final String FAILING_INFO = "[0x000116]\nsignature: {s2 r<[4]>} add2(s2 a, s2 b)\n";

    @Test
    public void aFailedFunctionBecomesACommentAndTheOthersFollow() throws Exception {
        write("prog.com.info", FAILING_INFO);
        run("prog.com", "-c", "allFunctions");
        assertEquals(log, 0, exitCode);
        // A failure comment names the function by its address name (F_00000100) or by its .info
        // name (add2).
        assertFind("/\\* The decompilation of 0x00000100 / F_00000100 failed: .*not in a register \\*/", read(C_FILE));
        assertFind("/\\* The decompilation of 0x00000116 / add2 failed: .+ \\*/", read(C_FILE));
        assertEquals(ALL_COM, decompiled());
        // function() asserts that sum is present, so sum is still written after the two failures.
        function("F_00000121");
    }

    /** The first run writes the .info; a name given there is the function's name in the next run. */
    @Test
    public void theInfoFileRoundTrip() throws Exception {
        run("prog.com", "-c", "allFunctions");
        // The first run writes prog.com.info itself.
        String info = read("prog.com.info");
        assertFind("\\[0x000116\\]\nsignature: \\w+ F_00000116\\(", info);
        write("prog.com.info", info.replace("F_00000116", "add2"));
        // The second run reads the edited .info.
        run("prog.com", "-c", "allFunctions", "-i");
        // the signatures of the first run also give the call in main its two arguments
        assertFind("add2\\(5, 7\\)", function("F_00000100"));
        function("add2");
        assertTrue(read("symbol_table.txt").contains("00000116.0: add2\n"));
    }

    /** A comment's backslash before an n is read back as written; a forward declaration "struct node;" is skipped. */
    @Test
    public void theInfoFileReadsCommentsAndStructsAsWritten() throws Exception {
        // In the file the comment is C:\\new, two backslashes, and the expected canon text holds
        // the same two. Nothing is turned into a newline.
        write("prog.com.info", "[activeFunctions]\n0x000121;C:\\\\new\n[structs]\nstruct node;\nstruct point { s2 x; s2 y; };\n");
        run("prog.com", "-c", "activeFunctions");
        assertEquals(log, 0, exitCode);
        String canon = read("prog.com.info.canonFormat");
        assertTrue(canon, canon.contains("\n0x000121;C:\\\\new\n"));
        assertFind("struct point \\{\\s+s2 x;\\s+s2 y;\\s+\\};", canon);
    }

    /** f's conditional tail jump to g (jz g at 0x08048060), made a call by the .info, calls g with f's argument. */
    @Test
    public void aConditionalJumpToAFunctionBecomesACall() throws Exception {
        // The transformation is keyed by the address of the jump.
        write("tail_elf32.info", "[transformations]\n0x08048060:JMP_TO_JSR\n");
        run("tail_elf32", "-c", "allFunctions", "-i");
        assertEquals(log, 0, exitCode);
        assertFind("ternary\\(ARG_0 == 0, g\\(ARG_0\\), 7\\)", function("f"));
    }

    @Test
    public void printerOptionsChangeTheC() throws Exception {
        run("prog.com", "-c", "00000116.0", "--hide-addresses");
        String prefix = read(C_FILE);
        assertFalse(prefix, prefix.contains("// address:"));
        assertFind("return ADD\\(", prefix);
        // This run overwrites the C file of the first.
        run("prog.com", "-c", "00000116.0", "-i", "-p");
        assertFind("// address: 00000116.0", read(C_FILE));
        assertFind(":Int[24]", read(C_FILE));
    }

    /** With -v the stack trace of a failed function goes to a file named by its address or name. */
    @Test
    public void verboseProgressWritesTheErrorOfAFailedFunction() throws Exception {
        write("prog.com.info", FAILING_INFO);
        // With --use-function-names the error file is named by the .info name (add2%,error);
        // without it, by the address (00000116.0%,error).
        run("prog.com", "-c", "allFunctions", "-v", "--use-function-names");
        assertTrue(read("add2%,error").contains("at obrilia."));
        // the dumps written between the passes leave the function whole
        function("F_00000121");
        // The first run rewrites prog.com.info, so it is reset before the second.
        write("prog.com.info", FAILING_INFO);
        run("prog.com", "-c", "00000116.0", "-v");
        assertTrue(file("00000116.0%,error").exists());
    }

    /** -a heads each function with its signature and declares its stack frame as a struct. */
    @Test
    public void typeAnalysisWritesTheTypedPrologue() throws Exception {
        run("prog.com", "-c", "allFunctions", "-a", "-i");
        assertEquals(log, 0, exitCode);
        // n occurrences of the separator split the text into n + 1 pieces when text follows the
        // last one, so length - 1 counts the frames: 3 for prog.com.
        assertEquals(ALL_COM.size(), read(C_FILE).split("_local, \\*local = &_local;").length - 1);
        String add2 = function("F_00000116");
        // Without (?m), ^ matches only at the start of the function text, which is its signature
        // line.
        assertFind("^d2 F_00000116\\(d2 ARG_0, d2 ARG_1\\)\n\\{\n  struct frame \\{", add2);
        assertFind("return ARG_0 \\+ ARG_1;", add2);
    }

    /** 16-bit stack addresses are widened to linear ones; the locals behind them are still found. */
    @Test
    public void stackLocalsOf16BitCodeBecomeVariables() throws Exception {
        run("locals.com", "-c", "allFunctions", "-i");
        assertFind("reg_aa = ARG_0;", function("F_0000010d"));
        // the second run knows first's parameter: the address of the local is its argument
        run("locals.com", "-c", "allFunctions", "-i");
        assertFind("F_0000012f\\(&var_2_local\\)", function("F_0000010d"));
    }

    /** fib.asm: push dx ... pop ax in the loop leaves the stack pointer, and so the frame, as it was. */
    @Test
    public void aPushAndPopInALoopKeepTheParameter() throws Exception {
        run("fib.com", "-c", "allFunctions", "-i");
        // The second run reads the parameters the first run wrote to the .info.
        run("fib.com", "-c", "allFunctions", "-i");
        assertFind("F_0000010d\\(10\\);", function("F_00000100"));
        String fib = function("F_0000010d");
        // \1 is the counter taken from ARG_0, and \2, \3 and \4 are the temporary and the two
        // running values of the loop body.
        assertFind("(\\w+) = ARG_0;[\\s\\S]*while\\(\\1 != 0\\) \\{\\s+(\\w+) = (\\w+);\\s+\\3 \\+= (\\w+);\\s+\\4 = \\2;\\s+\\1--;", fib);
    }

    /** ind.asm: call [bx] and call bx read their target at run time; the call goes through the pointer. */
    @Test
    public void anIndirectCallIsACallThroughTheLoadedPointer() throws Exception {
        run("ind.com", "-c", "allFunctions", "-i");
        assertEquals(log, 0, exitCode);
        assertEquals(Arrays.asList("00000100.0"), decompiled());
        String main = function("F_00000100");
        assertFind("_obrilia_redirectCall\\(\\*&g_0x00000113\\);", main);
        assertFind("_obrilia_redirectCall\\(271\\);", main);
    }

    /** rep.asm: 16-bit rep stosb, rep movsb and movsw become the fill and copy macros over cx, di and si. */
    @Test
    public void sixteenBitStringInstructionsBecomeFillAndCopy() throws Exception {
        run("rep.com", "-c", "allFunctions", "-i");
        assertEquals(log, 0, exitCode);
        // Regex fragments for the three registers' initial values, shared by the three checks.
        String cx = "unsigned_extend\\(InitValue\\(initial_value_of_cx\\)\\)";
        String si = "InitValue\\(initial_value_of_si\\)", di = "InitValue\\(initial_value_of_di\\)";
        assertFind("_obrilia_memfillB\\(" + di + ", InitValue\\(initial_value_of_al\\), " + cx + "\\);", function("F_0000011f"));
        assertFind("_obrilia_memcpy\\(" + si + ", " + di + ", " + cx + "\\);", function("F_00000123"));
        assertFind("_obrilia_memcpy\\(" + si + ", " + di + ", 2\\);", function("F_00000127"));
    }

    /**
     * taken.asm: taken passes the address of its local alone, unset reads its local before any
     * write, above reads a[1] after second(a) may have written it.
     */
    @Test
    public void stackLocalsReachedThroughAnAddress() throws Exception {
        run("taken.com", "-c", "allFunctions", "-i");
        // the second run knows the parameters of first and second
        run("taken.com", "-c", "allFunctions", "-i");
        assertFind("F_00000146\\(&var_2_local\\)", function("F_0000010e"));
        assertFind("return InitValue\\(initial_value_of_reg_0_local\\);", function("F_00000122"));
        assertFind("F_00000150\\(&var_2_local\\);\\s*return var_4_local;", function("F_0000012f"));
    }

    /**
     * fact.asm: fact calls itself. On the first run its own signature gains ARG_0 while its call,
     * built before, has no argument; the second run passes n - 1.
     */
    @Test
    public void aFunctionThatCallsItselfOnTheFirstRun() throws Exception {
        run("fact.com", "-c", "allFunctions", "-i");
        String fact = function("F_0000010d");
        assertFind("if\\(ARG_0 > 1\\) \\{\\s+(\\w+) = F_0000010d\\(\\);\\s+reg_result = narrow\\(smult\\(signed_extend\\(ARG_0\\), signed_extend\\(\\1\\)\\)\\);", fact);
        run("fact.com", "-c", "allFunctions", "-i");
        assertFind("F_0000010d\\(ARG_0 \\+ -1\\);", function("F_0000010d"));
    }
}
