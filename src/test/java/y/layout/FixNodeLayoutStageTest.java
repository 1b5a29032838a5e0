/*
 * Runs FixNodeLayoutStage around a core that doubles node sizes and maps centres and one bend by
 * 2c + 5, and checks that the marked nodes' common box is shifted back to keep its centre or its
 * upper-left corner, depending on the policy.
 */
package y.layout;

import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;

public class FixNodeLayoutStageTest {
  /** Doubles every node around the scaled centre 2c + 5 and maps bends the same way. */
  static final Layouter SCALING_CORE = new Layouter() {
    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        double cx = graph.getCenterX(v);
        double cy = graph.getCenterY(v);
        graph.setSize(v, 2 * graph.getWidth(v), 2 * graph.getHeight(v));
        graph.setCenter(v, 2 * cx + 5, 2 * cy + 5);
      }
      // Only point 0 of the first edge is mapped, which covers the single bend used here.
      EdgeLayout el = graph.getLayout(graph.firstEdge());
      el.setPoint(0, 2 * el.getPoint(0).x + 5, 2 * el.getPoint(0).y + 5);
    }
  };

  @Test
  public void markedNodesKeepCentreOrUpperLeftCorner() {
    byte[] policies = {FixNodeLayoutStage.FIX_POINT_POLICY_CENTER, FixNodeLayoutStage.FIX_POINT_POLICY_UPPER_LEFT};
    // Before: a at (0, 0) and b at (40, 0), both 10 by 10, span (0, 0) to (50, 10), centre (25,
    // 5). The core makes that (5, 5) to (105, 25), width 100. Keeping the centre shifts by (-30,
    // -10), so the bend (50, 50), mapped to (105, 105), ends at (75, 95); keeping the corner
    // shifts by (-5, -5), giving (100, 100).
    double[][] expected = {{25, 5, 75, 95}, {0, 0, 100, 100}};
    for (int i = 0; i < 2; i++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node a = g.createNode();
      Node b = g.createNode();
      Node c = g.createNode();
      g.setSize(a, 10, 10);
      g.setSize(b, 10, 10);
      g.setLocation(b, 40, 0);
      g.setLocation(c, 100, 100);
      Edge e = g.createEdge(a, c);
      g.getLayout(e).addPoint(50, 50);
      NodeMap fixed = g.createNodeMap();
      fixed.setBool(a, true);
      fixed.setBool(b, true);
      g.addDataProvider(FixNodeLayoutStage.FIXED_NODE_DPKEY, fixed);
      FixNodeLayoutStage stage = new FixNodeLayoutStage(SCALING_CORE);
      stage.setFixPointPolicy(policies[i]);
      stage.doLayout(g);
      Rectangle2D box = LayoutTool.getBoundingBox(g, new NodeList(new Node[]{a, b}).nodes());
      assertEquals(expected[i][0], i == 0 ? box.getCenterX() : box.getX(), 1e-9);
      assertEquals(expected[i][1], i == 0 ? box.getCenterY() : box.getY(), 1e-9);
      assertEquals(100, box.getWidth(), 1e-9);
      assertEquals(new YPoint(expected[i][2], expected[i][3]), g.getLayout(e).getPoint(0));
    }
  }
}
