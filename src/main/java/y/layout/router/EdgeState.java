package y.layout.router;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;

/**
 * State of one edge while its ends are spread: fixed and locked ends, the moved flag,
 * its node in the auxiliary graph and the segments of its path bound to tracks.
 */
class EdgeState {
   /**
    * Index 0 is the source end and index 1 the target end, in both arrays.
    */
   private final boolean[] fixed = new boolean[2];
   private final boolean[] locked = new boolean[2];
   private boolean moved;
   private Node auxNode;
   private YList segments = new YList();

   /** Creates the state of the edge; the edge itself is the key of the map holding it. */
   EdgeState(Edge edge) {
   }

   /** Marks the end as fixed by a strong port constraint. */
   void setFixed(boolean atSource, boolean value) {
      this.fixed[atSource ? 0 : 1] = value;
   }

   /** Returns whether the end is fixed. */
   boolean isFixed(boolean atSource) {
      return this.fixed[atSource ? 0 : 1];
   }

   /** Locks the end, as moving it would bend a straight edge whose other end is fixed. */
   void setLocked(boolean atSource, boolean value) {
      this.locked[atSource ? 0 : 1] = value;
   }

   /** Returns whether the end is locked. */
   boolean isLocked(boolean atSource) {
      return this.locked[atSource ? 0 : 1];
   }

   /** Marks the edge as already moved. */
   void setMoved(boolean value) {
      this.moved = value;
   }

   /** Returns whether the edge was already moved. */
   boolean isMoved() {
      return this.moved;
   }

   /** Sets the node standing for the edge in the auxiliary graph. */
   void setAuxNode(Node node) {
      this.auxNode = node;
   }

   /** Appends a segment. */
   void addSegment(LineSegment segment) {
      this.segments.add(segment);
   }

   /** Returns a cursor over the segments. */
   YCursor segments() {
      return this.segments.cursor();
   }

   /** Replaces all segments. */
   void setSegments(YList segments) {
      // Keeps the given list itself, not a copy; later changes to that list show here.
      this.segments = segments;
   }

   /** Replaces the first (source) or last segment. */
   void setEndSegment(boolean atSource, LineSegment segment) {
      // The list must not be empty; with a single segment, both ends replace that same one.
      this.segments.set(atSource ? 0 : this.segments.size() - 1, segment);
   }
}
