package y.util;

import y.base.DataProvider;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Shows one partition of a graph at a time: the nodes whose partition id equals the displayed id,
 * and the edges between them. The rest of the graph is hidden.
 */
public class GraphPartitionManager {
  private final Graph graph;
  private final DataProvider partitionId;
  private final GraphHider hider;

  /**
   * Creates a manager for the graph; <code>partitionId</code> yields the partition id of each node.
   */
  public GraphPartitionManager(Graph graph, DataProvider partitionId) {
    this.graph = graph;
    this.partitionId = partitionId;
    this.hider = new GraphHider(graph);
  }

  /**
   * Restores the whole graph, then hides every node (with its edges) whose partition id does not equal <code>id</code>.
   */
  public void displayPartition(Object id) {
    hider.unhideAll();
    NodeList others = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      if (!id.equals(partitionId.get(n))) {
        others.add(n);
      }
    }
    hider.hide(others);
  }

  /**
   * Restores all nodes and edges hidden by this manager.
   */
  public void unhideAll() {
    hider.unhideAll();
  }
}
