/*
 * Indexes Node objects by id in a HashMap; the constructors assert ids are unique and getNode
 * asserts the id exists, so with assertions off a missing id returns null.
 */
package obrilia;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple graph model built from Node instances.
 */
public class Graph {
  private final Map nodes = new HashMap();

  public Graph(Node... nodes) {
    this(FileUtils.listOf(nodes));
  }

  public Graph(List nodes) {
    for (Node node : (List<Node>) nodes) {
      assert !this.nodes.containsKey(node.id);
      this.nodes.put(node.id, node);
    }
  }

  public Collection getNodes() {
    return nodes.values();
  }

  public Node getNode(int id) {
    Node result = (Node) nodes.get(id);
    assert result != null;
    return result;
  }
}
