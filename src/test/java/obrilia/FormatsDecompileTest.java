package obrilia;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each format from the program's start (`-c allFunctions -e <file>` in a child JVM), on the programs of
 * src/test/resources/programs (prog_*.asm, prog_*.s): the entry calls add2(a, b), which returns a + b,
 * and sum(n), which adds n down to 1 in a while loop. fib_elf32 (fib_elf32.s), call_elf32 (call_elf32.s),
 * half_elf32 (half_elf32.s), list_elf32 (list_elf32.s), local_array_elf32 (local_array_elf32.s),
 * loopcont_elf32 (loopcont_elf32.s), test_elf32 (test_elf32.s), dec_index_elf32 (dec_index_elf32.s),
 * web_elf32 (web_elf32.s), ops_elf32 (ops_elf32.s), ops_m68k (ops_m68k.s) and loops.com (loops.asm)
 * hold functions that once failed to decompile or were written wrong.
 */
public class FormatsDecompileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String log;
    private String c;

    private void run(String program) throws Exception {
        File dir = tmp.getRoot();
        try (InputStream in = getClass().getResourceAsStream("/programs/" + program)) {
            Files.copy(in, new File(dir, program).toPath());
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-ea",
                "-cp", System.getProperty("java.class.path"), "obrilia.Obrilia", "--home", new File(dir, "home").getPath(),
                "--repeatable", "-c", "allFunctions", "-i", "-e", program));
        if (program.endsWith(".com")) {
            cmd.add("--treat-unknown-files-as-ms-dos-com");
        }
        Process p = new ProcessBuilder(cmd)
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log.txt")).start();
        p.waitFor();
        log = read(new File(dir, "log.txt"));
        c = read(new File(dir, "all_decompiled_source_code.c"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Matcher find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex + " in\n" + text, m.find());
        return m;
    }

    /** The text of one function in the C output, from its line with name and parameters to its closing brace. */
    private String function(String header) {
        return find("(?ms)^\\w+ " + header + "\n\\{.*?^}$", c).group();
    }

    /** Runs the program and checks the format's log lines, add2 (a + b of its parameters) and sum's loop. */
    private void check(String program, String format, String sections, String entry, String add2, String sum)
            throws Exception {
        run(program);
        find("INFO  Disassembler - Detected " + Pattern.quote(format) + "\n", log);
        find("Sections \\[.*name='" + sections.replace(" ", "'.*name='") + "'.*\\], entry " + entry + "\n", log);
        find("will decompile 3 functions:", log);
        // add2 returns the sum of two of its parameters (NE's add2 is far, and Machine reads retf as
        // ret: there the segment word of the return address becomes a first parameter ARG_0)
        Matcher m = find("(?ms)^\\w+ " + add2 + "\\(([^)]*)\\)\n\\{.*?^}$", c);
        Matcher sum2 = find("return (\\w+) \\+ (\\w+);", m.group());
        String params = " " + m.group(1) + ",";
        assertTrue(m.group(), !sum2.group(1).equals(sum2.group(2))
                && params.contains(" " + sum2.group(1) + ",") && params.contains(" " + sum2.group(2) + ","));
        // sum: the counter starts at n and counts down while it is positive, adding itself to the result
        String f = function(sum + "\\(\\w+ ARG_0\\)");
        find("(\\w+) = ARG_0;[\\s\\S]*while\\(\\1 (> 0|!= 0 && !bit_test\\(\\d+, \\1\\))\\) \\{\\s+\\w+ \\+= \\1;\\s+\\1--;\\s+\\}", f);
    }

    @Test
    public void mz() throws Exception {
        check("prog_mz.exe", "MZ (MS-DOS)", "code", "00000024.0", "F_0000003a", "F_00000045");
    }

    @Test
    public void le() throws Exception {
        check("prog_le.exe", "LE (Linear Executable)", "obj1 obj2", "00010000.0", "F_00010020", "F_00010029");
    }

    @Test
    public void pe() throws Exception {
        check("prog_pe.exe", "PE (Portable Executable)", ".text .data .reloc", "00401019.0", "F_00401000", "F_00401009");
    }

    @Test
    public void ne() throws Exception {
        check("prog_ne.exe", "NE (New Executable)", "code1 data2", "0001001e.0", "F_00010000", "F_0001000b");
    }

    @Test
    public void elfI386() throws Exception {
        check("prog_elf32", "ELF (i386)", ".text .data", "0804806d.0", "add2", "sum");
        // the entry ends at the Linux exit (trap/int with 1 in the result register)
        find("(?ms)^\\w+ _start\\(void\\)\n\\{.*?add2\\(3, 4\\);.*?sum\\(.*?\\n  return;\\n}$", c);
    }

    @Test
    public void elfI386NoteSectionFirst() throws Exception {
        // ld --build-id puts a note section ahead of the code sections .init and .text
        run("prog_elf32_note");
        find("Sections \\[.*name='.note.gnu.build-id'.*name='.init'.*name='.text'.*\\], entry 0804809d.0\n", log);
        find("will decompile 3 functions:", log);
        find("(?ms)^\\w+ F_080480b5\\(\\w+ ARG_0\\)\n\\{.*?return narrow\\(smult\\(signed_extend\\(ARG_0\\), signed_extend\\(ARG_0\\)\\)\\);\n}$", c);
        // the called bytes that do not decode start a data line of their own
        find("/\\* The decompilation of 0x080480bf / F_080480bf failed: ", c);
    }

    @Test
    public void elfI386MemoryValueAfterRegisterWrite() throws Exception {
        // fib keeps b in a global t across b += a and reads it back into a: a gets t, the old b
        run("fib_elf32");
        String f = function("fib\\(\\w+ ARG_0\\)");
        find("store\\(&(\\w+), (\\w+)\\);\\s+\\2 \\+= (\\w+);\\s+\\3 = \\1;", f);
    }

    @Test
    public void elfI386SignBitAndSignedMultiply() throws Exception {
        run("half_elf32");
        // half: gcc's (a + b) / 2 adds the sign bit of a + b (shr 31), a comparison taken as an int
        find("return bit_to_int\\(ARG_0 \\+ ARG_1 < 0\\) \\+ ARG_0 \\+ ARG_1 >> 1;", c);
        // third: imul by 0xaaaaaaab multiplies at 64 bits by the sign-extended constant
        find("return unsigned_extend\\(bit_to_int\\(narrow\\(smult\\(signed_extend\\(ARG_0\\), -1431655765\\)\\) <= 1431655765\\)\\);", c);
    }

    @Test
    public void comLoopsLeftOrRestartedFromTheMiddle() throws Exception {
        run("loops.com");
        // f leaves its loop by a break (s > 1000) or at its end (n == 7, where s becomes 0)
        String f = function("F_00000115\\(\\w+ ARG_0\\)");
        find("while\\(1\\) \\{\\s+(\\w+) \\+= (\\w+);\\s+if\\(\\1 > 1000\\) \\{\\s+break;[\\s\\S]*\\1 \\+= 3;[\\s\\S]*"
                + "\\2--;\\s+if\\(\\2 == 7\\) \\{\\s+\\1 = 0;\\s+break;\\s+\\}\\s+\\}\\s+return \\1;", f);
        // g skips the even counts with a continue from the middle of its loop
        String g = function("F_00000138\\(\\w+ ARG_0\\)");
        find("while\\((\\w+) != 0\\) \\{\\s+\\1--;\\s+if\\(\\(\\1 & 1\\) != 0\\) \\{\\s+\\w+ \\+= \\1;", g);
    }

    @Test
    public void elfM68k() throws Exception {
        check("prog_m68k", "ELF (m68k)", ".text .data", "8000007c.0", "add2", "sum");
        // the entry ends at the Linux exit (trap/int with 1 in the result register)
        find("(?ms)^\\w+ _start\\(void\\)\n\\{.*?add2\\(3, 4\\);.*?sum\\(.*?\\n  return;\\n}$", c);
    }

    @Test
    public void elfI386StackValueAcrossCall() throws Exception {
        // f reads n from the stack before a call and adds it to the result after the call
        run("call_elf32");
        String f = function("f\\(\\w+ ARG_0\\)");
        find("(\\w+) = ARG_0;[\\s\\S]*if\\(ARG_0 > 1\\) \\{\\s+(\\w+) = g\\(5\\);\\s+\\}\\s+return \\1 \\+ \\2;", f);
    }

    @Test
    public void elfI386LocalArrayIndexedByRegister() throws Exception {
        // pick writes '0' to tmp[i], a local char array indexed by a register ([ebp+eax*1-12])
        run("local_array_elf32");
        String f = function("pick\\(\\w+ ARG_0\\)");
        find("store\\(&(var_\\d+_local) \\+ ARG_0, 48\\);\\s+return unsigned_extend\\(\\*&\\1\\);", f);
        // fill and clear: loops that walk an array by a counter to 10 and by a pointer down to a bound in a register
        find("while\\((\\w+) < 10\\) \\{\\s+\\(void\\) store\\(\\w+ \\+ umult\\(\\1, 4\\), 2\\);\\s+\\1\\+\\+;\\s+\\}",
                function("fill\\(\\w+ ARG_0\\)"));
        find("while\\((\\w+) < (\\w+)\\) \\{\\s+\\(void\\) store\\(\\2, 0\\);\\s+\\2 \\+= -4;\\s+\\}",
                function("clear\\(\\w+ ARG_0, \\w+ ARG_1\\)"));
    }

    @Test
    public void elfI386ListWalkThatCalls() throws Exception {
        // freeall keeps n in ebx: eax gets n, ebx gets n->next, and release is called with the old n
        run("list_elf32");
        String f = function("freeall\\(void\\)");
        find("do \\{\\s+(\\w+) = (\\w+);\\s+\\2 = \\*\\(\\2 \\+ 4\\);\\s+\\w+ = release\\(\\1\\);\\s+\\} while\\(\\2 != 0\\);", f);
    }

    @Test
    public void elfI386TestAfterCompare() throws Exception {
        // f: cmp a, 9; jg; test b, b; jle: the second condition reads b's flags, not the compare of a
        run("test_elf32");
        String f = function("f\\(\\w+ ARG_0, \\w+ ARG_1\\)");
        find("if\\(ARG_0 > 9\\) \\{\\s+\\w+ = 1;\\s+\\} else if\\(bit_test\\(31, ARG_1\\) \\|\\| ARG_1 == 0\\) \\{", f);
    }

    @Test
    public void elfI386LoopWithContinueRegionAndBreakRegion() throws Exception {
        // the then-arm of f's if/else jumps back to the loop test (a continue region), the else-arm
        // falls into it; the loop also breaks to a block that sets the result and joins the exit
        run("loopcont_elf32");
        String f = function("f\\(\\w+ ARG_0, \\w+ ARG_1\\)");
        find("while\\(1\\) \\{\\s+(\\w+)--;\\s+if\\(\\1 == ARG_1 \\|\\| \\1 <= 0\\) \\{\\s+break;\\s+\\}\\s+"
                + "if\\(\\1 >= ARG_1\\) \\{\\s+(\\w+)\\+\\+;\\s+\\} else \\{\\s+\\2 \\+= 2;\\s+\\}\\s+\\}\\s+"
                + "if\\(\\1 <= 0\\) \\{\\s+(\\w+) = \\2;\\s+\\} else \\{\\s+\\3 = \\1;\\s+\\}\\s+return \\3;", f);
        // sum: a do-while counter from 3 by 2 keeps its update before the test that reads it
        find("do \\{\\s+\\w+ \\+= (\\w+);\\s+\\1 \\+= 2;\\s+\\} while\\(\\1 < 10\\);", function("sum\\(void\\)"));
    }

    @Test
    public void elfI386LocalArrayReadAfterDecrementStoredBack() throws Exception {
        // last and last2: n-- is stored back to the local n, a store through out follows, and tmp is read at the new n
        run("dec_index_elf32");
        for (String name : new String[] {"last", "last2"}) {
            String f = function(name + "\\(\\w+ ARG_0, \\w+ ARG_1\\)");
            find("store\\(&(var_\\d+_local), \\1 \\+ -1\\);[\\s\\S]*store\\(\\w+, narrow\\(unsigned_extend\\(\\*\\(&var_\\d+_local \\+ \\1\\)\\)\\)\\);", f);
        }
    }

    @Test
    public void elfI386PhiJoiningTwoPhiGroups() throws Exception {
        // f's result is a phi of the loop's eax and of the else-arm's phi of eax: both arms set one variable
        run("web_elf32");
        String f = function("f\\(\\w+ ARG_0, \\w+ ARG_1\\)");
        find("if\\(ARG_0 == 0\\) \\{\\s+(\\w+) = ternary\\(ARG_1 == 0, ARG_1, (\\w+)\\);\\s+\\(void\\) store\\(&\\2, \\2 \\+ 1\\);\\s+"
                + "\\} else \\{\\s+\\1 = 0;\\s+do \\{\\s+\\1\\+\\+;\\s+\\} while\\(\\1 != ARG_0\\);\\s+\\}\\s+return \\1;", f);
    }

    @Test
    public void elfI386FlagsCompareExchangesStringCompareAndByteRotate() throws Exception {
        run("ops_elf32");
        // flags: pushfd stores OF (of cmp a, 5: a < 0 and a - 5 >= 0) at bit 11, DF at 10, IF at 9
        find("bit_set\\(9, bit_set\\(10, bit_set\\(11, 0, bit_test\\(31, ARG_0\\) && !bit_test\\(31, ARG_0 \\+ -5\\)\\), UNDEF\\), UNDEF\\)",
                function("flags\\(\\w+ ARG_0\\)"));
        // swap8: cmpxchg8b leaves the memory value in edx:eax, so eax is its low half, not the 1 set before
        find("(\\w+) = _obrilia_ia32_cmpxchg8b\\([^;]*\\);\\s+return extract\\(\\1, memValueLow\\);", function("swap8\\(\\w+ ARG_0\\)"));
        // less: cmpsb sets the flags from [esi] - [edi], so jb is taken when *a < *b
        find("return bit_to_int\\(\\*ARG_0 < \\*ARG_1\\);", function("less\\(\\w+ ARG_0, \\w+ ARG_1\\)"));
        // rot rotates the byte at ARG_0 left by one: the low bit gets the byte's top bit (0x80), not a long's
        find("store\\(ARG_0, udiv\\(\\*ARG_0, -128\\) \\| umult\\(\\*ARG_0, 2\\)\\);", function("rot\\(\\w+ ARG_0\\)"));
        // cas: lock cmpxchg on memory stores the exchange's new value back through ARG_0
        find("store\\(ARG_0, extract\\(_obrilia_ia32_cmpxchgL\\(ARG_1, ARG_2, \\*ARG_0\\), dest\\)\\);",
                function("cas\\(\\w+ ARG_0, \\w+ ARG_1, \\w+ ARG_2\\)"));
        // rcmp: after a backward repe cmpsb (DF set) esi has moved back by the bytes compared
        find("return ternary\\(\\w+, (\\w+) \\+ smult\\((\\w+), -1\\), \\1 \\+ \\2\\);",
                function("rcmp\\(\\w+ ARG_0, \\w+ ARG_1, \\w+ ARG_2\\)"));
        // scan: after a forward repne scasb edi has moved on past the bytes scanned
        find("return \\w+ \\+ \\w+ \\+ 1;", function("scan\\(\\w+ ARG_0, \\w+ ARG_1\\)"));
    }

    @Test
    public void elfM68kDivideAndShiftCarry() throws Exception {
        run("ops_m68k");
        // quot: divs.w (14,a6),d0 divides d0 (a) by the low word of b
        find("sdiv\\(ARG_0, signed_extend\\(ARG_1\\)\\)", function("quot\\(\\w+ ARG_0, \\w+ ARG_1\\)"));
        // top: the carry of lsr.l #1 is bit 0 of a, that of lsl.l #1 bit 31 of b
        find("if\\(!bit_test\\(0, ARG_0\\)\\) \\{[\\s\\S]*if\\(!bit_test\\(31, ARG_1\\)\\) \\{",
                function("top\\(\\w+ ARG_0, \\w+ ARG_1\\)"));
    }
}
