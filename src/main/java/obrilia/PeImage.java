/*
 * Loads a 32-bit i386 PE file into a zero-filled little-endian buffer indexed by relative virtual
 * address. parseImage first checks the signature, machine and magic. It then sizes the buffer from
 * SizeOfImage and the section table and copies the headers and each section's raw data. Finally it
 * walks the base relocation directory inside that buffer, so the relocation data must already be
 * copied in. The reader is told the image base, so buffer index 0 stands for that address.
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
 * 32-bit PE image: the headers and sections are mapped at the image base, the entry is the
 * optional header's entry point and the HIGHLOW base relocations become relocations and labels.
 */
public class PeImage extends BinaryImage {
  private static final Logger LOG = Logger.forClass(PeImage.class);

  private final OperandSize addressWidth;

  public PeImage(File file) throws IOException {
    super(file);
    this.addressWidth = OperandSize.Long;
  }

  @Override
  public BinaryReader parseImage(FileInputStream fi) throws IOException {
    ProfileSection perf = Progress.getFactory().createTracker("read image", 1);
    FileChannel channel = fi.getChannel();
    MappedByteBuffer mim = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
    mim.order(ByteOrder.LITTLE_ENDIAN);

    // The header offset comes from 0x3C; the COFF header follows the 4-byte signature.
    int e_lfanew = mim.getInt(0x3C);
    if (mim.getInt(e_lfanew) != 0x00004550) {
      throw new RuntimeException("No PE signature at offset " + e_lfanew);
    }

    // COFF file header
    int coff = e_lfanew + 4;
    // The COFF fields read are the machine word at +0, the section count at +2 and the optional
    // header size at +16; the optional header starts 20 bytes in.
    int pe_machine = mim.getShort(coff) & 0xffff;
    int pe_numSections = mim.getShort(coff + 2) & 0xffff;
    int pe_optHeaderSize = mim.getShort(coff + 16) & 0xffff;

    // optional header (PE32)
    int opt = coff + 20;
    int pe_magic = mim.getShort(opt) & 0xffff;
    // Anything other than a PE32 optional header for the i386 machine value is rejected with the
    // values that were found.
    if (pe_magic != 0x10b || pe_machine != 0x14c) {
      throw new RuntimeException(String.format("Not a 32-bit i386 PE file: magic=0x%x machine=0x%x", pe_magic, pe_machine));
    }
    // Optional header offsets used: entry RVA +16, image base +28, image size +56, headers size
    // +60, directory count +92. Directories start at +96 and are 8 bytes each, RVA then size.
    int pe_entryRva = mim.getInt(opt + 16);
    int pe_imageBase = mim.getInt(opt + 28);
    int pe_imageSize = mim.getInt(opt + 56);
    int pe_headersSize = mim.getInt(opt + 60);
    int pe_numDirectories = mim.getInt(opt + 92);
    int pe_relocRva = 0;
    int pe_relocSize = 0;
    // Directory index 5, read as base relocations, exists only when more than five directories are
    // declared; otherwise relocation handling is skipped.
    if (pe_numDirectories > 5) {
      pe_relocRva = mim.getInt(opt + 96 + 5 * 8);
      pe_relocSize = mim.getInt(opt + 96 + 5 * 8 + 4);
    }

    if (pe_imageSize <= 0 || pe_headersSize < 0 || pe_headersSize > channel.size()) {
      throw new RuntimeException("Invalid image size in PE header: " + pe_imageSize);
    }

    // section table
    int sectionTable = opt + pe_optHeaderSize;
    // The buffer grows past SizeOfImage when a section reaches further: image size 0x3000 and a
    // section at 0x3000 of size 0x200 give 0x3200.
    int dataLen = pe_imageSize;
    for (int i = 0; i < pe_numSections; i++) {
      int sh = sectionTable + 40 * i;
      int virtualSize = mim.getInt(sh + 8);
      int virtualAddress = mim.getInt(sh + 12);
      int rawSize = mim.getInt(sh + 16);
      dataLen = Math.max(dataLen, virtualAddress + Math.max(virtualSize, rawSize));
    }

    ByteBuffer objBuf = ByteBuffer.allocate(dataLen);
    objBuf.order(ByteOrder.LITTLE_ENDIAN);

    // the headers are mapped too
    mim.clear();
    // Headers are copied to offset 0 and capped at the buffer length.
    mim.limit(Math.min(pe_headersSize, dataLen));
    objBuf.put(mim.slice());
    mim.clear();

    for (int i = 0; i < pe_numSections; i++) {
      int sh = sectionTable + 40 * i;
      byte[] nameBytes = new byte[8];
      mim.position(sh);
      mim.get(nameBytes);
      int nameLen = 0;
      while (nameLen < 8 && nameBytes[nameLen] != 0) nameLen++;
      String name = new String(nameBytes, 0, nameLen, "ISO-8859-1");
      int virtualSize = mim.getInt(sh + 8);
      int virtualAddress = mim.getInt(sh + 12);
      int rawSize = mim.getInt(sh + 16);
      int rawOffset = mim.getInt(sh + 20);
      int characteristics = mim.getInt(sh + 36);

      // Bytes between the raw size and the virtual size are not copied and stay zero, because
      // ByteBuffer.allocate zero-fills. That covers the uninitialised tail of a section.
      int size = virtualSize != 0 ? virtualSize : rawSize;
      int copy = Math.min(rawSize, size);
      if (rawOffset > 0 && copy > 0) {
        // Raw data that runs past the end of the file is cut at the end of the file.
        if (rawOffset + copy > channel.size()) {
          copy = (int) (channel.size() - rawOffset);
        }
        mim.clear();
        mim.position(rawOffset);
        mim.limit(rawOffset + copy);
        objBuf.position(virtualAddress);
        objBuf.put(mim.slice());
        mim.clear();
      }

      SectionType kind;
      // Flag 0x20 or 0x20000000 makes a TEXT section, otherwise 0x80 makes BSS and anything else
      // is DATA. readOnly is true when bit 0x80000000 is clear.
      if ((characteristics & 0x20) != 0 || (characteristics & 0x20000000) != 0) {
        kind = SectionType.TEXT;
      } else if ((characteristics & 0x80) != 0) {
        kind = SectionType.BSS;
      } else {
        kind = SectionType.DATA;
      }
      boolean readOnly = (characteristics & 0x80000000) == 0;
      // Sections with an empty name are called sec1, sec2 and so on by position.
      segments.add(new Section(kind, name.length() == 0 ? "sec" + (i + 1) : name,
          AddressFactory.ofAddress(pe_imageBase + virtualAddress), size, readOnly));
    }
    entryPoint = pe_imageBase + pe_entryRva;

    // base relocations: blocks of (page rva, block size) followed by 16-bit entries
    if (pe_relocRva != 0 && pe_relocSize > 0) {
      int pos = pe_relocRva;
      // Blocks are read from objBuf at their RVA, and the end is capped to the buffer.
      int end = Math.min(pe_relocRva + pe_relocSize, dataLen);
      while (pos + 8 <= end) {
        int pageRva = objBuf.getInt(pos);
        int blockSize = objBuf.getInt(pos + 4);
        // A block size under 8 would not move pos forward, so the walk stops.
        if (blockSize < 8) {
          break;
        }
        // Each entry has a type in its top 4 bits and a page offset in its low 12 bits: entry
        // 0x3012 in page 0x1000 gives type 3 and RVA 0x1012.
        for (int e = pos + 8; e + 2 <= pos + blockSize && e + 2 <= end; e += 2) {
          int entry = objBuf.getShort(e) & 0xffff;
          int type = entry >>> 12;
          int rva = pageRva + (entry & 0xfff);
          // Only type 3 entries are used; other types, including type 0 padding, are skipped.
          if (type == 3 && rva >= 0 && rva + 4 <= dataLen) { // IMAGE_REL_BASED_HIGHLOW
            int target = objBuf.getInt(rva);
            // The relocation is keyed by absolute address, image base plus RVA. The 32-bit value
            // stored there is taken as an absolute target address and labelled.
            relocations.put(new RelocationTarget(pe_imageBase + rva, OperandSize.Long), false);
            labels.add(AddressFactory.ofAddress(target));
          }
        }
        pos += blockSize;
      }
    }
    LOG.info(String.format("PE: %d sections, entry 0x%08x, %d relocations", pe_numSections, entryPoint, relocations.size()));

    objBuf.clear();
    // Passing the image base makes buffer offsets line up with the absolute addresses used for
    // sections, entry and labels.
    BinaryReader binaryReader = new BinaryReader(objBuf, pe_imageBase);
    perf.advance(1);
    perf.finish();
    return binaryReader;
  }

  @Override
  public CodeMap createRelocator() {
    return new ImageCodeMap(getImage(), relocations, addressWidth);
  }

  @Override
  public String getFormatName() {
    return "PE (Portable Executable)";
  }

  @Override
  public MethodEmitter createView(AsmProgram program,
                                  Context ctx,
                                  BuiltinRegistry builtins) {
    return new OpBuilder(program, ctx, builtins, this.addressWidth);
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
