package y.geom;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * Finds the pairs of plane objects whose bounding boxes meet, with a sweep along the x axis.
 */
public class IntersectionAlgorithm {
  private IntersectionAlgorithm() {
  }

  /** Receives the pairs found by {@link IntersectionAlgorithm#intersect(Collection, IntersectionHandler)}. */
  public interface IntersectionHandler {
    /** Called once for each pair of objects whose bounding boxes meet. */
    void checkIntersection(Object a, Object b);
  }

  /**
   * Calls the handler once for every pair of the given {@link PlaneObject}s whose closed bounding boxes have a
   * point in common (boxes of zero width or height included).
   */
  public static void intersect(Collection objects, IntersectionHandler handler) {
    PlaneObject[] items = (PlaneObject[]) objects.toArray(new PlaneObject[objects.size()]);
    final YRectangle[] boxes = new YRectangle[items.length];
    Integer[] order = new Integer[items.length];
    for (int i = 0; i < items.length; i++) {
      boxes[i] = items[i].getBoundingBox();
      order[i] = new Integer(i);
    }
    Arrays.sort(order, new Comparator() {
      public int compare(Object a, Object b) {
        return Double.compare(boxes[((Integer) a).intValue()].x, boxes[((Integer) b).intValue()].x);
      }
    });
    for (int i = 0; i < order.length; i++) {
      YRectangle a = boxes[order[i].intValue()];
      for (int j = i + 1; j < order.length && boxes[order[j].intValue()].x <= a.x + a.width; j++) {
        if (YRectangle.intersects(a, boxes[order[j].intValue()])) {
          handler.checkIntersection(items[order[i].intValue()], items[order[j].intValue()]);
        }
      }
    }
  }
}
