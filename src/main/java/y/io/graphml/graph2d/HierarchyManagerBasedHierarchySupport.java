package y.io.graphml.graph2d;

import y.base.Node;
import y.base.NodeCursor;
import y.io.graphml.output.HierarchySupport;
import y.view.hierarchy.HierarchyManager;

/**
 * Gives the writer the nesting of the nodes from a {@link HierarchyManager}.
 */
public class HierarchyManagerBasedHierarchySupport implements HierarchySupport {
  private final HierarchyManager manager;

  /** Creates the support for the manager. */
  public HierarchyManagerBasedHierarchySupport(HierarchyManager manager) {
    this.manager = manager;
  }

  /** Returns the manager's children of the group node (top-level nodes for <code>null</code>). */
  public NodeCursor getChildren(Node parent) {
    return manager.getChildren(parent);
  }

  /** Returns whether the manager has the node as a group node. */
  public boolean isGroupNode(Node node) {
    return manager.isGroupNode(node);
  }
}
