package y.layout.hierarchic.incremental;

/**
 * A column of a {@link PartitionGrid}: minimum width, insets, the width and position of the input
 * drawing, and the width and position the layouter computed.
 */
public class ColumnDescriptor extends PartitionLine {

  ColumnDescriptor(int index) {
    this.index = index;
  }

  /** Returns the index of this column in the grid. */
  public int getIndex() {
    return index;
  }

  /** Sets whether the layouter must keep this column at its index. */
  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  /** Returns the minimum width. */
  public double getMinimumWidth() {
    return minimumSize;
  }

  /** Sets the minimum width. */
  public void setMinimumWidth(double size) {
    this.minimumSize = size;
  }

  /** Returns the left inset. */
  public double getLeftInset() {
    return leadingInset;
  }

  /** Sets the left inset. */
  public void setLeftInset(double inset) {
    this.leadingInset = inset;
  }

  /** Returns the right inset. */
  public double getRightInset() {
    return trailingInset;
  }

  /** Sets the right inset. */
  public void setRightInset(double inset) {
    this.trailingInset = inset;
  }

  /** Sets the width in the input drawing. */
  public void setOriginalWidth(double size) {
    this.originalSize = size;
  }

  /** Sets the start coordinate in the input drawing. */
  public void setOriginalPosition(double position) {
    this.originalPosition = position;
  }

  /** Returns the width the layouter computed. */
  public double getComputedWidth() {
    return computedSize;
  }

  /** Sets the width the layouter computed. */
  public void setComputedWidth(double size) {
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
