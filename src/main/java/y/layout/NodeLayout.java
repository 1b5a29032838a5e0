package y.layout;

/**
 * Box of a node: upper-left corner and size.
 */
public interface NodeLayout {
  /** Returns the x-coordinate of the upper-left corner. */
  double getX();

  /** Returns the y-coordinate of the upper-left corner. */
  double getY();

  /** Returns the width. */
  double getWidth();

  /** Returns the height. */
  double getHeight();

  /** Sets the size, keeping the upper-left corner. */
  void setSize(double width, double height);

  /** Sets the upper-left corner. */
  void setLocation(double x, double y);
}
