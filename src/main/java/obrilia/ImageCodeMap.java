package obrilia;

import java.util.SortedMap;

/**
 * CodeMap of a loaded image: locations are kept under the relocation target of their address, in
 * the image's address width.
 */
public class ImageCodeMap extends CodeMap {

  private final OperandSize width;
  private CodeLocation last;

  public ImageCodeMap(BinaryReader owner, SortedMap entries, OperandSize width) {
    super(owner, entries);
    this.width = width;
  }

  @Override
  public void put(int tempAddress, CodeLocation location) {
    // Keys wrap the address with the image width, so lookups must build the same RelocationTarget.
    entries.put(new RelocationTarget(tempAddress, width), location);
    // get returns the location put most recently, not one found by address; it is null before the
    // first put.
    last = location;
  }

  @Override
  public CodeLocation get() {
    return last;
  }

  @Override
  public int size() {
    return entries.size();
  }

  @Override
  public String describe() {
    return "ImageCodeMap{width=" + width + ", entries=" + entries.size() + "}";
  }
}
