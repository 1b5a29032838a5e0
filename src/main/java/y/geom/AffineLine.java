package y.geom;

/**
 * An infinite straight line through a point in a direction.
 */
public class AffineLine {
  private final YPoint p;
  private final YVector dir;

  /** Creates the line through p in direction dir. */
  public AffineLine(YPoint p, YVector dir) {
    this.p = p;
    this.dir = dir;
  }

  /** Returns the point where the two lines cross, or null if they are parallel. */
  public static YPoint getCrossing(AffineLine l, AffineLine m) {
    double d = l.dir.getX() * m.dir.getY() - l.dir.getY() * m.dir.getX();
    if (d == 0) {
      return null;
    }
    double u = ((m.p.x - l.p.x) * m.dir.getY() - (m.p.y - l.p.y) * m.dir.getX()) / d;
    return YVector.add(l.p, new YVector(l.dir.getX() * u, l.dir.getY() * u));
  }
}
