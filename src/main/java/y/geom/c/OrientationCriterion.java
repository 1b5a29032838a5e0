package y.geom.c;

import java.util.Comparator;

/**
 * A point-orientation criterion: an order of the points and the orientation tests of a point p against the
 * directed line from a to b. {@link #isOnPositiveSide} and {@link #isOnNegativeSide} are strict and opposite;
 * {@link #isCollinear} holds when neither does.
 */
public interface OrientationCriterion {
  /** Returns the point order; the hull is built walking the points in the reverse of this order. */
  Comparator pointOrder();

  /** Returns whether p lies strictly on the positive side of the line from a to b. */
  boolean isOnPositiveSide(Object a, Object b, Object p);

  /** Returns whether p lies on the line through a and b. */
  boolean isCollinear(Object a, Object b, Object p);

  /** Returns whether p lies strictly on the negative side of the line from a to b. */
  boolean isOnNegativeSide(Object a, Object b, Object p);
}
