package y.algo;

import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * Node orderings of directed graphs.
 */
public class NodeOrders {
  private NodeOrders() {
  }

  /**
   * Returns all nodes in the order a directed depth-first search completes them.
   */
  public static NodeList dfsCompletion(Graph graph) {
    final NodeList order = new NodeList();
    Dfs dfs = new Dfs() {
      protected void postVisit(Node node, int completionNumber) {
        order.addLast(node);
      }
    };
    dfs.setDirectedMode(true);
    dfs.setLookFurtherMode(true);
    dfs.start(graph, null);
    return order;
  }

  /**
   * Returns all nodes such that every edge of an acyclic graph points from an earlier to a later node
   * (the reversed completion order of a directed depth-first search).
   */
  public static NodeList topological(Graph graph) {
    NodeList order = dfsCompletion(graph);
    order.reverse();
    return order;
  }

  /**
   * Writes the position of each node in <code>order</code> (0, 1, ...) to <code>positions</code>.
   */
  public static void toNodeMap(NodeList order, NodeMap positions) {
    int i = 0;
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      positions.setInt(nc.node(), i++);
    }
  }
}
