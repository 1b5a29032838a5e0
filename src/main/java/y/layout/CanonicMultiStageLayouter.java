package y.layout;

import y.base.DataProvider;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.grouping.GroupingKeys;
import y.util.GraphHider;

/**
 * Base class of layouters that run their core layout inside a fixed chain of stages:
 * group node hiding, orientation and parallel edge layout (outermost first).
 */
public abstract class CanonicMultiStageLayouter implements Layouter {
  private LayoutStage groupNodeHider = new GroupNodeHider();
  private LayoutStage orientationLayouter = new OrientationLayouter();
  private LayoutStage parallelEdgeLayouter = new ParallelEdgeLayouter();
  private boolean groupNodeHidingEnabled = true;
  private boolean orientationLayouterEnabled = true;
  private boolean parallelEdgeLayouterEnabled;

  /** Creates a layouter with group node hiding and orientation enabled. */
  public CanonicMultiStageLayouter() {
  }

  /** Returns whether the core can lay out the graph. */
  protected abstract boolean canLayoutCore(LayoutGraph graph);

  /** Lays out the graph; called inside the enabled stages. */
  protected abstract void doLayoutCore(LayoutGraph graph);

  /** Returns the orientation stage (an {@link OrientationLayouter} by default). */
  public LayoutStage getOrientationLayouter() {
    return orientationLayouter;
  }

  /** Switches the stage that hides group nodes during layout on or off. */
  public void setGroupNodeHidingEnabled(boolean enabled) {
    groupNodeHidingEnabled = enabled;
  }

  /** Returns the parallel edge stage (a {@link ParallelEdgeLayouter} by default). */
  public LayoutStage getParallelEdgeLayouter() {
    return parallelEdgeLayouter;
  }

  /** Switches the parallel edge stage on or off. */
  public void setParallelEdgeLayouterEnabled(boolean enabled) {
    parallelEdgeLayouterEnabled = enabled;
  }

  /** Disables all stages, so only the core runs. */
  public void enableOnlyCore() {
    groupNodeHidingEnabled = false;
    orientationLayouterEnabled = false;
    parallelEdgeLayouterEnabled = false;
  }

  /** Returns whether the core can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Runs the enabled stages around the core layout. */
  public void doLayout(LayoutGraph graph) {
    Layouter chain = new Layouter() {
      public boolean canLayout(LayoutGraph g) {
        return canLayoutCore(g);
      }

      public void doLayout(LayoutGraph g) {
        doLayoutCore(g);
      }
    };
    chain = wrap(parallelEdgeLayouterEnabled, parallelEdgeLayouter, chain);
    chain = wrap(orientationLayouterEnabled, orientationLayouter, chain);
    chain = wrap(groupNodeHidingEnabled, groupNodeHider, chain);
    chain.doLayout(graph);
  }

  private static Layouter wrap(boolean enabled, LayoutStage stage, Layouter core) {
    if (!enabled || stage == null) {
      return core;
    }
    stage.setCoreLayouter(core);
    return stage;
  }

  /** Hides the nodes marked under GROUP_DPKEY with their edges while the core runs. */
  private static class GroupNodeHider extends AbstractLayoutStage {
    public boolean canLayout(LayoutGraph graph) {
      return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
      DataProvider groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
      GraphHider hider = new GraphHider(graph);
      if (groups != null) {
        NodeList marked = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          if (groups.getBool(nc.node())) {
            marked.add(nc.node());
          }
        }
        hider.hide(marked);
      }
      try {
        doLayoutCore(graph);
      } finally {
        hider.unhideAll();
      }
    }
  }
}
