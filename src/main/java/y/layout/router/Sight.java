package y.layout.router;

import y.geom.YPoint;

/**
 * A sight: a free axis-parallel channel between obstacles, given by its min and max corner.
 * A vertical sight runs along y and spans its x-range across.
 */
class Sight {
   final YPoint min;
   final YPoint max;
   private final boolean vertical;

   Sight(YPoint min, YPoint max, boolean vertical) {
      this.min = min;
      this.max = max;
      this.vertical = vertical;
   }

   /** Returns the lower coordinate across the channel. */
   double getMinAcross() {
      // A vertical sight lies in an x-band, so across means x for it and y otherwise.
      return this.vertical ? this.min.x : this.min.y;
   }

   /** Returns the upper coordinate across the channel. */
   double getMaxAcross() {
      return this.vertical ? this.max.x : this.max.y;
   }

   /** Returns whether the channel runs vertically. */
   boolean isVertical() {
      return this.vertical;
   }

   /** Returns the length of the channel. */
   double getLength() {
      // Min and max are used as given, so a sight from y 10 to y 40 has length 30.
      return this.vertical ? this.max.y - this.min.y : this.max.x - this.min.x;
   }
}
