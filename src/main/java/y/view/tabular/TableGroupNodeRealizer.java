package y.view.tabular;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeListener;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YInsets;
import y.geom.YPoint;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.HitInfo;
import y.view.LineType;
import y.view.Mouse2DEvent;
import y.view.MouseInputEditor;
import y.view.MouseInputEditorProvider;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.YRenderingHints;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.HierarchyManager;

/**
 * Realizer of a group node that is a table: nested rows across and nested columns down. Rows start below the
 * column headers (the columns' top insets) and span the table inside its insets; columns start right of the
 * row headers (the rows' left insets) and span it from top to bottom. A child starts inside its parent's
 * insets, and a parent is as large as its insets and children together. The table keeps at least one row and
 * one column. Size setters of rows and columns only set; adding, moving and reparenting them refits their
 * parents and the node's frame. Painted with its {@link TableStyle}; its mouse editors are the size, selection
 * and label editors.
 */
public class TableGroupNodeRealizer extends NodeRealizer {
  /** Always 0; read by the table editors' loops. */
  public static int z;
  /** Always 0; read by the table editors' loops. */
  public static int flowFlag;

  private static final double DEFAULT_SIZE = 100;
  private static final double DEFAULT_MINIMUM_SIZE = 10;
  private static final YInsets DEFAULT_ROW_INSETS = new YInsets(0, 20, 0, 0);
  private static final YInsets DEFAULT_COLUMN_INSETS = new YInsets(20, 0, 0, 0);
  private static final Color SELECTION_FILL = new Color(64, 64, 255, 64);

  private Table table;
  private boolean autoResizeTable = true;
  private TableStyle tableStyle = new TableStyle.SimpleStyle(LineType.LINE_1, Color.black, new Color(224, 224, 224),
      LineType.LINE_1, Color.gray, Color.white);
  private MouseInputEditorProvider editors;

  /** Creates a table of one row and one column of default size; the frame fits them. */
  public TableGroupNodeRealizer() {
    // The table must be set before addRow, as adding a band refits the frame through this
    // realizer's table. The fit makes the frame 120 by 120: a 20 wide row header plus a 100 wide
    // column, and a 20 high column header plus a 100 high row.
    table = new Table(this);
    table.addRow(0);
    table.addColumn(0);
  }

  /**
   * Creates a realizer configured like the given one: a copy of its table if it is a table realizer, else one
   * row and one column filling its frame.
   */
  public TableGroupNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof TableGroupNodeRealizer) {
      TableGroupNodeRealizer t = (TableGroupNodeRealizer) r;
      autoResizeTable = t.autoResizeTable;
      tableStyle = t.tableStyle;
      table = new Table(this, t.table);
      // This table was just built, so a band parameter found here names a band of r's table. It is
      // replaced by one naming the matching band of this table with the same inside and ratio, as
      // findLabels matches bands by identity.
      for (int i = 0; i < labelCount(); i++) {
        NodeLabel l = getLabel(i);
        if (l.getModelParameter() instanceof BandParameter) {
          BandParameter p = (BandParameter) l.getModelParameter();
          Band b = p.band instanceof Row ? (Band) TableSupport.findRow((Row) p.band, this)
              : TableSupport.findColumn((Column) p.band, this);
          l.setModelParameter(new BandParameter(b, p.inside, p.ratio));
        }
      }
    } else {
      // Each addRow and addColumn below refits the frame to the table, so the given frame is read
      // first. The fit gives 120 by 120 (a 20 header plus a 100 band each way), and setSize, with
      // auto-resize on from the field's initial value, puts the difference into the row and
      // column. Example: a 200 by 80 frame makes the column 180 wide and the row 60 high.
      double w = getWidth();
      double h = getHeight();
      table = new Table(this);
      table.addRow(0);
      table.addColumn(0);
      setSize(w, h);
    }
  }

  /** Returns a copy of the given realizer as a table realizer. */
  public NodeRealizer createCopy(NodeRealizer r) {
    return new TableGroupNodeRealizer(r);
  }

  /** Returns the table. */
  public Table getTable() {
    return table;
  }

  /** Returns the realizer of the table the row belongs to. */
  public static TableGroupNodeRealizer findRowRealizer(Row row) {
    return row.table().getRealizer();
  }

  /** Returns the realizer of the table the column belongs to. */
  public static TableGroupNodeRealizer findColumnRealizer(Column column) {
    return column.table().getRealizer();
  }

  /** Returns the realizer of the table the row container belongs to. */
  public static TableGroupNodeRealizer findRowContainerRealizer(RowContainer container) {
    return container instanceof Table ? ((Table) container).getRealizer() : findRowRealizer((Row) container);
  }

  /** Returns the realizer of the table the column container belongs to. */
  public static TableGroupNodeRealizer findColumnContainerRealizer(ColumnContainer container) {
    return container instanceof Table ? ((Table) container).getRealizer() : findColumnRealizer((Column) container);
  }

  /** Returns the style the table is painted with. */
  public TableStyle getTableStyle() {
    return tableStyle;
  }

  /** Sets the style the table is painted with. */
  public void setTableStyle(TableStyle style) {
    tableStyle = style;
  }

  /** Returns whether a change of the frame's size goes into the last row and column. */
  public boolean isAutoResizeTable() {
    return autoResizeTable;
  }

  /** Sets whether a change of the frame's size goes into the last row and column. */
  public void setAutoResizeTable(boolean autoResize) {
    autoResizeTable = autoResize;
  }

  /**
   * Returns the feature that fits a group's bounds to its children: none (null), as a table's bounds follow
   * its rows and columns only.
   */
  public AutoBoundsFeature getAutoBoundsFeature() {
    return null;
  }

  /** Resizes the frame; with auto-resize on, the last (innermost) row and column take the change. */
  public void setSize(double width, double height) {
    // The deltas are taken against the current frame, so they are spread before super.setSize
    // changes it. A shrink is subtracted the same way, from the last bands only.
    if (autoResizeTable) {
      spread(table.columns, width - getWidth());
      spread(table.rows, height - getHeight());
    }
    super.setSize(width, height);
  }

  private static void spread(List bands, double delta) {
    if (delta != 0 && !bands.isEmpty()) {
      Band last = (Band) bands.get(bands.size() - 1);
      last.size += delta;
      // The last band's last child takes the same delta, down to the innermost level, so each
      // parent stays the sum of its insets and children. Example: growing by 30 a last column of
      // 200 whose last nested column is 100 gives 230 and 130.
      spread(last.children, delta);
    }
  }

  /** Returns the width of new columns. */
  public double getDefaultColumnWidth() {
    return DEFAULT_SIZE;
  }

  /** Returns the height of new rows. */
  public double getDefaultRowHeight() {
    return DEFAULT_SIZE;
  }

  /** Returns the insets of new columns. */
  public YInsets getDefaultColumnInsets() {
    return DEFAULT_COLUMN_INSETS;
  }

  /** Returns the insets of new rows. */
  public YInsets getDefaultRowInsets() {
    return DEFAULT_ROW_INSETS;
  }

  /** Returns the distance of the first column from the left side: table inset plus row headers. */
  public double getColumnsOffset() {
    // Example: table left inset 0 and rows with left inset 20 put the first column 20 from the
    // left side.
    return table.insets.left + rowHeaderWidth();
  }

  /** Returns the distance of the first row from the top side: table inset plus column headers. */
  public double getRowsOffset() {
    return table.insets.top + columnHeaderHeight();
  }

  /** Returns the space above the first row. */
  public double getHeaderHeight() {
    return getRowsOffset();
  }

  /** Returns the space below the last row: table inset plus column footers (bottom insets). */
  public double getFooterHeight() {
    return table.insets.bottom + depth(table.columns, 2);
  }

  /** Returns the space left of the first column. */
  public double getHeaderWidth() {
    return getColumnsOffset();
  }

  /** Returns the space right of the last column: table inset plus row footers (right insets). */
  public double getFooterWidth() {
    return table.insets.right + depth(table.rows, 3);
  }

  /** Returns the deepest sum of top insets down the column hierarchy. */
  double columnHeaderHeight() {
    return depth(table.columns, 0);
  }

  /** Returns the deepest sum of left insets down the row hierarchy. */
  double rowHeaderWidth() {
    return depth(table.rows, 1);
  }

  // side: 0 top, 1 left, 2 bottom, 3 right
  private static double depth(List bands, int side) {
    // Returns the largest sum of the side's insets along any path down the hierarchy, 0 for an
    // empty list. Example: a row with left inset 20 holding a row with left inset 15 gives 35.
    double max = 0;
    for (int i = 0; i < bands.size(); i++) {
      Band b = (Band) bands.get(i);
      double in = side == 0 ? b.insets.top : side == 1 ? b.insets.left : side == 2 ? b.insets.bottom : b.insets.right;
      max = Math.max(max, in + depth(b.children, side));
    }
    return max;
  }

  /** Fits parents to their children and the frame to the table. */
  void fit() {
    // Calls super.setSize, not the override: with auto-resize the override would push the frame's
    // size change back into the last row and column and undo the fit. fitSizes runs before the
    // frame is set, so parents already equal their insets plus children. Example: table insets 0,
    // row headers 20, columns 100 and 100, no right insets: width 0 + 20 + 200 + 0 = 220.
    YInsets ti = table.insets;
    super.setSize(ti.left + rowHeaderWidth() + fitSizes(table.columns) + getFooterWidth(),
        ti.top + columnHeaderHeight() + fitSizes(table.rows) + getFooterHeight());
  }

  private static double fitSizes(List bands) {
    double sum = 0;
    for (int i = 0; i < bands.size(); i++) {
      Band b = (Band) bands.get(i);
      if (!b.children.isEmpty()) {
        // Only a band with children is recomputed; a leaf, or a parent whose last child moved
        // away, keeps its size. Example: a row with top and bottom insets 0 holding rows of 100
        // and 60 becomes 160.
        b.size = b.lead() + b.trail() + fitSizes(b.children);
      }
      sum += b.size;
    }
    return sum;
  }

  /**
   * Binds the label to the row: with inside it is centred in the row's header (left inset), else just left of
   * the row; ratio moves it along the row from the centre (-0.5 top, 0.5 bottom). The text runs upwards.
   */
  public void configureRowLabel(NodeLabel label, Row row, boolean inside, double ratio) {
    label.setLabelModel(RowNodeLabelModel.INSTANCE);
    label.setModelParameter(new BandParameter(row, inside, ratio));
  }

  /**
   * Binds the label to the column: with inside it is centred in the column's header (top inset), else just
   * above the column; ratio moves it along the column from the centre (-0.5 left, 0.5 right).
   */
  public void configureColumnLabel(NodeLabel label, Column column, boolean inside, double ratio) {
    label.setLabelModel(ColumnNodeLabelModel.INSTANCE);
    label.setModelParameter(new BandParameter(column, inside, ratio));
  }

  /** Paints the table: border area, inner fill, rows and columns with their headers, selection, border. */
  protected void paintNode(Graphics2D g) {
    Rectangle2D frame = getBoundingBox();
    YInsets ti = table.insets;
    // Order: the border fill covers the frame and the inner fill goes over it inside the table
    // insets; rows are painted before columns, so column lines and fills lie over those of rows;
    // the border is drawn last.
    Color c = tableStyle.getBorderFillColor(this);
    if (c != null) {
      g.setColor(c);
      g.fill(frame);
    }
    c = tableStyle.getFillColor(this);
    if (c != null) {
      g.setColor(c);
      g.fill(new Rectangle2D.Double(getX() + ti.left, getY() + ti.top, getWidth() - ti.left - ti.right,
          getHeight() - ti.top - ti.bottom));
    }
    // Selection fills are left out when printing.
    boolean printing = YRenderingHints.isPrinting(g);
    paintBands(g, table.rows, printing);
    paintBands(g, table.columns, printing);
    Stroke s = tableStyle.getBorderLineType(this);
    c = tableStyle.getBorderLineColor(this);
    if (s != null && c != null) {
      g.setStroke(s);
      g.setColor(c);
      g.draw(frame);
    }
  }

  private void paintBands(Graphics2D g, List bands, boolean printing) {
    Stroke s = tableStyle.getLineType(this);
    Color c = tableStyle.getLineColor(this);
    for (int i = 0; i < bands.size(); i++) {
      Band b = (Band) bands.get(i);
      Rectangle2D r = b.bounds();
      if (b.selected && !printing) {
        g.setColor(SELECTION_FILL);
        g.fill(r);
      }
      if (s != null && c != null) {
        g.setStroke(s);
        g.setColor(c);
        g.draw(r);
        YInsets in = b.insets;
        // The inner rectangle marks where the band's header and other insets end; it is drawn only
        // if some inset is not 0.
        if (in.top + in.left + in.bottom + in.right > 0) {
          g.draw(new Rectangle2D.Double(r.getX() + in.left, r.getY() + in.top, r.getWidth() - in.left - in.right,
              r.getHeight() - in.top - in.bottom));
        }
      }
      paintBands(g, b.children, printing);
    }
  }

  /** Returns the provider of this table's size, selection and label editors. */
  public MouseInputEditorProvider getMouseInputEditorProvider() {
    if (editors == null) {
      // Order matters: when several editors start on the same event, the size editor goes before
      // the selection editor and that before the label editor. Created once per realizer.
      editors = new Editors(new TableEditorBase[] {new TableSizeEditor(), new TableSelectionEditor(), new TableLabelEditor()});
    }
    return editors;
  }

  /** Offers the editors that can start at a point; the first that starts on an event takes it. */
  private static final class Editors implements MouseInputEditorProvider, MouseInputEditor {
    private final TableEditorBase[] all;
    private final List candidates = new ArrayList();
    private MouseInputEditor active;

    Editors(TableEditorBase[] all) {
      this.all = all;
    }

    /** Returns this if any of the editors can start at the point. */
    public MouseInputEditor findMouseInputEditor(Graph2DView view, double x, double y, HitInfo hitInfo) {
      // Rebuilt on each lookup; startsEditing and getCursor use only the editors found here.
      candidates.clear();
      for (int i = 0; i < all.length; i++) {
        MouseInputEditor e = all[i].findMouseInputEditor(view, x, y, hitInfo);
        if (e != null) {
          candidates.add(e);
        }
      }
      return candidates.isEmpty() ? null : this;
    }

    /** Returns whether one of the editors starts on the event; that one becomes active. */
    public boolean startsEditing(Mouse2DEvent e) {
      for (int i = 0; i < candidates.size(); i++) {
        // active stays at the last editor tried even when none starts.
        active = (MouseInputEditor) candidates.get(i);
        if (active.startsEditing(e)) {
          return true;
        }
      }
      return false;
    }

    /** Passes the event to the active editor. */
    public void mouse2DEventHappened(Mouse2DEvent e) {
      // Valid only after startsEditing returned true; before the first call active is null.
      active.mouse2DEventHappened(e);
    }

    /** Returns the first cursor an editor gives, or null. */
    public Cursor getCursor(Mouse2DEvent e) {
      for (int i = 0; i < candidates.size(); i++) {
        Cursor c = ((MouseInputEditor) candidates.get(i)).getCursor(e);
        if (c != null) {
          return c;
        }
      }
      return null;
    }

    /** Registers the listener with the active editor. */
    public void addChangeListener(ChangeListener l) {
      // Like mouse2DEventHappened, needs an active editor.
      active.addChangeListener(l);
    }

    /** Removes the listener from the active editor. */
    public void removeChangeListener(ChangeListener l) {
      active.removeChangeListener(l);
    }
  }

  /** Something that holds rows. */
  public interface RowContainer {
    /** Returns the rows, in order. */
    List getRows();

    /** Returns the row at the index. */
    Row getRow(int index);

    /** Returns the number of rows. */
    int rowCount();

    /** Adds a new row of default height and insets at the index; the parents and the frame are refitted. */
    Row addRow(int index);
  }

  /** Something that holds columns. */
  public interface ColumnContainer {
    /** Returns the columns, in order. */
    List getColumns();

    /** Returns the column at the index. */
    Column getColumn(int index);

    /** Returns the number of columns. */
    int columnCount();

    /** Adds a new column of default width and insets at the index; the parents and the frame are refitted. */
    Column addColumn(int index);
  }

  /** The table of a realizer: its top-level rows and columns and its insets. */
  public static class Table implements RowContainer, ColumnContainer {
    private final TableGroupNodeRealizer realizer;
    private final List rows = new ArrayList();
    private final List columns = new ArrayList();
    private YInsets insets;

    Table(TableGroupNodeRealizer realizer) {
      this.realizer = realizer;
      insets = new YInsets(0, 0, 0, 0);
    }

    Table(TableGroupNodeRealizer realizer, Table t) {
      this.realizer = realizer;
      insets = t.insets;
      // Bands are copied deep, each copy parented in this table; the insets objects are shared
      // with the copied table.
      Band.copy(t.rows, rows, this);
      Band.copy(t.columns, columns, this);
    }

    /** Returns the realizer of this table. */
    public TableGroupNodeRealizer getRealizer() {
      return realizer;
    }

    /** Returns the insets of the table. */
    public YInsets getInsets() {
      return insets;
    }

    /** Sets the insets of the table; the frame is refitted. */
    public void setInsets(YInsets insets) {
      this.insets = insets;
      realizer.fit();
    }

    /** Returns the top-level rows. */
    public List getRows() {
      return Collections.unmodifiableList(rows);
    }

    /** Returns the top-level row at the index. */
    public Row getRow(int index) {
      return (Row) rows.get(index);
    }

    /** Returns the number of top-level rows. */
    public int rowCount() {
      return rows.size();
    }

    /** Adds a top-level row at the index. */
    public Row addRow(int index) {
      Row r = new Row(this);
      Band.insert(r, this, rows, index);
      return r;
    }

    /** Returns the top-level columns. */
    public List getColumns() {
      return Collections.unmodifiableList(columns);
    }

    /** Returns the top-level column at the index. */
    public Column getColumn(int index) {
      return (Column) columns.get(index);
    }

    /** Returns the number of top-level columns. */
    public int columnCount() {
      return columns.size();
    }

    /** Adds a top-level column at the index. */
    public Column addColumn(int index) {
      Column c = new Column(this);
      Band.insert(c, this, columns, index);
      return c;
    }

    /** Returns the innermost row whose bounds hold the point, or null. */
    public Row rowAt(double x, double y) {
      return (Row) Band.at(rows, x, y);
    }

    /** Returns the innermost column whose bounds hold the point, or null. */
    public Column columnAt(double x, double y) {
      return (Column) Band.at(columns, x, y);
    }

    /** Returns the selected rows of all levels. */
    public Collection selectedRows() {
      List l = new ArrayList();
      Band.selected(rows, l);
      return l;
    }

    /** Returns the selected columns of all levels. */
    public Collection selectedColumns() {
      List l = new ArrayList();
      Band.selected(columns, l);
      return l;
    }
  }

  /** Common part of rows and columns; "along" is the direction of the size (down for rows). */
  abstract static class Band {
    Object parent;
    final List children = new ArrayList();
    double size;
    double minimumSize = DEFAULT_MINIMUM_SIZE;
    YInsets insets;
    boolean selected;

    Band(Object parent) {
      this.parent = parent;
    }

    abstract boolean isRow();

    abstract Band create(Object parent);

    Table table() {
      Object p = parent;
      // The parent chain always ends at the Table; rows hold only rows and columns only columns.
      while (p instanceof Band) {
        p = ((Band) p).parent;
      }
      return (Table) p;
    }

    List list(Object container) {
      // For the table, the list of this band's own kind.
      return container instanceof Band ? ((Band) container).children
          : isRow() ? ((Table) container).rows : ((Table) container).columns;
    }

    double lead() {
      return isRow() ? insets.top : insets.left;
    }

    double trail() {
      return isRow() ? insets.bottom : insets.right;
    }

    static void insert(Band b, Object container, List list, int index) {
      TableGroupNodeRealizer r = b.table().realizer;
      // Defaults come from the realizer's getters, so a subclass overriding them changes new
      // bands. The size is set before place, which may enlarge it.
      b.size = b.isRow() ? r.getDefaultRowHeight() : r.getDefaultColumnWidth();
      b.insets = b.isRow() ? r.getDefaultRowInsets() : r.getDefaultColumnInsets();
      b.place(container, list, index);
    }

    // adds this band to the list at the index; a first child fills its parent
    void place(Object container, List list, int index) {
      if (list.isEmpty() && container instanceof Band) {
        Band p = (Band) container;
        // A first child is made at least as large as its parent's inner space, so the refit does
        // not shrink the parent. Example: a row of 300 with top and bottom insets 0 gets a first
        // nested row of 300, not 100; a second nested row then makes the parent 400.
        size = Math.max(size, p.size - p.lead() - p.trail());
      }
      // The parent is set and the band listed before fit, which walks the lists to size parents
      // and frame.
      parent = container;
      list.add(index, this);
      table().realizer.fit();
    }

    void setParent(Object container) {
      // Taken out of the old list first, so the old parent shrinks at the refit. Moving into an
      // empty band makes this band fill it, as in place.
      list(parent).remove(this);
      List l = list(container);
      place(container, l, l.size());
    }

    void setIndex(int index) {
      List l = list(parent);
      // The index counts positions with this band taken out: in [a, b, c], a.setIndex(2) gives [b,
      // c, a].
      l.remove(this);
      l.add(index, this);
      table().realizer.fit();
    }

    int index() {
      return list(parent).indexOf(this);
    }

    Rectangle2D bounds() {
      double along;
      double cross;
      double crossSize;
      if (parent instanceof Band) {
        Band p = (Band) parent;
        Rectangle2D pb = p.bounds();
        YInsets in = p.insets;
        // A child starts after its parent's leading inset and spans the parent inside its insets
        // across, so a nested row sits right of its parent's header.
        along = (isRow() ? pb.getY() : pb.getX()) + p.lead();
        cross = isRow() ? pb.getX() + in.left : pb.getY() + in.top;
        crossSize = isRow() ? pb.getWidth() - in.left - in.right : pb.getHeight() - in.top - in.bottom;
      } else {
        TableGroupNodeRealizer r = table().realizer;
        YInsets ti = table().insets;
        // Top-level rows start below the column headers and span the width inside the table
        // insets, row header included; top-level columns start right of the row headers and span
        // the full inner height.
        along = isRow() ? r.getY() + r.getRowsOffset() : r.getX() + r.getColumnsOffset();
        cross = isRow() ? r.getX() + ti.left : r.getY() + ti.top;
        crossSize = isRow() ? r.getWidth() - ti.left - ti.right : r.getHeight() - ti.top - ti.bottom;
      }
      List l = list(parent);
      // The offset along is the sum of the sizes of the siblings before this band. The band must
      // be in its parent's list, or the loop runs past the end and get throws. Bounds are worked
      // out afresh from the top on every call.
      for (int i = 0; l.get(i) != this; i++) {
        along += ((Band) l.get(i)).size;
      }
      return isRow() ? new Rectangle2D.Double(cross, along, crossSize, size)
          : new Rectangle2D.Double(along, cross, size, crossSize);
    }

    NodeList nodes() {
      NodeList result = new NodeList();
      Node v = table().realizer.getNode();
      Graph2D graph = v == null ? null : (Graph2D) v.getGraph();
      HierarchyManager hm = graph == null ? null : graph.getHierarchyManager();
      if (hm != null) {
        Rectangle2D b = bounds();
        for (NodeCursor nc = hm.getChildren(v); nc.ok(); nc.next()) {
          NodeRealizer r = graph.getRealizer(nc.node());
          // A node counts when its centre lies in the bounds. Rectangle2D.contains takes in the
          // left and top edges only, so a centre on a shared edge goes to the lower row or right
          // column. Without a node or hierarchy manager the list is empty.
          if (b.contains(r.getCenterX(), r.getCenterY())) {
            result.add(nc.node());
          }
        }
      }
      return result;
    }

    static Band at(List bands, double x, double y) {
      for (int i = 0; i < bands.size(); i++) {
        Band b = (Band) bands.get(i);
        // Same half-open test; a point in a band's header, outside all its children, returns the
        // band itself.
        if (b.bounds().contains(x, y)) {
          Band inner = at(b.children, x, y);
          return inner != null ? inner : b;
        }
      }
      return null;
    }

    static void selected(List bands, List result) {
      for (int i = 0; i < bands.size(); i++) {
        Band b = (Band) bands.get(i);
        if (b.selected) {
          result.add(b);
        }
        selected(b.children, result);
      }
    }

    static void copy(List from, List to, Object parent) {
      for (int i = 0; i < from.size(); i++) {
        Band b = (Band) from.get(i);
        Band c = b.create(parent);
        c.size = b.size;
        c.minimumSize = b.minimumSize;
        c.insets = b.insets;
        c.selected = b.selected;
        copy(b.children, c.children, c);
        to.add(c);
      }
    }
  }

  /** A row: a band across the table, possibly holding nested rows below its header (left inset). */
  public static class Row extends Band implements RowContainer {
    Row(Object parent) {
      super(parent);
    }

    boolean isRow() {
      return true;
    }

    Band create(Object parent) {
      return new Row(parent);
    }

    /** Returns the table or row that holds this row. */
    public RowContainer getParent() {
      return (RowContainer) parent;
    }

    /** Moves this row to the end of the given container; the parents and the frame are refitted. */
    public void setParent(RowContainer container) {
      super.setParent(container);
    }

    /** Returns the index of this row in its parent. */
    public int getIndex() {
      return index();
    }

    /** Moves this row to the index in its parent. */
    public void setIndex(int index) {
      super.setIndex(index);
    }

    /** Returns the height. */
    public double getHeight() {
      return size;
    }

    /** Sets the height; nothing else changes. */
    public void setHeight(double height) {
      size = height;
    }

    /** Returns the minimum height. */
    public double getMinimumHeight() {
      return minimumSize;
    }

    /** Sets the minimum height. */
    public void setMinimumHeight(double height) {
      minimumSize = height;
    }

    /** Returns the insets; the left one is the row's header. */
    public YInsets getInsets() {
      return insets;
    }

    /** Sets the insets; the parents and the frame are refitted. */
    public void setInsets(YInsets insets) {
      this.insets = insets;
      table().realizer.fit();
    }

    /** Returns the bounds in world coordinates. */
    public Rectangle2D calculateBounds() {
      return bounds();
    }

    /** Returns whether the row is selected. */
    public boolean isSelected() {
      return selected;
    }

    /** Sets whether the row is selected. */
    public void setSelected(boolean selected) {
      this.selected = selected;
    }

    /** Returns the child nodes of the table node whose centres lie in this row. */
    public NodeList getNodes() {
      return nodes();
    }

    /** Returns the nested rows. */
    public List getRows() {
      return Collections.unmodifiableList(children);
    }

    /** Returns the nested row at the index. */
    public Row getRow(int index) {
      return (Row) children.get(index);
    }

    /** Returns the number of nested rows. */
    public int rowCount() {
      return children.size();
    }

    /** Adds a nested row at the index; a first nested row fills this row. */
    public Row addRow(int index) {
      Row r = new Row(this);
      insert(r, this, children, index);
      return r;
    }
  }

  /** A column: a band down the table, possibly holding nested columns below its header (top inset). */
  public static class Column extends Band implements ColumnContainer {
    Column(Object parent) {
      super(parent);
    }

    boolean isRow() {
      return false;
    }

    Band create(Object parent) {
      return new Column(parent);
    }

    /** Returns the table or column that holds this column. */
    public ColumnContainer getParent() {
      return (ColumnContainer) parent;
    }

    /** Moves this column to the end of the given container; the parents and the frame are refitted. */
    public void setParent(ColumnContainer container) {
      super.setParent(container);
    }

    /** Returns the index of this column in its parent. */
    public int getIndex() {
      return index();
    }

    /** Moves this column to the index in its parent. */
    public void setIndex(int index) {
      super.setIndex(index);
    }

    /** Returns the width. */
    public double getWidth() {
      return size;
    }

    /** Sets the width; nothing else changes. */
    public void setWidth(double width) {
      size = width;
    }

    /** Returns the minimum width. */
    public double getMinimumWidth() {
      return minimumSize;
    }

    /** Sets the minimum width. */
    public void setMinimumWidth(double width) {
      minimumSize = width;
    }

    /** Returns the insets; the top one is the column's header. */
    public YInsets getInsets() {
      return insets;
    }

    /** Sets the insets; the parents and the frame are refitted. */
    public void setInsets(YInsets insets) {
      this.insets = insets;
      table().realizer.fit();
    }

    /** Returns the bounds in world coordinates. */
    public Rectangle2D calculateBounds() {
      return bounds();
    }

    /** Returns whether the column is selected. */
    public boolean isSelected() {
      return selected;
    }

    /** Sets whether the column is selected. */
    public void setSelected(boolean selected) {
      this.selected = selected;
    }

    /** Returns the child nodes of the table node whose centres lie in this column. */
    public NodeList getNodes() {
      return nodes();
    }

    /** Returns the nested columns. */
    public List getColumns() {
      return Collections.unmodifiableList(children);
    }

    /** Returns the nested column at the index. */
    public Column getColumn(int index) {
      return (Column) children.get(index);
    }

    /** Returns the number of nested columns. */
    public int columnCount() {
      return children.size();
    }

    /** Adds a nested column at the index; a first nested column fills this column. */
    public Column addColumn(int index) {
      Column c = new Column(this);
      insert(c, this, children, index);
      return c;
    }
  }

  /** Label model parameter: the row or column, inside its header or not, and the place along it. */
  private static final class BandParameter {
    final Band band;
    final boolean inside;
    final double ratio;

    BandParameter(Band band, boolean inside, double ratio) {
      this.band = band;
      this.inside = inside;
      this.ratio = ratio;
    }
  }

  private static Collection findLabels(Band band) {
    List result = new ArrayList();
    TableGroupNodeRealizer r = band.table().realizer;
    for (int i = 0; i < r.labelCount(); i++) {
      Object p = r.getLabel(i).getModelParameter();
      // Bands compare by identity, so a copied realizer's labels are found only once its
      // constructor has rebound them.
      if (p instanceof BandParameter && ((BandParameter) p).band == band) {
        result.add(r.getLabel(i));
      }
    }
    return result;
  }

  private static OrientedRectangle place(YDimension size, NodeLayout node, Object parameter) {
    if (!(parameter instanceof BandParameter)) {
      // The OrientedRectangle's anchor is its lower left corner, hence the label height is added
      // to centre the box in the node.
      return new OrientedRectangle(node.getX() + (node.getWidth() - size.width) / 2,
          node.getY() + (node.getHeight() + size.height) / 2, size.width, size.height);
    }
    BandParameter p = (BandParameter) parameter;
    Rectangle2D b = p.band.bounds();
    YInsets in = p.band.insets;
    OrientedRectangle box;
    if (p.band.isRow()) {
      // The up vector (-1, 0) turns the box so its text runs upwards; its width then lies along
      // the row and its height across, hence size.height / 2 for the distance left of the row.
      // Example: a row at y 100, 200 high, with ratio -0.25 puts the label's centre at y 150.
      box = new OrientedRectangle(0, 0, size.width, size.height, -1, 0);
      box.setCenter(p.inside ? b.getX() + in.left / 2 : b.getX() - size.height / 2,
          b.getCenterY() + p.ratio * b.getHeight());
    } else {
      box = new OrientedRectangle(0, 0, size.width, size.height);
      box.setCenter(b.getCenterX() + p.ratio * b.getWidth(),
          p.inside ? b.getY() + in.top / 2 : b.getY() - size.height / 2);
    }
    return box;
  }

  private static YList candidates(NodeLabelModel model, NodeLabelLayout label, NodeLayout node) {
    YList list = new YList();
    Object p = label.getModelParameter();
    // One candidate only, at the label's current parameter, so a layout never moves a label to
    // another band.
    list.add(new NodeLabelCandidate(model.getLabelPlacement(label.getOrientedBox().getSize(), node, p), p, label,
        true));
    return list;
  }

  private static Object parameterAt(OrientedRectangle box, NodeLayout node, boolean row) {
    YPoint c = box.getCenter();
    Band b = !(node instanceof TableGroupNodeRealizer) ? null : row
        ? (Band) ((TableGroupNodeRealizer) node).table.rowAt(c.x, c.y)
        : ((TableGroupNodeRealizer) node).table.columnAt(c.x, c.y);
    if (b == null) {
      return null;
    }
    Rectangle2D r = b.bounds();
    // The ratio is the inverse of place: a centre at y 150 in a row from 100 to 300 gives (150 -
    // 200) / 200 = -0.25. The result is always inside the header, bound to the innermost band at
    // the box's centre.
    return new BandParameter(b, true,
        row ? (c.y - r.getCenterY()) / r.getHeight() : (c.x - r.getCenterX()) / r.getWidth());
  }

  /** Places labels bound to a row (see {@link TableGroupNodeRealizer#configureRowLabel}). */
  public static class RowNodeLabelModel implements NodeLabelModel {
    static final RowNodeLabelModel INSTANCE = new RowNodeLabelModel();

    /** Returns the labels bound to the row. */
    public static Collection findLabels(Row row) {
      return TableGroupNodeRealizer.findLabels(row);
    }

    /** Returns the parameter binding a label to the row at the box's centre, or null outside all rows. */
    public Object createModelParameter(OrientedRectangle labelBox, NodeLayout nodeLayout) {
      return parameterAt(labelBox, nodeLayout, true);
    }

    /** Returns the label's box at its row; without a row, centred in the node. */
    public OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object parameter) {
      return place(labelSize, nodeLayout, parameter);
    }

    /** Returns the one candidate: the label's current place. */
    public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout) {
      return candidates(this, label, nodeLayout);
    }

    /** Returns null: a label needs a row (see {@link TableGroupNodeRealizer#configureRowLabel}). */
    public Object getDefaultParameter() {
      return null;
    }
  }

  /** Places labels bound to a column (see {@link TableGroupNodeRealizer#configureColumnLabel}). */
  public static class ColumnNodeLabelModel implements NodeLabelModel {
    static final ColumnNodeLabelModel INSTANCE = new ColumnNodeLabelModel();

    /** Returns the labels bound to the column. */
    public static Collection findLabels(Column column) {
      return TableGroupNodeRealizer.findLabels(column);
    }

    /** Returns the parameter binding a label to the column at the box's centre, or null outside all columns. */
    public Object createModelParameter(OrientedRectangle labelBox, NodeLayout nodeLayout) {
      return parameterAt(labelBox, nodeLayout, false);
    }

    /** Returns the label's box at its column; without a column, centred in the node. */
    public OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object parameter) {
      return place(labelSize, nodeLayout, parameter);
    }

    /** Returns the one candidate: the label's current place. */
    public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout) {
      return candidates(this, label, nodeLayout);
    }

    /** Returns null: a label needs a column (see {@link TableGroupNodeRealizer#configureColumnLabel}). */
    public Object getDefaultParameter() {
      return null;
    }
  }
}
