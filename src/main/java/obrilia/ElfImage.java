/*
 * Reads a 32-bit ELF file through a read-only memory map and flattens it into one zero-filled
 * buffer spanning the lowest to the highest loaded address, served by a BinaryReader whose base is
 * that lowest address. parseImage walks the program and section headers twice: first to find that
 * range, then to copy bytes and record Sections, symbols and function labels in the inherited
 * collections. It also sets machine, so isM68k, getFormatName and createView answer meaningfully
 * only after parseImage has run.
 */
package obrilia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * ELF32 image (executable or object): the allocated sections (or, without section headers, the
 * loadable segments) become Sections, named functions and objects of the symbol table become
 * symbols, and e_entry the entry. m68k (big-endian) goes to M68kAsmParser, i386 to OpBuilder.
 */
public class ElfImage extends BinaryImage {
  private static final Logger LOG = Logger.forClass(ElfImage.class);

  public static final int EM_386 = 3;
  public static final int EM_68K = 4;

  private static final int SHF_WRITE = 0x1;
  private static final int SHF_ALLOC = 0x2;
  private static final int SHF_EXECINSTR = 0x4;
  private static final int SHT_SYMTAB = 2;
  private static final int SHT_NOBITS = 8;
  private static final int PT_LOAD = 1;

  private int machine;

  public ElfImage(File file) throws IOException {
    super(file);
  }

  @Override
  public BinaryReader parseImage(FileInputStream fi) throws IOException {
    ProfileSection perf = Progress.getFactory().createTracker("read image", 1);
    FileChannel channel = fi.getChannel();
    MappedByteBuffer mim = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());

    // Byte 4 of the ELF identification is the file class; 1 marks the 32-bit layout whose header
    // offsets are read below.
    if (mim.get(4) != 1) {
      throw new RuntimeException("Only 32-bit ELF files are supported");
    }
    ByteOrder order = mim.get(5) == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    // The byte order must be set before any multi-byte read, since every later getShort and getInt
    // depends on it.
    mim.order(order);

    machine = mim.getShort(18) & 0xffff;
    if (machine != EM_386 && machine != EM_68K) {
      throw new RuntimeException("Unsupported ELF machine " + machine);
    }
    int e_entry = mim.getInt(24);
    int e_phoff = mim.getInt(28);
    int e_shoff = mim.getInt(32);
    int e_phentsize = mim.getShort(42) & 0xffff;
    int e_phnum = mim.getShort(44) & 0xffff;
    int e_shentsize = mim.getShort(46) & 0xffff;
    int e_shnum = mim.getShort(48) & 0xffff;
    int e_shstrndx = mim.getShort(50) & 0xffff;
    // A zero section-header offset means there is no section table; forcing the count to zero
    // skips every section loop and turns on the segment fallback further down.
    if (e_shoff == 0) {
      e_shnum = 0;
    }

    // address range covered by the loadable segments and the allocated sections
    long low = Long.MAX_VALUE;
    long high = 0;
    // Example: one PT_LOAD at 0x8048000 with memsz 0x1000 plus an allocated section at 0x8049000
    // of size 0x200 give low 0x8048000 and high 0x8049200, so the buffer holds 0x1200 bytes.
    for (int i = 0; i < e_phnum; i++) {
      int ph = e_phoff + i * e_phentsize;
      if (mim.getInt(ph) != PT_LOAD) continue;
      long vaddr = mim.getInt(ph + 8) & 0xffffffffL;
      long memsz = mim.getInt(ph + 20) & 0xffffffffL;
      low = Math.min(low, vaddr);
      high = Math.max(high, vaddr + memsz);
    }
    for (int i = 0; i < e_shnum; i++) {
      int sh = e_shoff + i * e_shentsize;
      if ((mim.getInt(sh + 8) & SHF_ALLOC) == 0) continue;
      long addr = mim.getInt(sh + 12) & 0xffffffffL;
      long size = mim.getInt(sh + 20) & 0xffffffffL;
      low = Math.min(low, addr);
      high = Math.max(high, addr + size);
    }
    // With neither loadable segments nor allocated sections, resetting low yields an empty buffer
    // based at zero.
    if (low == Long.MAX_VALUE) {
      low = 0;
    }
    if (high - low > Integer.MAX_VALUE) {
      throw new RuntimeException("ELF image too large");
    }
    ByteBuffer objBuf = ByteBuffer.allocate((int) (high - low));
    objBuf.order(order);

    // contents: the loadable segments, or the allocated sections when there are none
    boolean loaded = false;
    for (int i = 0; i < e_phnum; i++) {
      int ph = e_phoff + i * e_phentsize;
      if (mim.getInt(ph) != PT_LOAD) continue;
      // Copies p_filesz bytes from p_offset to the segment's place in the buffer; the rest of
      // p_memsz stays zero because ByteBuffer.allocate zero-fills.
      copy(mim, objBuf, mim.getInt(ph + 4), (int) ((mim.getInt(ph + 8) & 0xffffffffL) - low), mim.getInt(ph + 16));
      loaded = true;
    }

    // File offset of the section-name string table, or -1 when e_shstrndx is out of range, in
    // which case every section is named "sec" plus its index.
    int strtabOffset = e_shnum > e_shstrndx ? mim.getInt(e_shoff + e_shstrndx * e_shentsize + 16) : -1;
    for (int i = 0; i < e_shnum; i++) {
      int sh = e_shoff + i * e_shentsize;
      int flags = mim.getInt(sh + 8);
      if ((flags & SHF_ALLOC) == 0) continue;
      int type = mim.getInt(sh + 4);
      long addr = mim.getInt(sh + 12) & 0xffffffffL;
      int offset = mim.getInt(sh + 16);
      int size = mim.getInt(sh + 20);
      if (size == 0) continue;
      // Section bytes are copied only when no segment was loaded, as in object files; SHT_NOBITS
      // sections have no bytes in the file and stay zero.
      if (!loaded && type != SHT_NOBITS) {
        copy(mim, objBuf, offset, (int) (addr - low), size);
      }
      String name = strtabOffset >= 0 ? readString(mim, strtabOffset + mim.getInt(sh)) : "";
      // Executable sections are TEXT, SHT_NOBITS ones BSS and all others DATA; the last Section
      // argument is true when the write flag is clear.
      SectionType kind = (flags & SHF_EXECINSTR) != 0 ? SectionType.TEXT
          : type == SHT_NOBITS ? SectionType.BSS : SectionType.DATA;
      segments.add(new Section(kind, name.length() == 0 ? "sec" + i : name, AddressFactory.ofAddress(addr), size,
          (flags & SHF_WRITE) == 0));
    }
    // Each PT_LOAD becomes a section here: p_flags bit 1 (execute) selects TEXT, the last argument
    // is true when bit 2 (write) is clear, and the size is p_memsz.
    if (e_shnum == 0) {
      for (int i = 0; i < e_phnum; i++) {
        int ph = e_phoff + i * e_phentsize;
        if (mim.getInt(ph) != PT_LOAD) continue;
        int pflags = mim.getInt(ph + 24);
        segments.add(new Section((pflags & 1) != 0 ? SectionType.TEXT : SectionType.DATA, "seg" + i,
            AddressFactory.ofAddress(mim.getInt(ph + 8) & 0xffffffffL), mim.getInt(ph + 20), (pflags & 2) == 0));
      }
    }

    // symbols
    for (int i = 0; i < e_shnum; i++) {
      int sh = e_shoff + i * e_shentsize;
      if (mim.getInt(sh + 4) != SHT_SYMTAB) continue;
      int symOffset = mim.getInt(sh + 16);
      int symSize = mim.getInt(sh + 20);
      int link = mim.getInt(sh + 24);
      // sh_link names this symbol table's string table, whose file offset resolves the symbol
      // names.
      int names = mim.getInt(e_shoff + link * e_shentsize + 16);
      // ELF32 symbol entries are 16 bytes; starting at 16 skips entry 0, which the format reserves
      // as the null symbol.
      for (int s = 16; s + 16 <= symSize; s += 16) {
        int sym = symOffset + s;
        int info = mim.get(sym + 12) & 0xf;
        int shndx = mim.getShort(sym + 14) & 0xffff;
        // Keeps only objects (type 1) and functions (type 2) defined in a real section; index 0
        // means undefined and 0xff00 and above are reserved indexes such as absolute or common.
        if ((info != 1 && info != 2) || shndx == 0 || shndx >= 0xff00) continue;
        String name = readString(mim, names + mim.getInt(sym));
        if (name.length() == 0 || !AsmOwner.isValidName(name)) continue;
        Address address = AddressFactory.ofAddress(mim.getInt(sym + 4) & 0xffffffffL);
        symbols.add(new AsmOwner(address, name, info == 2 ? SymbolKind.FUNCTION : SymbolKind.GLOBAL, SymbolScope.BINARY));
        if (info == 2) {
          labels.add(address);
        }
      }
    }
    entryPoint = e_entry;
    LOG.info(String.format("ELF: machine %d, %d sections, entry 0x%08x, %d symbols", machine, segments.size(), e_entry, symbols.size()));

    // Rewinds the position the copies moved, so the reader sees the buffer from its start; the
    // contents are untouched.
    objBuf.clear();
    BinaryReader binaryReader = new BinaryReader(objBuf, (int) low);
    perf.advance(1);
    perf.finish();
    return binaryReader;
  }

  private static void copy(MappedByteBuffer mim, ByteBuffer objBuf, int fileOffset, int imageOffset, int length) {
    if (length <= 0) return;
    // Both ranges must lie inside their buffers; a header pointing outside the file fails here
    // instead of with a buffer exception.
    if (fileOffset < 0 || imageOffset < 0 || fileOffset + length > mim.capacity() || imageOffset + length > objBuf.capacity()) {
      throw new RuntimeException("Invalid ELF segment at file offset " + fileOffset);
    }
    mim.clear();
    mim.position(fileOffset);
    mim.limit(fileOffset + length);
    objBuf.position(imageOffset);
    objBuf.put(mim.slice());
    // Absolute get(int) checks against the limit, so the slice's limit is undone; otherwise later
    // header reads past fileOffset + length would throw.
    mim.clear();
  }

  private static String readString(MappedByteBuffer mim, int offset) {
    StringBuilder sb = new StringBuilder();
    // Stops at the NUL terminator or at the end of the mapping, taking each byte as one Latin-1
    // character.
    for (int p = offset; p < mim.capacity() && mim.get(p) != 0; p++) {
      sb.append((char) (mim.get(p) & 0xff));
    }
    return sb.toString();
  }

  public int getMachine() {
    return machine;
  }

  public boolean isM68k() {
    return machine == EM_68K;
  }

  @Override
  public CodeMap createRelocator() {
    return new ImageCodeMap(getImage(), relocations, OperandSize.Long);
  }

  @Override
  public String getFormatName() {
    return isM68k() ? "ELF (m68k)" : "ELF (i386)";
  }

  @Override
  public MethodEmitter createView(AsmProgram program,
                                  Context ctx,
                                  BuiltinRegistry builtins) {
    if (isM68k()) {
      return new M68kAsmParser(program, ctx, builtins);
    }
    return new OpBuilder(program, ctx, builtins, OperandSize.Long);
  }

  @Override
  public List getSegments() {
    return segments;
  }

  @Override
  public List getSymbols() {
    return symbols;
  }

  @Override
  public Address getEntryAddress() {
    // The entry is stored as int; masking gives its unsigned value, so addresses at or above
    // 0x80000000 stay positive.
    return AddressFactory.ofAddress(entryPoint & 0xffffffffL);
  }

  @Override
  public OperandSize getDefaultAddressType() {
    return OperandSize.Long;
  }

  @Override
  public OperandSize getAddressWidth() {
    return OperandSize.Long;
  }

  @Override
  public Set getLabels() {
    return labels;
  }

  @Override
  public boolean hasOption(String option) {
    return false;
  }

  @Override
  public List getImports() {
    return new ArrayList();
  }
}
