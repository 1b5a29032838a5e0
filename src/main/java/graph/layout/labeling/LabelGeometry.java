/*
 * Scores how much label rectangles overlap each other and how strongly a line segment crosses a
 * label, with results between 0 and 1 for ranking placement candidates. Both overlapRatio and
 * segmentCost first check whether the rectangles are axis-aligned and, if so, use a simpler
 * YRectangle path. Otherwise they work on the four corner points from
 * OrientedRectangle.calcPoints. Overlap is the intersection area over the smaller rectangle's
 * area; segment cost is a weighted blend of how close the clipped segment runs to the center and
 * how long it is. All members are static and keep no state between calls.
 */
package graph.layout.labeling;

import java.util.Arrays;
import java.util.Comparator;

import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.geom.YVector;

/**
 * Geometry helper functions.
 */
class LabelGeometry {

  /**
   * Tolerance used by every OrientedRectangle containment and intersection test, so points lying
   * on a border within 0.001 count as inside.
   */
  private static final double EPSILON = 0.001;

  // weights used in the candidate cost calculation
  private static final int DISTANCE_WEIGHT = 3;
  /**
   * The weights sum to 4 and the cost divides by that sum. Both terms lie between 0 and 1 for a
   * piece clipped to the rectangle, so the cost does too.
   */
  private static final int LENGTH_WEIGHT = 1;

  /**
   * Private so the class is never instantiated; it only serves its static helpers.
   */
  private LabelGeometry() {
  }

  /**
   * Converts the given OrientedRectangle to an axis-aligned rectangle
   * if possible, null otherwise.
   */
  private static YRectangle toAxisAligned(OrientedRectangle rectangle) {
    // The up vector is compared with exact equality, so a rectangle turned by even a tiny rounding
    // error gets null and takes the general path. For up (0,-1) the anchor has the smallest x and
    // the largest y, so the top edge is at anchorY - height.
    if (rectangle.getUpX() == 0 && rectangle.getUpY() == -1) {
      return new YRectangle(
              rectangle.getAnchorX(),
              rectangle.getAnchorY() - rectangle.getHeight(),
              rectangle.getWidth(),
              rectangle.getHeight());
    } else if (rectangle.getUpX() == 0 && rectangle.getUpY() == 1) {
      // For up (0,1) the rectangle is upside down, with the anchor at the largest x and smallest
      // y.
      return new YRectangle(
              rectangle.getAnchorX() - rectangle.getWidth(),
              rectangle.getAnchorY(),
              rectangle.getWidth(),
              rectangle.getHeight());
    } else if (rectangle.getUpX() == 1 && rectangle.getUpY() == 0) {
      // For a sideways up vector the width runs along y, so width and height swap in the result;
      // here the anchor is the minimum corner.
      return new YRectangle(
              rectangle.getAnchorX(),
              rectangle.getAnchorY(),
              rectangle.getHeight(),
              rectangle.getWidth());
    } else if (rectangle.getUpX() == -1 && rectangle.getUpY() == 0) {
      // For up (-1,0) the anchor is the corner with the largest x and y, so both extents are
      // subtracted.
      return new YRectangle(
              rectangle.getAnchorX() - rectangle.getHeight(),
              rectangle.getAnchorY() - rectangle.getWidth(),
              rectangle.getHeight(),
              rectangle.getWidth());
    }
    return null;
  }

  /**
   * Returns whether the given rectangle is axis-aligned.
   */
  private static boolean isAxisAligned(OrientedRectangle rectangle) {
    // This uses the same four exact tests as toAxisAligned, so toAxisAligned returns non-null
    // exactly when this returns true.
    return (rectangle.getUpX() == 0 && rectangle.getUpY() == -1) ||
            (rectangle.getUpX() == 0 && rectangle.getUpY() == 1)  ||
            (rectangle.getUpX() == -1 && rectangle.getUpY() == 0) ||
            (rectangle.getUpX() == 1 && rectangle.getUpY() == 0);
  }

  /**
   * Calculates the overlap ratio of two elements. The result is the area of
   * the intersection divided with the area of the smaller element.
   * @return 0 if there is no intersection, 1 if one element is contained in
   * the other and a value in between otherwise.
   */
  static double overlapRatio(OrientedRectangle element, OrientedRectangle other) {
      // Both rectangles passed isAxisAligned, so neither toAxisAligned call can return null here.
      if(isAxisAligned(element) && isAxisAligned(other)) {
          return axisAlignedOverlapRatio(
                  toAxisAligned(element), toAxisAligned(other));
      } else {
        // Containment is tested in both directions with EPSILON tolerance, and equality is tested
        // as well. Any of these gives the maximal ratio without building a polygon.
        boolean containment = OrientedRectangle.contains(element, other, EPSILON)
                || OrientedRectangle.contains(other, element, EPSILON)
                || other.equals(element);

        if (containment) {
            // totally enclosed in shape (or identical). That's bad.
            return 1;
        } else {
            // only partially inside: Let's see what the intersection polygon is.
            YPoint[] polyPoints = intersectionPoints(element, other);
            // Null means no sides crossed and no corner of one lay inside the other, so there is
            // no overlap.
            if (polyPoints != null) {
                // the intersection points are given in mathematical order, so we can calculate the polygon area.
                double polyArea = 0;
                for (int i = 0; i < polyPoints.length; i++) {
                    int nextIndex = (i + 1) % polyPoints.length;
                    // Shoelace sum: each term (x_i + x_next)(y_next - y_i) adds twice the signed
                    // area of one edge's trapezoid, wrapping from the last vertex back to the
                    // first. Duplicate vertices sort next to each other and add zero.
                    polyArea += (polyPoints[i].x + polyPoints[nextIndex].x) * (polyPoints[nextIndex].y - polyPoints[i].y);
                }
                // The sign depends on the sort direction, so the absolute value is taken before
                // halving.
                polyArea = Math.abs(polyArea * 0.5);
                // Taking the larger of the two quotients is the same as dividing by the smaller
                // area. For example, intersection 2 with areas 16 and 4 gives 0.5.
                return Math.max(
                        polyArea / (element.getWidth() * element.getHeight()),
                        polyArea / (other.getWidth() * other.getHeight()));
            } else {
                return 0d;
            }
        }
    }
  }

  static double overlapRatioWithRect(OrientedRectangle label, YRectangle rect) {
    return overlapRatio(label, new OrientedRectangle(rect));
  }

  private static double axisAlignedOverlapRatio(YRectangle rect1, YRectangle rect2) {
      // Returns 1 when either rectangle contains the other or both are equal, matching the
      // oriented path.
      if(rect1.contains(rect2) || rect2.contains(rect1) || rect2.equals(rect1)) {
          return 1.0d;
      } else {
          if(YRectangle.intersects(rect1, rect2)) {
              YRectangle intersection = intersectionRect(rect1, rect2);
              double intersectionArea = intersection.width * intersection.height;
              // Example: (0,0,4,4) and (3,1,2,2) meet in (3,1,1,2), whose area is 2. The result is
              // max(2/16, 2/4) = 0.5.
              return Math.max(
                      intersectionArea / (rect1.width * rect1.height),
                      intersectionArea / (rect2.width * rect2.height));
          } else {
              return 0.0d;
          }
      }
  }

  /**
   * Only valid for rectangles that intersect; otherwise width or height would come out negative.
   * Its only caller checks intersects first. For (0,0,4,4) and (3,1,2,2), minX is 3, minY is 1,
   * width is min(4,5) - 3 = 1, and height is min(4,3) - 1 = 2.
   */
  private static YRectangle intersectionRect(YRectangle a, YRectangle b) {
      double minX = Math.max(a.x, b.x);
      double minY = Math.max(a.y, b.y);
      double width = Math.min(a.x + a.width,  b.x + b.width) - minX;
      double height = Math.min(a.y + a.height, b.y + b.height) - minY;
      return new YRectangle(minX, minY, width, height);
  }

    /**
     * Returns an array with the vertices of the intersection between the two
     * rectangles (in mathematical order). Returns null if the intersection is
     * empty.
     */
  private static YPoint[] intersectionPoints(OrientedRectangle r1, OrientedRectangle r2) {
      YPoint[] points1 = OrientedRectangle.calcPoints(r1);
      YPoint[] points2 = OrientedRectangle.calcPoints(r2);
      YList intersectionPoints = new YList();

      // All 16 side pairs are tested; every crossing is a vertex of the intersection polygon.
      for (int i = 0; i<4; i++) {
          LineSegment rect1Side = new LineSegment(points1[i], points1[(i+1)%4]);

          for (int j = 0; j<4; j++) {
              LineSegment rect2Side = new LineSegment(points2[j], points2[(j+1)%4]);
              YPoint intersection = LineSegment.getIntersection(rect1Side, rect2Side);
              if (intersection != null) {
                  intersectionPoints.add(intersection);
              }
          }
      }

      // A corner of one rectangle inside the other is also a vertex of the intersection. A corner
      // lying on a side may be added again here after being found as a crossing, so the list can
      // hold duplicates.
      for (int i = 0; i<4; i++) {
          if (OrientedRectangle.contains(r1, points2[i], EPSILON)) {
              intersectionPoints.add(points2[i]);
          }
          if (OrientedRectangle.contains(r2, points1[i], EPSILON)) {
              intersectionPoints.add(points1[i]);
          }
      }

      if (intersectionPoints.isEmpty()) {
          return null;
      } else {
          YPoint[] pointsArray = new YPoint[intersectionPoints.size()];
          int i = 0;
          for (YCursor cursor = intersectionPoints.cursor(); cursor.ok(); cursor.next(), i++) {
              pointsArray[i] = (YPoint) cursor.current();
          }
          // The intersection of two rectangles is convex, so the centroid of its vertices lies
          // inside it. Sorting by angle around that centroid therefore puts the vertices in
          // boundary order, which the shoelace sum needs.
          Arrays.sort(pointsArray, new PointAngleComparator(pointsArray));
          return pointsArray;
      }
  }

  /**
   * A candidate segment cost metric
   */
  static double segmentCost(OrientedRectangle rectangle, LineSegment segment) {
      if(isAxisAligned(rectangle)) {
          return rectSegmentCost(toAxisAligned(rectangle), segment);
      } else {
          // A segment that misses the rectangle costs 0.
          if(OrientedRectangle.intersects(rectangle, segment, EPSILON)) {
              YPoint center = rectangle.getCenter();
              // The anchor is a corner, so this length is half the diagonal, the greatest distance
              // from the center to any point inside.
              double toAnchorLen = new LineSegment(center, rectangle.getAnchor()).length();
              // The diagonal is the longest chord the rectangle allows, so portion never exceeds
              // 1.
              double minimumLength = Math.sqrt(
                      rectangle.getWidth() * rectangle.getWidth() +
                              rectangle.getHeight() * rectangle.getHeight());
              YPoint[] intersectionPoints = segmentIntersectionPoints(rectangle, segment);
              LineSegment intersection;
              if (intersectionPoints == null) {
                  // the segment lies completely inside the rectangle
                  intersection = segment;
              } else if (intersectionPoints.length == 1) {
                  // Exactly one border crossing means one endpoint lies inside, so the inside
                  // piece runs from that endpoint to the crossing.
                  YPoint startPoint = OrientedRectangle.contains(rectangle,
                          segment.getFirstEndPoint(), EPSILON)
                          ? segment.getFirstEndPoint()
                          : segment.getSecondEndPoint();
                  intersection = new LineSegment(startPoint, intersectionPoints[0]);
              } else {
                  // With two or more border points, the farthest pair spans the chord through the
                  // rectangle.
                  intersection = longestSegment(intersectionPoints);
              }
              double portion = intersection.length() / minimumLength;
              double distance = PointLineDistance.distance(intersection, center);
              // Example: a 4x3 rectangle has diagonal 5 and half-diagonal 2.5. A full-width
              // segment through the center gives (3*1 + 1*0.8)/4 = 0.95. The same segment along
              // the top edge is 1.5 from the center, giving (3*0.4 + 0.8)/4 = 0.5.
              return (
                      DISTANCE_WEIGHT * (1.0 - distance / toAnchorLen) +
                              LENGTH_WEIGHT * portion) /
                      (DISTANCE_WEIGHT + LENGTH_WEIGHT);

          } else {
              return 0.0;
          }
      }
  }

  /**
   * Returns the points where the edges of the rectangle intersect the segment.
   */
  private static YPoint[] segmentIntersectionPoints(OrientedRectangle rectangle,
                                                    LineSegment segment) {
      YPoint[] points = OrientedRectangle.calcPoints(rectangle);
      YList intersectionPoints = new YList();
      for (int i = 0; i < points.length; i++) {
          LineSegment edge = new LineSegment(points[i], points[(i+1)%points.length]);
          YPoint intersection = LineSegment.getIntersection(edge, segment);
          if (intersection != null) {
              intersectionPoints.add(intersection);
          } else if(segment.intersects(points[i])) {
              intersectionPoints.add(points[i]);
          }
      }

      if (intersectionPoints.isEmpty()) {
          return null;
      } else {
          YPoint[] pointsArray = new YPoint[intersectionPoints.size()];
          int i = 0;
          for (YCursor cursor = intersectionPoints.cursor(); cursor.ok(); cursor.next(), i++) {
              pointsArray[i] = (YPoint) cursor.current();
          }
          return pointsArray;
      }
  }

  /** Returns the segment between the two points farthest apart; the points may repeat a corner. */
  private static LineSegment longestSegment(YPoint[] points) {
      // Needs at least two points; callers reach this only when the array has two or more entries.
      YPoint a = points[0];
      YPoint b = points[1];
      for (int i = 0; i < points.length; i++) {
          for (int j = i + 1; j < points.length; j++) {
              // The strict comparison keeps the earliest pair when distances tie. Repeated points
              // give distance 0 and never replace a longer pair.
              if (YPoint.distance(points[i], points[j]) > YPoint.distance(a, b)) {
                  a = points[i];
                  b = points[j];
              }
          }
      }
      return new LineSegment(a, b);
  }

  private static double rectSegmentCost(YRectangle rectangle, LineSegment segment) {
      if(segment.intersects(rectangle)) {
          YPoint center = new YPoint(
                  rectangle.x + 0.5 * rectangle.width,
                  rectangle.y + 0.5 * rectangle.height);

          // getLocation is the (x, y) corner, so this is again half the diagonal, for example 2.5
          // for a 4x3 rectangle.
          double toAnchorLen = new LineSegment(center, rectangle.getLocation()).length();
          double minimumLength = Math.sqrt(rectangle.width * rectangle.width +
          rectangle.height * rectangle.height);

          YPoint[] intersectionPoints = rectSegmentPoints(rectangle, segment);
          LineSegment intersection;
          if(intersectionPoints == null) {
              // the segment lies completely inside the rectangle
              intersection = segment;
          } else if(intersectionPoints.length == 1) {
              // Here the single-crossing case uses the YRectangle containment test, which has no
              // EPSILON tolerance.
              YPoint startPoint = rectangle.contains(segment.getFirstEndPoint()) ?
                      segment.getFirstEndPoint() : segment.getSecondEndPoint();
              intersection = new LineSegment(startPoint, intersectionPoints[0]);
          } else {
              intersection = longestSegment(intersectionPoints);
          }

          double portion = intersection.length() / minimumLength;
          double distance = PointLineDistance.distance(intersection, center);
          return (DISTANCE_WEIGHT * (1.0 - distance / toAnchorLen) +
                      LENGTH_WEIGHT * portion) / (DISTANCE_WEIGHT + LENGTH_WEIGHT);

      } else {
          return 0;
      }
  }

  private static YPoint[] rectSegmentPoints(YRectangle rectangle, LineSegment segment) {
      // generate points
      YPoint upperLeft = rectangle.getLocation();
      // The corner names assume y grows downward from the (x, y) location.
      YPoint lowerLeft = new YPoint(upperLeft.x, upperLeft.y + rectangle.getHeight());
      YPoint lowerRight = new YPoint(lowerLeft.x + rectangle.getWidth(), lowerLeft.y);
      YPoint upperRight = new YPoint(lowerRight.x, upperLeft.y);
      // generate lines
      LineSegment left = new LineSegment(upperLeft, lowerLeft);
      LineSegment right = new LineSegment(upperRight, lowerRight);
      LineSegment top = new LineSegment(upperLeft, upperRight);
      LineSegment bottom = new LineSegment(lowerLeft, lowerRight);

      YList intersectionPoints = new YList();
      YPoint intersection = LineSegment.getIntersection(left, segment);
      if(intersection != null) {
          intersectionPoints.add(intersection);
      }
      intersection = LineSegment.getIntersection(right, segment);
      if(intersection != null) {
          intersectionPoints.add(intersection);
      }
      intersection = LineSegment.getIntersection(top, segment);
      if(intersection != null) {
          intersectionPoints.add(intersection);
      }
      intersection = LineSegment.getIntersection(bottom, segment);
      if(intersection != null) {
          intersectionPoints.add(intersection);
      }

      // Corners are added in addition to the side crossings, so one corner hit may appear several
      // times. longestSegment tolerates such repeats.
      if(segment.intersects(upperLeft)) {
          intersectionPoints.add(upperLeft);
      }
      if(segment.intersects(upperRight)) {
          intersectionPoints.add(upperRight);
      }
      if(segment.intersects(lowerLeft)) {
          intersectionPoints.add(lowerLeft);
      }
      if(segment.intersects(lowerRight)) {
          intersectionPoints.add(lowerRight);
      }

      if (intersectionPoints.isEmpty()) {
          return null;
      } else {
          YPoint[] pointsArray = new YPoint[intersectionPoints.size()];
          int i = 0;
          for (YCursor cursor = intersectionPoints.cursor(); cursor.ok(); cursor.next(), i++) {
              pointsArray[i] = (YPoint) cursor.current();
          }
          return pointsArray;
      }
  }

    /**
     * Orders points by their angle around the centroid of the array given at construction, so an
     * instance only fits the array it was built from.
     */
    private static class PointAngleComparator implements Comparator {

        /**
         * Mean of all input points, duplicates included, so repeated vertices pull it toward
         * themselves.
         */
        private YPoint centroid;
        /**
         * Angles are measured from this fixed direction, which gives every point a consistent
         * position in the cyclic order.
         */
        private static final YVector REFERENCE_DIRECTION = new YVector(0, -1);

        private PointAngleComparator(YPoint[] points) {
            double xSum = 0d;
            double ySum = 0d;
            for (int i = 0; i < points.length; i++) {
                xSum += points[i].x;
                ySum += points[i].y;
            }
            // Callers pass only non-empty arrays, so the division is never by zero.
            centroid = new YPoint(xSum / points.length, ySum / points.length);
        }

        public int compare(Object p1, Object p2) {
            YVector v1 = new YVector(centroid, (YPoint) p1);
            YVector v2 = new YVector(centroid, (YPoint) p2);
            double a1 = YVector.angle(REFERENCE_DIRECTION, v1);
            double a2 = YVector.angle(REFERENCE_DIRECTION, v2);
            // Equal angles compare as 0, so coincident points end up next to each other after
            // sorting.
            return a1 < a2 ? -1 : a1 > a2 ? 1 : 0;
        }
    }
}
