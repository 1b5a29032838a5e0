package y.layout.orthogonal.b.c;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.layout.orthogonal.b.b.BlockTree;
import y.layout.planar.Face;
import y.layout.planar.FaceCursor;
import y.layout.planar.PlanarInformation;

/**
 * Context of the face graph classes: a planar embedding of a graph and the block tree of that graph.
 */
public class b {
  /** Control flag read by the face graph classes; stays false. */
  public static boolean g;
  private final PlanarInformation embedding;
  private final BlockTree tree;

  /**
   * Creates the context for an embedding and the block tree of its graph.
   */
  public b(PlanarInformation embedding, BlockTree tree) {
    this.embedding = embedding;
    this.tree = tree;
  }

  /**
   * Returns the embedded graph.
   */
  public Graph b() {
    return embedding.getGraph();
  }

  /**
   * Returns the block tree.
   */
  public BlockTree c() {
    return tree;
  }

  /**
   * Computes the faces anew from the current edge order.
   */
  public void l() {
    embedding.calcOrdering();
  }

  /**
   * Returns a cursor over the faces.
   */
  public FaceCursor f() {
    return embedding.faces();
  }

  /**
   * Returns the reverse of an edge.
   */
  public Edge y(Edge e) {
    return embedding.getReverse(e);
  }

  /**
   * Returns the face of an edge.
   */
  public Face s(Edge e) {
    return embedding.faceOf(e);
  }

  /**
   * Returns the edge following the given one on its face.
   */
  public Edge g(Edge e) {
    return embedding.nextInFace(e);
  }

  /**
   * Returns the edges that may be crossed for free when edge <code>e</code> is routed anew: those of the chain
   * standing for it (or <code>e</code> itself) and their reverses.
   */
  public EdgeList u(Edge e) {
    EdgeList chain = embedding.getEdgePath(e);
    if (chain == null) {
      chain = new EdgeList();
      chain.add(e);
    }
    EdgeList range = new EdgeList();
    for (EdgeCursor ec = chain.edges(); ec.ok(); ec.next()) {
      range.add(ec.edge());
      range.add(y(ec.edge()));
    }
    return range;
  }

  /**
   * Returns the edges leaving a node; their faces are the faces around it.
   */
  public EdgeList d(Node v) {
    return new EdgeList(v.outEdges());
  }

  /**
   * Returns the edges entering a node; each is followed on its face by an edge leaving it.
   */
  public EdgeList h(Node v) {
    return new EdgeList(v.inEdges());
  }
}
