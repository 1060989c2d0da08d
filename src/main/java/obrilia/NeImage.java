/*
 * Turns an NE file into one little-endian buffer for a BinaryReader. parseImage reads the NE
 * header, copies each segment's file data into its own slot, adds a Section per segment and sets
 * the entry point. It then walks each segment's relocation records, patching the copied bytes and
 * filling the inherited relocations and labels. readEntryTable runs before that walk so that
 * records aimed at an entry ordinal can find a segment and offset. The other overrides hand out
 * those fields or fixed answers.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 16-bit segmented NE image. Segment n is loaded at 0x10000 * n and its selector is written as
 * 0x1000 * n, so seg * 16 + offset gives the address as in the real-mode images. Internal
 * relocations are applied to the loaded bytes and become relocations and labels.
 */
public class NeImage extends BinaryImage {
  private static final Logger LOG = Logger.forClass(NeImage.class);

  /**
   * One 64 KiB slot per segment, the whole range of a 16-bit offset; slot 0 stays unused because
   * segments are numbered from 1.
   */
  private static final int SEGMENT_SPACING = 0x10000;

  /**
   * Word width is passed both to the relocator and to OpBuilder.
   */
  private final OperandSize addressWidth;

  public NeImage(File file) throws IOException {
    super(file);
    this.addressWidth = OperandSize.Word;
  }

  @Override
  public BinaryReader parseImage(FileInputStream fi) throws IOException {
    ProfileSection perf = Progress.getFactory().createTracker("read image", 1);
    FileChannel channel = fi.getChannel();
    MappedByteBuffer mim = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
    mim.order(ByteOrder.LITTLE_ENDIAN);

    // The NE header offset comes from the word at 0x3C, and every header field below is read
    // relative to it.
    int ne = mim.getInt(0x3C);
    if (mim.getShort(ne) != 0x454e) {
      throw new RuntimeException("No NE signature at offset " + ne);
    }
    // Header fields are unsigned; the 0xffff mask turns a raw short 0x8000 into 32768 rather than
    // -32768.
    int ne_entryTblOffset = mim.getShort(ne + 0x04) & 0xffff;
    int ne_entryTblLength = mim.getShort(ne + 0x06) & 0xffff;
    int ne_ip = mim.getShort(ne + 0x14) & 0xffff;
    int ne_cs = mim.getShort(ne + 0x16) & 0xffff;
    int ne_segmentCount = mim.getShort(ne + 0x1C) & 0xffff;
    int ne_segmentTblOffset = mim.getShort(ne + 0x22) & 0xffff;
    int ne_alignShift = mim.getShort(ne + 0x32) & 0xffff;
    // A zero shift is read as 9, so sector numbers count 512-byte units.
    if (ne_alignShift == 0) {
      ne_alignShift = 9;
    }

    // With 3 segments this allocates 4 * 0x10000 = 0x40000 bytes; the arrays below are also sized
    // count + 1 so that index i means segment i.
    ByteBuffer objBuf = ByteBuffer.allocate((ne_segmentCount + 1) * SEGMENT_SPACING);
    objBuf.order(ByteOrder.LITTLE_ENDIAN);

    int[] dataOffset = new int[ne_segmentCount + 1];
    int[] dataLength = new int[ne_segmentCount + 1];
    int[] flags = new int[ne_segmentCount + 1];
    for (int i = 1; i <= ne_segmentCount; i++) {
      // Segment table entries are 8 bytes each, and segment 1 is the first one.
      int st = ne + ne_segmentTblOffset + 8 * (i - 1);
      int sector = mim.getShort(st) & 0xffff;
      int length = mim.getShort(st + 2) & 0xffff;
      flags[i] = mim.getShort(st + 4) & 0xffff;
      int minAlloc = mim.getShort(st + 6) & 0xffff;
      // A zero length with a nonzero sector stands for a full 64 KiB; a zero minimum allocation is
      // likewise read as 0x10000.
      if (length == 0 && sector != 0) length = 0x10000;
      if (minAlloc == 0) minAlloc = 0x10000;
      // Example: sector 3 with shift 9 gives file offset 3 << 9 = 1536. Sector 0 means the segment
      // has no data in the file, but it still gets a Section sized by minAlloc.
      dataOffset[i] = sector << ne_alignShift;
      dataLength[i] = sector == 0 ? 0 : length;

      if (dataLength[i] > 0) {
        if (dataOffset[i] + dataLength[i] > channel.size()) {
          throw new RuntimeException("Segment " + i + " lies beyond the end of the NE file");
        }
        // The first clear resets position and limit so the slice covers exactly this segment's
        // bytes. The closing clear is needed because the absolute reads below are checked against
        // the limit and would fail past the segment end.
        mim.clear();
        mim.position(dataOffset[i]);
        mim.limit(dataOffset[i] + dataLength[i]);
        objBuf.position(i * SEGMENT_SPACING);
        objBuf.put(mim.slice());
        mim.clear();
      }
      // A clear bit 0 makes the segment code; its Section size is the larger of the file length
      // and the minimum allocation.
      boolean code = (flags[i] & 0x0001) == 0;
      int size = Math.max(dataLength[i], minAlloc);
      segments.add(new Section(code ? SectionType.TEXT : SectionType.DATA, (code ? "code" : "data") + i,
          AddressFactory.ofAddress((long) i * SEGMENT_SPACING), size, code));
    }
    // The entry point uses the load spacing, not the selector value: cs 1 with ip 0x20 gives
    // 0x10020.
    entryPoint = ne_cs * SEGMENT_SPACING + ne_ip;

    Map entries = readEntryTable(mim, ne + ne_entryTblOffset, ne_entryTblLength);

    // relocations follow the data of each segment that has the RELOCINFO flag
    for (int i = 1; i <= ne_segmentCount; i++) {
      // Relocation records sit right after a segment's file data, so a segment without data or
      // without the flag has none to read.
      if ((flags[i] & 0x0100) == 0 || dataLength[i] == 0) {
        continue;
      }
      // The record count is a word that follows the data; each record after it takes 8 bytes.
      int pos = dataOffset[i] + dataLength[i];
      int count = mim.getShort(pos) & 0xffff;
      pos += 2;
      int base = i * SEGMENT_SPACING;
      for (int r = 0; r < count; r++, pos += 8) {
        // Record layout: source type byte, flags byte, source offset word, target segment byte at
        // +4 and target offset word at +6; the byte at +5 is not read.
        int srcType = mim.get(pos) & 0xff;
        int relFlags = mim.get(pos + 1) & 0xff;
        int srcOff = mim.getShort(pos + 2) & 0xffff;
        int targetSeg = mim.get(pos + 4) & 0xff;
        int targetOff = mim.getShort(pos + 6) & 0xffff;

        // Only internal references resolve a target; any other kind leaves seg and off at 0, so
        // the patches write zeros and no label is added.
        boolean internal = (relFlags & 0x03) == 0;
        int seg = 0;
        int off = 0;
        if (internal) {
          // Target segment 0xff means targetOff is an entry ordinal. An ordinal missing from the
          // entry table leaves 0:0.
          if (targetSeg == 0xff) {
            int[] e = (int[]) entries.get(targetOff);
            if (e != null) {
              seg = e[0];
              off = e[1];
            }
          } else {
            seg = targetSeg;
            off = targetOff;
          }
        }
        boolean additive = (relFlags & 0x04) != 0;
        // without the additive flag the patched words form a chain ending in 0xffff
        for (int s = srcOff, guard = 0; s < 0x10000 && guard < 0x10000; guard++) {
          int at = base + s;
          // The bound allows for 4 bytes because a far pointer patch writes two words at at.
          if (at + 4 > objBuf.capacity()) break;
          // The old word is read before patching because the patch overwrites the chain link or
          // the addend.
          int next = objBuf.getShort(at) & 0xffff;
          switch (srcType) {
            case 0: // low byte
              objBuf.put(at, (byte) off);
              break;
            case 2: // segment
              // Segment 2 is written as 0x2000; times 16 that is 0x20000, its load address.
              objBuf.putShort(at, (short) (seg * 0x1000));
              relocations.put(new RelocationTarget(at, OperandSize.Word), false);
              break;
            case 3: // far pointer
              objBuf.putShort(at, (short) off);
              objBuf.putShort(at + 2, (short) (seg * 0x1000));
              relocations.put(new RelocationTarget(at, OperandSize.Long), false);
              break;
            case 5: // offset
              // Additive example: stored word 0x10 and offset 0x100 give 0x110. The short cast
              // wraps sums above 0xffff.
              objBuf.putShort(at, (short) (additive ? next + off : off));
              relocations.put(new RelocationTarget(at, OperandSize.Word), false);
              break;
            // Other source types patch nothing, but they still label the target and follow the
            // chain.
            default:
              break;
          }
          if (internal && seg != 0) {
            labels.add(AddressFactory.ofAddress((long) seg * SEGMENT_SPACING + off));
          }
          // An additive record patches one place only. A chain ends at 0xffff, or at a link that
          // points back to itself.
          if (additive || next == 0xffff || next == s) break;
          s = next;
        }
      }
    }
    LOG.info(String.format("NE: %d segments, entry 0x%08x, %d relocations", ne_segmentCount, entryPoint, relocations.size()));

    // Resetting position and limit lets the reader see the whole buffer from offset 0.
    objBuf.clear();
    BinaryReader binaryReader = new BinaryReader(objBuf);
    perf.advance(1);
    perf.finish();
    return binaryReader;
  }

  /**
   * Entry table: bundles of (count, type) with 3-byte fixed or 6-byte movable entries; gives
   * ordinal -> {segment, offset}.
   */
  private static Map readEntryTable(MappedByteBuffer mim, int start, int length) {
    // Ordinals start at 1 and advance for every entry, including those in empty bundles. Example:
    // a bundle of 2 empty entries and then 1 fixed entry of segment 1 maps ordinal 3 to segment 1.
    Map result = new HashMap();
    int pos = start;
    int end = start + length;
    int ordinal = 1;
    while (pos < end) {
      int count = mim.get(pos) & 0xff;
      // A zero count ends the table even before length bytes have been read.
      if (count == 0) break;
      int type = mim.get(pos + 1) & 0xff;
      pos += 2;
      for (int i = 0; i < count; i++, ordinal++) {
        if (type == 0) {
          // Type 0 bundles hold no entry bytes; they only use up ordinals.
          continue;
        } else if (type == 0xff) {
          // A movable entry is 6 bytes long, with the segment byte at +3 and the offset word at
          // +4.
          result.put(ordinal, new int[]{mim.get(pos + 3) & 0xff, mim.getShort(pos + 4) & 0xffff});
          pos += 6;
        } else {
          // For a fixed entry the bundle type is itself the segment number, and the offset word
          // sits at +1 of the 3 bytes.
          result.put(ordinal, new int[]{type, mim.getShort(pos + 1) & 0xffff});
          pos += 3;
        }
      }
    }
    return result;
  }

  @Override
  public CodeMap createRelocator() {
    // The code map gets the relocation targets that parseImage recorded, so patched words can be
    // told apart from plain data.
    return new ImageCodeMap(getImage(), relocations, addressWidth);
  }

  @Override
  public String getFormatName() {
    return "NE (New Executable)";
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
    // No import table is read, so each call returns a new empty list.
    return new ArrayList();
  }
}
