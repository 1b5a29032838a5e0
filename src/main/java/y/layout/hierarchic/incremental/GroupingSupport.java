package y.layout.hierarchic.incremental;

import y.base.DataProvider;
import y.base.Graph;
import y.base.Node;
import y.layout.grouping.GroupingKeys;

/**
 * Answers grouping questions for the stages of a hierarchic layout. A run registers it on the graph
 * under the key "groupingSupport" (a provider returning it for the graph).
 */
public class GroupingSupport {
  private final DataProvider groupDP;

  /**
   * Creates the support for the graph, reading group nodes from {@link GroupingKeys#GROUP_DPKEY}.
   */
  public GroupingSupport(Graph graph) {
    groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
  }

  /**
   * Returns whether the node is a group node.
   */
  public boolean isGroupNode(Node n) {
    return groupDP != null && groupDP.getBool(n);
  }
}
