package y.base;

/**
 * A bidirectional cursor over a sequence.
 */
public interface YCursor {
  /** Returns whether the cursor points to an element. */
  boolean ok();

  /** Moves to the next element. */
  void next();

  /** Moves to the previous element. */
  void prev();

  /** Moves to the first element. */
  void toFirst();

  /** Moves to the last element. */
  void toLast();

  /** Returns the current element. */
  Object current();

  /** Returns the number of elements in the sequence. */
  int size();
}
