package y.layout.hierarchic.incremental;

import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Graph;
import y.base.YList;
import y.geom.YPoint;
import y.layout.OrientationLayouter;

/**
 * A grid of rows and columns that partitions the drawing; nodes are assigned to cells through
 * {@link #PARTITION_CELL_DPKEY}. While an {@link OrientationLayouter} runs its core, the grid shows
 * the rows and columns as the core sees them (swapped for horizontal orientations, reversed for
 * flipped axes); afterwards the computed sizes and positions are written back to the original lines.
 */
public class PartitionGrid {
  /** Key for a data provider that returns the grid for any argument. */
  public static final Object PARTITION_GRID_DPKEY = "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_GRID_DPKEY";
  /** Key for the {@link PartitionCellId} of each node. */
  public static final Object PARTITION_CELL_DPKEY = "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_CELL_DPKEY";

  private YList rows = new YList();
  private YList columns = new YList();
  private YList savedRows;
  private YList savedColumns;
  private Map proxies;
  private Map reversed;
  private boolean swapped;

  /** Creates a grid with the given numbers of rows and columns. */
  public PartitionGrid(int rowCount, int columnCount) {
    for (int i = 0; i < rowCount; i++) {
      addRow();
    }
    for (int i = 0; i < columnCount; i++) {
      addColumn();
    }
  }

  /** Returns the grid registered with the graph, or null. */
  public static PartitionGrid getPartitionGrid(Graph graph) {
    DataProvider dp = graph.getDataProvider(PARTITION_GRID_DPKEY);
    return dp == null ? null : (PartitionGrid) dp.get(graph);
  }

  /** Appends a new row and returns it. */
  public RowDescriptor addRow() {
    RowDescriptor r = new RowDescriptor(rows.size());
    rows.add(r);
    return r;
  }

  /** Appends a new column and returns it. */
  public ColumnDescriptor addColumn() {
    ColumnDescriptor c = new ColumnDescriptor(columns.size());
    columns.add(c);
    return c;
  }

  /** Returns the row with the given index. */
  public RowDescriptor getRow(int index) {
    return (RowDescriptor) rows.get(index);
  }

  /** Returns the column with the given index. */
  public ColumnDescriptor getColumn(int index) {
    return (ColumnDescriptor) columns.get(index);
  }

  /** Returns the live list of rows in index order. */
  public YList getRows() {
    return rows;
  }

  /** Returns the live list of columns in index order. */
  public YList getColumns() {
    return columns;
  }

  /** Returns the id of the cell at the given row and column. */
  public PartitionCellId createCellId(RowDescriptor row, ColumnDescriptor column) {
    PartitionCellId id = new PartitionCellId(this);
    id.add(row, column);
    return id;
  }

  /** Returns the id of the block of cells between the given row and column indices (inclusive). */
  public PartitionCellId createCellSpanId(int fromRow, int fromColumn, int toRow, int toColumn) {
    PartitionCellId id = new PartitionCellId(this);
    for (int r = fromRow; r <= toRow; r++) {
      for (int c = fromColumn; c <= toColumn; c++) {
        id.add(getRow(r), getColumn(c));
      }
    }
    return id;
  }

  /** Returns the cell of the given original lines in the current orientation. */
  PartitionCellId.Cell orientedCell(RowDescriptor row, ColumnDescriptor column) {
    if (proxies == null) {
      return new PartitionCellId.Cell(row, column);
    }
    if (swapped) {
      return new PartitionCellId.Cell((RowDescriptor) proxies.get(column), (ColumnDescriptor) proxies.get(row));
    }
    return new PartitionCellId.Cell((RowDescriptor) proxies.get(row), (ColumnDescriptor) proxies.get(column));
  }

  /** Replaces rows and columns by the lines the core layouter of <code>layouter</code> sees. */
  public void prepareOrientationChange(OrientationLayouter layouter, OrientationLayouter.Transformer t) {
    YPoint o = t.initTransform(new YPoint(0, 0));
    YPoint ex = t.initTransform(new YPoint(1, 0));
    YPoint ey = t.initTransform(new YPoint(0, 1));
    double exx = ex.x - o.x;
    double exy = ex.y - o.y;
    double eyx = ey.x - o.x;
    double eyy = ey.y - o.y;
    swapped = Math.abs(exx) < 0.5;
    savedRows = rows;
    savedColumns = columns;
    proxies = new HashMap();
    reversed = new HashMap();
    if (swapped) {
      rows = orient(savedColumns, exy < 0, true);
      columns = orient(savedRows, eyx < 0, false);
    } else {
      rows = orient(savedRows, eyy < 0, true);
      columns = orient(savedColumns, exx < 0, false);
    }
  }

  private YList orient(YList lines, boolean reverse, boolean asRows) {
    YList result = new YList();
    for (int i = 0; i < lines.size(); i++) {
      PartitionLine l = (PartitionLine) lines.get(reverse ? lines.size() - 1 - i : i);
      PartitionLine p = asRows ? (PartitionLine) new RowDescriptor(i) : new ColumnDescriptor(i);
      p.takeInput(l, reverse);
      proxies.put(l, p);
      reversed.put(l, Boolean.valueOf(reverse));
      result.add(p);
    }
    return result;
  }

  /** Restores the original rows and columns and gives them the computed sizes and positions. */
  public void finalizeOrientationChange(OrientationLayouter layouter, OrientationLayouter.Transformer t) {
    rows = savedRows;
    columns = savedColumns;
    for (int i = 0; i < rows.size() + columns.size(); i++) {
      PartitionLine l = (PartitionLine) (i < rows.size() ? rows.get(i) : columns.get(i - rows.size()));
      l.takeResult((PartitionLine) proxies.get(l), ((Boolean) reversed.get(l)).booleanValue());
    }
    proxies = null;
    reversed = null;
    savedRows = null;
    savedColumns = null;
  }
}
