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

  /** Takes the input data of <code>l</code>; a reversed axis swaps the insets and mirrors the position. */
  void takeInput(PartitionLine l, boolean reversed) {
    indexFixed = l.indexFixed;
    minimumSize = l.minimumSize;
    originalSize = l.originalSize;
    leadingInset = reversed ? l.trailingInset : l.leadingInset;
    trailingInset = reversed ? l.leadingInset : l.trailingInset;
    originalPosition = reversed ? -(l.originalPosition + l.originalSize) : l.originalPosition;
  }

  /** Takes the result of <code>l</code>; a reversed axis mirrors the position. */
  void takeResult(PartitionLine l, boolean reversed) {
    computedSize = l.computedSize;
    computedPosition = reversed ? -(l.computedPosition + l.computedSize) : l.computedPosition;
  }
}
