/*
 * Checks that points compare by value and sort by x, then by y, and that the oriented rectangle
 * tests honour their tolerance argument.
 */
package y.geom;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class GeomTest {
  @Test
  public void pointsHaveValueEqualityAndOrder() {
    HashMap map = new HashMap();
    map.put(new YPoint(1, 2), "a");
    assertEquals("a", map.get(new YPoint(1, 2)));
    YPoint[] ps = {new YPoint(2, 0), new YPoint(1, 5), new YPoint(1, 2)};
    Arrays.sort(ps);
    assertEquals(Arrays.asList(new YPoint[]{new YPoint(1, 2), new YPoint(1, 5), new YPoint(2, 0)}), Arrays.asList(ps));
  }

  @Test
  public void rotatedRectangleMeetsSegmentWithinTolerance() {
    // a 10 x 10 square turned by 45 degrees about its anchor (0, 0); its right corner is (10 sqrt 2, 0)
    OrientedRectangle r = new OrientedRectangle(0, 0, 10, 10, 1, -1);
    LineSegment s = new LineSegment(new YPoint(16, -10), new YPoint(16, 10));
    // The right corner lies at 10 sqrt 2, about 14.14, so the segment at x 16 is about 1.86 away;
    // tolerances just below and just above that gap decide the result.
    double gap = 16 - 10 * Math.sqrt(2);
    assertFalse(OrientedRectangle.intersects(r, s, gap - 0.01));
    assertTrue(OrientedRectangle.intersects(r, s, gap + 0.01));
    // (7, 0) lies near the square's centre; (2, 5) lies on the far side of the anchor's edge.
    assertTrue(OrientedRectangle.contains(r, new YPoint(7, 0), 0));
    assertFalse(OrientedRectangle.contains(r, new YPoint(2, 5), 0));
  }
}
