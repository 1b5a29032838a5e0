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
class bb {
   private final boolean[] strong = new boolean[2];
   private final boolean[] locked = new boolean[2];
   private boolean moved;
   private Node auxNode;
   private YList segments = new YList();

   /** Creates the state of the edge; the edge itself is the key of the map holding it. */
   bb(Edge edge) {
   }

   /** Marks the end as fixed by a strong port constraint. */
   void c(boolean atSource, boolean value) {
      this.strong[atSource ? 0 : 1] = value;
   }

   /** Returns whether the end is fixed. */
   boolean g(boolean atSource) {
      return this.strong[atSource ? 0 : 1];
   }

   /** Locks the end, as moving it would bend a straight edge whose other end is fixed. */
   void b(boolean atSource, boolean value) {
      this.locked[atSource ? 0 : 1] = value;
   }

   /** Returns whether the end is locked. */
   boolean f(boolean atSource) {
      return this.locked[atSource ? 0 : 1];
   }

   /** Marks the edge as already moved. */
   void c(boolean value) {
      this.moved = value;
   }

   /** Returns whether the edge was already moved. */
   boolean b() {
      return this.moved;
   }

   /** Sets the node standing for the edge in the auxiliary graph. */
   void b(Node node) {
      this.auxNode = node;
   }

   /** Appends a segment. */
   void b(LineSegment segment) {
      this.segments.add(segment);
   }

   /** Returns a cursor over the segments. */
   YCursor d() {
      return this.segments.cursor();
   }

   /** Replaces all segments. */
   void b(YList segments) {
      this.segments = segments;
   }

   /** Replaces the first (source) or last segment. */
   void b(boolean atSource, LineSegment segment) {
      this.segments.set(atSource ? 0 : this.segments.size() - 1, segment);
   }
}
