package y.layout.tree;

import java.util.Comparator;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Places one subtree for the {@link GenericTreeLayouter}: the root of the subtree relative to the already placed
 * subtrees of its children.
 */
public interface NodePlacer {
  /**
   * Returns a processor that prepares the graph around the given node before the layout and restores it after, or
   * null if none is needed.
   */
  Processor createProcessor(GenericTreeLayouter layouter, LayoutGraph graph, Node node);

  /**
   * Stores for each child of the parent the side (0 north, 1 east, 2 south, 3 west) from which its incoming edge
   * reaches it, as an int in the map.
   */
  void determineChildConnectors(Node parent, DataMap connectorMap);

  /**
   * Places the subtree of the node, whose children's subtrees are already placed, and returns its shape.
   *
   * @param nodeShapeProvider    gives the shape of each node alone
   * @param subtreeShapeProvider gives the shapes of the placed child subtrees
   * @param direction            the side from which the node's incoming edge reaches it, -1 for a root
   */
  GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapeProvider, DataProvider subtreeShapeProvider,
                                                LayoutGraph graph, Node node, byte direction);

  /** Returns the comparator that orders the outgoing edges of a node before the layout, or null to keep them. */
  Comparator createComparator();
}
