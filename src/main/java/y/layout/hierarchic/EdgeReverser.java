package y.layout.hierarchic;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Reverses the edges that point upward in a layering.
 */
public class EdgeReverser {
  private EdgeReverser() {
  }

  /**
   * Reverses in the graph every edge whose source lies in a higher layer number than its target
   * and returns these edges. The graph's reverseEdge takes care of ports and bends.
   */
  public static EdgeList reverseUpwardEdges(LayoutGraph graph, NodeMap layer) {
    EdgeList upward = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (layer.getInt(e.source()) > layer.getInt(e.target())) {
        upward.add(e);
      }
    }
    for (EdgeCursor ec = upward.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
    }
    return upward;
  }
}
