package y.layout.router;

import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Runs the core router only if the graph has edges to route; the router itself restricts the routing to its
 * sphere of action.
 */
class ReducedSphereOfActionStage extends AbstractLayoutStage {
  ReducedSphereOfActionStage(Layouter core) {
    super(core);
  }

  /** Returns whether the core layouter can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Runs the core layouter if the graph has an edge. */
  public void doLayout(LayoutGraph graph) {
    if (graph.E() > 0) {
      doLayoutCore(graph);
    }
  }
}
