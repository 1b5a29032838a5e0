package y.layout.router;

import java.util.Comparator;

import y.geom.YPoint;

/**
 * Orders the tracks of one node side along the side, by their offset from the node location.
 */
class TrackOffsetComparator implements Comparator {
   private final YPoint location;

   TrackOffsetComparator(YPoint location) {
      this.location = location;
   }

   /** Compares two tracks. */
   public int compare(Object first, Object second) {
      return Double.compare(this.offset((Sight)first), this.offset((Sight)second));
   }

   private double offset(Sight sight) {
      // The offset uses the lower across coordinate. A vertical track at x 130..140 beside a node
      // at x 100 has offset 30.
      return sight.getMinAcross() - (sight.isVertical() ? this.location.x : this.location.y);
   }
}
