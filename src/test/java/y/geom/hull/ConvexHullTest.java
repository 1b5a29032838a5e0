/*
 * Checks the convex hull helpers: duplicate, interior and collinear boundary points are dropped,
 * the hull starts at (0, 0) and runs (0, 4), (4, 4), (4, 0), and a candidate polygon passes only
 * if it encloses the hull.
 */
package y.geom.hull;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import y.base.YList;
import y.geom.Geom;
import y.geom.YPoint;
import y.geom.c.PointOrientation;

public class ConvexHullTest {
  private static YPoint p(double x, double y) {
    return new YPoint(x, y);
  }

  @Test
  public void hullDropsDuplicatesAndCollinearPointsInFrameMakerOrder() {
    YList points = new YList(Arrays.asList(new YPoint[]{
        p(2, 2), p(0, 4), p(4, 0), p(0, 0), p(0, 2), p(4, 2), p(0, 0), p(1, 1), p(4, 4), p(2, 0), p(4, 4), p(3, 1)}));
    YList hull = Geom.calcConvexHull(points);
    assertEquals(Arrays.asList(new YPoint[]{p(0, 0), p(0, 4), p(4, 4), p(4, 0)}), new java.util.ArrayList(hull));
    // Points that all lie on one line collapse to the two end points, with the duplicate (1, 1)
    // dropped.
    YList line = Geom.calcConvexHull(new YList(Arrays.asList(new YPoint[]{p(1, 1), p(2, 2), p(0, 0), p(1, 1)})));
    assertEquals(Arrays.asList(new YPoint[]{p(0, 0), p(2, 2)}), new java.util.ArrayList(line));
  }

  @Test
  public void convexCandidateMustEncloseTheHull() {
    PointOrientation criterion = new PointOrientation();
    YList hull = ConvexHull.computeHull(criterion, Arrays.asList(new YPoint[]{p(0, 0), p(0, 4), p(4, 4), p(4, 0), p(2, 2)}));
    assertTrue(ConvexHull.isConvexCandidate(criterion, hull,
        Arrays.asList(new YPoint[]{p(-1, -1), p(-1, 5), p(5, 5), p(5, -1)})));
    // This candidate's left side at x 1 leaves the hull corners (0, 0) and (0, 4) outside, so it
    // is rejected.
    assertFalse(ConvexHull.isConvexCandidate(criterion, hull,
        Arrays.asList(new YPoint[]{p(1, -1), p(1, 5), p(5, 5), p(5, -1)})));
  }
}
