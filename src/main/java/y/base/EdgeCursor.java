package y.base;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends YCursor {
  /** Returns the current edge. */
  Edge edge();

  /** Moves to the next edge, or to the first one after the last. */
  void cyclicNext();
}
