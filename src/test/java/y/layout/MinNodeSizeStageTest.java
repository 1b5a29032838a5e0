/*
 * Checks that MinNodeSizeStage enlarges a zero-size node to the minimum 5 x 8 while the core runs,
 * then restores its own size at the centre the core gave it. Worked numbers: a sits at (10, 10)
 * with size 0. Growing it from its upper-left corner to 5 x 8 gives centre (12.5, 14), and the
 * core's shift by (100, 50) moves that to (112.5, 64). The zero-size node keeps that centre, and
 * b, already above the minimum, keeps its width 40.
 */
package y.layout;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Node;
import y.base.NodeCursor;

public class MinNodeSizeStageTest {
  @Test
  public void zeroSizeNodeHasMinimumSizeDuringCoreAndOwnSizeAtNewCentreAfterwards() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node a = g.createNode();
    Node b = g.createNode();
    g.setSize(a, 0, 0);
    g.setLocation(a, 10, 10);
    g.setSize(b, 40, 20);
    final double[] seen = new double[2];
    Layouter core = new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        seen[0] = graph.getWidth(a);
        seen[1] = graph.getHeight(a);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          graph.setCenter(nc.node(), graph.getCenterX(nc.node()) + 100, graph.getCenterY(nc.node()) + 50);
        }
      }
    };
    new MinNodeSizeStage(core, 5, 8).doLayout(g);
    assertEquals(5, seen[0], 0);
    assertEquals(8, seen[1], 0);
    assertEquals(0, g.getWidth(a), 0);
    assertEquals(0, g.getHeight(a), 0);
    assertEquals(112.5, g.getCenterX(a), 1e-9);
    assertEquals(64, g.getCenterY(a), 1e-9);
    assertEquals(40, g.getWidth(b), 0);
  }
}
