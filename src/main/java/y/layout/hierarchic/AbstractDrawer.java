package y.layout.hierarchic;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Base class of the stages that give the nodes of an ordered, proper layered graph their coordinates.
 * Layers are stacked from top to bottom; dummy nodes (marked in the dummy map) stand for bends of long edges.
 */
public abstract class AbstractDrawer {
  /** Control flag read by other classes; stays false. */
  public static boolean z;

  /** The graph being drawn, set during {@link #assignCoordinates(LayoutGraph, NodeList[], DataProvider)}. */
  protected LayoutGraph graph;

  /** Marks (getBool) the dummy nodes of the graph. */
  protected NodeMap dummyMap;

  private double minimalNodeDistance = 20;
  private double minimalEdgeDistance = 10;
  private double minimalLayerDistance = 40;

  /**
   * Sets the map that marks the dummy nodes.
   */
  public void setDummyMap(NodeMap dummyMap) {
    this.dummyMap = dummyMap;
  }

  /**
   * Gives every node of the layers its coordinates.
   * @param rows the layers from top to bottom, each ordered from left to right
   * @param dp extra data for the drawer (may be null)
   */
  public void assignCoordinates(LayoutGraph graph, NodeList[] rows, DataProvider dp) {
    this.graph = graph;
    try {
      assignCoordinates(rows, dp);
    } finally {
      this.graph = null;
    }
  }

  /**
   * Gives every node of the layers its coordinates; {@link #graph} is set.
   */
  protected abstract void assignCoordinates(NodeList[] rows, DataProvider dp);

  /**
   * Stacks the layers from top to bottom, each as tall as its tallest node and separated by the
   * minimal layer distance, and centres every node vertically in its layer.
   */
  protected void assignYCoords(LayoutGraph graph, NodeList[] rows) {
    double top = 0;
    for (int i = 0; i < rows.length; i++) {
      double height = 0;
      for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
        height = Math.max(height, graph.getHeight(nc.node()));
      }
      for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        graph.setCenter(n, graph.getCenterX(n), top + height * 0.5);
      }
      top += height + minimalLayerDistance;
    }
  }

  /**
   * Returns the minimal gap between the given node and its right neighbour: the edge distance for a
   * dummy node, otherwise the node distance.
   */
  protected double getDistanceToNextNode(Node n) {
    return dummyMap != null && dummyMap.getBool(n) ? minimalEdgeDistance : minimalNodeDistance;
  }
}
