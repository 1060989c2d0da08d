/*
 * Copies each sample program from the test resources into a temporary folder, opens it through the
 * format registry and compares the detected format name, entry address, sections and relocation
 * sites with fixed hex values. Each test runs open, then check, and most pass check's image on to
 * relocations. The COM case shows that an unrecognised file is rejected unless the COM flag is
 * set.
 */
package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each format of the registry opens its program in src/test/resources/programs (sources beside them). */
public class BinaryFormatsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The copy uses REPLACE_EXISTING because a test may open the same name twice, as the COM test
     * does with prog.com.
     */
    private BinaryImage open(String name, boolean com) throws IOException {
        File f = new File(tmp.getRoot(), name);
        try (InputStream in = getClass().getResourceAsStream("/programs/" + name)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new BinaryFormatRegistry().openImage(f, com);
    }

    /** Checks the detected format, the entry and the sections ("name start size", hex). */
    private static BinaryImage check(BinaryImage image, String format, long entry, String... sections) {
        assertEquals(format, image.getFormatName());
        assertEquals(entry, image.getEntryAddress().address);
        List<String> actual = new ArrayList<>();
        for (Object o : image.getSegments()) {
            Section s = (Section) o;
            // %x gives lowercase hex with no padding, so a section .text at 0x401000 with size
            // 0x39 becomes ".text 401000 39".
            actual.add(String.format("%s %x %x", s.getName(), s.getStart().address, s.getSize()));
        }
        // The lists are compared whole, so the image must return exactly these sections, in this
        // order.
        assertEquals(Arrays.asList(sections), actual);
        return image;
    }

    /** Checks the relocation sites with the value loaded there ("site=value"), and that the targets are labels. */
    private static void relocations(BinaryImage image, List<String> sites, long... targets) {
        List<String> actual = new ArrayList<>();
        BinaryReader r = image.getImage();
        for (Object o : image.createRelocator().getEntries().keySet()) {
            RelocationTarget t = (RelocationTarget) o;
            // Word sites are read as unsigned 16 bits. Other sites are read as 32 bits and masked,
            // so a value with bit 31 set, such as 0x80000000, prints as 80000000 and not
            // ffffffff80000000.
            long value = t.getSize() == OperandSize.Word ? r.readUnsignedShort(t.getOffset())
                    : r.readInt(t.getOffset()) & 0xffffffffL;
            actual.add(String.format("%x=%x", t.getOffset(), value));
        }
        // Sites come in the key order of the relocator's map, so that order is part of what is
        // checked.
        assertEquals(sites, actual);
        for (long target : targets) {
            // The failure message is the target in hex, so it names the address that has no label.
            assertTrue(Long.toHexString(target), image.getLabels().contains(AddressFactory.ofAddress(target)));
        }
    }

    @Test
    public void mzEntryIsCsTimes16PlusIp() throws IOException {
        check(open("prog_mz.exe", false), "MZ (MS-DOS)", 0x24, "code 0 58");
    }

    @Test
    public void leObjectsAndFixups() throws IOException {
        BinaryImage image = check(open("prog_le.exe", false), "LE (Linear Executable)", 0x10000,
                "obj1 10000 39", "obj2 20000 1000");
        relocations(image, Arrays.asList("1000d=20000", "10013=20004"), 0x20000, 0x20004);
    }

    @Test
    public void peSectionsAtImageBaseAndBaseRelocations() throws IOException {
        BinaryImage image = check(open("prog_pe.exe", false), "PE (Portable Executable)", 0x401019,
                ".text 401000 39", ".data 402000 8", ".reloc 403000 c");
        relocations(image, Arrays.asList("401026=402000", "40102c=402004"), 0x402000, 0x402004);
    }

    /** Segment n lies at n * 0x10000 with selector n * 0x1000; a data segment spans its minimum allocation. */
    @Test
    public void neSegmentsAndRelocations() throws IOException {
        BinaryImage image = check(open("prog_ne.exe", false), "NE (New Executable)", 0x1001e,
                "code1 10000 3d", "data2 20000 100");
        // The site 0x1001f holds 0x2000, segment 2's selector. The 32-bit value 0x10000000 at
        // 0x10028 splits into high word 0x1000, segment 1's selector, and low word 0.
        relocations(image, Arrays.asList("1001f=2000", "10028=10000000"), 0x10000, 0x20000);
    }

    /** ELF: the allocated sections, e_entry, and the named functions as labels. */
    @Test
    public void elfI386() throws IOException {
        BinaryImage image = check(open("prog_elf32", false), "ELF (i386)", 0x804806d,
                ".text 8048054 41", ".data 8048095 8");
        relocations(image, Arrays.asList(), 0x8048054, 0x804805d);
    }

    /** Big-endian, loaded at 0x80000000. */
    @Test
    public void elfM68k() throws IOException {
        BinaryImage image = check(open("prog_m68k", false), "ELF (m68k)", 0x8000007cL,
                ".text 80000054 52", ".data 800000a6 8");
        relocations(image, Arrays.asList(), 0x80000054L, 0x80000064L);
        // This read equals 0x4e560000 only if the reader decodes the image as big-endian; a
        // little-endian read would give 0x0000564e.
        assertEquals(0x4e560000, image.getImage().readInt(0x80000054L)); // link.w a6,#0
    }

    @Test
    public void unknownFileIsComOnlyWhenAsked() throws IOException {
        // fail() is reached only if open returns, so the test passes only when open throws
        // UnknownFormatException.
        try {
            open("prog.com", false);
            fail();
        } catch (UnknownFormatException expected) {
        }
        // The same bytes with the COM flag load as a ComImage, entered at 0x100.
        assertTrue(check(open("prog.com", true), "MS-DOS COM", 0x100, "mainSection 100 45") instanceof ComImage);
    }
}
