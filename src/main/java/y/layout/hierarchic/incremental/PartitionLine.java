package y.layout.hierarchic.incremental;

/**
 * Shared data of a row or column of a {@link PartitionGrid}: sizes along the line's extent,
 * leading (top/left) and trailing (bottom/right) insets, and the layouter's result.
 */
abstract class PartitionLine {
  int index;
  boolean indexFixed;
  double minimumSize;
  double leadingInset;
  double trailingInset;
  double originalSize;
  double originalPosition;
  double computedSize;
  double computedPosition;

  /** Takes the minimum size and insets of <code>l</code>; a reversed axis swaps the insets. */
  void takeInput(PartitionLine l, boolean reversed) {
    minimumSize = l.minimumSize;
    leadingInset = reversed ? l.trailingInset : l.leadingInset;
    trailingInset = reversed ? l.leadingInset : l.trailingInset;
  }

  /** Takes the result of <code>l</code>; a reversed axis mirrors the position. */
  void takeResult(PartitionLine l, boolean reversed) {
    computedSize = l.computedSize;
    computedPosition = reversed ? -(l.computedPosition + l.computedSize) : l.computedPosition;
  }
}
