/*
 * Runs OrientationLayouter around a core that always lays out top to bottom. For each orientation
 * and mirror mask it checks that node centres, the bend and the edge label box come back turned
 * and mirrored, and that the core's input was turned the other way. Original sizes, the port
 * constraint provider and the label placement must be restored afterwards.
 */
package y.layout;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.util.DataProviders;

public class OrientationLayouterTest {
  /** Top-to-bottom core: node i centred at (0, 100 i), one bend at (20, 50), edge label box centred at (10, 50). */
  static class TopToBottomCore implements Layouter {
    /**
     * Recorded during doLayout, so the test can check what the core was handed after orientation.
     */
    double seenWidth;
    PortConstraint seenConstraint;
    int seenRows;
    byte seenPlacement;

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      Node first = graph.firstNode();
      seenWidth = graph.getWidth(first);
      Edge e = graph.firstEdge();
      seenConstraint = PortConstraint.getSPC(graph, e);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        graph.setCenter(nc.node(), 0, 100 * nc.node().index());
      }
      graph.getLayout(e).clearPoints();
      graph.getLayout(e).addPoint(20, 50);
      LabelLayoutData label = ((LabelLayoutData[]) graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY).get(e))[0];
      seenPlacement = label.getPreferredPlacement();
      OrientedRectangle box = new OrientedRectangle(0, 0, 8, 4);
      box.setCenter(10, 50);
      label.setBounds(box);
      PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
      seenRows = grid.getRows().size();
      // Setting column 0's width shows where grid columns end up: under orientation 1 it appears
      // as the computed height of row 1.
      grid.getColumn(0).setComputedWidth(70);
    }
  }

  @Test
  public void topToBottomResultIsTurnedIntoEachOrientationAndMirrored() {
    // orientation, mirror mask, expected: centre of node 1, bend, label centre, label width
    double[][] cases = {
        {0, 4, 0, 100, 20, 50, 10, 50, 8},
        {1, 4, 100, 0, 50, -20, 50, -10, 4},
        {2, 4, 0, -100, 20, -50, 10, -50, 8},
        {3, 4, -100, 0, -50, 20, -50, 10, 4},
        {2, 0, 0, -100, -20, -50, -10, -50, 8}};
    // Worked case for orientation 1: node 1's core centre (0, 100) becomes (100, 0) and the bend
    // (20, 50) becomes (50, -20), so each point (x, y) maps to (y, -x) and the 8 x 4 label box
    // becomes 4 wide. Orientation 2 with mask 0 negates both coordinates, while mask 4 keeps x.
    for (int i = 0; i < cases.length; i++) {
      double[] c = cases[i];
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node a = g.createNode();
      Node b = g.createNode();
      g.setSize(a, 40, 20);
      Edge e = g.createEdge(a, b);
      EdgeMap labels = g.createEdgeMap();
      LabelLayoutData data = new LabelLayoutData(new OrientedRectangle(0, 0, 8, 4), (byte) 0x10);
      labels.set(e, new LabelLayoutData[]{data});
      g.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, labels);
      EdgeMap spc = g.createEdgeMap();
      spc.set(e, PortConstraint.create(PortConstraint.EAST, true));
      g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
      // Two rows and three columns; the core sees three rows under orientation 1, so rows and
      // columns are swapped for it.
      PartitionGrid grid = new PartitionGrid(2, 3);
      g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));

      TopToBottomCore core = new TopToBottomCore();
      OrientationLayouter ol = new OrientationLayouter(core);
      ol.setOrientation((byte) c[0]);
      ol.setMirrorMask((int) c[1]);
      ol.doLayout(g);

      assertEquals(new YPoint(c[2], c[3]), g.getCenter(b));
      assertEquals(new YPoint(c[4], c[5]), g.getLayout(e).getPoint(0));
      YRectangle box = data.getBounds().getBoundingBox();
      assertEquals(c[6], box.x + box.width / 2, 1e-9);
      assertEquals(c[7], box.y + box.height / 2, 1e-9);
      assertEquals(c[8], box.width, 1e-9);
      // Node a is 40 x 20, but the core saw width 20 under orientation 1, so sizes are swapped
      // going in and restored coming out.
      assertEquals(40, g.getWidth(a), 0);
      // The original source port constraint provider must be back in place, even though the core
      // saw the constraint EAST as SOUTH.
      assertSame(spc, g.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY));
      if (c[0] == 1) {
        assertEquals(20, core.seenWidth, 0);
        assertEquals(PortConstraint.SOUTH, core.seenConstraint.getSide());
        assertEquals(3, core.seenRows);
        assertEquals(70, grid.getRow(1).getComputedHeight(), 0);
      }
      // Only the case with orientation 2 and mirror mask 4 hands the core a different placement
      // value, and the label data keeps its own value afterwards.
      assertEquals(i == 2 ? 0x20 : 0x10, core.seenPlacement);
      assertEquals(0x10, data.getPreferredPlacement());
    }
  }
}
