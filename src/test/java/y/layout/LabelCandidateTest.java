/*
 * Checks that label candidates whose boxes point left or right, a quarter turn, report the same
 * bounding box as the box itself.
 */
package y.layout;

import static org.junit.Assert.*;

import org.junit.Test;

import y.geom.OrientedRectangle;

public class LabelCandidateTest {
  @Test
  public void boundingBoxOfQuarterTurnedCandidatesMatchesTheirBox() {
    OrientedRectangle[] boxes = {new OrientedRectangle(50, 50, 20, 6, -1, 0), new OrientedRectangle(50, 50, 20, 6, 1, 0)};
    for (int i = 0; i < boxes.length; i++) {
      LabelCandidate c = new LabelCandidate(boxes[i], null, new EdgeLabelLayoutImpl());
      assertEquals(boxes[i].getBoundingBox(), c.getBoundingBox());
    }
  }
}
