package y.view;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Selection helpers for Graph2D.
 */
public final class Selections {
  private Selections() {
  }

  /** Selects the node and the bends of its self-loops. */
  public static void selectNodeAndSelfLoopBends(Graph2D graph, Node v) {
    graph.setSelected(v, true);
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      if (ec.edge().target() == v) {
        for (BendCursor bc = graph.getRealizer(ec.edge()).bends(); bc.ok(); bc.next()) {
          graph.setSelected(bc.bend(), true);
        }
      }
    }
  }

  /** Returns a new edge map holding for every edge whether it is selected. */
  public static EdgeMap createSelectionEdgeMap(Graph2D graph) {
    EdgeMap map = graph.createEdgeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      map.setBool(e, graph.isSelected(e));
    }
    return map;
  }

  /** Returns a new node map holding for every node whether it is selected. */
  public static NodeMap createSelectionNodeMap(Graph2D graph) {
    NodeMap map = graph.createNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      map.setBool(nc.node(), graph.isSelected(nc.node()));
    }
    return map;
  }
}
