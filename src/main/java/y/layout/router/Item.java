package y.layout.router;

import y.base.Node;

/**
 * A backbone line of a bus: an axis-parallel segment and the helper node lying on it.
 */
class Item {
  private final Node node;
  private final Segment segment;
  private final boolean opposite;

  /**
   * @param opposite whether the segment runs across the orientation of the bus's first backbone segment
   */
  Item(Node node, Segment segment, boolean opposite) {
    this.node = node;
    this.segment = segment;
    this.opposite = opposite;
  }

  Node getNode() {
    return node;
  }

  Segment getSegment() {
    return segment;
  }

  boolean isHorizontal() {
    return segment.getY1() == segment.getY2();
  }

  /** Returns the y-coordinate of a horizontal line, the x-coordinate of a vertical one. */
  double getPosition() {
    return isHorizontal() ? segment.getY1() : segment.getX1();
  }

  double getLength() {
    return isHorizontal() ? segment.getMaxX() - segment.getMinX() : segment.getMaxY() - segment.getMinY();
  }

  boolean isOpposite() {
    return opposite;
  }
}
