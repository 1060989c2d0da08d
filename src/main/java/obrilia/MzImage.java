/*
 * Loads an MZ executable as a single code section starting at address 0. The header is read field
 * by field from offset 0, and the entry point is computed from the initial CS and IP. Everything
 * after the header paragraphs is copied into a buffer, so buffer offset 0 is the first byte after
 * the header. Code maps and method emitters use 16-bit Word addresses.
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
import java.util.TreeSet;

public class MzImage extends BinaryImage {
  private static final Logger LOG = Logger.forClass(MzImage.class);

  private final OperandSize addressWidth;

  public MzImage(File file) throws IOException {
    super(file);
    this.addressWidth = OperandSize.Word;
  }

  @Override
  public BinaryReader parseImage(FileInputStream fi) throws IOException {
    FileChannel channel = fi.getChannel();
    MappedByteBuffer mim = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
    mim.order(ByteOrder.LITTLE_ENDIAN);

    // parse header
    short e_magic = mim.getShort();         // 00: "MZ"
    short e_cblp = mim.getShort();          // 02: Number of bytes in last page of exe (may be 0 for 512)
    short e_cp = mim.getShort();            // 04: Number of 512 byte pages with this load module
    short e_crlc = mim.getShort();          // 06: Number of relocation items
    short e_cparhdr = mim.getShort();       // 08: Header size in 16 byte chunks
    short e_minald = mim.getShort();        // 0a: Minimum additional paragraphs
    short e_maxald = mim.getShort();        // 0c: Maximum additional paragraphs
    short e_ss = mim.getShort();            // 0e: Initial stack segment
    short e_sp = mim.getShort();            // 10: Initial stack pointer
    short e_csum = mim.getShort();          // 12: Checksum (ignored)
    short e_ip = mim.getShort();            // 14: Initial IP of executable
    short e_cs = mim.getShort();            // 16: Initial CS (relative to load segment)
    short e_lfrlc = mim.getShort();         // 18: Offset in file of relocation table
    short e_ovno = mim.getShort();          // 1a: Overlay number

    int e_relOffset = e_lfrlc;
    int e_lfanew = mim.position();
    int e_headerOff = 16 * e_cparhdr;
    int ip = 16 * e_cparhdr + e_cs * 16 + e_ip;

    // The entry point is relative to the image after the header: segment times 16 plus offset.
    // Example: CS 0x0010 and IP 0x0020 give 0x120.
    this.entryPoint = e_cs * 16 + e_ip;
    int dataLen = (e_cblp == 0 ? ((e_cp)*0x200) : ((e_cp-1)*0x200 + e_cblp));

    // The MZ signature is checked only when assertions are enabled.
    assert e_magic == 0x5a4d;

    for (int i = 0; i < e_crlc; i++) {
      int reloPos = e_relOffset + 4 * i;
      short srcOff = mim.getShort(reloPos);
      short segOff = mim.getShort(reloPos + 2);
    }

    // The header size is a signed 16-bit count of 16-byte paragraphs, so it is range-checked
    // before it sizes the buffer. Example: 0x20 paragraphs make a 512-byte header.
    if (e_headerOff < 0 || e_headerOff > channel.size()) {
      throw new RuntimeException("Invalid header size in MZ header: " + e_headerOff);
    }
    // The buffer holds exactly the bytes after the header, matching the slice copied below.
    ByteBuffer dat = ByteBuffer.allocate((int) (channel.size() - e_headerOff));
    dat.order(ByteOrder.LITTLE_ENDIAN);

    // copy everything as code
    mim.position(e_headerOff);
    dat.put(mim.slice());

    // dat.array().length equals the file size minus the header, so the section covers every copied
    // byte.
    segments.add(new Section(SectionType.TEXT, "code", AddressFactory.ofAddress(0L), dat.array().length, false));

    return new BinaryReader(dat);
  }

  @Override
  public CodeMap createRelocator() {
    // No loader step adds to relocations for an MZ image, so the code map receives no fixups.
    return new ImageCodeMap(getImage(), relocations, addressWidth);
  }

  @Override
  public String getFormatName() {
    return "MZ (MS-DOS)";
  }

  @Override
  public MethodEmitter createView(AsmProgram program,
                                  Context ctx,
                                  BuiltinRegistry builtins) {
    return new OpBuilder(program, ctx, builtins, addressWidth);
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
    return AddressFactory.ofAddress(entryPoint);
  }

  @Override
  public OperandSize getDefaultAddressType() {
    return OperandSize.Long;
  }

  @Override
  public OperandSize getAddressWidth() {
    return addressWidth;
  }

  /**
   * Each call returns a fresh, empty sorted set.
   */
  @Override
  public Set getLabels() {
    return new TreeSet();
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
