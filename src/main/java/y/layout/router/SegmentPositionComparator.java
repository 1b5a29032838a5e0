package y.layout.router;

import java.util.Comparator;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;

/**
 * Orders the auxiliary edges of an edge node by the position of the slot at their other end.
 */
class SegmentPositionComparator implements Comparator {
   private final Node node;
   private final NodeMap infos;

   SegmentPositionComparator(Node node, NodeMap infos) {
      this.node = node;
      this.infos = infos;
   }

   /** Compares two auxiliary edges. */
   public int compare(Object first, Object second) {
      return Double.compare(this.position((Edge)first), this.position((Edge)second));
   }

   private double position(Edge edge) {
      // The other end of each auxiliary edge needs a NodeInfo in the map whose payload is a
      // SegmentPosition; anything else fails the casts.
      OrthogonalRouterStage.NodeInfo info = (OrthogonalRouterStage.NodeInfo)this.infos.get(edge.opposite(this.node));
      return ((OrthogonalRouterStage.SegmentPosition)info.getPayload()).position;
   }
}
