package y.geom;

/**
 * An axis-parallel rectangle given by its upper-left corner (smallest x and y) and its size.
 */
public class YRectangle extends YDimension {
  /** The x coordinate of the upper-left corner. */
  public final double x;
  /** The y coordinate of the upper-left corner. */
  public final double y;

  /** Creates the rectangle with upper-left corner (x, y), width w and height h. */
  public YRectangle(double x, double y, double w, double h) {
    super(w, h);
    this.x = x;
    this.y = y;
  }

  /** Returns the x coordinate of the upper-left corner. */
  public double getX() {
    return x;
  }

  /** Returns the y coordinate of the upper-left corner. */
  public double getY() {
    return y;
  }

  /** Returns the upper-left corner. */
  public YPoint getLocation() {
    return new YPoint(x, y);
  }

  /** Returns whether (px, py) lies in this closed rectangle. */
  public boolean contains(double px, double py) {
    return px >= x && py >= y && px <= x + width && py <= y + height;
  }

  /** Returns whether p lies in this closed rectangle. */
  public boolean contains(YPoint p) {
    return contains(p.x, p.y);
  }

  /** Returns whether r lies completely in this closed rectangle. */
  public boolean contains(YRectangle r) {
    return contains(r.x, r.y) && contains(r.x + r.width, r.y + r.height);
  }

  /** Returns whether the two closed rectangles have a point in common. */
  public static boolean intersects(YRectangle a, YRectangle b) {
    return a.x <= b.x + b.width && b.x <= a.x + a.width && a.y <= b.y + b.height && b.y <= a.y + a.height;
  }

  /** Returns whether o is a rectangle with the same corner and size. */
  public boolean equals(Object o) {
    if (!(o instanceof YRectangle)) {
      return false;
    }
    YRectangle r = (YRectangle) o;
    return x == r.x && y == r.y && width == r.width && height == r.height;
  }

  /** Returns a hash code consistent with {@link #equals(Object)}. */
  public int hashCode() {
    return new YPoint(x, y).hashCode() * 31 + new YPoint(width, height).hashCode();
  }
}
