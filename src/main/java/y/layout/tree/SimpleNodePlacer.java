package y.layout.tree;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.PortConstraint;

/**
 * Simple node placer that places the subtrees of a root below it and connects
 * all of its outgoing edges through a common anchor.
 * 
 */
public class SimpleNodePlacer extends AbstractRotatableNodePlacer {
  /**
   * Determining the alignment of the root relative to its children
   *
   */
  private RootAlignment rootAlignment;

  /**
   * Creates a new instance of <code>SimpleNodePlacer</code> setting matrix to its default 
   * and root alignment to its trailing configuration.
   * @see Matrix#DEFAULT
   * @see RootAlignment#TRAILING 
   */
  public SimpleNodePlacer() {
    this(Matrix.DEFAULT);
  }

  /**
   * Creates a new instance of <code>SimpleNodePlacer</code> setting the matrix to the specified
   * rotation mode and root alignment to its trailing configuration. 
   * @param matrix the rotation mode
   */
  public SimpleNodePlacer(Matrix matrix) {
    this(matrix, RootAlignment.TRAILING);
  }

  /**
   * Creates a new instance of <code>SimpleNodePlacer</code> setting the rotation mode and {@link RootAlignment}
   * to the specified policy. 
   */
  public SimpleNodePlacer(Matrix matrix, RootAlignment alignment) {
    super(matrix);
    rootAlignment = alignment;
  }

  /**
   * Returns the method of root alignment currently used.
   * @return the method of root alignment in use
   */
  public RootAlignment getRootAlignment() {
    return rootAlignment;
  }

  /**
   * Sets the method used to align a {@link NodeShape} relative to a parent over
   * its children.
   *
   * @param rootAlignment the alignement to use
   */
  public void setRootAlignment(RootAlignment rootAlignment) {
    this.rootAlignment = rootAlignment;
  }

  /**
   * Every child gets the same connector value, 0.
   */
  protected byte determineChildConnector(Node n) {
     return 0;
  }

  private boolean createBus = false;

  /**
   * Indicates whether this placer creates a bus between the root and its children.
   * @return true iff this placer creates a bus.
   */
  public boolean isCreateBus() {
    return createBus;
  }

  /**
   * Sets whether a bus is created between the root of a subtree and its children.
   * @param createBus true iff a bus should be created at this level.
   */
  public void setCreateBus(boolean createBus) {
    this.createBus = createBus;
  }

  protected NodeShape placeSubtree(Node root, byte entryDirection) {
    // these are the relative node bounds for this subtree.
    NodeShape rootShape = createRootNodeShape(root);
    if (root.outDegree() == 0) {
      applyPortConnectors(root, entryDirection, rootShape);
      return rootShape;
    }
    if(createBus) {
      // Moves the root so its offset becomes 0. With a bus, it moves a further spacing to the
      // left.
      rootShape.shiftX(-rootShape.getOffset() - spacing);
    }else{
      rootShape.shiftX(-rootShape.getOffset());
    }

    // border lines in Y direction
    BorderLine leftSide =
      new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, 0);
    // rightSide is never updated in the loop, so every child is placed spacing below the same
    // line.
    BorderLine rightSide =
      new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, 0);
   
    
    NodeShape firstChildShape = null;
    NodeShape lastChildShape = null;

    //for each child
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next())
    {
      Edge edge = ec.edge();
      Node node = edge.target();
      NodeShape childShape = createSubtreeShape(node);
      if(firstChildShape == null) {
        firstChildShape = childShape;
      }
      lastChildShape = childShape;
      //place Child below
      childShape.placeBelow(rightSide, spacing);
      // Places each child spacing to the right of leftSide. Updating leftSide afterwards lines the
      // children up left to right in out-edge order.
      childShape.placeRight(leftSide,spacing);
      childShape.updateBorder(leftSide);
      childShape.normalize();
      childShape.update();
    }
    // The root is aligned only after all children are positioned, because the alignment reads
    // their final shapes.
    rootAlignment.align(rootShape, createdChildren, spacing);

    //all children are positioned at this point
    //aggregate
   
    rootShape.update();

    final Connector.ChildAnchor anchor;
    if(createBus) {
      // With a bus, the anchor sits halfway into the spacing gap below the top line. For example,
      // spacing 20 puts it 10 below the maximum. Without a bus, it is raised by half the root
      // height.
      anchor = new Connector.ChildAnchor(new YPoint(0.0,rightSide.getMaxValue() + spacing / 2.0));
    }else{
      anchor =  new Connector.ChildAnchor(new YPoint(0.0,rightSide.getMaxValue()-rootShape.getHeight()/2.0));
    }
    int childIndex = 0;
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      // Relies on createdChildren holding the child shapes in the same order as the out edges,
      // since this loop walks the edges again and indexes by position.
      NodeShape targetShape = (NodeShape) createdChildren.get(childIndex++);
      Connector.EdgeConnector con = createEdgeConnector(edge,targetShape);
      // All edges share one anchor object, so they meet at a single point.
      con.setAnchor(anchor);
       con.setAnchorSide(1);
      con.setTargetSide(0);
      con.connect();
    }
    rootShape.addChildren(createdChildren);

    if (firstChildShape != null) {
      // The border spans from the leftmost of root and first child to the rightmost of root and
      // last child. This holds because children are placed left to right.
      rootShape.setBorder(new BorderLine(
          Math.min(rootShape.getLeft(), firstChildShape.getX()),
          Math.max(rootShape.getRight(), lastChildShape.getMaxX()),
          firstChildShape.getCenter()));
    }

    applyPortConnectors(root,entryDirection,rootShape);

    return rootShape;
  }

  private void applyPortConnectors(Node root, byte entryDirection, NodeShape rootShape) {
    // A node without incoming edges has nothing to connect and is returned unchanged.
    if(root.firstInEdge() == null) return; // nothing to do.
    PortConstraint portConstraint = getPortConstraint(root);
    Connector.NodeConnector connector = createNodeConnector(root, rootShape);
    // After the side-specific connections, each entry direction sets its own layer to 1. Unlisted
    // sides only get that layer setting.
    switch (entryDirection) {
      case 0:
        final int rootDir = portConstraint.getSide();
        switch (rootDir) {
          case PortConstraint.SOUTH:
            connector.connectNorth(0, true);
            connector.connectWest(0, true);
            break;
          case PortConstraint.EAST:
            connector.connectEast(0, true);
          break;
          case PortConstraint.WEST:
            connector.connectWest(0, true);
          break;
          default:
            /* do nothing */
        }
        connector.setLeftLayer(1);
        break;
      case 1:
        final int leftDir = portConstraint.getSide();
        switch (leftDir) {
          case PortConstraint.SOUTH:
            connector.connectNorth(0, true);
            connector.connectWest(0, true);
            connector.connectSouth(1, true);
          break;
          case PortConstraint.EAST:
            connector.connectEast(0, true);
            connector.connectSouth(1, true);
          break;
          case PortConstraint.WEST:
            connector.connectWest(0, true);
            connector.connectSouth(1, true);
          break;
          default:
            connector.connectSouth(1, true);
        }
        connector.setTopLayer(1);
        break;
      case 2:
        final int rightDir = portConstraint.getSide();
        switch (rightDir) {
          case PortConstraint.NORTH:
            connector.connectSouth(0, true);
            connector.connectWest(1, true);
          break;
          case PortConstraint.SOUTH:
            connector.connectNorth(0, true);
            connector.connectWest(1, true);
          break;
          case PortConstraint.EAST:
            connector.connectEast(0, true);
            connector.connectSouth(0, true);
            connector.connectWest(1, true);
          break;
          default:
            connector.connectWest(1, true);
        }
      connector.setRightLayer(1);
        break;
      case 3:
        final int bottomDir = portConstraint.getSide();
        switch (bottomDir) {
          case PortConstraint.NORTH:
            connector.connectSouth(0, true);
          break;
          case PortConstraint.SOUTH:
            connector.connectNorth(0, true);
          break;
          case PortConstraint.EAST:
            connector.connectEast(0, true);
            connector.connectSouth(1, true);
          break;
          default:
            /* do nothing */
        }
        connector.setBottomLayer(1);
        break;
    }
    rootShape.normalize();
  }

}
