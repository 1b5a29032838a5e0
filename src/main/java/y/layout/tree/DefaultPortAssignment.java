package y.layout.tree;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/**
 * Puts all ports of a node at its centre.
 */
public class DefaultPortAssignment implements PortAssignment {
  private static final YPoint CENTER = new YPoint(0, 0);

  /** Creates a port assignment that uses the node centre. */
  public DefaultPortAssignment() {
  }

  /** Moves the target port of the incoming edge and the source ports of the outgoing edges to the centre. */
  public void assignPorts(LayoutGraph graph, Node node) {
    for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
      graph.setTargetPointRel(e, CENTER);
    }
    for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      graph.setSourcePointRel(e, CENTER);
    }
  }
}
