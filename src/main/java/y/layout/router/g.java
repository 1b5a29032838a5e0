package y.layout.router;

import y.geom.YPoint;

/**
 * A sight: a free axis-parallel channel between obstacles, given by its min and max corner.
 * A vertical sight runs along y and spans its x-range across.
 */
class g {
   final YPoint g;
   final YPoint e;
   private final boolean vertical;

   g(YPoint min, YPoint max, boolean vertical) {
      this.g = min;
      this.e = max;
      this.vertical = vertical;
   }

   /** Returns the lower coordinate across the channel. */
   double j() {
      return this.vertical ? this.g.x : this.g.y;
   }

   /** Returns the upper coordinate across the channel. */
   double l() {
      return this.vertical ? this.e.x : this.e.y;
   }

   /** Returns whether the channel runs vertically. */
   boolean b() {
      return this.vertical;
   }

   /** Returns the length of the channel. */
   double c() {
      return this.vertical ? this.e.y - this.g.y : this.e.x - this.g.x;
   }
}
