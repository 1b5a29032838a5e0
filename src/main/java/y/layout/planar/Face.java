package y.layout.planar;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;

/**
 * A face of a {@link PlanarInformation}: the cycle of darts (edges and reverse edges) bounding it, in order.
 */
public class Face {
  final EdgeList darts = new EdgeList();

  /**
   * Returns a cursor over the darts of this face in cycle order.
   */
  public EdgeCursor edges() {
    return darts.edges();
  }

  /**
   * Returns whether the node lies on this face.
   */
  public boolean contains(Node v) {
    for (EdgeCursor ec = darts.edges(); ec.ok(); ec.next()) {
      if (ec.edge().source() == v) {
        return true;
      }
    }
    return false;
  }

  void insertAfter(Edge ref, Edge e) {
    ListCell c = darts.firstCell();
    while (c.getInfo() != ref) {
      c = c.succ();
    }
    darts.insertAfter(e, c);
  }
}
