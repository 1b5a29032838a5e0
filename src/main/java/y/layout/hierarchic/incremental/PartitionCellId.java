package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifies one cell or a block of cells of a {@link PartitionGrid}; nodes are mapped to it
 * through {@link PartitionGrid#PARTITION_CELL_DPKEY}.
 */
public class PartitionCellId {
  private final PartitionGrid grid;
  private final List rows = new ArrayList();
  private final List columns = new ArrayList();

  PartitionCellId(PartitionGrid grid) {
    this.grid = grid;
  }

  void add(RowDescriptor row, ColumnDescriptor column) {
    rows.add(row);
    columns.add(column);
  }

  /** Returns the {@link Cell}s, seen in the orientation the current layouter works in. */
  public List getCells() {
    List cells = new ArrayList();
    for (int i = 0; i < rows.size(); i++) {
      cells.add(grid.orientedCell((RowDescriptor) rows.get(i), (ColumnDescriptor) columns.get(i)));
    }
    return cells;
  }

  /**
   * A single cell: a row and a column.
   */
  public static class Cell {
    private final RowDescriptor row;
    private final ColumnDescriptor column;

    Cell(RowDescriptor row, ColumnDescriptor column) {
      this.row = row;
      this.column = column;
    }

    /** Returns the row. */
    public RowDescriptor getRow() {
      return row;
    }

    /** Returns the column. */
    public ColumnDescriptor getColumn() {
      return column;
    }
  }
}
