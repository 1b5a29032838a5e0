package y.layout.router;

import java.util.Comparator;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/**
 * Orders the edges at one side of a node by their port there (by x, then y).
 */
class EdgePortComparator implements Comparator {
   private final LayoutGraph graph;
   private final Node node;

   EdgePortComparator(LayoutGraph graph, Node node) {
      this.graph = graph;
      this.node = node;
   }

   /** Compares the ports of two edges at the node. */
   public int compare(Object first, Object second) {
      // YPoint compares by x, then y; edges with equal ports compare as equal.
      return this.port((Edge)first).compareTo(this.port((Edge)second));
   }

   private YPoint port(Edge edge) {
      // A self-loop at the node is placed by its source port.
      return edge.source() == this.node ? this.graph.getSourcePointAbs(edge) : this.graph.getTargetPointAbs(edge);
   }
}
