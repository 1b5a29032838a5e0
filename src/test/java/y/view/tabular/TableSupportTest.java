package y.view.tabular;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Node;
import y.view.tabular.TableGroupNodeRealizer.Column;
import y.view.tabular.TableGroupNodeRealizer.Row;

public class TableSupportTest {
  @Test
  public void editsMoveTheNodesWithTheirRowsAndColumns() {
    TableFixture f = new TableFixture();
    // a group holding a node stands in the lower left cell
    Node inner = f.cell[1][0];
    Node group = f.graph.createNode();
    f.graph.getRealizer(group).setFrame(f.graph.getCenterX(inner) - 25, f.graph.getCenterY(inner) - 25, 50, 50);
    f.hm.setParentNode(group, f.tableNode);
    f.hm.setParentNode(inner, group);
    Row r0 = f.table.getRow(0);
    Row r1 = f.table.getRow(1);
    Column c0 = f.table.getColumn(0);
    Column c1 = f.table.getColumn(1);
    TableSupport ts = new TableSupport();

    Row added = ts.addRow(f.table, 1);
    assertEquals(1, added.getIndex());
    assertEquals(320, f.tr.getHeight(), 1e-9);
    assertTrue(ts.setWidth(c0, 150, false));
    assertFalse(ts.setWidth(c1, 5, false));
    assertEquals(270, f.tr.getWidth(), 1e-9);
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
}
