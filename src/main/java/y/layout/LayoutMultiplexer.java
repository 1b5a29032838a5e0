package y.layout;

import y.base.DataProvider;
import y.base.NodeCursor;

/**
 * Layout stage that runs the layouter stored for the nodes of the graph under {@link #LAYOUTER_DPKEY};
 * if no node has one, it runs its core layouter.
 */
public class LayoutMultiplexer extends AbstractLayoutStage {
  /** Data provider key for the {@link Layouter} of each node. */
  public static final Object LAYOUTER_DPKEY = "y.layout.LayoutMultiplexer.LAYOUTER_DPKEY";

  /** Creates a multiplexer without core layouter. */
  public LayoutMultiplexer() {
  }

  /** Returns whether the chosen layouter can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    Layouter l = getLayouter(graph);
    return l == null || l.canLayout(graph);
  }

  /** Lays out the graph with the chosen layouter. */
  public void doLayout(LayoutGraph graph) {
    Layouter l = getLayouter(graph);
    if (l != null) {
      l.doLayout(graph);
    }
  }

  /** Returns the first layouter stored for a node of the graph, else the core layouter. */
  private Layouter getLayouter(LayoutGraph graph) {
    DataProvider dp = graph.getDataProvider(LAYOUTER_DPKEY);
    if (dp != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Object l = dp.get(nc.node());
        if (l instanceof Layouter) {
          return (Layouter) l;
        }
      }
    }
    return getCoreLayouter();
  }
}
