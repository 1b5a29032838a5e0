package y.layout;

import y.geom.YPoint;

/**
 * Path of an edge: source and target port offsets relative to the node centres and absolute bends.
 */
public interface EdgeLayout {
  /** Returns the number of bends. */
  int pointCount();

  /** Returns the bend at the given index. */
  YPoint getPoint(int index);

  /** Moves the bend at the given index. */
  void setPoint(int index, double x, double y);

  /** Appends a bend. */
  void addPoint(double x, double y);

  /** Removes all bends. */
  void clearPoints();

  /** Returns the source port as offset from the source node centre. */
  YPoint getSourcePoint();

  /** Sets the source port as offset from the source node centre. */
  void setSourcePoint(YPoint p);

  /** Returns the target port as offset from the target node centre. */
  YPoint getTargetPoint();

  /** Sets the target port as offset from the target node centre. */
  void setTargetPoint(YPoint p);
}
