package y.view;

import java.util.ArrayList;
import java.util.List;

import y.base.Node;

/**
 * The nodes and node labels of a view's graph at a world point, topmost first: labels before nodes, and
 * children before their group node.
 */
public class HitInfo {
  private final List nodes = new ArrayList();
  private final List nodeLabels = new ArrayList();

  /** Finds the hits at (x, y); with firstHitOnly only the topmost one. */
  public HitInfo(Graph2DView view, double x, double y, boolean firstHitOnly) {
    Graph2D graph = view.getGraph2D();
    Node[] order = DefaultGraph2DRenderer.paintOrder(graph);
    for (int i = order.length - 1; i >= 0; i--) {
      NodeRealizer r = graph.getRealizer(order[i]);
      for (int j = r.labelCount() - 1; j >= 0; j--) {
        if (r.getLabel(j).contains(x, y)) {
          nodeLabels.add(r.getLabel(j));
          if (firstHitOnly) {
            return;
          }
        }
      }
    }
    for (int i = order.length - 1; i >= 0; i--) {
      if (graph.getRealizer(order[i]).contains(x, y)) {
        nodes.add(order[i]);
        if (firstHitOnly) {
          return;
        }
      }
    }
  }

  /** Returns whether a node was hit. */
  public boolean hasHitNodes() {
    return !nodes.isEmpty();
  }

  /** Returns the topmost hit node, or null. */
  public Node getHitNode() {
    return nodes.isEmpty() ? null : (Node) nodes.get(0);
  }

  /** Returns whether a node label was hit. */
  public boolean hasHitNodeLabels() {
    return !nodeLabels.isEmpty();
  }

  /** Returns the topmost hit node label, or null. */
  public NodeLabel getHitNodeLabel() {
    return nodeLabels.isEmpty() ? null : (NodeLabel) nodeLabels.get(0);
  }
}
