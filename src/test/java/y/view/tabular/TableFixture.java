package y.view.tabular;

import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JFrame;

import y.base.Node;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.MouseInputMode;
import y.view.NodeRealizer;
import y.view.hierarchy.HierarchyManager;

/** A table node at (50, 50) with two rows and two columns and a 30 x 30 node in the centre of each cell. */
class TableFixture {
  final Graph2D graph = new Graph2D();
  /**
   * The hierarchy manager must exist before setGroupNode and setParentNode are called.
   */
  final HierarchyManager hm = new HierarchyManager(graph);
  final TableGroupNodeRealizer tr = new TableGroupNodeRealizer();
  final TableGroupNodeRealizer.Table table = tr.getTable();
  final Node tableNode = graph.createNode();
  final Node[][] cell = new Node[2][2];
  Graph2DView view;
  JFrame frame;

  TableFixture() {
    graph.setRealizer(tableNode, tr);
    hm.setGroupNode(tableNode, true);
    tr.setLocation(50, 50);
    // A new table has one row and one column. These calls add the second of each.
    table.addRow(1);
    table.addColumn(1);
    for (int r = 0; r < 2; r++) {
      for (int c = 0; c < 2; c++) {
        // Bounds are read after both additions, so the centres reflect the final two-by-two
        // layout.
        Rectangle2D rb = table.getRow(r).calculateBounds();
        Rectangle2D cb = table.getColumn(c).calculateBounds();
        cell[r][c] = graph.createNode();
        // The 30 x 30 node is offset by half its size, -15, so its centre matches the cell centre.
        graph.getRealizer(cell[r][c]).setFrame(cb.getCenterX() - 15, rb.getCenterY() - 15, 30, 30);
        hm.setParentNode(cell[r][c], tableNode);
      }
    }
  }

  /** Shows the graph in a view with a MouseInputMode. */
  TableFixture show() throws Exception {
    view = new Graph2DView(graph);
    view.addViewMode(new MouseInputMode());
    frame = new JFrame("table");
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        frame.getContentPane().add(view);
        frame.pack();
        frame.setVisible(true);
      }
    });
    return this;
  }

  void dispose() {
    frame.dispose();
  }

  /** Sends a left-button mouse event at a world point to the canvas. */
  void mouse(final int id, final double x, final double y, final int modifiersEx, final int clicks) throws Exception {
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        JComponent c = view.getCanvasComponent();
        // Drag events carry NOBUTTON, and the pressed button is given only through modifiersEx.
        // invokeAndWait makes the event handled before this method returns.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiersEx, view.toViewCoordX(x),
            view.toViewCoordY(y), clicks, false, id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
      }
    });
  }

  /** Asserts that the node's centre lies in the row and in the column. */
  void assertIn(Node v, TableGroupNodeRealizer.Row row, TableGroupNodeRealizer.Column column) {
    NodeRealizer r = graph.getRealizer(v);
    // The centre must lie in both bounds at once, which identifies one cell.
    assertTrue(row.calculateBounds().contains(r.getCenterX(), r.getCenterY())
        && column.calculateBounds().contains(r.getCenterX(), r.getCenterY()));
  }
}
