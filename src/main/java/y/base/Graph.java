package y.base;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.util.Maps;

/**
 * A directed graph. Nodes and edges are kept in order; their {@link Node#index()} and {@link Edge#index()}
 * run 0..n-1 over the visible elements. Hidden elements keep their data and can be unhidden (appended again).
 */
public class Graph {
  /** Control flag read by other classes; stays 0. */
  public static int z;

  Node firstNode;
  Node lastNode;
  Edge firstEdge;
  Edge lastEdge;
  private int nodeCount;
  private int edgeCount;
  private final Map dataProviders = new HashMap();

  /** Creates an empty graph. */
  public Graph() {
  }

  /** Creates a node and appends it. */
  public Node createNode() {
    Node v = new Node(this);
    appendNode(v);
    return v;
  }

  /** Creates an edge from v to w, appended to v's out-edges and w's in-edges. */
  public Edge createEdge(Node v, Node w) {
    Edge e = new Edge(this, v, w);
    appendEdge(e);
    return e;
  }

  /** Removes an edge; it keeps its own links and data. */
  public void removeEdge(Edge e) {
    unlinkEdge(e);
  }

  /** Removes a node together with its edges. */
  public void removeNode(Node v) {
    unlinkNode(v);
  }

  /** Hides an edge: it leaves the graph but can be unhidden later. */
  public void hide(Edge e) {
    unlinkEdge(e);
  }

  /** Hides a node together with its visible edges (hide the edges first to record them). */
  public void hide(Node v) {
    unlinkNode(v);
  }

  /** Reinserts a hidden edge (its end nodes must be visible) at the end. */
  public void unhide(Edge e) {
    appendEdge(e);
  }

  /** Reinserts a hidden node (without its edges) at the end. */
  public void unhide(Node v) {
    appendNode(v);
  }

  private void appendNode(Node v) {
    v.graph = this;
    v.index = nodeCount++;
    v.next = null;
    v.prev = lastNode;
    if (lastNode == null) {
      firstNode = v;
    } else {
      lastNode.next = v;
    }
    lastNode = v;
  }

  private void appendEdge(Edge e) {
    e.graph = this;
    e.index = edgeCount++;
    e.next = null;
    e.prev = lastEdge;
    if (lastEdge == null) {
      firstEdge = e;
    } else {
      lastEdge.next = e;
    }
    lastEdge = e;
    e.source.insertOut(e, null, false);
    e.target.insertIn(e, null, false);
  }

  private void unlinkNode(Node v) {
    while (v.firstOut != null) {
      unlinkEdge(v.firstOut);
    }
    while (v.firstIn != null) {
      unlinkEdge(v.firstIn);
    }
    for (Node u = v.next; u != null; u = u.next) {
      u.index--;
    }
    if (v.prev == null) {
      firstNode = v.next;
    } else {
      v.prev.next = v.next;
    }
    if (v.next == null) {
      lastNode = v.prev;
    } else {
      v.next.prev = v.prev;
    }
    nodeCount--;
    v.graph = null;
  }

  private void unlinkEdge(Edge e) {
    for (Edge f = e.next; f != null; f = f.next) {
      f.index--;
    }
    if (e.prev == null) {
      firstEdge = e.next;
    } else {
      e.prev.next = e.next;
    }
    if (e.next == null) {
      lastEdge = e.prev;
    } else {
      e.next.prev = e.prev;
    }
    edgeCount--;
    e.source.unlinkOut(e);
    e.target.unlinkIn(e);
    e.graph = null;
  }

  /** Gives an edge new end nodes; an unchanged end keeps the edge's place in its list. */
  public void changeEdge(Edge e, Node newSource, Node newTarget) {
    if (newSource != e.source) {
      e.source.unlinkOut(e);
      e.source = newSource;
      newSource.insertOut(e, null, false);
    }
    if (newTarget != e.target) {
      e.target.unlinkIn(e);
      e.target = newTarget;
      newTarget.insertIn(e, null, false);
    }
  }

  /**
   * Gives an edge new end nodes and places it in their lists after (d = 0) or before (d = 1) the reference
   * edges; a null reference appends.
   */
  public void changeEdge(Edge e, Node newSource, Edge sourceRef, int sourceD, Node newTarget, Edge targetRef,
                         int targetD) {
    if (sourceRef != e) {
      e.source.unlinkOut(e);
      e.source = newSource;
      newSource.insertOut(e, sourceRef, sourceD == 1);
    }
    if (targetRef != e) {
      e.target.unlinkIn(e);
      e.target = newTarget;
      newTarget.insertIn(e, targetRef, targetD == 1);
    }
  }

  /** Swaps source and target of an edge. */
  public void reverseEdge(Edge e) {
    changeEdge(e, e.target, e.source);
  }

  /** Sorts the in-edge and out-edge lists of every node stably; a null comparator leaves those lists alone. */
  public void sortEdges(Comparator inComp, Comparator outComp) {
    for (Node v = firstNode; v != null; v = v.next) {
      if (inComp != null) {
        v.sortInEdges(inComp);
      }
      if (outComp != null) {
        v.sortOutEdges(outComp);
      }
    }
  }

  /** Removes all nodes and edges. */
  public void clear() {
    for (Edge e = firstEdge; e != null; e = e.next) {
      e.graph = null;
    }
    for (Node v = firstNode; v != null; v = v.next) {
      v.graph = null;
      v.firstOut = v.lastOut = v.firstIn = v.lastIn = null;
      v.outDegree = v.inDegree = 0;
    }
    firstNode = lastNode = null;
    firstEdge = lastEdge = null;
    nodeCount = edgeCount = 0;
  }

  /** Returns whether the node is a visible node of this graph. */
  public boolean contains(Node v) {
    return v.graph == this;
  }

  /** Returns whether the edge is a visible edge of this graph. */
  public boolean contains(Edge e) {
    return e.graph == this;
  }

  /** Returns the number of nodes. */
  public int N() {
    return nodeCount;
  }

  /** Returns the number of edges. */
  public int E() {
    return edgeCount;
  }

  /** Returns the number of nodes. */
  public int nodeCount() {
    return nodeCount;
  }

  /** Returns the number of edges. */
  public int edgeCount() {
    return edgeCount;
  }

  /** Returns whether the graph has no nodes. */
  public boolean isEmpty() {
    return nodeCount == 0;
  }

  /** Returns the first node or null. */
  public Node firstNode() {
    return firstNode;
  }

  /** Returns the first edge or null. */
  public Edge firstEdge() {
    return firstEdge;
  }

  /** Returns a cursor over the nodes. */
  public NodeCursor nodes() {
    return new GraphCursor(this, GraphCursor.NODES);
  }

  /** Returns a cursor over the edges. */
  public EdgeCursor edges() {
    return new GraphCursor(this, GraphCursor.EDGES);
  }

  /** Returns the nodes in graph order. */
  public Node[] getNodeArray() {
    Node[] a = new Node[nodeCount];
    for (Node v = firstNode; v != null; v = v.next) {
      a[v.index] = v;
    }
    return a;
  }

  /** Creates a node map; it accepts any node, also ones created later, and reads defaults for unset ones. */
  public NodeMap createNodeMap() {
    return Maps.createHashedNodeMap();
  }

  /** Creates an edge map; it accepts any edge, also ones created later, and reads defaults for unset ones. */
  public EdgeMap createEdgeMap() {
    return Maps.createHashedEdgeMap();
  }

  /** Releases a map created by {@link #createNodeMap()}; its data goes with the last reference to it. */
  public void disposeNodeMap(NodeMap map) {
  }

  /** Releases a map created by {@link #createEdgeMap()}; its data goes with the last reference to it. */
  public void disposeEdgeMap(EdgeMap map) {
  }

  /** Returns the data provider registered under the key, or null. */
  public DataProvider getDataProvider(Object key) {
    return (DataProvider) dataProviders.get(key);
  }

  /** Registers a data provider under the key, replacing any former one. */
  public void addDataProvider(Object key, DataProvider dp) {
    dataProviders.put(key, dp);
  }

  /** Removes the data provider registered under the key. */
  public void removeDataProvider(Object key) {
    dataProviders.remove(key);
  }

  /** Marks the start of a batch of changes; this graph has no listeners to tell. */
  public void firePreEvent() {
  }

  /** Marks the end of a batch of changes; this graph has no listeners to tell. */
  public void firePostEvent() {
  }
}
