/*
 * Inserts a hidden edge into a planar embedding across a given list of crossed edges and checks
 * the result. The crossed diagonal is split at a new node w, and the inserted edge becomes a path
 * of pieces through w. The embedding stays consistent with Euler's formula.
 */
package y.layout.planar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;

import org.junit.Test;

public class EdgeInserterTest {
  /** Square 0-1-2-3 with diagonal 0-2, embedded by the edge order (same orientation at every node). */
  static Graph squareWithDiagonal(Node[] v) {
    Graph g = new Graph();
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
    }
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[3]);
    g.createEdge(v[3], v[0]);
    return g;
  }

  static int faceCount(PlanarInformation pi) {
    int f = 0;
    for (FaceCursor fc = pi.faces(); fc.ok(); fc.next()) {
      f++;
    }
    return f;
  }

  @Test
  public void insertsAnEdgeAcrossTheDiagonal() {
    Node[] v = new Node[4];
    Graph g = squareWithDiagonal(v);
    Edge diagonal = v[0].firstOutEdge().nextOutEdge();
    Edge e = g.createEdge(v[1], v[3]);
    // e is hidden, so the embedding is built without it; insertEdge then adds it back as pieces.
    g.hide(e);
    PlanarInformation pi = new PlanarInformation(g);
    assertEquals(3, faceCount(pi));

    EdgeList crossed = new EdgeList();
    crossed.add(diagonal);
    EdgeList pieces = new EdgeInserter(pi).insertEdge(crossed, e);

    assertEquals(2, pieces.size());
    Node w = pieces.firstEdge().target();
    assertEquals(5, g.N());
    // The split retargets the diagonal to w, and a new edge continues from w to v[2].
    assertEquals(w, diagonal.target());
    assertEquals(v[3], pieces.lastEdge().target());
    // w gets one out-edge toward each of its four neighbours once reverse edges are counted.
    assertEquals(4, w.outDegree());
    // Euler: V - E + F = 2, every edge counted once
    assertEquals(2, g.N() - g.E() / 2 + faceCount(pi));
    // the diagonal now runs 0 -> w -> 2
    assertEquals(2, pi.getEdgePath(diagonal).size());
    assertEquals(v[2], pi.getEdgePath(diagonal).lastEdge().target());
    assertArrayEquals(pieces.toArray(), pi.getEdgePath(e).toArray());
    assertFalse(g.contains(e));
  }
}
