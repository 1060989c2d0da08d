/*
 * Loads an LE executable into one flat little-endian buffer. parseImage finds the LE header
 * through the offset at 0x3C, adds one section per object-table entry, and sets the entry point
 * from the EIP object. It then copies each object's data pages into the buffer at that object's
 * offset. Finally it walks the fixup records page by page: it writes each resolved target into the
 * buffer, records the patched location as a relocation, and records the target as a label. Objects
 * live in a 1-based array so that object numbers from the file index it directly.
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

public class LeImage extends BinaryImage {
  private static final Logger LOG = Logger.forClass(LeImage.class);

  private static final int debugLevel = SystemProperties.getLevel(SystemProperties.KEY_IMAGE_LOADER_LEVEL);
  /**
   * The signature assertion in parseImage only takes effect when the image-loader level is above
   * 1.
   */
  private static final boolean debugEnabled = debugLevel > 1;

  private final OperandSize addressWidth;

  public LeImage(File file) throws IOException {
    super(file);
    this.addressWidth = OperandSize.Long;
  }

  @Override
  public BinaryReader parseImage(FileInputStream fi) throws IOException {
    ProfileSection perf = Progress.getFactory().createTracker("read image", 1);
    FileChannel channel = fi.getChannel();
    MappedByteBuffer mim = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
    mim.order(ByteOrder.LITTLE_ENDIAN);

    // Repeats the first test of LeFormat.matches, so an image built directly still needs a value
    // of at least 40 here.
    short e_signature = mim.getShort(0x18);
    if (e_signature < 40) {
      throw new RuntimeException();
    }
    int e_lfanew = mim.getInt(0x3C);

    // The header is read sequentially from here; each get, getShort and getInt advances the
    // position, so the order of the reads must match the header layout field for field.
    mim.position(e_lfanew);

    short le_magic = mim.getShort();

    byte le_byteOrder = mim.get();

    byte le_wordOrder = mim.get();
    int le_formatLevel = mim.getInt();

    short le_cpuType = mim.getShort();
    short le_osType = mim.getShort();

    int le_moduleVersion = mim.getInt();
    int le_moduleFlags = mim.getInt();

    int le_numPages = mim.getInt();
    int le_eipObjectNo = mim.getInt();
    int le_eip = mim.getInt();
    int le_espObjectNo = mim.getInt();
    int le_esp = mim.getInt();

    int le_pageSize = mim.getInt();
    int le_lastPageSize = mim.getInt();
    int le_fixupSize = mim.getInt();
    int le_fixupChecksum = mim.getInt();

    int le_loaderSize = mim.getInt();
    int le_loaderChecksum = mim.getInt();
    int le_objectTblOffset = mim.getInt();
    int le_objectTblEntries = mim.getInt();
    int le_objectPageTblOffset = mim.getInt();
    int le_iteratePageTblOffset = mim.getInt();

    int le_resourceTblOffset = mim.getInt();
    int le_resourceTblEntries = mim.getInt();
    int le_residentNameTblOffset = mim.getInt();
    int le_entryTblOffsets = mim.getInt();
    int le_moduleDrectivesOffset = mim.getInt();
    int le_numModuleDrectives = mim.getInt();

    int le_fixupPageTblOffset = mim.getInt();
    int le_fixupRecordTblOffset = mim.getInt();
    int le_importModuleTblOffset = mim.getInt();
    int le_moduleRindrecEntries = mim.getInt();
    int le_importProcTblOffset = mim.getInt();

    int le_perPageChecksumOffset = mim.getInt();
    int le_dataPageOffset = mim.getInt();
    int le_preloadedPages = mim.getInt();
    int le_nonResidentNameTblOffset = mim.getInt();
    int le_nonResidentNameTblLen = mim.getInt();
    int le_nonResidentCheckSum = mim.getInt();

    int le_autoDsObjectNo = mim.getInt();
    int le_debugInfoOffset = mim.getInt();
    int le_debugInfoLen = mim.getInt();
    int le_numPreloadInstancePages = mim.getInt();
    int le_demandInstancePage = mim.getInt();
    int le_extraHeapAllocation = mim.getInt();

    // With assertions on and debugging enabled, a wrong signature fails here; otherwise it is not
    // checked again.
    assert !debugEnabled || isLeSignature(le_magic);

    if (le_pageSize < 0) {
      throw new RuntimeException("Invalid page size in LE header: " + le_pageSize);
    }
    // Each object entry is six ints, or 24 bytes; all entries must fit inside the file before any
    // is read.
    checkTable(mim, e_lfanew + le_objectTblOffset, le_objectTblEntries, 24);

    int dataLen = 0;
    // Index 0 stays null: table entry i is stored at i+1, so the 1-based object numbers found in
    // fixups and the EIP field index the array directly.
    LeObject[] leObjects = new LeObject[le_objectTblEntries + 1];
    mim.position(e_lfanew + le_objectTblOffset);
    for (int i = 0; i < le_objectTblEntries; i++) {
      int objectVirtualSizeInc0 = mim.getInt();
      int objectBaseAddress = mim.getInt();
      int objectFlags = mim.getInt();
      int objectPageBaseIdx1 = mim.getInt();
      int objectEntryPages = mim.getInt();
      int objectReservedSpace = mim.getInt();

      LeObject o = new LeObject(objectBaseAddress, objectPageBaseIdx1, objectEntryPages, objectVirtualSizeInc0);
      leObjects[i+1] = o;

      // An object's extent is the larger of its page-backed size and its virtual size, computed in
      // long so that overflow is caught below. Example: base 0x10000 with 3 pages of 0x1000 and
      // virtual size 0x2800 ends at 0x13000.
      long objectEnd = (long) objectBaseAddress
          + Math.max((long) objectEntryPages * le_pageSize, (long) objectVirtualSizeInc0);
      if (objectBaseAddress < 0 || objectEntryPages < 0 || objectVirtualSizeInc0 < 0
          || objectEnd > Integer.MAX_VALUE) {
        throw new RuntimeException("Invalid object table entry " + (i + 1) + " in LE header");
      }
      // dataLen ends as the end of the last table entry and sizes the buffer below, so every
      // object's data must fit under it.
      dataLen = (int) objectEnd;

      // Flag bit 0x0004 makes a text section, otherwise a data section; the last Section argument
      // is true when bit 0x0002 is clear.
      SectionType kind = ((objectFlags & 0x0004) == 0x0004 ? SectionType.TEXT : SectionType.DATA);
      segments.add(new Section(kind, "obj"+(i+1), AddressFactory.ofAddress(objectBaseAddress), objectVirtualSizeInc0, (objectFlags & 0x0002) == 0));
      // entryPoint keeps its earlier value when no object number equals le_eipObjectNo.
      if (i+1 == le_eipObjectNo) entryPoint = objectBaseAddress + le_eip;
    }
    int leObjEndOffset = mim.position();

    ByteBuffer objBuf = ByteBuffer.allocate(dataLen);
    objBuf.order(ByteOrder.LITTLE_ENDIAN);

    // Page numbers are 1-based, so an object starts (firstPage - 1) pages into the data pages.
    // Example: firstPage 3 with page size 0x1000 starts 0x2000 bytes in.
    for (int i = 1; i < leObjects.length; i++) {
      LeObject o = leObjects[i];
      // Resets the limit set on the previous iteration before a new position and limit are
      // applied.
      mim.clear();
      // the data pages offset is relative to the start of the file
      mim.position(le_dataPageOffset + (o.firstPage - 1) * le_pageSize);
      int objLen = o.pageCount * le_pageSize;
      // Only the last object in table order has its final page shortened. Example: 2 pages of
      // 0x1000 with a last page of 0x200 copy 0x1200 bytes.
      if (i == leObjects.length -1) {
        objLen = objLen - le_pageSize + le_lastPageSize;
      }
      mim.limit(mim.position() + objLen);
      // The slice spans exactly objLen bytes from the object's first page and is copied into the
      // flat buffer at o.offset.
      ByteBuffer slice = mim.slice();
      objBuf.position(o.offset);
      objBuf.put(slice);
    }
    mim.clear();
    mim.position(leObjEndOffset);

    mim.position(e_lfanew + le_objectPageTblOffset);
    // Each page table entry is four bytes: a three-byte page number, high byte first, then an
    // attribute byte that assertions require to be 0.
    for (int i = 0; i < le_numPages; i++) {
      byte hi = mim.get();
      byte mi = mim.get();
      byte lo = mim.get();
      byte attr = mim.get();
      int pageNo = lo + (mi * 256) + (hi * 256 * 256);
      assert attr == 0;
    }

    mim.position(e_lfanew + le_residentNameTblOffset);
    int nameTableEnd = e_lfanew + le_entryTblOffsets;
    for (int i = 0; mim.position() + 3 < nameTableEnd; i++) {
      int nameLen = mim.get();
      char[] name = new char[nameLen];
      for (int j = 0; j < name.length; j++) name[j] = (char) mim.get();
      String residentName = new String(name);
      int typeOrNumber = mim.getShort();
    }

    // The le_numPages + 1 offsets bound each page's fixup records: page l+1 owns the records from
    // fixupRecordOffset[l] up to fixupRecordOffset[l+1], and the extra entry closes the last page.
    checkTable(mim, e_lfanew + le_fixupPageTblOffset, le_numPages + 1, 4);
    int[] fixupRecordOffset = new int[le_numPages+1];

    mim.position(e_lfanew + le_fixupPageTblOffset);
    for (int i = 0; i < le_numPages+1; i++) {
      fixupRecordOffset[i] = mim.getInt();
    }

    // Records are read until fewer than four bytes remain before the import module table; l is the
    // 0-based index of the page whose records are being read.
    mim.position(e_lfanew + le_fixupRecordTblOffset);
    int fixupRecordTableEnd = e_lfanew + le_importModuleTblOffset;
    for (int i = 0, l = 0; mim.position() + 3 < fixupRecordTableEnd; i++) {
      // mLo is the read position relative to the fixup record table, compared with the next page's
      // start offset to detect a page change.
      int mLo = (mim.position() - e_lfanew - le_fixupRecordTblOffset);
      // Example: offsets {0, 40, 40, 90} move from page 1 straight to page 3 when mLo reaches 40,
      // because page 2's range is empty.
      if (mLo >= fixupRecordOffset[l + 1]) {
        assert mLo == fixupRecordOffset[l + 1];
        l++;
        // skip pages without fixup records
        for(;fixupRecordOffset[l] == fixupRecordOffset[l+1];l++);
      }
      byte src = mim.get();
      byte flags = mim.get();

      // Finds the object holding page l+1 and the buffer offset where that page begins. Example:
      // page 5 in an object with firstPage 4 starts one page size past the object's offset.
      LeObject leObj = findSection(leObjects, l + 1);
      int leObjectOffset = leObj.offset + (l + 1 - leObj.firstPage) * le_pageSize;

      // Type 7 records write a 4-byte target address at the patched location; flags 0 read a
      // zero-extended 16-bit target offset, and flags 0x10 a 32-bit one.
      if (src == 7 && (flags == 0 || flags == 0x10)) {
        short srcOff = mim.getShort();
        byte objectNo = mim.get();
        int dstOff = 0;
        String flagsString = null;
        if (flags == 0) {
          dstOff = mim.getShort() & 0xffff;
          flagsString = "16";
        } else if (flags == 0x10) {
          dstOff = mim.getInt();
          flagsString = "32";
        }
        int srcOffAbs = leObjectOffset + srcOff;
        // srcOff is a signed 16-bit offset within the page; objectNo selects the target object in
        // the 1-based array.
        int dstOffAbs = leObjects[objectNo].offset + dstOff;
        objBuf.putInt(srcOffAbs, dstOffAbs);
        relocations.put(new RelocationTarget(srcOffAbs, OperandSize.Long), false);
        labels.add(AddressFactory.ofAddress(dstOffAbs));

      } else if (src == 2 && flags == 0) {
        short srcOff = mim.getShort();
        byte objectNo = mim.get();
        int srcOffAbs = leObjectOffset + srcOff;
        int importIdx = leObjects[objectNo].offset;
      } else {
        // Any other combination stops loading, reporting the record's file position, its 1-based
        // index and both type bytes.
        throw new RuntimeException(String.format("Unknown address type ADDR=0x%06x    [%5d]: addr-type=0x%02x reloc-type=0x%02x", mim.position()-2, i + 1, (int) src, (int) flags));
      }
    }

    BinaryReader binaryReader = new BinaryReader(objBuf);
    perf.advance(1);
    perf.finish();
    return binaryReader;
  }

  /**
   * Dividing the remaining space by entrySize, rather than multiplying entries by it, avoids int
   * overflow. Example: capacity 1000, offset 900 and entrySize 24 allow at most 4 entries.
   */
  private static void checkTable(MappedByteBuffer mim, int offset, int entries, int entrySize) {
    if (offset < 0 || offset > mim.capacity() || entries < 0
        || entries > (mim.capacity() - offset) / entrySize) {
      throw new RuntimeException("Invalid table in LE header at offset " + offset);
    }
  }

  /**
   * Returns the object whose pages firstPage up to firstPage + pageCount - 1 contain the 1-based
   * page, skipping the empty index 0; throws if no object covers it.
   */
  private LeObject findSection(LeObject[] leObjects, int page) {
    for (int i = 1; i < leObjects.length; i++) {
      LeObject candidate = leObjects[i];
      if (page >= candidate.firstPage && page < candidate.firstPage + candidate.pageCount) return candidate;
    }
    throw new RuntimeException();
  }

  @Override
  public CodeMap createRelocator() {
    // Hands on the relocation map filled while walking the fixup records.
    return new ImageCodeMap(getImage(), relocations, addressWidth);
  }

  @Override
  public String getFormatName() {
    return "LE (Linear Executable)";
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

  public static boolean isLeSignature(int le_magic) {
    return le_magic == 0x454C; // "LE"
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
