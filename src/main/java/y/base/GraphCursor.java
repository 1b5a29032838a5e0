/*
 * Walks the nodes or edges of a graph, or the edges at one node, by following the prev/next links
 * that Graph and Node keep, so it sees later insertions and removals. Node cursors pick the
 * out-list, the in-list or both through mode bits; in the ALL mode the out-list comes first and
 * inPart records which list is being walked.
 */
package y.base;

/**
 * Cursor over the nodes or edges of a graph, or over the edges (or their opposite nodes) at a node.
 * It follows the live lists; an element removed while the cursor stands on it keeps its links.
 */
class GraphCursor implements NodeCursor, EdgeCursor {
  static final int NODES = 0;
  static final int EDGES = 1;
  static final int OUT = 2;
  static final int IN = 4;
  /**
   * Graph cursors use NODES or EDGES; node cursors combine OUT, IN and OPPOSITE as bits, so ALL is
   * 6 and ALL | OPPOSITE is 14.
   */
  static final int ALL = OUT | IN;
  static final int OPPOSITE = 8;

  private final Graph graph;
  private final Node node;
  private final int mode;
  private Object cur;
  /** Whether an ALL cursor is in the in-edge part. */
  private boolean inPart;

  GraphCursor(Graph graph, int mode) {
    this.graph = graph;
    this.node = null;
    this.mode = mode;
    toFirst();
  }

  GraphCursor(Node node, int mode) {
    this.graph = null;
    this.node = node;
    this.mode = mode;
    toFirst();
  }

  public boolean ok() {
    return cur != null;
  }

  public void toFirst() {
    if (node == null) {
      cur = mode == NODES ? (Object) graph.firstNode : graph.firstEdge;
    } else {
      // Starts in the in-list when only IN is asked for or the node has no out-edges; ALL on such
      // a node begins at firstIn.
      inPart = (mode & OUT) == 0 || node.firstOut == null;
      cur = inPart ? ((mode & IN) == 0 ? null : node.firstIn) : node.firstOut;
    }
  }

  public void toLast() {
    if (node == null) {
      cur = mode == NODES ? (Object) graph.lastNode : graph.lastEdge;
    } else {
      // Going backwards, the in-list ends an ALL walk, so it is chosen whenever it is asked for
      // and not empty.
      inPart = (mode & IN) != 0 && node.lastIn != null;
      cur = inPart ? node.lastIn : ((mode & OUT) == 0 ? null : node.lastOut);
    }
  }

  public void next() {
    if (node == null) {
      cur = mode == NODES ? (Object) ((Node) cur).next : ((Edge) cur).next;
    } else if (inPart) {
      cur = ((Edge) cur).nextIn;
    } else {
      cur = ((Edge) cur).nextOut;
      // At the end of the out-list, an ALL cursor goes on with the first in-edge.
      if (cur == null && (mode & IN) != 0) {
        inPart = true;
        cur = node.firstIn;
      }
    }
  }

  public void prev() {
    if (node == null) {
      cur = mode == NODES ? (Object) ((Node) cur).prev : ((Edge) cur).prev;
    } else if (!inPart) {
      cur = ((Edge) cur).prevOut;
    } else {
      cur = ((Edge) cur).prevIn;
      // Before the first in-edge, an ALL cursor goes back to the last out-edge.
      if (cur == null && (mode & OUT) != 0) {
        inPart = false;
        cur = node.lastOut;
      }
    }
  }

  public void cyclicNext() {
    if (cur != null) {
      next();
    }
    // Wraps to the first element; on an empty list it stays not ok.
    if (cur == null) {
      toFirst();
    }
  }

  public Object current() {
    // With OPPOSITE the end away from the node is returned, while edge() still gives the edge.
    return (mode & OPPOSITE) != 0 ? ((Edge) cur).opposite(node) : cur;
  }

  public Node node() {
    return (Node) current();
  }

  public Edge edge() {
    return (Edge) cur;
  }

  public int size() {
    if (node == null) {
      return mode == NODES ? graph.N() : graph.E();
    }
    // Self loops count in both degrees, so ALL visits them twice.
    return ((mode & OUT) != 0 ? node.outDegree : 0) + ((mode & IN) != 0 ? node.inDegree : 0);
  }
}
