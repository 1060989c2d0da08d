package obrilia;

import java.util.Set;

/**
 * Simple graph structure, compound of node id and set of node ids it's connected to.
 */
public class Node {
  public final int id;
  /**
   * Ids of nodes this one links to; the set is stored as given, not copied.
   */
  public final Set edges;

  public Node(int id, Set edges) {
    this.id = id;
    this.edges = edges;
  }

  public Node(int id, int... edges) {
    // Duplicate edge ids collapse into one entry of the set.
    this(id, FileUtils.intsToHashSet(edges));
  }
}
