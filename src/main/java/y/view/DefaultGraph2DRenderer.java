package y.view;

import java.awt.Graphics2D;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.view.hierarchy.HierarchyManager;

/**
 * Paints group nodes (parents before children), then edges, then the other nodes, each in graph order.
 */
class DefaultGraph2DRenderer implements Graph2DRenderer {

  /** Paints group nodes, edges and the other nodes. */
  public void paint(Graphics2D g, Graph2D graph) {
    Node[] order = paintOrder(graph);
    HierarchyManager hm = graph.getHierarchyManager();
    int i = 0;
    for (; i < order.length && hm != null && hm.isGroupNode(order[i]); i++) {
      graph.getRealizer(order[i]).paint(g);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.getRealizer(ec.edge()).paint(g);
    }
    for (; i < order.length; i++) {
      graph.getRealizer(order[i]).paint(g);
    }
  }

  /** Returns the nodes in paint order: group nodes top-down, then the others; the last one is on top. */
  static Node[] paintOrder(Graph2D graph) {
    HierarchyManager hm = graph.getHierarchyManager();
    if (hm == null) {
      return graph.getNodeArray();
    }
    NodeList groups = new NodeList();
    NodeList others = new NodeList();
    collect(hm, null, groups, others);
    groups.addAll(others);
    return groups.toNodeArray();
  }

  private static void collect(HierarchyManager hm, Node parent, NodeList groups, NodeList others) {
    for (NodeCursor nc = hm.getChildren(parent); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (hm.isGroupNode(v)) {
        groups.add(v);
        collect(hm, v, groups, others);
      } else {
        others.add(v);
      }
    }
  }
}
