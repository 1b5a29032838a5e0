package y.layout.tree;

import y.layout.NodeLayout;

/**
 * The horizontal extent of a node box in the model orientation of a node placer.
 */
class NodeExtent {
  private final double left;
  private final double width;

  /** Creates the extent of the node, using the matrix that maps real to model coordinates. */
  NodeExtent(AbstractRotatableNodePlacer.Matrix inverse, NodeLayout layout) {
    double[] b = NodeShape.box(inverse, layout.getX(), layout.getY(),
        layout.getX() + layout.getWidth(), layout.getY() + layout.getHeight());
    left = b[0];
    width = b[2] - b[0];
  }

  double getLeft() {
    return left;
  }

  double getWidth() {
    return width;
  }

  /** Returns the model x of the node centre. */
  double getCenterOffset() {
    return left + width / 2;
  }
}
