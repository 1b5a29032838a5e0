package y.layout.hierarchic;

import y.algo.NodeOrders;
import y.algo.RankAssignments;
import y.base.Edge;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.util.DataProviders;

/**
 * Layers a graph along a topological order: cycles are broken by reversing the back edges of a
 * depth-first search, then each node goes one layer below its lowest predecessor (longest path).
 */
public class TopologicalLayerer implements Layerer {
  private byte rankingPolicy;

  /**
   * Creates a layerer with ranking policy 0.
   */
  public TopologicalLayerer() {
  }

  /**
   * Sets the ranking policy: 0 keeps the longest-path layering, 2 then shortens the edges as far as
   * possible (minimal total edge length by network simplex).
   */
  public void setRankingPolicy(byte policy) {
    this.rankingPolicy = policy;
  }

  /**
   * Reverses the back edges, layers the nodes and returns the number of layers.
   */
  public int assignNodeLayer(LayoutGraph graph, NodeMap layer, EdgeList reversedEdges) {
    NodeList order = NodeOrders.topological(graph);
    NodeMap pos = graph.createNodeMap();
    NodeOrders.toNodeMap(order, pos);
    reversedEdges.addAll(EdgeReverser.reverseUpwardEdges(graph, pos));
    graph.disposeNodeMap(pos);

    int count = 0;
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      layer.setInt(nc.node(), 0);
    }
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      int l = layer.getInt(v);
      count = Math.max(count, l + 1);
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        if (e.target() != v) {
          layer.setInt(e.target(), Math.max(layer.getInt(e.target()), l + 1));
        }
      }
    }
    if (rankingPolicy == 2) {
      Integer one = new Integer(1);
      RankAssignments.simplex(graph, layer, DataProviders.createConstantDataProvider(one),
          DataProviders.createConstantDataProvider(one));
      count = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        count = Math.max(count, layer.getInt(nc.node()) + 1);
      }
    }
    return count;
  }
}
