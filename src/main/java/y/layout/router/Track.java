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
class Track extends Sight {
   private static final Comparator BY_POSITION = new Comparator() {
      public int compare(Object first, Object second) {
         return Double.compare(((Bound)first).position, ((Bound)second).position);
      }
   };
   /**
    * Filled by the collector with overlapping sights from the neighbouring bands.
    */
   final YList lowerTracks = new YList();
   final YList upperTracks = new YList();
   private final YList bounds = new YList();
   private final YList crossings = new YList();
   /**
    * Null until the first slot is added at that end and after clearConnectors, so getConnectors
    * may return null.
    */
   private YList minSlots;
   private YList maxSlots;
   /** The sights crossing this one. */
   final YList across = new YList();
   /** The distance the segments of different edges keep. */
   double spacing;

   Track(YPoint min, YPoint max, boolean vertical) {
      super(min, max, vertical);
   }

   /** Returns the lower end of the track along the channel. */
   double getMinAlong() {
      return this.isVertical() ? this.min.y : this.min.x;
   }

   /** Returns the upper end of the track along the channel. */
   double getMaxAlong() {
      return this.isVertical() ? this.max.y : this.max.x;
   }

   /** Forgets the registered crossing segments. */
   void clearCrossings() {
      this.crossings.clear();
   }

   /** Forgets the slots at both ends. */
   void clearConnectors() {
      this.minSlots = null;
      this.maxSlots = null;
   }

   /**
    * Marks the track as placed. The positions of its edges count for its neighbours (getHighestPosition,
    * getLowestPosition) whether it is placed or not: the edges in a track the stage has not placed yet run there
    * all the same.
    */
   void setPlaced(boolean placed) {
   }

   /** Forgets the slots at the lower or upper end. */
   void clearConnectors(boolean useMin) {
      if(useMin) {
         this.minSlots = null;
      } else {
         this.maxSlots = null;
      }
   }

   /** Returns the highest edge position, or NaN if no edge runs in the track. */
   double getHighestPosition() {
      return this.extreme(true);
   }

   /** Returns the lowest edge position, or NaN if no edge runs in the track. */
   double getLowestPosition() {
      return this.extreme(false);
   }

   private double extreme(boolean highest) {
      double result = Double.NaN;
      for(YCursor cursor = this.bounds.cursor(); cursor.ok(); cursor.next()) {
         double position = ((Bound)cursor.current()).position;
         // The first position is taken, then replaced only by one strictly further in the
         // requested direction; an empty track leaves NaN.
         result = Double.isNaN(result) || highest == position > result ? position : result;
      }
      return result;
   }

   /**
    * Records a segment of the edge at the given position, spanning [min(a,b), max(a,b)] along, cut to the
    * track (an end segment reaches on through the clearance to its node).
    */
   void addBound(Edge edge, double position, double a, double b) {
      // The extent is clamped to the track. On a track spanning 0..50, a = 60 and b = -10 give min
      // 0 and max 50.
      this.bounds.add(new Bound(edge, position, Math.max(Math.min(a, b), this.getMinAlong()), Math.min(Math.max(a, b), this.getMaxAlong())));
   }

   /** Returns the first bound of the edge, or null. */
   Bound getBound(Edge edge) {
      for(YCursor cursor = this.bounds.cursor(); cursor.ok(); cursor.next()) {
         Bound bound = (Bound)cursor.current();
         if(bound.edge == edge) {
            return bound;
         }
      }
      return null;
   }

   /** Returns the bound of the edge that reaches the lower or upper end of the track, or null. */
   Bound getEndBound(Edge edge, boolean useMin) {
      for(YCursor cursor = this.bounds.cursor(); cursor.ok(); cursor.next()) {
         Bound bound = (Bound)cursor.current();
         // Exact equality works because addBound and setBound clamp with the same getMinAlong and
         // getMaxAlong values, so a segment reaching the end stores exactly that value.
         if(bound.edge == edge && (useMin ? bound.min == this.getMinAlong() : bound.max == this.getMaxAlong())) {
            return bound;
         }
      }
      return null;
   }

   /** Removes the bound. */
   void removeBound(Bound bound) {
      this.bounds.remove(bound);
   }

   /** Moves the bound to another position. */
   void moveBound(Bound bound, double position) {
      bound.position = position;
   }

   /** Sets the bound from the segment between the two points, cut to the track. */
   void setBound(Bound bound, YPoint first, YPoint second) {
      // The position is taken from the first point only.
      bound.position = this.isVertical() ? first.x : first.y;
      bound.min = Math.max(this.isVertical() ? Math.min(first.y, second.y) : Math.min(first.x, second.x), this.getMinAlong());
      bound.max = Math.min(this.isVertical() ? Math.max(first.y, second.y) : Math.max(first.x, second.x), this.getMaxAlong());
   }

   /** Registers a segment of a crossing sight that cuts this track. */
   void addCrossing(Bound bound) {
      this.crossings.add(bound);
   }

   /** Returns a cursor over the bounds sorted by position, or null if there are none. */
   YCursor getSortedBounds() {
      if(this.bounds.isEmpty()) {
         return null;
      }
      // Sorts the stored list in place, so every later walk over the bounds sees position order.
      this.bounds.sort(BY_POSITION);
      return this.bounds.cursor();
   }

   /** Adds a slot at the position, free for the given width from the lower or upper end. */
   Connector addConnector(double position, double width, boolean useMin) {
      Connector slot = new Connector(position, width);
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
   YList getConnectors(boolean useMin) {
      return useMin ? this.minSlots : this.maxSlots;
   }

   /**
    * Returns whether a segment of the edge at the position, running from the nearer end of the track
    * to the coordinate, would meet a crossing segment of another edge, or whether the edge's next segment,
    * which lies at the coordinate in a crossing sight and reaches on to the position, would gain a stretch
    * closer than the spacing to a segment of another edge there.
    */
   boolean hasConflict(double position, double coordinate, Edge edge) {
      // Ties go to the lower end.
      boolean fromMin = coordinate - this.getMinAlong() <= this.getMaxAlong() - coordinate;
      double low = fromMin ? this.getMinAlong() : coordinate;
      double high = fromMin ? coordinate : this.getMaxAlong();
      for(YCursor cursor = this.crossings.cursor(); cursor.ok(); cursor.next()) {
         Bound crossing = (Bound)cursor.current();
         // The crossing segment's ends count as hits.
         if(crossing.edge != edge && crossing.min <= position && position <= crossing.max && crossing.position >= low && crossing.position <= high) {
            return true;
         }
      }
      Bound next = null;
      for(YCursor sights = this.across.cursor(); sights.ok(); sights.next()) {
         for(YCursor cursor = ((Track)sights.current()).bounds.cursor(); cursor.ok(); cursor.next()) {
            Bound bound = (Bound)cursor.current();
            // The last bound of the edge at the coordinate, in any crossing sight, wins. The
            // tolerance is fixed at 1e-6, not the collector's precision.
            next = bound.edge == edge && Math.abs(bound.position - coordinate) < 1.0E-6D ? bound : next;
         }
      }
      // the stretch the next segment gains, empty if the position lies within it
      double from = next == null ? 0.0D : Math.min(position, next.max);
      // If the next segment spans 10..30, position 40 gives the stretch 30..40 and position 20
      // gives 20..20, which is empty and skips the check.
      double to = next == null ? 0.0D : Math.max(position, next.min);
      for(YCursor sights = this.across.cursor(); from < to && sights.ok(); sights.next()) {
         for(YCursor cursor = ((Track)sights.current()).bounds.cursor(); cursor.ok(); cursor.next()) {
            Bound bound = (Bound)cursor.current();
            // A segment exactly the spacing away does not conflict.
            if(bound.edge != edge && Math.abs(bound.position - coordinate) < this.spacing && bound.min < to && bound.max > from) {
               return true;
            }
         }
      }
      return false;
   }

   /** Prints the track and its bounds. */
   void dump() {
      // Writes to standard output.
      System.out.println((this.isVertical() ? "V " : "H ") + this.min + " - " + this.max + " bounds: " + this.bounds.size());
   }

   /**
    * A segment of an edge in the track: its position across, its extent along (min to max) and the edge.
    */
   static class Bound {
      double position;
      double min;
      double max;
      final Edge edge;

      Bound(Edge edge, double position, double min, double max) {
         this.edge = edge;
         this.position = position;
         this.min = min;
         this.max = max;
      }
   }

   /**
    * A connector slot at an end of the track: its node in the auxiliary graph, its position,
    * the free width from the end and whether an edge end already sits there.
    */
   static class Connector {
      Node node;
      final double position;
      final double width;
      boolean occupied;

      Connector(double position, double width) {
         this.position = position;
         this.width = width;
      }
   }
}
