package y.layout;

/**
 * A layout algorithm that computes a layout for a {@link LayoutGraph}.
 */
public interface Layouter {
  /** Data provider key marking selected nodes (boolean). */
  Object SELECTED_NODES = "y.layout.Layouter.SELECTED_NODES";
  /** Data provider key marking selected edges (boolean). */
  Object SELECTED_EDGES = "y.layout.Layouter.SELECTED_EDGES";
  /** Data provider key for unique node ids. */
  Object NODE_ID_DPKEY = "y.layout.Layouter.NODE_ID_DPKEY";

  /** Returns whether this layouter can lay out the given graph. */
  boolean canLayout(LayoutGraph graph);

  /** Lays out the given graph. */
  void doLayout(LayoutGraph graph);
}
