/*
 * Drives TableSupport edits on the fixture's table and checks that nodes, a nested group and a
 * bend follow the rows and columns they belong to. The edits insert, resize, reorder and nest rows
 * and columns, and move a child column to another parent. The last two tests check that whatever
 * lies between a moved column's old and new place is shifted exactly once.
 */
package y.view.tabular;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Node;
import y.view.Bend;
import y.view.tabular.TableGroupNodeRealizer.Column;
import y.view.tabular.TableGroupNodeRealizer.Row;

public class TableSupportTest {
  @Test
  public void editsMoveTheNodesWithTheirRowsAndColumns() {
    TableFixture f = new TableFixture();
    // a group holding a node stands in the lower left cell
    Node inner = f.cell[1][0];
    Node group = f.graph.createNode();
    // The 50 x 50 group is centred on inner, so it fits inside cell (1, 0) with inner in it; the
    // final checks require both to stay in that cell with inner still inside the group.
    f.graph.getRealizer(group).setFrame(f.graph.getCenterX(inner) - 25, f.graph.getCenterY(inner) - 25, 50, 50);
    f.hm.setParentNode(group, f.tableNode);
    f.hm.setParentNode(inner, group);
    Row r0 = f.table.getRow(0);
    Row r1 = f.table.getRow(1);
    Column c0 = f.table.getColumn(0);
    Column c1 = f.table.getColumn(1);
    TableSupport ts = new TableSupport();

    // The new row goes in at index 1 and adds 100 to the table height, taking it from 220 to 320.
    Row added = ts.addRow(f.table, 1);
    assertEquals(1, added.getIndex());
    assertEquals(320, f.tr.getHeight(), 1e-9);
    // Widening column 0 by 50 is accepted and grows the table from 220 to 270 wide; the 5-wide
    // request for column 1 is refused, and the table width stays at 270.
    assertTrue(ts.setWidth(c0, 150, false));
    assertFalse(ts.setWidth(c1, 5, false));
    assertEquals(270, f.tr.getWidth(), 1e-9);
    // Reordering moves whole rows and columns, so each node must travel with them and end up in
    // its original row and column.
    ts.setIndex(r1, 0);
    ts.setIndex(c1, 0);
    ts.setParent(added, r0);
    assertSame(r0, added.getParent());
    assertEquals(40, f.tr.getColumnsOffset(), 1e-9);

    f.assertIn(f.cell[0][0], r0, c0);
    f.assertIn(f.cell[0][1], r0, c1);
    f.assertIn(f.cell[1][1], r1, c1);
    f.assertIn(inner, r1, c0);
    f.assertIn(group, r1, c0);
    assertTrue(f.graph.getRealizer(group).getBoundingBox().contains(f.graph.getRealizer(inner).getBoundingBox()));
  }

  @Test
  public void movingTheOnlyChildColumnBackShiftsTheColumnsBetweenOnce() {
    TableFixture f = new TableFixture();
    TableSupport ts = new TableSupport();
    Column c0 = f.table.getColumn(0);
    Column c1 = f.table.getColumn(1);
    // c2 is a new third top-level column; c0 then gets a child at index 0, and c2 gets moved as
    // its only child, which is made 30 wide.
    Column c2 = ts.addColumn(f.table, 2);
    ts.addColumn(c0, 0);
    Column moved = ts.addColumn(c2, 0);
    assertTrue(ts.setWidth(moved, 30, false));
    // the only child of the last column goes back into the first one, past the middle column
    ts.setParent(moved, c0);
    // c0 grows by moved's 30 to 130, and c1, which lies between c0 and c2, shifts once, so its
    // nodes stay at its centre.
    assertEquals(130, c0.getWidth(), 1e-9);
    assertEquals(c1.calculateBounds().getCenterX(), f.graph.getCenterX(f.cell[0][1]), 1e-9);
    assertEquals(c1.calculateBounds().getCenterX(), f.graph.getCenterX(f.cell[1][1]), 1e-9);
  }

  @Test
  public void movingAColumnIntoAnEmptyColumnShiftsTheBendsBetweenOnce() {
    TableFixture f = new TableFixture();
    TableSupport ts = new TableSupport();
    Column c0 = f.table.getColumn(0);
    // moved and stays become the two children of c0, and the bend is placed at the centre of
    // stays.
    Column moved = ts.addColumn(c0, 0);
    Column stays = ts.addColumn(c0, 1);
    Bend b = f.graph.getRealizer(f.graph.createEdge(f.cell[0][0], f.cell[1][1]))
        .appendBend(stays.calculateBounds().getCenterX(), 100);
    // the first of two children of the first column goes into the empty second column
    ts.setParent(moved, f.table.getColumn(1));
    // The bend must end at the centre of stays again, which means it shifted exactly as far as its
    // column did.
    assertEquals(stays.calculateBounds().getCenterX(), b.getX(), 1e-9);
  }
}
