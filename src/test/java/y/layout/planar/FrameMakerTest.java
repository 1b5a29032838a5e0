/*
 * Builds a frame of extra nodes around a small drawing with one bent edge. It checks that the
 * frame encloses all nodes and the bend and that it links to the hull nodes. Then it deletes the
 * frame and checks that only the four original nodes and the one edge remain.
 */
package y.layout.planar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;

import org.junit.Test;

public class FrameMakerTest {
  @Test
  public void frameEnclosesTheDrawingAndIsRemovedAgain() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = new Node[4];
    double[][] box = {{0, 0}, {200, 20}, {60, 150}, {80, 60}};
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      g.setLocation(v[i], box[i][0], box[i][1]);
    }
    Edge e = g.createEdge(v[0], v[1]);
    YList bends = new YList();
    bends.add(new YPoint(120, -40));
    // The bend at y -40 lies above every node, so the frame must enclose it as well.
    g.setPoints(e, bends);

    FrameMaker fm = new FrameMaker();
    fm.createFrame(g);
    double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    int links = 0;
    // Nodes from index 4 on are the frame nodes added by createFrame; their centres give the
    // frame's bounds.
    for (int i = 4; i < g.N(); i++) {
      Node f = g.getNodeArray()[i];
      minX = Math.min(minX, g.getCenterX(f));
      maxX = Math.max(maxX, g.getCenterX(f));
      minY = Math.min(minY, g.getCenterY(f));
      maxY = Math.max(maxY, g.getCenterY(f));
      for (Edge fe = f.firstOutEdge(); fe != null; fe = fe.nextOutEdge()) {
        // This counts the frame edges that reach an original node, one with an index below 4.
        links += fe.target().index() < 4 ? 1 : 0;
      }
    }
    for (int i = 0; i < 4; i++) {
      assertTrue(minX < g.getX(v[i]) && g.getX(v[i]) + 30 < maxX);
      assertTrue(minY < g.getY(v[i]) && g.getY(v[i]) + 30 < maxY);
    }
    assertTrue(minY < -40);
    // one frame node per hull node; v[3] lies inside the hull
    assertEquals(3, links);

    fm.deleteFrame(g);
    assertEquals(4, g.N());
    assertEquals(1, g.E());
    assertEquals(e, g.firstEdge());
  }
}
