package y.geom.c;

import java.util.Comparator;

/**
 * A point-orientation criterion: an order of the points and the orientation tests of a point p against the
 * directed line from a to b. {@link #c} and {@link #e} are strict and opposite; {@link #d} holds when neither does.
 */
public interface i {
  /** Returns the point order; the hull is built walking the points in the reverse of this order. */
  Comparator b();

  /** Returns whether p lies strictly on the positive side of the line from a to b. */
  boolean c(Object a, Object b, Object p);

  /** Returns whether p lies on the line through a and b. */
  boolean d(Object a, Object b, Object p);

  /** Returns whether p lies strictly on the negative side of the line from a to b. */
  boolean e(Object a, Object b, Object p);
}
