/*
 * Lays out a subtree root's children in two columns below the source point of the root's first
 * out-edge. Children alternate left and right in out-edge order, and the last child can instead be
 * centered beneath both columns. determineChildConnectors records for each child the side its edge
 * leaves from, using the same alternation as placeSubtree. placeSubtree positions the child
 * shapes, wires their edge connectors and then applies the root's port constraint through
 * applyPortConnectors. Left and right children stack independently, since each side keeps its own
 * border line that is extended after every child placed on it.
 */
package y.layout.tree;

import java.util.Comparator;

import y.base.DataMap;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * Places the children of a subtree root alternately left and right below the root.
 * If place last on bottom is enabled, the last child is placed below the root
 * instead.
 * @see #setPlaceLastOnBottom(boolean)
 */
public class LeftRightPlacer extends AbstractRotatableNodePlacer
{
  private boolean placeLastOnBottom = true;
  /**
   * Gap between a side child and the vertical line through the edge source point.
   */
  private double hDist = 20;
  /**
   * Vertical gap between stacked children on one side, and above the bottom child.
   */
  private double vDist = 20;


  public LeftRightPlacer()
  {
    this(Matrix.DEFAULT);
  }

  public LeftRightPlacer(Matrix matrix)
  {
    super(matrix);
  }

  /**
   * Gets the spacing between the bounds of a child and the sourcePoint of the respective edge on the left an right.
   *
   * @return The current horizontal distance
   */
  public double getHorizontalDistance()
  {
    return hDist;
  }

  /**
   * Sets the space between the bounds of a child and the sourcePoint of the
   * respective edge on the left an right.
   *
   * @param  horizontalDistance The new horizontal distance
   */
  public void setHorizontalDistance(double horizontalDistance)
  {
    hDist = horizontalDistance;
  }

  /**
   * Gets the distance between subtrees.
   *
   * @return The current vertical distance
   */
  public double getVerticalDistance()
  {
    return vDist;
  }

  /**
   * Sets the distance between subtrees.
   *
   * @param  verticalDistance The new vertical distance
   */
  public void setVerticalDistance(double verticalDistance)
  {
    vDist = verticalDistance;
  }

  /**
   * Sets the inherited spacing and both distances to one value; the distances can be changed
   * afterwards through their own setters.
   */
  public void setSpacing(double distance)
  {
    super.setSpacing(distance);
    setHorizontalDistance(distance);
    setVerticalDistance(distance);
  }

  public void determineChildConnectors(Node root, DataMap connectorMap)
  {
    // The graph field is set only for this call and is cleared in the finally block, even if a
    // call inside throws.
    this.graph = (LayoutGraph)root.getGraph();
    try {
      byte type = 3;
      boolean left=true;
      int lastOutEdge = root.outDegree()-1;
      int index = 0;
      for (Edge edge = root.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
      {
        Node node = edge.target();
        // With five children and bottom placement on, indices 0 to 4 get the types 1, 3, 1, 3 and
        // 0. Without bottom placement, the fifth child gets 1. The initial 3 is always
        // overwritten.
        if(placeLastOnBottom && index == lastOutEdge)
          type = 0;
        else if (left)
          type = 1;
        else
          type = 3;

        left = !left;

        // The type is stored only after passing through translateDirectionToReal, so the map holds
        // the translated direction.
        connectorMap.setInt(node, translateDirectionToReal(type));
        index++;
      }
    }
    finally {
      graph = null;
    }
  }

  protected byte determineChildConnector(Node n)
  {
    throw new IllegalStateException("Should not be called");
  }

  protected NodeShape placeSubtree(Node root, byte entryDirection)
  {
    NodeShape rootShape = createRootNodeShape(root);

    //offset reference for the border lines
    NodeShape bus = createRootNodeShape(root);

    // Leaves only need their incoming port handled.
    if (root.outDegree() == 0) {
      //leaf node
      applyPortConnectors(root,entryDirection,rootShape);
      return rootShape;
    } else  {
      Edge firstOutEdge = root.firstOutEdge();
      if(firstOutEdge == null) return rootShape;
      // Every child is measured against the source point of the first out-edge.
      YPoint sourcePointAbs = getSourcePointAbs(firstOutEdge);

      // The left and right borders start as full-width lines at the bus offset and grow as
      // children are stacked on each side.
      BorderLine leftBorder = new BorderLine(
          -Double.MAX_VALUE, Double.MAX_VALUE, bus.getOffset());

      BorderLine rightBorder = new BorderLine(
          -Double.MAX_VALUE, Double.MAX_VALUE, bus.getOffset());

      // These vertical lines at the source x are not extended in this method, so each side child
      // is placed hDist from the same line.
      BorderLine leftChildSourceBorder = new BorderLine(
          -Double.MAX_VALUE,
          Double.MAX_VALUE,
          sourcePointAbs.getX());

      BorderLine rightChildSourceBorder = new BorderLine(
          -Double.MAX_VALUE,
          Double.MAX_VALUE,
          sourcePointAbs.getX());

      boolean placeLeft = true;

      int lastOutEdge = root.outDegree()-1;
      int index = 0;
      for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next())
      {
        Edge edge = ec.edge();
        Node node = edge.target();
        NodeShape child = createSubtreeShape(node);
        if ( placeLastOnBottom && index == lastOutEdge)
        {
          //place last on bottom
          //place Child below
          child.setX(sourcePointAbs.getX()-(child.getLeft()+child.getRight())/2);
          // Takes the larger position against the two stacks. Values 50 and 80 with vDist 20 put
          // the child at y 100, below both columns.
          double connectorOffset = Math.max(child.getBorderPosition(0,leftBorder),child.getBorderPosition(0,rightBorder));
          child.setY(connectorOffset + vDist);
          Connector.EdgeConnector con = createEdgeConnector(edge, child);

          child.normalize();

          // In every branch the connector is finished only after the child's last move.
          con.finish();
        }
        else
        {
          if(placeLeft)
          {
            child.placeLeft(leftChildSourceBorder, hDist);
            Connector.EdgeConnector con = createEdgeConnector(edge, child);
            con.setSourceSide(0);

            child.normalize();

            child.placeBelow(leftBorder, vDist);
            con.finish();
            // Extends only the left border, so the next left child goes below this one while the
            // right column stays unaffected.
            child.extendBorder(leftBorder);
            placeLeft = !placeLeft;
          }
          else
          {
            child.placeRight(rightChildSourceBorder,hDist);
            Connector.EdgeConnector con = createEdgeConnector(edge, child);
            con.setTargetSide(0);

            child.normalize();

            child.placeBelow(rightBorder, vDist);
            con.finish();
            child.extendBorder(rightBorder);
            placeLeft = !placeLeft;
          }
        }



        rootShape.addChild(child);
        index++;
      }

      applyPortConnectors(root,entryDirection,rootShape);
    }
    return rootShape;
  }

  private void applyPortConnectors(Node root, byte entryDirection, NodeShape rootShape) {
    // A root with no incoming edge has no port to connect.
    if (root.firstInEdge() == null)
      return; // nothing to do.
    PortConstraint portConstraint = getPortConstraint(root);
    Connector.NodeConnector connector = createNodeConnector(root, rootShape);
    // The entry direction selects how the root's port constraint side maps to connector calls.
    // Unmatched sides connect nothing, except in case 2, whose default connects east at index 1.
    switch (entryDirection) {
      case 0:
        int rootDir = portConstraint.getSide();
        switch (rootDir) {
          case PortConstraint.SOUTH:
            connector.connectNorth(0, true);
            connector.connectEast(0, true);
            break;
          case PortConstraint.EAST:
            connector.connectEast(0, true);
            break;
          case PortConstraint.WEST:
            connector.connectWest(0, true);
            break;
          default:
            break;
        }
        break;
      case 1:
        int leftDir = portConstraint.getSide();
        switch (leftDir) {
          case PortConstraint.NORTH:
            connector.connectSouth(0, true);
            break;
          case PortConstraint.SOUTH:
            connector.connectNorth(0, true);
            break;
          case PortConstraint.WEST:
            connector.connectWest(0, true);
            connector.connectSouth(1, true);
            break;
          default:
            break;
        }
        break;
      case 2:
        int rightDir = portConstraint.getSide();
        switch (rightDir) {
          case PortConstraint.NORTH:
            connector.connectSouth(0, true);
            connector.connectWest(1, true);
            break;
          case PortConstraint.SOUTH:
            connector.connectNorth(0, true);
            connector.connectEast(1, true);
            break;
          case PortConstraint.WEST:
            connector.connectWest(1, true);
            break;
          default:
            connector.connectEast(1, true);
            break;
        }
        break;
      case 3:
        int bottomDir = portConstraint.getSide();

        switch (bottomDir) {
          case PortConstraint.NORTH:
            connector.connectSouth(0, true);
            break;
          case PortConstraint.SOUTH:
            connector.connectNorth(0, true);
            break;
          case PortConstraint.EAST:
            connector.connectEast(0, true);
            connector.connectSouth(0, true);
            break;
          default:
            break;
        }
        break;
    }
    // Normalizes the root shape after its connectors are added.
    rootShape.normalize();
  }

  public boolean isPlaceLastOnBottom()
  {
    return placeLastOnBottom;
  }

  public void setPlaceLastOnBottom(boolean placeLast)
  {
    this.placeLastOnBottom = placeLast;
  }

  /**
   * Supplies no comparator of its own.
   */
  public Comparator createComparator() {
    return null;
  }
}
