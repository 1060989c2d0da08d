package obrilia;

/**
 * AccessConstraint - constraint linking a site to a memory access.
 */
public class AccessConstraint extends Constraint {

  /**
   * The site where the access happens.
   */
  private final Site site;
  /**
   * The accessed variable and its access kind.
   */
  private final MemoryAccess access;

  public AccessConstraint(boolean global, Site site, MemoryAccess access) {
    super(global);
    this.site = site;
    this.access = access;
  }

  public Site getSite() {
    return site;
  }

  public MemoryAccess getAccess() {
    return access;
  }
}
