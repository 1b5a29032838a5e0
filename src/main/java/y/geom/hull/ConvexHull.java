/*
 * Builds a convex hull incrementally from the points, taken in reverse of the criterion's point
 * order. Each point is added to a cyclic list of hull vertices, and the vertices it hides are cut
 * out. The supplied OrientationCriterion supplies both the point order and every side test. A
 * separate check tests a candidate polygon against the hull points.
 */
package y.geom.hull;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import y.base.ListCell;
import y.base.YCursor;
import y.base.YList;
import y.geom.c.OrientationCriterion;

/**
 * Computes the convex hull of a set of points.
 */
public class ConvexHull {

    /**
     * Computes the convex hull of the specified point set.
     * @param criterion the orientation criterion used to compare the points.
     * @param points a collection of points.
     * @return a YList containing the points of the convex hull.
     */
    static YList computeHull(OrientationCriterion criterion, Collection points)
    {
        YList result = new YList();
        YList pointsList = new YList(points);

        // After this sort, pop() and the cursor visit points from greatest to least under the
        // criterion's order.
        pointsList.sort(new ReverseComparator(criterion.pointOrder()));
        if (pointsList.isEmpty()) {
            return result;
        }
        // remove duplicates
        Object lowest = pointsList.pop();
        result.addLast(lowest);
        // Pops every leading point equal to the first. If nothing is left, the input held one
        // distinct point.
        do {
            if (pointsList.isEmpty()) {
                break;
            }
            if (!lowest.equals(pointsList.first())) {
                break;
            }
            pointsList.pop(); // I.e., remove 'top()'.
        } while (true);
        if (pointsList.isEmpty()) { // There is only one point.
            return result;
        }
        Object lastInserted = pointsList.pop();
        ListCell tail = result.addLast(lastInserted);

        for (YCursor pc = pointsList.cursor(); pc.ok(); pc.next()) {
            Object p = pc.current();
            if (p.equals(lastInserted)) {
                continue;
            }
            lastInserted = p;

            // While the hull is only a segment, a collinear point replaces its second end rather
            // than forming a flat triangle.
            if (result.size() == 2) {
                if (criterion.isCollinear(result.first(), result.last(), p)) {
                    tail.setInfo(p);
                    continue;
                }
            }

            // Walks backward from the last inserted vertex while p is not on the positive side of
            // the edge ending at cursor.
            ListCell cursor = tail;
            while (!criterion.isOnPositiveSide(result.cyclicPred(cursor).getInfo(), cursor.getInfo(), p)) {
                cursor = result.cyclicPred(cursor);
            }
            // Mirrors the backward walk going forward; upper ends at the first vertex kept on that
            // side.
            ListCell upper = tail;
            while (!criterion.isOnNegativeSide(result.cyclicSucc(upper).getInfo(), upper.getInfo(), p)) {
                upper = result.cyclicSucc(upper);
            }
            // drop the cells between the two boundary cells
            while (upper != result.cyclicSucc(cursor)) {
                result.removeCell(result.cyclicSucc(cursor));
            }
            tail = result.insertAfter(p, cursor);
        }
        return result;
    }

    public static boolean isConvexCandidate(OrientationCriterion criterion, Collection convexHull, Collection candidates) {
        boolean isEar = true;
        // Fewer than three candidates pass without any test.
        if (candidates.size() < 3) {
            return true;
        }
        int i = 0;
        Object[] candArray = candidates.toArray();
        // Starting prev at the last candidate makes the first edge close the polygon.
        Object prev = candArray[candArray.length - 1];
candidateEdges:
        while (i < candidates.size()) {
            Object current = candArray[i];
            Iterator hullPoints = convexHull.iterator();
            do {
                if (!hullPoints.hasNext()) {
                    break;
                }
                Object p = hullPoints.next();
                // A hull point on the negative side of any candidate edge fails the test.
                if (criterion.isOnNegativeSide(prev, current, p)) {
                    isEar = false;
                    break candidateEdges;
                }

            } while (true);
            prev = current;
            ++i;
        }
        return isEar;
    }

    static class ReverseComparator implements Comparator {

        Comparator c;

        public ReverseComparator(Comparator c) {
            this.c = c;
        }

        /**
         * Swapping the arguments inverts the wrapped order.
         */
        public int compare(Object p0, Object p1) {
            return c.compare(p1, p0);
        }
    }
}
