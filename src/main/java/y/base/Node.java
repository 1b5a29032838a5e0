package y.base;

import java.util.Comparator;

/**
 * A node of a {@link Graph} with its lists of outgoing and incoming edges.
 */
public class Node {
  Graph graph;
  int index;
  Node prev;
  Node next;
  Edge firstOut;
  Edge lastOut;
  Edge firstIn;
  Edge lastIn;
  int outDegree;
  int inDegree;

  Node(Graph graph) {
    this.graph = graph;
  }

  /** Returns the position of this node among the visible nodes of its graph. */
  public int index() {
    return index;
  }

  /** Returns the graph, or null if the node is hidden or removed. */
  public Graph getGraph() {
    return graph;
  }

  /** Returns the number of incident edges (self loops count twice). */
  public int degree() {
    return inDegree + outDegree;
  }

  /** Returns the number of incoming edges. */
  public int inDegree() {
    return inDegree;
  }

  /** Returns the number of outgoing edges. */
  public int outDegree() {
    return outDegree;
  }

  /** Returns the first outgoing edge or null. */
  public Edge firstOutEdge() {
    return firstOut;
  }

  /** Returns the last outgoing edge or null. */
  public Edge lastOutEdge() {
    return lastOut;
  }

  /** Returns the first incoming edge or null. */
  public Edge firstInEdge() {
    return firstIn;
  }

  /** Returns a cursor over the outgoing, then the incoming edges. */
  public EdgeCursor edges() {
    return new GraphCursor(this, GraphCursor.ALL);
  }

  /** Returns a cursor over the outgoing edges. */
  public EdgeCursor outEdges() {
    return new GraphCursor(this, GraphCursor.OUT);
  }

  /** Returns a cursor over the incoming edges. */
  public EdgeCursor inEdges() {
    return new GraphCursor(this, GraphCursor.IN);
  }

  /** Returns a cursor over the opposite nodes of {@link #edges()}. */
  public NodeCursor neighbors() {
    return new GraphCursor(this, GraphCursor.ALL | GraphCursor.OPPOSITE);
  }

  /** Returns a cursor over the targets of the outgoing edges. */
  public NodeCursor successors() {
    return new GraphCursor(this, GraphCursor.OUT | GraphCursor.OPPOSITE);
  }

  /** Returns a cursor over the sources of the incoming edges. */
  public NodeCursor predecessors() {
    return new GraphCursor(this, GraphCursor.IN | GraphCursor.OPPOSITE);
  }

  /** Returns an edge from this node to w, or null. */
  public Edge getEdgeTo(Node w) {
    for (Edge e = firstOut; e != null; e = e.nextOut) {
      if (e.target == w) {
        return e;
      }
    }
    return null;
  }

  /** Returns an edge from w to this node, or null. */
  public Edge getEdgeFrom(Node w) {
    for (Edge e = firstIn; e != null; e = e.nextIn) {
      if (e.source == w) {
        return e;
      }
    }
    return null;
  }

  /** Returns an edge connecting this node and w in either direction, or null. */
  public Edge getEdge(Node w) {
    Edge e = getEdgeTo(w);
    return e != null ? e : getEdgeFrom(w);
  }

  /** Sorts the outgoing edges stably. */
  public void sortOutEdges(Comparator c) {
    Edge[] a = new Edge[outDegree];
    int i = 0;
    for (Edge e = firstOut; e != null; e = e.nextOut) {
      a[i++] = e;
    }
    YList.mergeSort(a, c);
    firstOut = lastOut = null;
    outDegree = 0;
    for (i = 0; i < a.length; i++) {
      insertOut(a[i], null, false);
    }
  }

  /** Sorts the incoming edges stably. */
  public void sortInEdges(Comparator c) {
    Edge[] a = new Edge[inDegree];
    int i = 0;
    for (Edge e = firstIn; e != null; e = e.nextIn) {
      a[i++] = e;
    }
    YList.mergeSort(a, c);
    firstIn = lastIn = null;
    inDegree = 0;
    for (i = 0; i < a.length; i++) {
      insertIn(a[i], null, false);
    }
  }

  /** Links e into the out-list, after ref (or before it); a null ref appends. */
  void insertOut(Edge e, Edge ref, boolean before) {
    if (ref != null && before) {
      ref = ref.prevOut;
      if (ref == null) {
        e.prevOut = null;
        e.nextOut = firstOut;
        firstOut.prevOut = e;
        firstOut = e;
        outDegree++;
        return;
      }
    } else if (ref == null) {
      ref = lastOut;
    }
    e.prevOut = ref;
    e.nextOut = ref == null ? null : ref.nextOut;
    if (ref == null) {
      firstOut = e;
    } else {
      ref.nextOut = e;
    }
    if (e.nextOut == null) {
      lastOut = e;
    } else {
      e.nextOut.prevOut = e;
    }
    outDegree++;
  }

  /** Links e into the in-list, after ref (or before it); a null ref appends. */
  void insertIn(Edge e, Edge ref, boolean before) {
    if (ref != null && before) {
      ref = ref.prevIn;
      if (ref == null) {
        e.prevIn = null;
        e.nextIn = firstIn;
        firstIn.prevIn = e;
        firstIn = e;
        inDegree++;
        return;
      }
    } else if (ref == null) {
      ref = lastIn;
    }
    e.prevIn = ref;
    e.nextIn = ref == null ? null : ref.nextIn;
    if (ref == null) {
      firstIn = e;
    } else {
      ref.nextIn = e;
    }
    if (e.nextIn == null) {
      lastIn = e;
    } else {
      e.nextIn.prevIn = e;
    }
    inDegree++;
  }

  /** Unlinks e from the out-list; e keeps its own links. */
  void unlinkOut(Edge e) {
    if (e.prevOut == null) {
      firstOut = e.nextOut;
    } else {
      e.prevOut.nextOut = e.nextOut;
    }
    if (e.nextOut == null) {
      lastOut = e.prevOut;
    } else {
      e.nextOut.prevOut = e.prevOut;
    }
    outDegree--;
  }

  /** Unlinks e from the in-list; e keeps its own links. */
  void unlinkIn(Edge e) {
    if (e.prevIn == null) {
      firstIn = e.nextIn;
    } else {
      e.prevIn.nextIn = e.nextIn;
    }
    if (e.nextIn == null) {
      lastIn = e.prevIn;
    } else {
      e.nextIn.prevIn = e.prevIn;
    }
    inDegree--;
  }
}
