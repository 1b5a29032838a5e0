package y.layout.planar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;

/**
 * A combinatorial embedding of a graph. Every edge gets a reverse edge in the graph, so the out-edges of a node
 * (its darts) hold all its connections, and their order is the cyclic order around the node. The dart following
 * <code>(u,v)</code> on its face is the out-edge of <code>v</code> after <code>(v,u)</code>, cyclically.
 * Also keeps, for every edge that was subdivided or reinserted, the chain of edges standing for it.
 */
public class PlanarInformation {
  private final Graph graph;
  private final Map reverse = new HashMap();
  private final Set inserted = new HashSet();
  private final Map faceOf = new HashMap();
  private final YList faces = new YList();
  // edge -> chain of edges standing for it, and chain edge -> that edge
  private final Map paths = new HashMap();
  private final Map owner = new HashMap();

  /**
   * Embeds the graph as given by its edge order: around each node its out-edges, then its in-edges, each in
   * list order. Adds the reverse edges to the graph and computes the faces.
   */
  public PlanarInformation(Graph graph) {
    this.graph = graph;
    EdgeList[] in = new EdgeList[graph.N()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      in[nc.node().index()] = new EdgeList(nc.node().inEdges());
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = in[nc.node().index()].edges(); ec.ok(); ec.next()) {
        addReverse(ec.edge());
      }
    }
    calcOrdering();
  }

  /**
   * Returns the embedded graph.
   */
  public Graph getGraph() {
    return graph;
  }

  /**
   * Returns the reverse edge of an edge.
   */
  public Edge getReverse(Edge e) {
    return (Edge) reverse.get(e);
  }

  /**
   * Returns whether the edge is a reverse edge added by this embedding.
   */
  public boolean isInsertedEdge(Edge e) {
    return inserted.contains(e);
  }

  /**
   * Returns the face the edge lies on.
   */
  public Face faceOf(Edge e) {
    return (Face) faceOf.get(e);
  }

  /**
   * Returns a cursor over the faces.
   */
  public FaceCursor faces() {
    return new FaceCursor(faces);
  }

  /**
   * Returns the edge following the given one on its face.
   */
  public Edge nextInFace(Edge e) {
    return nextAround(getReverse(e));
  }

  /**
   * Returns the chain of edges that stands for a subdivided or reinserted edge, or null.
   */
  public EdgeList getEdgePath(Edge e) {
    return (EdgeList) paths.get(e);
  }

  /**
   * Computes the faces anew from the current order of the out-edges around each node.
   */
  public void calcOrdering() {
    faces.clear();
    faceOf.clear();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (faceOf(ec.edge()) == null) {
        trace(ec.edge());
      }
    }
  }

  /**
   * Splits an edge and its reverse at a new node and returns it. The node's in-edges are the halves arriving,
   * first the one of <code>e</code>; its out-edges the halves leaving, first the one of <code>e</code>.
   * <code>e</code> itself becomes the first half.
   */
  public Node subdivideEdge(Edge e) {
    Edge r = getReverse(e);
    Node a = e.source();
    Node b = e.target();
    Node w = graph.createNode();
    Edge e2 = graph.createEdge(w, b);
    Edge r2 = graph.createEdge(w, a);
    graph.changeEdge(e, a, w);
    graph.changeEdge(r, b, w);
    pair(e, r2, isInsertedEdge(r));
    pair(r, e2, isInsertedEdge(e));
    faceOf(e).insertAfter(e, e2);
    faceOf.put(e2, faceOf(e));
    faceOf(r).insertAfter(r, r2);
    faceOf.put(r2, faceOf(r));
    if (owner.get(e) == null) {
      EdgeList self = new EdgeList();
      self.add(e);
      updateEdgeRecoveryInfo(e, self, 0);
    }
    fireSubdivisionEvent(e, new Edge[]{e, e2});
    return w;
  }

  /**
   * Inserts a new edge into face <code>f</code>, splitting it in two. The edge leaves its source after
   * <code>low</code>, the edge of the face entering the source, and its reverse leaves the target after
   * <code>high</code>, the edge of the face entering the target; a null one is looked up in the face.
   */
  public void splitFace(Face f, Edge e, Edge low, Edge high) {
    if (low == null) {
      low = entering(f, e.source());
    }
    if (high == null) {
      high = entering(f, e.target());
    }
    embed(e, getReverse(low), getReverse(high));
  }

  /**
   * Inserts a self-loop into face <code>f</code> at its node, or after the node's last edge if <code>f</code>
   * is null. The loop encloses a new face.
   */
  public void splitFaceWithSelfLoop(Face f, Edge loop) {
    embed(loop, f == null ? null : getReverse(entering(f, loop.source())), null);
  }

  /**
   * Inserts an edge joining two faces of different components into one. <code>src</code> and <code>tgt</code>
   * are edges entering the end nodes, after whose reverse the new edge is placed; a null one places it after the
   * node's last edge.
   */
  public void bridgeFace(Edge e, Edge src, Edge tgt) {
    embed(e, src == null ? null : getReverse(src), tgt == null ? null : getReverse(tgt));
  }

  /**
   * Tells that edge <code>e</code> has been replaced by the chain <code>pieces</code>: the recorded chain
   * holding <code>e</code> gets the pieces in its place.
   */
  public void fireSubdivisionEvent(Edge e, Edge[] pieces) {
    Edge o = (Edge) owner.get(e);
    if (o != null) {
      EdgeList chain = new EdgeList();
      for (int i = 0; i < pieces.length; i++) {
        chain.add(pieces[i]);
      }
      updateEdgeRecoveryInfo(o, chain, getEdgePath(o).indexOf(e));
    }
  }

  /**
   * Records that the chain <code>pieces</code> stands for edge <code>e</code>. If a chain is recorded already,
   * the pieces replace its element at position <code>index</code>.
   */
  public void updateEdgeRecoveryInfo(Edge e, EdgeList pieces, int index) {
    EdgeList chain = getEdgePath(e);
    if (chain == null) {
      chain = new EdgeList();
      paths.put(e, chain);
    } else {
      chain.remove(index);
    }
    chain.addAll(index, pieces);
    for (EdgeCursor ec = pieces.edges(); ec.ok(); ec.next()) {
      owner.put(ec.edge(), e);
    }
  }

  private void addReverse(Edge e) {
    pair(e, graph.createEdge(e.target(), e.source()), true);
  }

  private void pair(Edge e, Edge r, boolean rInserted) {
    reverse.put(e, r);
    reverse.put(r, e);
    if (rInserted) {
      inserted.add(r);
      inserted.remove(e);
    } else {
      inserted.add(e);
      inserted.remove(r);
    }
  }

  // places e after dart ref at its source (last if null), adds its reverse after twinRef at the target (right
  // after e for a self-loop), and traces anew the faces that change
  private void embed(Edge e, Edge ref, Edge twinRef) {
    graph.changeEdge(e, e.source(), ref, 0, e.target(), e, 0);
    addReverse(e);
    Edge r = getReverse(e);
    graph.changeEdge(r, r.source(), e.isSelfLoop() ? e : twinRef, 0, r.target(), r, 0);
    YList old = new YList();
    EdgeList todo = new EdgeList();
    todo.add(e);
    todo.add(r);
    for (int i = 0; i < 2; i++) {
      Edge d = getReverse(pred((Edge) todo.get(i)));
      Face f = faceOf(d);
      if (f != null && !old.contains(f)) {
        old.add(f);
        todo.addAll(f.darts);
      }
    }
    faces.removeAll(old);
    for (EdgeCursor ec = todo.edges(); ec.ok(); ec.next()) {
      if (faceOf(ec.edge()) == null || old.contains(faceOf(ec.edge()))) {
        trace(ec.edge());
      }
    }
  }

  private Edge pred(Edge d) {
    Edge p = d.source().firstOutEdge();
    while (nextAround(p) != d) {
      p = nextAround(p);
    }
    return p;
  }

  private static Edge nextAround(Edge d) {
    return d.nextOutEdge() != null ? d.nextOutEdge() : d.source().firstOutEdge();
  }

  private static Edge entering(Face f, Node v) {
    for (EdgeCursor ec = f.edges(); ec.ok(); ec.next()) {
      if (ec.edge().target() == v) {
        return ec.edge();
      }
    }
    return null;
  }

  private void trace(Edge start) {
    Face f = new Face();
    Edge d = start;
    do {
      f.darts.add(d);
      faceOf.put(d, f);
      d = nextInFace(d);
    } while (d != start);
    faces.add(f);
  }
}
