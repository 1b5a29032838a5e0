package y.layout.tree;

import java.util.Comparator;

import y.base.Edge;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Holds the child order used by the rotatable node placers.
 */
public class DefaultNodePlacer {
  /**
   * Orders edges (by their target) or nodes by the current x or y of the node centre.
   */
  public static class NodeComparator implements Comparator {
    private final boolean vertical;
    private int sign = 1;

    /** Creates a comparator by y if <code>vertical</code>, else by x. */
    public NodeComparator(boolean vertical) {
      this.vertical = vertical;
    }

    /** Sets the sign, -1 to reverse the order. */
    public void setSign(int sign) {
      this.sign = sign;
    }

    /** Compares the centres of the two nodes or edge targets. */
    public int compare(Object o1, Object o2) {
      return sign * Double.compare(position(o1), position(o2));
    }

    private double position(Object o) {
      Node v = o instanceof Edge ? ((Edge) o).target() : (Node) o;
      LayoutGraph graph = (LayoutGraph) v.getGraph();
      return vertical ? graph.getCenterY(v) : graph.getCenterX(v);
    }
  }
}
