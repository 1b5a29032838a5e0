package y.layout.hierarchic.incremental;

/**
 * A row of a {@link PartitionGrid}: minimum height, insets, the height and position of the input
 * drawing, and the height and position the layouter computed.
 */
public class RowDescriptor extends PartitionLine {

  RowDescriptor(int index) {
    this.index = index;
  }

  /** Returns the index of this row in the grid. */
  public int getIndex() {
    return index;
  }

  /** Sets whether the layouter must keep this row at its index. */
  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  /** Returns the minimum height. */
  public double getMinimumHeight() {
    return minimumSize;
  }

  /** Sets the minimum height. */
  public void setMinimumHeight(double size) {
    this.minimumSize = size;
  }

  /** Returns the top inset. */
  public double getTopInset() {
    return leadingInset;
  }

  /** Sets the top inset. */
  public void setTopInset(double inset) {
    this.leadingInset = inset;
  }

  /** Returns the bottom inset. */
  public double getBottomInset() {
    return trailingInset;
  }

  /** Sets the bottom inset. */
  public void setBottomInset(double inset) {
    this.trailingInset = inset;
  }

  /** Sets the height in the input drawing. */
  public void setOriginalHeight(double size) {
    this.originalSize = size;
  }

  /** Sets the start coordinate in the input drawing. */
  public void setOriginalPosition(double position) {
    this.originalPosition = position;
  }

  /** Returns the height the layouter computed. */
  public double getComputedHeight() {
    return computedSize;
  }

  /** Sets the height the layouter computed. */
  public void setComputedHeight(double size) {
    this.computedSize = size;
  }

  /** Returns the start coordinate the layouter computed. */
  public double getComputedPosition() {
    return computedPosition;
  }

  /** Sets the start coordinate the layouter computed. */
  public void setComputedPosition(double position) {
    this.computedPosition = position;
  }
}
