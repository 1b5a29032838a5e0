package y.layout.router;

import java.util.Comparator;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;

/**
 * A track: a sight that records the edge segments running in it (bounds), the segments of
 * crossing sights that cut it, and the connector slots offered to the edge ends at either end.
 */
class d extends Sight {
   private static final Comparator BY_POSITION = new Comparator() {
      public int compare(Object first, Object second) {
         return Double.compare(((_b)first).f, ((_b)second).f);
      }
   };
   final YList n = new YList();
   final YList t = new YList();
   private final YList bounds = new YList();
   private final YList crossings = new YList();
   private YList minSlots;
   private YList maxSlots;
   /** The sights crossing this one. */
   final YList across = new YList();
   /** The distance the segments of different edges keep. */
   double spacing;

   d(YPoint min, YPoint max, boolean vertical) {
      super(min, max, vertical);
   }

   /** Returns the lower end of the track along the channel. */
   double g() {
      return this.isVertical() ? this.min.y : this.min.x;
   }

   /** Returns the upper end of the track along the channel. */
   double i() {
      return this.isVertical() ? this.max.y : this.max.x;
   }

   /** Forgets the registered crossing segments. */
   void x() {
      this.crossings.clear();
   }

   /** Forgets the slots at both ends. */
   void y() {
      this.minSlots = null;
      this.maxSlots = null;
   }

   /**
    * Marks the track as placed. The positions of its edges count for its neighbours (w, z) whether it is placed
    * or not: the edges in a track the stage has not placed yet run there all the same.
    */
   void e(boolean placed) {
   }

   /** Forgets the slots at the lower or upper end. */
   void i(boolean useMin) {
      if(useMin) {
         this.minSlots = null;
      } else {
         this.maxSlots = null;
      }
   }

   /** Returns the highest edge position, or NaN if no edge runs in the track. */
   double w() {
      return this.extreme(true);
   }

   /** Returns the lowest edge position, or NaN if no edge runs in the track. */
   double z() {
      return this.extreme(false);
   }

   private double extreme(boolean highest) {
      double result = Double.NaN;
      for(YCursor cursor = this.bounds.cursor(); cursor.ok(); cursor.next()) {
         double position = ((_b)cursor.current()).f;
         result = Double.isNaN(result) || highest == position > result ? position : result;
      }
      return result;
   }

   /**
    * Records a segment of the edge at the given position, spanning [min(a,b), max(a,b)] along, cut to the
    * track (an end segment reaches on through the clearance to its node).
    */
   void b(Edge edge, double position, double a, double b) {
      this.bounds.add(new _b(edge, position, Math.max(Math.min(a, b), this.g()), Math.min(Math.max(a, b), this.i())));
   }

   /** Returns the first bound of the edge, or null. */
   _b b(Edge edge) {
      for(YCursor cursor = this.bounds.cursor(); cursor.ok(); cursor.next()) {
         _b bound = (_b)cursor.current();
         if(bound.c == edge) {
            return bound;
         }
      }
      return null;
   }

   /** Returns the bound of the edge that reaches the lower or upper end of the track, or null. */
   _b b(Edge edge, boolean useMin) {
      for(YCursor cursor = this.bounds.cursor(); cursor.ok(); cursor.next()) {
         _b bound = (_b)cursor.current();
         if(bound.c == edge && (useMin ? bound.e == this.g() : bound.d == this.i())) {
            return bound;
         }
      }
      return null;
   }

   /** Removes the bound. */
   void b(_b bound) {
      this.bounds.remove(bound);
   }

   /** Moves the bound to another position. */
   void b(_b bound, double position) {
      bound.f = position;
   }

   /** Sets the bound from the segment between the two points, cut to the track. */
   void b(_b bound, YPoint first, YPoint second) {
      bound.f = this.isVertical() ? first.x : first.y;
      bound.e = Math.max(this.isVertical() ? Math.min(first.y, second.y) : Math.min(first.x, second.x), this.g());
      bound.d = Math.min(this.isVertical() ? Math.max(first.y, second.y) : Math.max(first.x, second.x), this.i());
   }

   /** Registers a segment of a crossing sight that cuts this track. */
   void c(_b bound) {
      this.crossings.add(bound);
   }

   /** Returns a cursor over the bounds sorted by position, or null if there are none. */
   YCursor bb() {
      if(this.bounds.isEmpty()) {
         return null;
      }
      this.bounds.sort(BY_POSITION);
      return this.bounds.cursor();
   }

   /** Adds a slot at the position, free for the given width from the lower or upper end. */
   _c b(double position, double width, boolean useMin) {
      _c slot = new _c(position, width);
      if(useMin) {
         this.minSlots = this.minSlots == null ? new YList() : this.minSlots;
         this.minSlots.add(slot);
      } else {
         this.maxSlots = this.maxSlots == null ? new YList() : this.maxSlots;
         this.maxSlots.add(slot);
      }
      return slot;
   }

   /** Returns the slots at the lower or upper end, or null. */
   YList g(boolean useMin) {
      return useMin ? this.minSlots : this.maxSlots;
   }

   /**
    * Returns whether a segment of the edge at the position, running from the nearer end of the track
    * to the coordinate, would meet a crossing segment of another edge, or whether the edge's next segment,
    * which lies at the coordinate in a crossing sight and reaches on to the position, would gain a stretch
    * closer than the spacing to a segment of another edge there.
    */
   boolean b(double position, double coordinate, Edge edge) {
      boolean fromMin = coordinate - this.g() <= this.i() - coordinate;
      double low = fromMin ? this.g() : coordinate;
      double high = fromMin ? coordinate : this.i();
      for(YCursor cursor = this.crossings.cursor(); cursor.ok(); cursor.next()) {
         _b crossing = (_b)cursor.current();
         if(crossing.c != edge && crossing.e <= position && position <= crossing.d && crossing.f >= low && crossing.f <= high) {
            return true;
         }
      }
      _b next = null;
      for(YCursor sights = this.across.cursor(); sights.ok(); sights.next()) {
         for(YCursor cursor = ((d)sights.current()).bounds.cursor(); cursor.ok(); cursor.next()) {
            _b bound = (_b)cursor.current();
            next = bound.c == edge && Math.abs(bound.f - coordinate) < 1.0E-6D ? bound : next;
         }
      }
      // the stretch the next segment gains, empty if the position lies within it
      double from = next == null ? 0.0D : Math.min(position, next.d);
      double to = next == null ? 0.0D : Math.max(position, next.e);
      for(YCursor sights = this.across.cursor(); from < to && sights.ok(); sights.next()) {
         for(YCursor cursor = ((d)sights.current()).bounds.cursor(); cursor.ok(); cursor.next()) {
            _b bound = (_b)cursor.current();
            if(bound.c != edge && Math.abs(bound.f - coordinate) < this.spacing && bound.e < to && bound.d > from) {
               return true;
            }
         }
      }
      return false;
   }

   /** Prints the track and its bounds. */
   void ab() {
      System.out.println((this.isVertical() ? "V " : "H ") + this.min + " - " + this.max + " bounds: " + this.bounds.size());
   }

   /**
    * A segment of an edge in the track: position across (f), extent along (e to d) and the edge (c).
    */
   static class _b {
      double f;
      double e;
      double d;
      final Edge c;

      _b(Edge edge, double position, double min, double max) {
         this.c = edge;
         this.f = position;
         this.e = min;
         this.d = max;
      }
   }

   /**
    * A connector slot at an end of the track: its node in the auxiliary graph (c), its position (e),
    * the free width from the end (b) and whether an edge end already sits there (d).
    */
   static class _c {
      Node c;
      final double e;
      final double b;
      boolean d;

      _c(double position, double width) {
         this.e = position;
         this.b = width;
      }
   }
}
