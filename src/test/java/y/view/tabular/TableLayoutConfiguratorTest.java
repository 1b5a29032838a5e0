/*
 * Lays out the fixture's table with the incremental hierarchic layouter, wrapped between
 * TableLayoutConfigurator's prepareAll and restoreAll. It then checks that every cell node stays
 * in its row and column, and that the last row and column reach the table's footer. A second test
 * shows that a graph without a hierarchy gets no partition grid.
 */
package y.view.tabular;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Node;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.util.DataProviderAdapter;
import y.view.Graph2D;
import y.view.hierarchy.HierarchyManager;

public class TableLayoutConfiguratorTest {
  @Test
  public void layoutKeepsNodesInTheirCellsAndFitsRowsAndColumns() {
    TableFixture f = new TableFixture();
    final HierarchyManager hm = f.hm;
    // These three providers hand the HierarchyManager's grouping to the layouter: the group flag,
    // the node id (the node itself) and the parent id.
    f.graph.addDataProvider(GroupingKeys.GROUP_DPKEY, new DataProviderAdapter() {
      public boolean getBool(Object v) {
        return hm.isGroupNode((Node) v);
      }
    });
    f.graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object v) {
        return v;
      }
    });
    f.graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object v) {
        return hm.getParentNode((Node) v);
      }
    });
    // Both edges join diagonally opposite cells, so the layout has to place connected nodes in
    // different rows and columns.
    f.graph.createEdge(f.cell[0][0], f.cell[1][1]);
    f.graph.createEdge(f.cell[0][1], f.cell[1][0]);
    TableLayoutConfigurator tlc = new TableLayoutConfigurator();
    // prepareAll comes before the layout and restoreAll after it; the checks below expect
    // restoreAll to have removed the partition grid provider again.
    tlc.prepareAll(f.graph);
    new IncrementalHierarchicLayouter().doLayout(f.graph);
    tlc.restoreAll(f.graph);

    assertTrue(f.tr.isAutoResizeTable());
    assertNull(f.graph.getDataProvider(PartitionGrid.PARTITION_GRID_DPKEY));
    for (int r = 0; r < 2; r++) {
      for (int c = 0; c < 2; c++) {
        f.assertIn(f.cell[r][c], f.table.getRow(r), f.table.getColumn(c));
      }
    }
    TableGroupNodeRealizer.Row r1 = f.table.getRow(1);
    TableGroupNodeRealizer.Column c1 = f.table.getColumn(1);
    // The lower edge of row 1 plus the footer height must equal the table's bottom, so the rows
    // fill the resized table with no gap; the next check does the same along x for column 1.
    assertEquals(f.tr.getY() + f.tr.getHeight(), r1.calculateBounds().getMaxY() + f.tr.getFooterHeight(), 1e-6);
    assertEquals(f.tr.getX() + f.tr.getWidth(), c1.calculateBounds().getMaxX() + f.tr.getFooterWidth(), 1e-6);
  }

  @Test
  public void graphWithoutHierarchyIsLeftAsItIs() {
    // A plain Graph2D with one node and no HierarchyManager: prepareAll registers no partition
    // grid, and restoreAll must still run on it.
    Graph2D g = new Graph2D();
    g.createNode();
    TableLayoutConfigurator tlc = new TableLayoutConfigurator();
    tlc.prepareAll(g);
    assertNull(g.getDataProvider(PartitionGrid.PARTITION_GRID_DPKEY));
    tlc.restoreAll(g);
  }
}
