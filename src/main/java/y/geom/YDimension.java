package y.geom;

/**
 * A width and a height.
 */
public class YDimension {
  /** The width. */
  public final double width;
  /** The height. */
  public final double height;

  /** Creates a dimension of the given width and height. */
  public YDimension(double width, double height) {
    this.width = width;
    this.height = height;
  }

  /** Returns the width. */
  public double getWidth() {
    return width;
  }

  /** Returns the height. */
  public double getHeight() {
    return height;
  }
}
