/*
 * Checks LabelGeometry.overlapRatio on 10x10 squares, both axis-aligned and rotated, expecting the
 * shared area over 100.
 */
package graph.layout.labeling;

import static org.junit.Assert.*;

import org.junit.Test;

import y.geom.OrientedRectangle;

public class LabelGeometryTest {
  @Test
  public void overlapRatioOfOverlappingAndDisjointRectangles() {
    OrientedRectangle a = new OrientedRectangle(0, 10, 10, 10);
    // The squares share the 5x5 corner from (5,5) to (10,10): 25 / 100 = 0.25.
    assertEquals(0.25, LabelGeometry.overlapRatio(a, new OrientedRectangle(5, 15, 10, 10)), 1e-9);
    assertEquals(0.0, LabelGeometry.overlapRatio(a, new OrientedRectangle(20, 10, 10, 10)), 1e-9);
  }

  @Test
  public void overlapRatioOfRotatedRectangleIsTheOctagonArea() {
    OrientedRectangle square = new OrientedRectangle(0, 10, 10, 10);
    OrientedRectangle diamond = new OrientedRectangle(0, 0, 10, 10, 1, -1);
    diamond.setCenter(5, 5);
    // Up vector (1,-1) turns the diamond 45 degrees about the same centre, so the overlap is a
    // regular octagon of inradius 5 with area 200(sqrt 2 - 1), which over 100 gives 2 sqrt 2 - 2.
    assertEquals(2 * Math.sqrt(2) - 2, LabelGeometry.overlapRatio(square, diamond), 1e-9);
    diamond.setCenter(5, 25);
    assertEquals(0.0, LabelGeometry.overlapRatio(square, diamond), 1e-9);
  }
}
