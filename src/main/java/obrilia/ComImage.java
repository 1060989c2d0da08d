/*
 * Loads a headerless COM file: the whole file becomes one text section at address 0x100, and
 * execution also starts there. parseImage copies the file into a buffer 0x100 bytes longer than
 * the file, starting at offset 0x100. A buffer offset therefore equals its address, and the first
 * 0x100 bytes stay zero. Addresses are 16-bit, and no relocations, symbols, labels or imports are
 * recorded.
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

public class ComImage extends BinaryImage {

  private final OperandSize addressWidth;

  public ComImage(File file) throws IOException {
    super(file);
    this.addressWidth = OperandSize.Word;
  }

  @Override
  public BinaryReader parseImage(FileInputStream fi) throws IOException {
    ProfileSection perf = Progress.getFactory().createTracker("read image", 1);
    FileChannel channel = fi.getChannel();
    MappedByteBuffer mim = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
    mim.order(ByteOrder.LITTLE_ENDIAN);

    entryPoint = 0x100;
    final int fileSize = (int) channel.size();

    segments.add(new Section(SectionType.TEXT, "mainSection", AddressFactory.ofAddress(256L), fileSize, false));

    // Example: a 1000-byte file gives a 1256-byte buffer that holds the file at offsets 256 to
    // 1255.
    ByteBuffer objBuf = ByteBuffer.allocate(0x100 + fileSize);
    objBuf.order(ByteOrder.LITTLE_ENDIAN);

    // clear sets the mapping's position to 0 and its limit to its capacity, so put copies every
    // byte of the file.
    mim.clear();
    objBuf.position(0x100);
    objBuf.put(mim);
    // put left the target positioned at its end; this rewinds it to offset 0 with the full
    // capacity as limit.
    objBuf.clear();

    BinaryReader binaryReader = new BinaryReader(objBuf, 0);
    perf.advance(1);
    perf.finish();
    return binaryReader;
  }

  @Override
  public CodeMap createRelocator() {
    // No loader step adds to relocations for a COM image, so the code map receives an empty map.
    return new ImageCodeMap(getImage(), relocations, addressWidth);
  }

  @Override
  public String getFormatName() {
    return "MS-DOS COM";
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
    return OperandSize.Word;
  }

  @Override
  public OperandSize getAddressWidth() {
    return addressWidth;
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
