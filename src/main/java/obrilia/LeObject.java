package obrilia;

/**
 * One entry of the LE object table: base address, first page (1-based), page count and virtual size.
 */
public class LeObject {

  public final int offset;
  /**
   * Because firstPage is 1-based, subtract 1 before indexing a 0-based page array.
   */
  public final int firstPage;
  public final int pageCount;
  public final int virtualSize;

  public LeObject(int offset, int firstPage, int pageCount, int virtualSize) {
    this.offset = offset;
    this.firstPage = firstPage;
    this.pageCount = pageCount;
    this.virtualSize = virtualSize;
  }
}
