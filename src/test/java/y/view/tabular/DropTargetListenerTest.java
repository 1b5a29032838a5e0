/*
 * Simulates drag and drop onto table group nodes by calling a listener's dragEnter, dragOver and
 * drop in that order, at a world point turned into view coordinates. The tests check that a column
 * listener adds a column of its default width, and a row listener a row of its default height,
 * where the point lies. They also check how the existing cells shift, and that a table left
 * without columns or rows still takes a drop. Each fixture is disposed in finally.
 */
package y.view.tabular;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;

import org.junit.Test;

public class DropTargetListenerTest {
  @Test
  public void dropsInsertAColumnAndARowAtTheDropPoint() throws Exception {
    TableFixture f = new TableFixture().show();
    try {
      ColumnDropTargetListener columns = new ColumnDropTargetListener(f.view);
      // After the drop there must be three columns, the new one at index 1 and 60 wide, and the
      // table 280 wide. The cell that was in column 1 must now sit in column 2.
      columns.setDefaultWidth(60);
      // right half of the first column's header: a new column after it
      drop(f, columns, 160, 60);
      assertEquals(3, f.table.columnCount());
      assertEquals(60, f.table.getColumn(1).getWidth(), 1e-9);
      assertEquals(280, f.tr.getWidth(), 1e-9);
      f.assertIn(f.cell[0][1], f.table.getRow(0), f.table.getColumn(2));

      RowDropTargetListener rows = new RowDropTargetListener(f.view);
      rows.setDefaultHeight(40);
      // upper half of the first row's header: a new row before it
      drop(f, rows, 60, 90);
      assertEquals(3, f.table.rowCount());
      assertEquals(40, f.table.getRow(0).getHeight(), 1e-9);
      f.assertIn(f.cell[0][0], f.table.getRow(1), f.table.getColumn(0));
      f.assertIn(f.cell[1][1], f.table.getRow(2), f.table.getColumn(2));
    } finally {
      f.dispose();
    }
  }

  @Test
  public void dropsOntoATableWithoutColumnsAndRows() throws Exception {
    TableFixture f = new TableFixture().show();
    try {
      TableGroupNodeRealizer empty = new TableGroupNodeRealizer();
      // A second table node at (400,300) hands its only column and its only row to the first
      // table. The drops at its centre then act on a table with no columns or rows.
      f.graph.setRealizer(f.graph.createNode(), empty);
      empty.setLocation(400, 300);
      // its only column and row move to the other table
      empty.getTable().getColumn(0).setParent(f.table);
      empty.getTable().getRow(0).setParent(f.table);
      ColumnDropTargetListener columns = new ColumnDropTargetListener(f.view);
      columns.setDefaultWidth(60);
      drop(f, columns, empty.getCenterX(), empty.getCenterY());
      assertEquals(1, empty.getTable().columnCount());
      assertEquals(60, empty.getTable().getColumn(0).getWidth(), 1e-9);
      RowDropTargetListener rows = new RowDropTargetListener(f.view);
      rows.setDefaultHeight(40);
      drop(f, rows, empty.getCenterX(), empty.getCenterY());
      assertEquals(1, empty.getTable().rowCount());
      assertEquals(40, empty.getTable().getRow(0).getHeight(), 1e-9);
    } finally {
      f.dispose();
    }
  }

  private static void drop(TableFixture f, DropTargetListener l, double x, double y) {
    // A DropTarget is created on the canvas only to get a context for the events. The listener's
    // methods are then called directly rather than through a real drag.
    DropTargetContext ctx = new DropTarget(f.view.getCanvasComponent(), l).getDropTargetContext();
    Point p = new Point(f.view.toViewCoordX(x), f.view.toViewCoordY(y));
    // The drag and drop events use the same point and a copy action for both the drop action and
    // the source actions.
    DropTargetDragEvent drag = new DropTargetDragEvent(ctx, p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY);
    l.dragEnter(drag);
    l.dragOver(drag);
    l.drop(new DropTargetDropEvent(ctx, p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY));
  }
}
