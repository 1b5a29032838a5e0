package y.layout.router;

import y.base.DataProvider;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.grouping.GroupingKeys;
import y.util.GraphHider;

/**
 * Runs the core router while the group nodes that no edge ends at are hidden, so that they are no obstacles
 * for the edges of their content.
 */
class GroupNodeRouterStage extends AbstractLayoutStage {
  GroupNodeRouterStage(Layouter core) {
    super(core);
  }

  /** Returns whether the core layouter can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Hides the group nodes without edges, runs the core layouter and restores them. */
  public void doLayout(LayoutGraph graph) {
    DataProvider groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    NodeList hidden = new NodeList();
    for (NodeCursor nc = graph.nodes(); groups != null && nc.ok(); nc.next()) {
      if (groups.getBool(nc.node()) && nc.node().degree() == 0) {
        hidden.add(nc.node());
      }
    }
    GraphHider hider = new GraphHider(graph);
    hider.hide(hidden);
    try {
      doLayoutCore(graph);
    } finally {
      hider.unhideAll();
    }
  }
}
