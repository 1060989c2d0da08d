package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * For an input graph returns a list containing all cycles found in it.
 */
public class CycleFinder {
  private final Graph graph;

  public CycleFinder(Graph graph) {
    this.graph = graph;
  }

  /**
   * Return a list of all distinct cycles in the graph
   *
   * @return a list containing all {@link Cycle}s.
   */
  public List findCycles() {
    List cycles = new ArrayList();
    Stack nodes = new Stack();
    for (Node node : (Collection<Node>) graph.getNodes()) {
      nodes.push(node.id);
      // Each node starts its own search, so a cycle is found once for each of its members;
      // recordCycle drops the repeats.
      searchFrom(cycles, nodes);
      nodes.pop();
    }
    return cycles;
  }

  private void searchFrom(List cycles, Stack nodes) {
    // recursive DFS of all possible cycles
    Integer nodeId = (Integer) nodes.peek();
    for (Integer l : (Set<Integer>) graph.getNode(nodeId).edges) {
      // A neighbour already on the path closes a cycle from its first position there to the
      // current node.
      if (nodes.contains(l)) {
        // a cycle found, need to record
        recordCycle(cycles, nodes, l);
      } else { // else go down to next level
        // Only the current path is remembered, not visited nodes, so the search can take
        // exponential time on dense graphs.
        nodes.push(l);
        searchFrom(cycles, nodes);
        nodes.pop();
      }
    }
  }

  private void recordCycle(List cycles, Stack nodeIds, int nodeId) {
    List<Integer> nodes = new ArrayList<>();
    for (int i = nodeIds.indexOf(nodeId); i < nodeIds.size(); i++) {
      nodes.add((Integer) nodeIds.get(i));
    }
    // clean up the cycle to be in normalized form:
    // cycle 3-1-2-3 should be expressed in canonic form 1-2-3-1
    final int min = Collections.min(nodes);
    // Rotating to the smallest id gives one form for each cycle, so 3-1-2 and 1-2-3 compare equal
    // and only one is kept.
    while (nodes.get(0) != min) {
      nodes.add(nodes.remove(0));
    }
    Cycle cycle = new Cycle(nodes);
    if (!cycles.contains(cycle)) {
      cycles.add(cycle);
    }
  }

}
