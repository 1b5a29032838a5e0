/*
 * Reinserts a hidden edge into the planar embedding held by a PlanarInformation and updates its
 * faces as it goes. insertEdge picks the path: a self-loop splits a face directly, a null route
 * goes through insertEdgeExternal and bridgeFace, an empty route splits one common face in
 * insertEdgeSimple, and a non-empty route subdivides each crossed edge with a new node and chains
 * new edges through those nodes. The graph field is taken from the PlanarInformation at
 * construction, and every insertion path changes both.
 */
package y.layout.planar;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;

/**
 * Helper class for inserting edges into a planarized graph.
 */
public class EdgeInserter {
  private PlanarInformation planarInformation;
  private Graph graph;

  public EdgeInserter(PlanarInformation planarInformation) {
    super();
    this.planarInformation = planarInformation;
    graph = planarInformation.getGraph();
  }

  /**
   * Inserts edge into the corresponding position in its face.
   */
  public EdgeList insertEdge(EdgeList subgraph, Edge e) {
    return insertEdge(subgraph, null, null, e);
  }
  /**
   * Inserts edge into the corresponding position in its face.
   */
  public EdgeList insertEdge(EdgeList subgraph, Edge srcEdge, Edge tgtEdge, Edge reinsertEdge) {
    // Self-loops ignore the route and the src/tgt edges, and the ordering is recalculated right
    // after the split.
    if (reinsertEdge.source() == reinsertEdge.target()) { // selfloop
      graph.unhide(reinsertEdge);
      planarInformation.splitFaceWithSelfLoop(null, reinsertEdge);
      planarInformation.calcOrdering();
      EdgeList el = new EdgeList();
      el.add(reinsertEdge);
      return el;
    }
    if (subgraph == null) {
      return insertEdgeExternal(srcEdge, tgtEdge, reinsertEdge);
    }
    if (subgraph.size() == 0) {
      return insertEdgeSimple(srcEdge, tgtEdge, reinsertEdge);
    }
    Node s = reinsertEdge.source();
    Node t = reinsertEdge.target();
    Edge lowEdge = srcEdge, highEdge = tgtEdge;
    Face f = null;
    Node lastNode = null;
    EdgeList el = new EdgeList();
    lastNode = s;
    // The starting face is srcEdge's face if one is given; otherwise it is the face of the first
    // crossed edge, or of its reverse, whichever contains s.
    if (srcEdge != null) {
      f = planarInformation.faceOf(srcEdge);
    } else {
      Edge fe = subgraph.firstEdge();
      if (planarInformation.faceOf(fe).contains(lastNode)) {
        f = planarInformation.faceOf(fe);
      } else {
        f = planarInformation.faceOf(planarInformation.getReverse(fe));
      }
    }
    EdgeCursor sgec = subgraph.edges();
    while (sgec.ok()) {
      Edge e = sgec.edge();
      // For an edge that PlanarInformation reports as inserted, its reverse is subdivided instead.
      boolean reverseSubgraphEdge = planarInformation.isInsertedEdge(e);
      if (reverseSubgraphEdge)
        e = planarInformation.getReverse(e);
      Node w = planarInformation.subdivideEdge(e);
      EdgeList eel = new EdgeList(w.inEdges());
      EdgeList fel = new EdgeList(w.outEdges());

      // Subdivision replaces e, so a lowEdge or highEdge that pointed at e or its reverse is moved
      // to an out-edge of w: the first for e, the last for its reverse.
      if (e == lowEdge) {
        lowEdge = fel.firstEdge();
      } else if (planarInformation.getReverse(e) == lowEdge) {
        lowEdge = fel.lastEdge();
      }
      if (e == highEdge) {
        highEdge = fel.firstEdge();
      } else if (planarInformation.getReverse(e) == highEdge) {
        highEdge = fel.lastEdge();
      }
      Edge ne = graph.createEdge(lastNode, w);
      el.add(ne);
      planarInformation.splitFace(f, ne, lowEdge, null);
      // after use of split, lowEdge and f are invalid
      lowEdge = null;
      f = null;

      // To find the next face, each in-edge of w is located in its face cycle. If the edge
      // cyclically after it is an out-edge of w, that face becomes f and the in-edge becomes
      // lowEdge for the next split. The search stops at the first match.
      EdgeCursor eec = eel.edges();
      while (eec.ok() && f == null) {
        Face f2 = planarInformation.faceOf(eec.edge());
        EdgeCursor fec = f2.edges();
        while (fec.ok()) {
          if (fec.edge() == eec.edge()) {
            break;
          }
          fec.next();
        }
        fec.cyclicNext();
        if (fel.contains(fec.edge())) {
          f = f2;
          lowEdge = eec.edge();
        }
        eec.next();
      }
      lastNode = w;
      sgec.next();
    }
    // The last segment reaches t and is the only split that uses highEdge.
    Edge ne = graph.createEdge(lastNode, t);
    el.add(ne);
    planarInformation.splitFace(f, ne, lowEdge, highEdge);
    Edge[] array = new Edge[el.size()];
    // Listeners and recovery info get the whole chain of new edges that replaces reinsertEdge, in
    // order from s to t.
    planarInformation.fireSubdivisionEvent(reinsertEdge, (Edge[]) el.toArray(array));
    planarInformation.updateEdgeRecoveryInfo(reinsertEdge, el, 0);
    return el;
  }

  /**
   * The edge is placed without subdivision, so the returned list holds only reinsertEdge itself.
   */
  protected EdgeList insertEdgeExternal(Edge srcEdge, Edge tgtEdge, Edge reinsertEdge) {
    EdgeList el = new EdgeList();
    graph.unhide(reinsertEdge);
    planarInformation.bridgeFace(reinsertEdge, srcEdge, tgtEdge);
    el.add(reinsertEdge);
    return el;
  }

  protected EdgeList insertEdgeSimple(Edge srcEdge, Edge tgtEdge, Edge reinsertEdge) {
    EdgeList el = new EdgeList();
    Face f = null;
    Node s = reinsertEdge.source();
    Node t = reinsertEdge.target();
    graph.unhide(reinsertEdge);
    if ((srcEdge != null) || (tgtEdge != null)) {
      if (srcEdge != null)
        f = planarInformation.faceOf(srcEdge); else
        f = planarInformation.faceOf(tgtEdge);
    } else { // srcEdge == null && tgtEdge == null
      // hs is true when s has fewer out-edges. For example, with s at 2 and t at 5, high is s, so
      // only the two faces around s are scanned for t.
      final boolean hs = s.outDegree() < t.outDegree();
      final Node high = hs ? s : t;
      final Node low = hs ? t : s;

      YList tested = new YList();
      // iterates over the faces of the "higher" node
      for (
          EdgeCursor ec = high.outEdges();
          ec.ok();
          ec.next()) {
        if (ec.edge() == reinsertEdge) {
          continue;
        }
        tested.add(planarInformation.faceOf(ec.edge()));
      }

      YCursor c = tested.cursor();
      // for each of these faces
      while (c.ok()) {
        Face f2 = (Face) c.current();

        // test, if a face is a common one of high and low
        EdgeCursor ef = f2.edges();
        // Every face edge that ends at low sets f, so a later match overwrites an earlier one.
        while (ef.ok()) {
          final Node node = ef.edge().target();
          if (node == low) {
            f = planarInformation.faceOf(ef.edge());
          }
          ef.next();
        }
        c.next();
      }

    }
    // The edge is hidden again before throwing, so a failed call leaves reinsertEdge hidden as
    // before.
    if (f == null) {
      graph.hide(reinsertEdge);
      throw new RuntimeException("No common face found !");
    } else {
      planarInformation.splitFace(f, reinsertEdge, srcEdge, tgtEdge);
      el.add(reinsertEdge);
      return el;
    }
  } // insertEdgeSimple
}
