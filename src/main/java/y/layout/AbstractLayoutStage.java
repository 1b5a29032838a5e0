package y.layout;

/**
 * Base class for layout stages; holds the core layouter.
 */
public abstract class AbstractLayoutStage implements LayoutStage {
  private Layouter coreLayouter;

  /** Creates a stage without core layouter. */
  public AbstractLayoutStage() {
  }

  /** Creates a stage around the given core layouter. */
  public AbstractLayoutStage(Layouter core) {
    this.coreLayouter = core;
  }

  /** Sets the core layouter. */
  public void setCoreLayouter(Layouter layouter) {
    this.coreLayouter = layouter;
  }

  /** Returns the core layouter. */
  public Layouter getCoreLayouter() {
    return coreLayouter;
  }

  /** Runs the core layouter on the graph, if there is one. */
  protected void doLayoutCore(LayoutGraph graph) {
    if (coreLayouter != null) {
      coreLayouter.doLayout(graph);
    }
  }

  /** Returns true if there is no core layouter or the core can lay out the graph. */
  protected boolean canLayoutCore(LayoutGraph graph) {
    return coreLayouter == null || coreLayouter.canLayout(graph);
  }
}
