/*
 * Tests the dual face graph of a planar embedding, shortest paths that run through faces, and the
 * augmentation of blocks that have hidden edges. graph() builds nodes and index-pair edges.
 * embed() orders the edges by the angle each straight edge has at the given coordinates before
 * computing faces, so a test can describe its embedding by drawing it.
 */
package y.layout.orthogonal.b.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Comparator;

import y.algo.GraphConnectivity;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.layout.orthogonal.b.b.BlockTree;
import y.layout.planar.PlanarInformation;

import org.junit.Test;

public class FaceGraphTest {
  /** Creates nodes at the points and the edges (pairs of node indices). */
  static Graph graph(double[][] pts, int[][] edges) {
    // Nodes get indices 0 to n-1 in creation order, and embed() uses these indices to look up
    // coordinates; here pts only sets the node count.
    Graph g = new Graph();
    Node[] v = new Node[pts.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
    }
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(v[edges[i][0]], v[edges[i][1]]);
    }
    return g;
  }

  /** Embeds the graph as drawn at the points. */
  static PlanarInformation embed(Graph g, final double[][] pts) {
    PlanarInformation pi = new PlanarInformation(g);
    g.sortEdges(null, new Comparator() {
      public int compare(Object a, Object b) {
        return Double.compare(angle((Edge) a), angle((Edge) b));
      }

      double angle(Edge e) {
        double[] s = pts[e.source().index()];
        double[] t = pts[e.target().index()];
        // The angle from source to target comes from atan2; e.g. in the square, edge 0->1 has
        // angle 0 and edge 0->2 has angle pi/4.
        return Math.atan2(t[1] - s[1], t[0] - s[0]);
      }
    });
    // calcOrdering derives the faces from the edge order just sorted.
    pi.calcOrdering();
    return pi;
  }

  @Test
  public void faceGraphOfSquareWithDiagonal() {
    double[][] pts = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    Graph g = graph(pts, new int[][]{{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 2}});
    PlanarInformation pi = embed(g, pts);
    FaceGraph fg = new FaceGraph(new FaceGraphContext(pi, new BlockTree(g)));
    fg.build();
    // A square with a diagonal has 3 faces, two triangles and the outer face; the 10 dual edges
    // are one per edge or reverse edge of the embedding.
    assertEquals(3, fg.dualGraph.N());
    assertEquals(10, fg.dualGraph.E());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge dual = fg.getDualEdge(ec.edge());
      // A dual edge runs from the face of an edge to the face of that edge's reverse, and it maps
      // back to the same edge.
      assertSame(fg.getNode(pi.faceOf(ec.edge())), dual.source());
      assertSame(fg.getNode(pi.faceOf(pi.getReverse(ec.edge()))), dual.target());
      assertSame(ec.edge(), fg.getOriginalEdge(dual));
    }
  }

  @Test
  public void pathThroughFacesCrossesFewestEdges() {
    // centre 0 in square 1-4 in square 5-8; node 9 hangs outside at 6
    double[][] pts = {{0, 0}, {-1, -1}, {1, -1}, {1, 1}, {-1, 1}, {-2, -2}, {2, -2}, {2, 2}, {-2, 2}, {4, -4}};
    int[][] edges = {{0, 1}, {0, 2}, {0, 3}, {0, 4}, {1, 2}, {2, 3}, {3, 4}, {4, 1},
        {1, 5}, {2, 6}, {3, 7}, {4, 8}, {5, 6}, {6, 7}, {7, 8}, {8, 5}, {6, 9}};
    Graph g = graph(pts, edges);
    Node[] v = g.getNodeArray();
    PlanarInformation pi = embed(g, pts);
    FaceGraphPaths paths = new FaceGraphPaths(new FaceGraphContext(pi, new BlockTree(g)));

    // The path is a source link, a crossing of the inner square, a crossing of the outer square
    // and a sink link: 4 dual edges.
    EdgeList path = paths.shortestPath(v[0], v[9]);
    assertEquals(4, path.size());
    assertEquals(FaceGraphPaths.SOURCE_LINK, paths.getKind(path.firstEdge()));
    assertEquals(FaceGraphPaths.SINK_LINK, paths.getKind(path.lastEdge()));

    // crossing the inner square is free
    EdgeList inner = new EdgeList();
    // Edges 4 to 7 form the inner square; each is listed with its reverse so that both directions
    // are free.
    for (int i = 4; i < 8; i++) {
      Edge e = v[edges[i][0]].getEdgeTo(v[edges[i][1]]);
      inner.add(e);
      inner.add(pi.getReverse(e));
    }
    // With those edges free, the returned cost is 3.0.
    assertEquals(3.0, paths.shortestPath(v[0], v[9], inner, new EdgeList()), 0);
  }

  @Test
  public void augmentsBlocksWithHiddenEdges() {
    // a cycle block falls apart when two of its edges are hidden
    Graph g = graph(new double[4][], new int[][]{{0, 1}, {1, 2}, {2, 3}, {3, 0}});
    BlockTree tree = new BlockTree(g);
    Node[] v = g.getNodeArray();
    g.hide(v[0].getEdgeTo(v[1]));
    g.hide(v[2].getEdgeTo(v[3]));
    // Hiding 0-1 and 2-3 splits the cycle into two pieces, and a single added edge reconnects
    // them.
    assertFalse(BlockAugmenter.isConnected(g, tree));
    assertEquals(1, BlockAugmenter.makeConnected(g, tree).size());
    assertTrue(GraphConnectivity.isConnected(g));
    assertTrue(BlockAugmenter.isConnected(g, tree));

    // K4 with two edges at node 1 hidden: node 0 becomes a cut vertex
    g = graph(new double[4][], new int[][]{{0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3}});
    tree = new BlockTree(g);
    v = g.getNodeArray();
    g.hide(v[1].getEdgeTo(v[2]));
    g.hide(v[1].getEdgeTo(v[3]));
    // With 1-2 and 1-3 hidden, node 1 hangs on node 0 alone, so edges must be added; the library's
    // own check then adds nothing more.
    assertFalse(BlockAugmenter.makeBiconnected(g, tree).isEmpty());
    assertTrue(GraphConnectivity.makeBiconnected(g).isEmpty());
  }
}
