package y.io.graphml.output;

import y.base.Node;
import y.base.NodeCursor;

/**
 * Tells the writer how the nodes nest, so group nodes are written with a nested graph of their children.
 */
public interface HierarchySupport {
  /** Returns the children of the group node, or the top-level nodes for <code>null</code>. */
  NodeCursor getChildren(Node parent);

  /** Tells whether the node is a group node. */
  boolean isGroupNode(Node node);
}
