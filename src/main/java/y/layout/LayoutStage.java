package y.layout;

/**
 * A layouter that wraps a core layouter and adds pre- and post-processing.
 */
public interface LayoutStage extends Layouter {
  /** Sets the core layouter. */
  void setCoreLayouter(Layouter layouter);

  /** Returns the core layouter. */
  Layouter getCoreLayouter();
}
