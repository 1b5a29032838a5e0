package y.io.graphml.graph2d;

import y.base.Node;
import y.io.graphml.input.CreationProperties;
import y.io.graphml.input.CreationPropertyKeys;
import y.io.graphml.input.GraphMLParseContext;
import y.view.hierarchy.HierarchyManager;

/**
 * Creates the nodes read on a Graph2D with a {@link HierarchyManager}: as group or folder nodes if their creation
 * properties say so, inside the group node whose nested graph holds them.
 */
public class HierarchyManagerBasedGraphElementFactory extends Graph2DElementFactory {
  /** Creates the node and places it in the hierarchy. */
  public Node createNode(GraphMLParseContext ctx) {
    Node node = super.createNode(ctx);
    HierarchyManager manager = HierarchyManager.getInstance(ctx.getGraph());
    CreationProperties properties = (CreationProperties) ctx.lookup(CreationProperties.class);
    if (properties != null && Boolean.TRUE.equals(properties.get(CreationPropertyKeys.IS_GROUP_NODE))) {
      manager.setGroupNode(node, true);
    }
    if (properties != null && Boolean.TRUE.equals(properties.get(CreationPropertyKeys.IS_FOLDER_NODE))) {
      manager.setFolderNode(node, true);
    }
    if (ctx.getParentNode() != null) {
      manager.setParentNode(node, ctx.getParentNode());
    }
    return node;
  }
}
