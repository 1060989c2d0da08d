/*
 * Feeds small hand-assembled routines into AsmLineBuilder and compares the decoded line texts:
 * 16-bit x86 from a COM image, 32-bit x86 and m68k from minimal ELF images. The helpers write the
 * bytes to a temporary file, wrap it in ComImage or ElfImage, and decode a single DataRange from
 * the given block starts. Each text is the address with ".0", a plus sign and the byte length,
 * then the size-prefixed mnemonic and operands; bytes that are not reached or cannot be decoded
 * come out as data lines.
 */
package obrilia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsmLineBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The segment's virtual address 0x8048000 plus the 84 header bytes (0x54) that precede the
     * code.
     */
    private static final long ELF_CODE = 0x8048054L;

    /** A COM image: the code is loaded at 0x100. */
    private BinaryImage com(int... code) throws IOException {
        File f = tmp.newFile();
        write(f, bytes(code));
        return new ComImage(f);
    }

    /** A minimal ELF32 i386 executable with one loadable segment; the code starts at 0x8048054. */
    private BinaryImage elf386(int... code) throws IOException {
        // 84 bytes is the 52-byte ELF header plus one 32-byte program header, and the code follows
        // straight after them.
        ByteBuffer b = ByteBuffer.allocate(84 + code.length).order(ByteOrder.LITTLE_ENDIAN);
        // Identification: magic, 32-bit class, little-endian data, version 1, then padding.
        b.put(new byte[]{0x7f, 'E', 'L', 'F', 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // Type 2 (executable), machine 3 (i386), version 1, entry point, program headers at offset
        // 52, no section headers, no flags.
        b.putShort((short) 2).putShort((short) 3).putInt(1).putInt((int) ELF_CODE).putInt(52).putInt(0).putInt(0);
        // Header size 52, program header size 32, one program header, section header size 40, no
        // section headers.
        b.putShort((short) 52).putShort((short) 32).putShort((short) 1).putShort((short) 40).putShort((short) 0).putShort((short) 0);
        // One loadable segment maps the whole file from offset 0 at 0x8048000, read and execute,
        // alignment 0x1000; file offset 84 therefore lands at ELF_CODE.
        b.putInt(1).putInt(0).putInt(0x8048000).putInt(0x8048000).putInt(84 + code.length).putInt(84 + code.length).putInt(5).putInt(0x1000);
        b.put(bytes(code));
        File f = tmp.newFile();
        write(f, b.array());
        return new ElfImage(f);
    }

    /** The same for m68k (big-endian, e_machine 4), loaded at 0x1000; the code starts at 0x1054. */
    private BinaryImage elf68k(int... code) throws IOException {
        // Same layout as elf386, but big-endian (data byte 2) and machine 4, with the file mapped
        // at 0x1000 so that offset 84 is 0x1054.
        ByteBuffer b = ByteBuffer.allocate(84 + code.length).order(ByteOrder.BIG_ENDIAN);
        b.put(new byte[]{0x7f, 'E', 'L', 'F', 1, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        b.putShort((short) 2).putShort((short) 4).putInt(1).putInt(0x1054).putInt(52).putInt(0).putInt(0);
        b.putShort((short) 52).putShort((short) 32).putShort((short) 1).putShort((short) 40).putShort((short) 0).putShort((short) 0);
        b.putInt(1).putInt(0).putInt(0x1000).putInt(0x1000).putInt(84 + code.length).putInt(84 + code.length).putInt(5).putInt(0x1000);
        b.put(bytes(code));
        File f = tmp.newFile();
        write(f, b.array());
        return new ElfImage(f);
    }

    /**
     * Keeps only the low byte of each int, so values such as 0xff can be listed without casts.
     */
    private static byte[] bytes(int... code) {
        byte[] result = new byte[code.length];
        for (int i = 0; i < code.length; i++) result[i] = (byte) code[i];
        return result;
    }

    private static void write(File f, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        // Closing in finally releases the file even when the write throws.
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Decodes the range [start, start+length) from the given block starts into line texts. */
    private static List<String> decode(BinaryImage image, long start, int length, Long... starts) {
        // Decoding starts only at these addresses; bytes of the range not reached from them come
        // out as data.
        Set<Long> blockStarts = new HashSet<Long>(Arrays.asList(starts));
        List<DataRange> ranges = Collections.singletonList(new DataRange(start, length));
        List<String> result = new ArrayList<String>();
        // build returns untyped elements, which are cast to AsmLine to read their text.
        for (Object line : new AsmLineBuilder(image, ranges, blockStarts).build(null)) {
            result.add(((AsmLine) line).getLine());
        }
        return result;
    }

    private List<String> decode16(int... code) throws IOException {
        // COM code sits at 0x100, so both the range and its only block start begin there.
        return decode(com(code), 0x100, code.length, 0x100L);
    }

    private List<String> decode32(int... code) throws IOException {
        return decode(elf386(code), ELF_CODE, code.length, ELF_CODE);
    }

    /**
     * The call's displacement 5 counts from the next instruction at 0x103, giving 0x108; operands
     * based on bp or ebp print with the ss segment.
     */
    @Test
    public void decodesSmall16And32BitRoutines() throws IOException {
        // call f; mov ax,0x4c00; int 0x21; f: push bp; mov bp,sp; mov ax,[bp+4]; add ax,3; pop bp; ret
        assertEquals(Arrays.asList(
                "00000100.0+3 w.call 0x108(loc)",
                "00000103.0+3 w.mov ax,0x4c00",
                "00000106.0+2 w.int 0x21",
                "00000108.0+1 w.push bp",
                "00000109.0+2 w.mov bp,sp",
                "0000010b.0+3 w.mov ax,ss:[bp+0x4]",
                "0000010e.0+3 w.add ax,0x3",
                "00000111.0+1 w.pop bp",
                "00000112.0+1 w.ret"),
                decode16(0xe8, 0x05, 0x00, 0xb8, 0x00, 0x4c, 0xcd, 0x21,
                        0x55, 0x89, 0xe5, 0x8b, 0x46, 0x04, 0x83, 0xc0, 0x03, 0x5d, 0xc3));
        // push ebp; mov ebp,esp; mov eax,[ebp+8]; add eax,[ebp+0xc]; pop ebp; ret
        assertEquals(Arrays.asList(
                "08048054.0+1 l.push ebp",
                "08048055.0+2 l.mov ebp,esp",
                "08048057.0+3 l.mov eax,ss:[ebp+0x8]",
                "0804805a.0+3 l.add eax,ss:[ebp+0xc]",
                "0804805d.0+1 l.pop ebp",
                "0804805e.0+1 l.ret"),
                decode32(0x55, 0x89, 0xe5, 0x8b, 0x45, 0x08, 0x03, 0x45, 0x0c, 0x5d, 0xc3));
    }

    /**
     * bne's 8-bit displacement 0xf6 (-10) counts from 0x1062, after the opcode word, giving
     * 0x1058; link.w's -8 prints as the 32-bit value $fffffff8.
     */
    @Test
    public void decodesSmallM68kRoutine() throws IOException {
        // link.w a6,#-8; move.l 8(a6),d0; add.l 12(a6),d0; bne back; movem.l d2-d7/a2,-(a7); unlk a6; rts
        assertEquals(Arrays.asList(
                "00001054.0+4 link.w a6,#$fffffff8",
                "00001058.0+4 move.l $8(a6),d0",
                "0000105c.0+4 add.l $c(a6),d0",
                "00001060.0+2 bne $1058(loc)",
                "00001062.0+4 movem.l d2-d7/a2,-(a7)",
                "00001066.0+2 unlk a6",
                "00001068.0+2 rts"),
                decode(elf68k(0x4e, 0x56, 0xff, 0xf8, 0x20, 0x2e, 0x00, 0x08, 0xd0, 0xae, 0x00, 0x0c, 0x66, 0xf6,
                        0x48, 0xe7, 0x3f, 0x20, 0x4e, 0x5e, 0x4e, 0x75), 0x1054, 22, 0x1054L));
    }

    /**
     * The pc-relative lea takes its base from the extension word's address, 0x1056 + 0xfaa =
     * 0x2000; the second lea's 16-bit displacement 0xff50 prints as $-b0, and the andi immediate
     * is widened to 32 bits.
     */
    @Test
    public void decodesM68020FullExtensionWordsIllegalAndSr() throws IOException {
        // lea (0x2000,pc),a5; lea (-0xb0,a4,d0.l),a0; andi.w #$f8ff,sr; illegal; rts
        assertEquals(Arrays.asList(
                "00001054.0+8 lea $2000(loc),a5",
                "0000105c.0+6 lea $-b0(a4,d0.l),a0",
                "00001062.0+4 andi.w #$fffff8ff,sr",
                "00001066.0+2 illegal",
                "00001068.0+2 rts"),
                decode(elf68k(0x4b, 0xfb, 0x01, 0x70, 0x00, 0x00, 0x0f, 0xaa, 0x41, 0xf4, 0x09, 0x20, 0xff, 0x50,
                        0x02, 0x7c, 0xf8, 0xff, 0x4a, 0xfc, 0x4e, 0x75), 0x1054, 22, 0x1054L));
    }

    @Test
    public void prefixesSetSizesSegmentsRepeatAndLock() throws IOException {
        // Each prefix byte counts in the line's length: f2 26 af is one three-byte repne scasw.
        assertEquals(Arrays.asList(
                "00000100.0+2 l.push eax",                     // 66: 32-bit operand in 16-bit code
                "00000102.0+3 w.mov ax,ds:[eax]",              // 67: 32-bit addressing
                "00000105.0+3 w.mov dx,es:[di]",               // segment override
                "00000108.0+2 w.repe movsb addr16",            // rep string operation
                "0000010a.0+3 w.repne es:scasw addr16",
                "0000010d.0+4 w.lock add ds:[bx],0x1",
                "00000111.0+1 w.ret"),
                decode16(0x66, 0x50, 0x67, 0x8b, 0x00, 0x26, 0x8b, 0x15, 0xf3, 0xa4, 0xf2, 0x26, 0xaf,
                        0xf0, 0x83, 0x07, 0x01, 0xc3));
        // In 32-bit code 0x66 narrows the operand: 66 50 is push ax and 66 99 prints w.cwd against
        // l.cwd for the bare 99; the locked bts with an 8-bit immediate spans five bytes.
        assertEquals(Arrays.asList(
                "08048054.0+2 w.push ax",
                "08048056.0+1 l.cwd",
                "08048057.0+2 w.cwd",
                "08048059.0+5 l.lock bts ds:[ebx],0x3",
                "0804805e.0+2 l.repe stosd addr32",
                "08048060.0+1 l.ret"),
                decode32(0x66, 0x50, 0x99, 0x66, 0x99, 0xf0, 0x0f, 0xba, 0x2b, 0x03, 0xf3, 0xab, 0xc3));
    }

    @Test
    public void modrmAndSibForms() throws IOException {
        // 16-bit ModRM: bp with a zero 8-bit displacement (8b 46 00) prints as [bp], mod 00 with
        // r/m 110 is a plain 16-bit address, and the displacement 0xfff0 prints as -0x10.
        assertEquals(Arrays.asList(
                "00000100.0+3 b.mov al,ds:[bx+si+0x3]",
                "00000103.0+3 w.mov ax,ss:[bp]",
                "00000106.0+4 w.mov ds:[0x200],cx",
                "0000010a.0+4 w.mov si,ds:[bx+di-0x10]",
                "0000010e.0+4 w.lea ax,ss:[bp+si+0x1234]",
                "00000112.0+1 w.ret"),
                decode16(0x8a, 0x40, 0x03, 0x8b, 0x46, 0x00, 0x89, 0x0e, 0x00, 0x02,
                        0x8b, 0xb1, 0xf0, 0xff, 0x8d, 0x82, 0x34, 0x12, 0xc3));
        // SIB index 100 means no index, so [esp+0x4]; base 101 with mod 00 means a bare 32-bit
        // displacement, as in the cs: jump table at 0x8048070; these code addresses print with
        // (loc).
        assertEquals(Arrays.asList(
                "08048054.0+4 l.lea edx,ds:[eax+ecx*4+0x10]",
                "08048058.0+4 l.mov ss:[esp+0x4],eax",
                "0804805c.0+3 l.mov ecx,ss:[ebp-0x4]",
                "0804805f.0+4 l.movzx.b eax,ds:[ebx+esi]",
                "08048063.0+6 l.mov ebx,ds:[0x8048054(loc)]",
                "08048069.0+8 l.jmp cs:[0x8048070(loc)+eax*4]"),
                decode32(0x8d, 0x54, 0x88, 0x10, 0x89, 0x44, 0x24, 0x04, 0x8b, 0x4d, 0xfc,
                        0x0f, 0xb6, 0x04, 0x33, 0x8b, 0x1d, 0x54, 0x80, 0x04, 0x08,
                        0x2e, 0xff, 0x24, 0x85, 0x70, 0x80, 0x04, 0x08));
    }

    @Test
    public void relativeTargetsAreFollowed() throws IOException {
        // jz, jmp over one byte that the jz reaches, loop back, near jl, ret
        List<String> lines = decode16(0x74, 0x02, 0xeb, 0x01, 0xcc, 0x90, 0xe2, 0xfa, 0x0f, 0x8c, 0x00, 0x00, 0xc3);
        // Each target is the next instruction's address plus the signed displacement: jz 02 at
        // 0x100 goes to 0x104, loop fa (-6) at 0x106 goes to 0x102, and the near jl with
        // displacement 0 lands on the following ret.
        assertEquals(Arrays.asList(
                "00000100.0+2 w.jz 0x104(loc)",
                "00000102.0+2 w.jmp 0x105(loc)",
                "00000104.0+1 w.int 0x3",
                "00000105.0+1 w.nop",
                "00000106.0+2 w.loop 0x102(loc)",
                "00000108.0+4 w.jl 0x10c(loc)",
                "0000010c.0+1 w.ret"),
                lines);
        // The call's displacement 1 from 0x8048059 gives 0x804805a; jmp fd (-3) from 0x804805c
        // goes back to the ret at 0x8048059.
        assertEquals(Arrays.asList(
                "08048054.0+5 l.call 0x804805a(loc)",
                "08048059.0+1 l.ret",
                "0804805a.0+2 l.jmp 0x8048059(loc)"),
                decode32(0xe8, 0x01, 0x00, 0x00, 0x00, 0xc3, 0xeb, 0xfd));
    }

    /**
     * The two bytes after ret are never reached and form one data line; from the second start the
     * nop decodes, but ff ff does not, so it and the trailing 0x90 form one 3-byte data line.
     */
    @Test
    public void undecodableAndUnreachedBytesBecomeData() throws IOException {
        // ret, then bytes nobody reaches; from a second start an invalid opcode (ff ff)
        List<String> lines = decode(com(0xc3, 0x12, 0x34, 0x90, 0xff, 0xff, 0x90), 0x100, 7, 0x100L, 0x103L);
        // In the second case mov ax,imm16 needs three bytes and the range holds only two, so both
        // bytes become data.
        assertEquals(Arrays.asList(
                "00000100.0+1 w.ret",
                "00000101.0+2 data",
                "00000103.0+1 w.nop",
                "00000104.0+3 data"),
                lines);
        // an instruction may not run past the end of its code range
        assertEquals(Arrays.asList("00000100.0+2 data"), decode(com(0xb8, 0x00, 0x4c), 0x100, 2, 0x100L));
    }
}
