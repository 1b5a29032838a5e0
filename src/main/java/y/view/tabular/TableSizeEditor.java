/*
 * Lets the user drag a table node's borders to resize its rows and columns. Hover and press go
 * through isValidStartPosition, which finds the border zone under the pointer and picks the
 * innermost row or column, plus an optional neighbour, that the border belongs to. mousePressed
 * sets the drag limits from the node contents and the resize policy and shows highlight drawables.
 * mouseDragged clamps the pointer offset into those limits and redraws the previews. mouseReleased
 * writes the result to the table through TableSupport, or directly when content is ignored, inside
 * one pre/post event pair. finishResize then clears the shared state and the drawables.
 */
package y.view.tabular;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YInsets;
import y.geom.YRectangle;
import y.view.BendList;
import y.view.Drawable;
import y.view.Graph2D;
import y.view.HitInfo;
import y.view.Mouse2DEvent;
import y.view.NodeRealizer;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.HierarchyManager;

/**
 * TableSizeEditor allows for the resizing of table rows and columns.
 * <p>
 * When the mouse is dragged on the border of a table, the
 * corresponding row or column will be resized.
 * Releasing the mouse ends the edit and applies all changes with respect to the
 * table and the graph.
 * </p>
 * <p>
 * When the modifier key (Shift) is held down while resizing at an inner table border,
 * the row (column) following that border is resized as well.
 * <p> Example:
 * To resize considering the last row in the first row group and the first row in the second
 * row group, press the modifier key and start resizing at the inner border between these
 * two rows.
 * </p>
 */
public class TableSizeEditor extends SizeEditorBase {
  /**
   * Indicates that the center of a node contained in a table row/column determines if the node aligns with the row/column.
   * @see #setResizePolicy(byte)
   */
  public static final byte RESIZE_POLICY_CONSIDER_CENTER = 1;

  /**
   * Indicates that the entire bounding rectangle of a node contained in a table row/column determines if the node aligns with the row/column.
   * @see #setResizePolicy(byte)
   */
  public static final byte RESIZE_POLICY_CONSIDER_BOUNDS = 2;

  /**
   * Indicates that resizing the table ignores the node contents and simply
   * moves the borders of the rows and columns.
   * @see #setResizePolicy(byte)
   */
  public static final byte RESIZE_POLICY_IGNORE_CONTENT = 3;

  /**
   * One of the three RESIZE_POLICY_* values; the constructor sets CONSIDER_BOUNDS and
   * setResizePolicy rejects anything else.
   */
  private byte resizePolicy;

  /**
   * Set only when the press lands on an outer table border; for inner borders it stays null after
   * resetState.
   */
  protected TableGroupNodeRealizer.Table table = null;
  /**
   * The innermost row or column whose border is dragged, and for inner borders its nearest
   * following leaf neighbour. Only one of the row and column pairs is filled at a time.
   */
  protected TableGroupNodeRealizer.Row activeRow = null;
  protected TableGroupNodeRealizer.Row secondActiveRow = null;
  protected TableGroupNodeRealizer.Column activeColumn = null;
  protected TableGroupNodeRealizer.Column secondActiveColumn = null;

  /**
   * Which border of a rectangle a point lies on, as returned by zoneAt; activeZone holds the one
   * chosen for the current gesture.
   */
  private static final byte ZONE_NONE = 0;
  private static final byte ZONE_TOP = 1;
  private static final byte ZONE_LEFT = 2;
  private static final byte ZONE_BOTTOM = 3;
  private static final byte ZONE_RIGHT = 4;

  private byte activeZone = ZONE_NONE;
  /**
   * Half-width of the grab band around each border, in world coordinates: 5 gives a band 10 units
   * wide.
   */
  private double epsilon = 5;

  /**
   * Pointer position at the press; drag offsets are always measured from here, not from the
   * previous drag event.
   */
  private double startX, startY;
  /**
   * Bounds captured at the press, so each preview is press-time bounds plus the clamped offset,
   * with no error building up.
   */
  private Rectangle2D activeBounds, secondActiveBounds, tableBounds;
  /**
   * Allowed range for dx and dy, computed by updateDragLimits; negative offsets move a border up
   * or left.
   */
  private double minDelta, maxDelta;
  protected double dx, dy;
  /**
   * Each holder is added to the view once per gesture while its wrapped drawable is swapped on
   * every drag event.
   */
  private ResizeDrawables.DrawableHolder activeDrawable, secondActiveDrawable, tableDrawable;

  /**
   * Cached highlight boxes, created lazily and reused; the active box serves both rows and
   * columns, since a gesture resizes only one kind.
   */
  private ResizeDrawables.HighlightBox activeResizeDrawable;
  private ResizeDrawables.HighlightBox secondResizeDrawable;
  private ResizeDrawables.HighlightBox tableResizeDrawable;
  private boolean tableResizeDrawableEnabled = true;

  /**
   * True when the neighbour across an inner border is resized in the opposite direction; decided
   * in mousePressed.
   */
  private boolean secondResizeEnabled;

  private TableSupport tableSupport;

  /**
   * Creates a new TableSizeEditor.
   */
  public TableSizeEditor() {
    // Default policy: a border may not pass the bounding box of any node in the row or column.
    resizePolicy = RESIZE_POLICY_CONSIDER_BOUNDS;
    tableSupport = new TableSupport();
    activeDrawable = new ResizeDrawables.DrawableHolder();
    secondActiveDrawable = new ResizeDrawables.DrawableHolder();
    tableDrawable = new ResizeDrawables.DrawableHolder();
  }

  /**
   * Returns the TableSupport that is in use.
   * The TableSupport implements the changes in a graph observed when a table is resized.
   * @return  The TableSupport that is in use.
   */
  public TableSupport getTableSupport() {
    return tableSupport;
  }

  /**
   * Replaces the TableSupport that is used for implementing the table edit.
   */
  public void setTableSupport(TableSupport tableSupport) {
    this.tableSupport = tableSupport;
  }

  /**
   * Determines if the mouse cursor is hovering over a table border.
   * @return <code>true</code> if the given mouse position is a valid start for resizing the table.
   */
  public boolean isValidStartPosition(double x, double y) {
    // Clears the previous result first, so the active rows, columns and zone always describe the
    // last position tested; getCursor and startsEditing both depend on this side effect.
    resetState();   
    if (view == null) {
      return false;
    }
    // Only the node whose realizer is currentRealizer can be resized, so a hit on any other node
    // is rejected.
    Node hitNode = new HitInfo(view, x, y, true).getHitNode();
    if (hitNode == null) {
      return false;
    }   
    Graph2D graph2D = view.getGraph2D();
    if (graph2D == null) {
      return false;
    }        
    if (findRealizer(graph2D, hitNode) != currentRealizer) {
      return false;
    }
    // Outer borders are tested first on the whole node frame; inner borders are tried only when
    // the point is in none of the four outer bands.
    YRectangle bounds = new YRectangle(currentRealizer.getX(), currentRealizer.getY(), currentRealizer.getWidth(), currentRealizer.getHeight());
    byte zone = zoneAt(bounds, x, y, getEpsilon());
    if (zone == ZONE_NONE) {
      // For inner borders only the bottom band of a row counts, because the top of one row is the
      // bottom of the one above. zoneAt tests left and right before bottom, so near a row's left
      // or right end the row test fails and the column test below gets the point.
      TableGroupNodeRealizer.Row row = currentRealizer.getTable().rowAt(x, y);
      if (row != null) {
        Rectangle2D rowBounds = row.calculateBounds();
        zone = zoneAt(new YRectangle(rowBounds.getX(), rowBounds.getY(), rowBounds.getWidth(), rowBounds.getHeight()), x, y, getEpsilon());
        if (zone == ZONE_BOTTOM) {
          activeZone = zone;
          //a table change can only influence the following sibling
          TableGroupNodeRealizer.Row row2 = row;
          //find the most nested row
          while (!row2.getRows().isEmpty()) {
            //retrieve the last row
            List childs = row2.getRows();
            row2 = (TableGroupNodeRealizer.Row)childs.get(childs.size()-1);
          }
          activeRow = row2;
          secondActiveRow = null;
          // Walks up until a level has a following sibling. Example with rows A(A1, A2) and B(B1,
          // B2) and the border between A and B: the active row is A2, A2 has no next sibling in A,
          // A has B after it, so B becomes the second row and is then drilled down to B1.
          TableGroupNodeRealizer.RowContainer parent2 = row2;
          while (parent2 instanceof TableGroupNodeRealizer.Row) {
            TableGroupNodeRealizer.Row parentRow;
            parentRow = (TableGroupNodeRealizer.Row)parent2;
            int index = parentRow.getIndex();
            if (parentRow.getParent().rowCount() > index + 1) {
              secondActiveRow = parentRow.getParent().getRow(index + 1);
              break;
            }
            parent2 = parentRow.getParent();
          }
          if (secondActiveRow != null) {
            //drill down to find the most nested second active row
            while (secondActiveRow.rowCount() > 0) {
              secondActiveRow = secondActiveRow.getRow(0);
            }
          }
          return true;
        }
      }
      // Same search for columns: only the right band of a column counts as an inner border, and
      // the active and neighbour columns are found like the rows above.
      TableGroupNodeRealizer.Column column = currentRealizer.getTable().columnAt(x, y);
      if (column != null) {
        Rectangle2D columnBounds = column.calculateBounds();
        zone = zoneAt(new YRectangle(columnBounds.getX(), columnBounds.getY(), columnBounds.getWidth(), columnBounds.getHeight()), x, y, getEpsilon());
        if (zone == ZONE_RIGHT) {
          activeZone = zone;
          //a table change can only influence the following sibling
          TableGroupNodeRealizer.Column column2 = column;
          //find the most nested column
          while (!column2.getColumns().isEmpty()) {
            //retrieve the last column
            List childs = column2.getColumns();
            column2 = (TableGroupNodeRealizer.Column)childs.get(childs.size()-1);
          }
          activeColumn = column2;
          secondActiveColumn = null;
          TableGroupNodeRealizer.ColumnContainer parent2 = column2;
          while (parent2 instanceof TableGroupNodeRealizer.Column) {
            TableGroupNodeRealizer.Column parentColumn;
            parentColumn = (TableGroupNodeRealizer.Column)parent2;
            int index = parentColumn.getIndex();
            if (parentColumn.getParent().columnCount() > index + 1) {
              secondActiveColumn = parentColumn.getParent().getColumn(index + 1);
              break;
            }
            parent2 = parentColumn.getParent();
          }
          if (secondActiveColumn != null) {
            //drill down to find the most nested second active column
            while (secondActiveColumn.columnCount() > 0) {
              secondActiveColumn = secondActiveColumn.getColumn(0);
            }
          }
          return true;
        }
      }
    } else {
      // Outer border: the active row or column is the outermost leaf on that side, and no
      // neighbour is set because nothing lies beyond the table edge.
      activeZone = zone;
      table = currentRealizer.getTable();
      switch (zone) {
        case ZONE_TOP: {
          //find the most nested first row
          TableGroupNodeRealizer.Row row = currentRealizer.getTable().getRow(0);
          while (!row.getRows().isEmpty()) {
            row = row.getRow(0);
          }
          activeRow = row;
          break;
        }
        case ZONE_BOTTOM: {
          //find the most nested last row
          List rows = currentRealizer.getTable().getRows();
          TableGroupNodeRealizer.Row row = (TableGroupNodeRealizer.Row)rows.get(rows.size()-1);
          while (!row.getRows().isEmpty()) {
            List childs = row.getRows();
            row = (TableGroupNodeRealizer.Row)childs.get(childs.size()-1);
          }
          activeRow = row;
          break;
        }
        case ZONE_LEFT: {
          //find the most nested first column
          TableGroupNodeRealizer.Column column = currentRealizer.getTable().getColumn(0);
          while (!column.getColumns().isEmpty()) {
            column = column.getColumn(0);
          }
          activeColumn = column;
          break;
        }
        case ZONE_RIGHT: {
          //find the most nested last column
          List columns = currentRealizer.getTable().getColumns();
          TableGroupNodeRealizer.Column column = (TableGroupNodeRealizer.Column)columns.get(columns.size()-1);
          while (!column.getColumns().isEmpty()) {
            List childs = column.getColumns();
            column = (TableGroupNodeRealizer.Column)childs.get(childs.size()-1);
          }
          activeColumn = column;
          break;
        }
        default:
      }
      return true;
    }    
    return false;           
  }

  /**
   * Determines whether a modifier key is pressed.
   */
  protected boolean isModifierPressed(Mouse2DEvent e) {
    // Tests the Shift bit of the event modifiers; when it is set, mousePressed may enable the
    // neighbour resize.
    return (e.getModifiers() & InputEvent.SHIFT_DOWN_MASK) != 0;
  }

  /**
   * Each test is a band 2*eps wide around one edge, extended by eps past the corners. Left and
   * right are tested before top and bottom, so corners count as vertical borders. Example with
   * bounds (100, 50, 200, 100) and eps 5: point (102, 80) is in the left band x 95..105, and point
   * (150, 52) misses both side bands and falls into the top band y 45..55.
   */
  private byte zoneAt(YRectangle bounds, double x, double y, final double eps) {
    if (new YRectangle(bounds.x-eps, bounds.y-eps, 2*eps, bounds.height+2*eps).contains(x, y)) {
      return ZONE_LEFT;
    } else if (new YRectangle(bounds.x+bounds.width-eps, bounds.y-eps, 2*eps, bounds.height+2*eps).contains(x, y)) {
      return ZONE_RIGHT;
    } else if (new YRectangle(bounds.x-eps, bounds.y-eps, bounds.width+2*eps, 2*eps).contains(x, y)) {
      return ZONE_TOP;
    } else if (new YRectangle(bounds.x-eps, bounds.y+bounds.height-eps, bounds.width+2*eps, bounds.height+2*eps).contains(x, y)) {
      return ZONE_BOTTOM;
    }
    return ZONE_NONE;
  }

  /**
   * Clears every per-gesture field that isValidStartPosition or mousePressed fills; bounds, deltas
   * and drawables are left for mousePressed and finishResize to overwrite or clear.
   */
  private void resetState() {
    activeRow = null;
    secondActiveRow = null;
    activeColumn = null;
    secondActiveColumn = null;
    activeZone = ZONE_NONE;
    table = null;
    secondResizeEnabled = false;
  }

  /**
   * Must run after secondResizeEnabled is set, because the upper limit of bottom and right drags
   * depends on it. Moving a top or left border by a positive offset shrinks the active row or
   * column, so only maxDelta is bounded; moving a bottom or right border by a negative offset
   * shrinks it, so minDelta becomes the negated shrink limit.
   */
  private void updateDragLimits() {
    int flowFlag = TableGroupNodeRealizer.flowFlag;
    minDelta = -Double.MAX_VALUE;
    maxDelta = Double.MAX_VALUE;
    switch (activeZone) {
      case ZONE_TOP:
        if (activeRow != null) {
          maxDelta = minRowLimit(activeRow, currentRealizer);
          if (flowFlag == 0) break;
        }
        break;
      case ZONE_BOTTOM:
        if (activeRow != null) {
          minDelta = -maxRowLimit(activeRow, currentRealizer);
        }
        if (!secondResizeEnabled) {
          break;
        }
        // With the neighbour also resized, a downward or rightward drag shrinks the neighbour, so
        // its own shrink limit caps the positive side.
        if (secondActiveRow != null) {
          maxDelta = minRowLimit(secondActiveRow, currentRealizer);
          if (flowFlag == 0) break;
        }
        break;
      case ZONE_LEFT:
        if (activeColumn != null) {
          maxDelta = minColumnLimit(activeColumn, currentRealizer);
          if (flowFlag == 0) break;
        }
        break;
      case ZONE_RIGHT:
        if (activeColumn != null) {
          minDelta = -maxColumnLimit(activeColumn, currentRealizer);
        }
        if (!secondResizeEnabled) {
          break;
        }
        if (secondActiveColumn != null) {
          maxDelta = minColumnLimit(secondActiveColumn, currentRealizer);
          if (flowFlag == 0) break;
        }
        break;
      default:
    }
  }

  /**
   * Returns how far the top border of the row may move down. It starts from the row height minus
   * TableSupport's spare height and is then reduced by the gap between the content top (row top
   * plus top inset) and the first node edge or centre. Example: height 40, spare 10, giving limit
   * 30; content top 105 and a node at y 120 give a gap of 15, so the limit is 15.
   */
  private double minRowLimit(TableGroupNodeRealizer.Row row, TableGroupNodeRealizer tnr) {
    int flowFlag = TableGroupNodeRealizer.flowFlag;
    double limit = row.getHeight();
    limit -= tableSupport.spareHeight(row);
    YInsets insets = row.getInsets();

    Graph2D graph2D = view.getGraph2D();
    if (graph2D != null && tnr != null) {
      double y = row.calculateBounds().getMinY();
      if (insets != null) {
        y += insets.top;
      }
      byte policy = getResizePolicy();
      // With content ignored, nodes stay put and only the table frame can move; that happens only
      // when the row is first at every nesting level, so only then must the frame edge not pass
      // the group's children.
      if (RESIZE_POLICY_IGNORE_CONTENT == policy) {
        boolean mightMoveMore = true;
        TableGroupNodeRealizer.RowContainer parent = row;
        while (parent instanceof TableGroupNodeRealizer.Row) {
          TableGroupNodeRealizer.Row parentRow = (TableGroupNodeRealizer.Row) parent;
          parent = parentRow.getParent();
          mightMoveMore = mightMoveMore && (parentRow.getIndex() == 0);
          if (flowFlag != 0) {
            break;
          }
        }
        if (mightMoveMore) {
          Rectangle2D bounds = groupChildrenBounds(tnr);
          // groupChildrenBounds returns negative size when no children were found, and then the
          // limit is left unchanged.
          boolean canCalculateBounds = (bounds.getWidth() > 0 && bounds.getHeight() > 0);
          if (canCalculateBounds) {
            if (bounds.getY() < y) {
              //the group content already reaches beyond the border
              return 0;
            } else if (limit > bounds.getY() - y) {
              //the border must not pass the group content
              limit = bounds.getY() - y;
            }
          }
        }
      } else {
        // Each node listed by the row tightens the limit; a node already above the content top
        // stops the border from moving down at all.
        NodeCursor cursor = row.getNodes().nodes();
        while (cursor.ok()) {
          NodeRealizer nr = graph2D.getRealizer(cursor.node());
          double newBound = 0;
          if (flowFlag != 0) return newBound;

          if (RESIZE_POLICY_CONSIDER_CENTER == policy) {
            newBound = nr.getCenterY();
          }
          else if (RESIZE_POLICY_CONSIDER_BOUNDS == policy) {
            newBound = nr.getY();
          }
          if (newBound < y) {
            //the node already lies beyond the border
            return 0;
          } else if (newBound - y < limit) {
            //the border must not pass the node
            limit = newBound - y;
          }
          cursor.next();
          if (flowFlag != 0) return limit;

        }
      }
    }
    return limit;
  }

  /**
   * Mirror of minRowLimit for the bottom border moving up: the gap is measured from the node's
   * bottom edge or centre to the row bottom minus the bottom inset. Example: content bottom 300,
   * node bottom at 280, limit 30 from height and spare, gives a limit of 20.
   */
  private double maxRowLimit(TableGroupNodeRealizer.Row row, TableGroupNodeRealizer tnr) {
    int flowFlag = TableGroupNodeRealizer.flowFlag;
    double limit = row.getHeight();
    limit -= tableSupport.spareHeight(row);
    YInsets insets = row.getInsets();

    Graph2D graph2D = view.getGraph2D();
    if (graph2D != null && tnr != null) {
      double y = row.calculateBounds().getMaxY();
      if (insets != null) {
        y -= insets.bottom;
      }
      byte policy = getResizePolicy();
      if (RESIZE_POLICY_IGNORE_CONTENT == policy) {
        boolean mightMoveMore = true;
        TableGroupNodeRealizer.RowContainer parent = row;
        while (parent instanceof TableGroupNodeRealizer.Row) {
          TableGroupNodeRealizer.Row parentRow = (TableGroupNodeRealizer.Row) parent;
          parent = parentRow.getParent();
          // Here the row must be the last child at every level for the table frame's bottom edge
          // to move with it.
          mightMoveMore = mightMoveMore && (parentRow.getIndex() == parent.rowCount() - 1);
          if (flowFlag != 0) {
            break;
          }
        }
        if (mightMoveMore) {
          Rectangle2D bounds = groupChildrenBounds(tnr);
          boolean canCalculateBounds = (bounds.getWidth() > 0 && bounds.getHeight() > 0);
          if (canCalculateBounds) {
            if (bounds.getMaxY() > y) {
              //the group content already reaches beyond the border
              return 0;
            } else if (limit > y - bounds.getMaxY()) {
              //the border must not pass the group content
              limit = y - bounds.getMaxY();
            }
          }
        }
      } else {
        NodeCursor cursor = row.getNodes().nodes();
        while (cursor.ok()) {
          NodeRealizer nr = graph2D.getRealizer(cursor.node());
          double newBound = 0;
          if (flowFlag != 0) return newBound;

          if (RESIZE_POLICY_CONSIDER_CENTER == policy) {
            newBound = nr.getCenterY();
          }
          else if (RESIZE_POLICY_CONSIDER_BOUNDS == policy) {
            newBound = nr.getY() + nr.getHeight();
          }
          if (newBound > y) {
            //the node already lies beyond the border
            return 0;
          } else if (y - newBound < limit) {
            //the border must not pass the node
            limit = y - newBound;
          }
          cursor.next();
          if (flowFlag != 0) return limit;

        }
      }
    }
    return limit;
  }

  /**
   * Column version of minRowLimit: how far the left border may move right, limited by width minus
   * spare width and by the gap from content left (left plus left inset) to each node's left edge
   * or centre.
   */
  private double minColumnLimit(TableGroupNodeRealizer.Column column, TableGroupNodeRealizer tnr) {
    int flowFlag = TableGroupNodeRealizer.flowFlag;
    double limit = column.getWidth();
    limit -= tableSupport.spareWidth(column);
    YInsets insets = column.getInsets();

    Graph2D graph2D = view.getGraph2D();
    if (graph2D != null && tnr != null) {
      double x = column.calculateBounds().getMinX();
      if (insets != null) {
        x += insets.left;
      }
      byte policy = getResizePolicy();
      if (RESIZE_POLICY_IGNORE_CONTENT == policy) {
        boolean mightMoveMore = true;
        TableGroupNodeRealizer.ColumnContainer parent = column;
        while (parent instanceof TableGroupNodeRealizer.Column) {
          TableGroupNodeRealizer.Column parentColumn = (TableGroupNodeRealizer.Column) parent;
          parent = parentColumn.getParent();
          mightMoveMore = mightMoveMore && (parentColumn.getIndex() == 0);
          if (flowFlag != 0) {
            break;
          }
        }
        if (mightMoveMore) {
          Rectangle2D bounds = groupChildrenBounds(tnr);
          boolean canCalculateBounds = (bounds.getWidth() > 0 && bounds.getHeight() > 0);
          if (canCalculateBounds) {
            if (bounds.getX() < x) {
              //the group content already reaches beyond the border
              return 0;
            } else if (limit > bounds.getX() - x) {
              //the border must not pass the group content
              limit = bounds.getX() - x;
            }
          }
        }

      } else {
        NodeCursor cursor = column.getNodes().nodes();
        while (cursor.ok()) {
          Node node = cursor.node();
          double newBound = 0;
          if (flowFlag != 0) return newBound;

          if (RESIZE_POLICY_CONSIDER_CENTER == policy) {
            newBound = graph2D.getRealizer(node).getCenterX();
          }
          else if (RESIZE_POLICY_CONSIDER_BOUNDS == policy) {
            newBound = graph2D.getRealizer(node).getX();
          }
          if (newBound < x) {
            //the node already lies beyond the border
            return 0;
          } else if (newBound - x < limit) {
            //the border must not pass the node
            limit = newBound - x;
          }
          cursor.next();
          if (flowFlag != 0) return limit;

        }
      }
    }
    return limit;
  }

  /**
   * Column version of maxRowLimit: how far the right border may move left, measured from content
   * right (right minus right inset) to each node's right edge or centre.
   */
  private double maxColumnLimit(TableGroupNodeRealizer.Column column, TableGroupNodeRealizer tnr) {
    int flowFlag = TableGroupNodeRealizer.flowFlag;
    double limit = column.getWidth();
    limit -= tableSupport.spareWidth(column);
    YInsets insets = column.getInsets();

    Graph2D graph2D = view.getGraph2D();
    if (graph2D != null && tnr != null) {
      double x = column.calculateBounds().getMaxX();
      if (insets != null) {
        x -= insets.right;
      }
      byte policy = getResizePolicy();
      if (RESIZE_POLICY_IGNORE_CONTENT == policy) {
        boolean mightMoveMore = true;
        TableGroupNodeRealizer.ColumnContainer parent = column;
        while (parent instanceof TableGroupNodeRealizer.Column) {
          TableGroupNodeRealizer.Column parentColumn = (TableGroupNodeRealizer.Column) parent;
          parent = parentColumn.getParent();
          // Only a column that is last at every nesting level moves the frame's right edge, so
          // only then do the group children limit the drag.
          mightMoveMore = mightMoveMore && (parentColumn.getIndex() == parent.columnCount() - 1);
          if (flowFlag != 0) {
            break;
          }
        }
        if (mightMoveMore) {
          Rectangle2D bounds = groupChildrenBounds(tnr);
          boolean canCalculateBounds = (bounds.getWidth() > 0 && bounds.getHeight() > 0);
          if (canCalculateBounds) {
            if (bounds.getMaxX() > x) {
              //the group content already reaches beyond the border
              return 0;
            } else if (limit > x - bounds.getMaxX()) {
              //the border must not pass the group content
              limit = x - bounds.getMaxX();
            }
          }
        }

      } else {
        NodeCursor cursor = column.getNodes().nodes();
        while (cursor.ok()) {
          Node node = cursor.node();
          double newBound = 0;
          if (flowFlag != 0) return newBound;

          if (RESIZE_POLICY_CONSIDER_CENTER == policy) {
            newBound = graph2D.getRealizer(node).getCenterX();
          }
          else if (RESIZE_POLICY_CONSIDER_BOUNDS == policy) {
            newBound = graph2D.getRealizer(node).getX() + graph2D.getRealizer(node).getWidth();
          }
          if (newBound > x) {
            //the node already lies beyond the border
            return 0;
          } else if (x - newBound < limit) {
            //the border must not pass the node
            limit = x - newBound;
          }
          cursor.next();
          if (flowFlag != 0) return limit;

        }
      }
    }
    return limit;
  }

  /**
   * Unites the realizer bounds of the direct hierarchy children of the table's group node. The
   * rectangle stays at negative size when there is no HierarchyManager, when the node is not in
   * this graph or not a group node, or when it has no children.
   */
  private Rectangle2D groupChildrenBounds(TableGroupNodeRealizer tnr) {
    int flowFlag = TableGroupNodeRealizer.flowFlag;
    //invalid bounds until we actually found group children
    Rectangle2D.Double groupBounds = new Rectangle2D.Double(0,0,-1,-1);
    Graph2D graph2D = view.getGraph2D();
    HierarchyManager hm = graph2D.getHierarchyManager();
    if (hm != null) {
      Node groupNode = tnr.getNode();
      if (groupNode != null && groupNode.getGraph() == graph2D) {
        if (hm.isGroupNode(groupNode)) {
          NodeCursor cursor = hm.getChildren(groupNode);
          while (cursor.ok()) {
            graph2D.getRealizer(cursor.node()).calcUnionRect(groupBounds);
            cursor.next();
            if (flowFlag != 0) break;
          }
        }
      }
    }
    return groupBounds;
  }

  // mouse handling

  protected void mousePressed(double x, double y, boolean modifierPressed) {
    int flowFlag = TableGroupNodeRealizer.flowFlag;
    if (!isValidStartPosition(x, y)) {
      finishResize();
    }
    if (currentRealizer == null) {
      finishResize();
    }
    // Offsets restart at zero, so a press followed by a release with no drag applies no change.
    startX = x;
    startY = y;
    dx = 0d;
    dy = 0d;
    // With content ignored, a neighbour is always resized when one exists, so an inner border
    // moves without moving nodes; otherwise Shift is needed. Either way a neighbour must have been
    // found.
    secondResizeEnabled = (modifierPressed || RESIZE_POLICY_IGNORE_CONTENT == getResizePolicy()) && (secondActiveColumn != null || secondActiveRow != null);
    updateDragLimits();
    // A row gesture takes priority; at most one of activeRow and activeColumn is non-null after
    // isValidStartPosition.
    if (activeRow != null) {
      activeBounds = activeRow.calculateBounds();
      activeDrawable.setDrawable(createRowResizeDrawable(activeRow, activeBounds));
      if (secondResizeEnabled) {
        secondActiveBounds = secondActiveRow.calculateBounds();
        secondActiveDrawable.setDrawable(createRowResizeDrawable(secondActiveRow, secondActiveBounds));
        if (flowFlag != 0) return;
      }
    } else if (activeColumn != null) {
      activeBounds = activeColumn.calculateBounds();
      activeDrawable.setDrawable(createColumnResizeDrawable(activeColumn, activeBounds));
      if (secondResizeEnabled) {
        secondActiveBounds = secondActiveColumn.calculateBounds();
        secondActiveDrawable.setDrawable(createColumnResizeDrawable(secondActiveColumn, secondActiveBounds));
        if (flowFlag != 0) return;
      }
    } else {
      // Reached when the press was not on a valid border, so neither a row nor a column was
      // selected.
      throw new IllegalStateException("A resize action was started although no row or column was set to be resized.");
    }
    view.addDrawable(activeDrawable);
    if (secondResizeEnabled) {
      view.addDrawable(secondActiveDrawable);
    }
    // The table frame preview starts at the realizer's current frame and is moved or stretched by
    // the same offset as the active border.
    if (isTableResizeDrawableEnabled()) {
      tableBounds = new Rectangle2D.Double(currentRealizer.getX(),
        currentRealizer.getY(), currentRealizer.getWidth(), currentRealizer.getHeight());
      tableDrawable.setDrawable(createTableResizeDrawable(currentRealizer.getTable(), tableBounds));
      view.addDrawable(tableDrawable);
      view.updateView(tableDrawable.getBounds());
      if (flowFlag == 0) return;

    }
    view.updateView(activeDrawable.getBounds());
    if (secondResizeEnabled) {
      view.updateView(secondActiveDrawable.getBounds());
    }
  }

  /**
   * Both offsets use the same clamp range, which is only valid because each zone reads just one of
   * them. Example: startY 200, pointer at 230, minDelta -40, maxDelta 15 gives dy 15.
   */
  protected void mouseDragged(double x, double y) {
     int flowFlag = TableGroupNodeRealizer.flowFlag;
     dx = Math.min(Math.max(x - startX, minDelta), maxDelta);
     dy = Math.min(Math.max(y - startY, minDelta), maxDelta);
     switch (activeZone) {
       case ZONE_TOP:
         // Top drag: the row's top edge moves by dy and its height shrinks by the same amount, so
         // its bottom edge stays fixed.
         activeDrawable.setDrawable(createRowResizeDrawable(activeRow,
                 new Rectangle2D.Double(activeBounds.getX(), activeBounds.getY() + dy, activeBounds.getWidth(), activeBounds.getHeight() - dy)));
         if (isTableResizeDrawableEnabled()) {
           tableDrawable.setDrawable(createTableResizeDrawable(table,
                   new Rectangle2D.Double(tableBounds.getX(), tableBounds.getY() + dy, tableBounds.getWidth(), tableBounds.getHeight() - dy)));
           if (flowFlag == 0) break;
         }
         break;
       case ZONE_BOTTOM:
         // Bottom drag: the active row grows by dy while the neighbour's top moves by dy and it
         // shrinks by dy, so both previews keep sharing the moved border.
         activeDrawable.setDrawable(createRowResizeDrawable(activeRow,
                 new Rectangle2D.Double(activeBounds.getX(), activeBounds.getY(), activeBounds.getWidth(), activeBounds.getHeight() + dy)));
         if (secondResizeEnabled) {
           secondActiveDrawable.setDrawable(createRowResizeDrawable(secondActiveRow,
                   new Rectangle2D.Double(secondActiveBounds.getX(), secondActiveBounds.getY() + dy, secondActiveBounds.getWidth(), secondActiveBounds.getHeight() - dy)));
           if (flowFlag == 0) break;
         }
         if (isTableResizeDrawableEnabled()) {
           tableDrawable.setDrawable(createTableResizeDrawable(table,
                   new Rectangle2D.Double(tableBounds.getX(), tableBounds.getY(), tableBounds.getWidth(), tableBounds.getHeight() + dy)));
           if (flowFlag == 0) break;
         }
         break;
       case ZONE_LEFT:
         // Left and right drags mirror the top and bottom cases on the x axis using dx.
         activeDrawable.setDrawable(createColumnResizeDrawable(activeColumn,
                 new Rectangle2D.Double(activeBounds.getX() + dx, activeBounds.getY(), activeBounds.getWidth() - dx, activeBounds.getHeight())));
         if (isTableResizeDrawableEnabled()) {
           tableDrawable.setDrawable(createTableResizeDrawable(table,
                   new Rectangle2D.Double(tableBounds.getX() + dx, tableBounds.getY(), tableBounds.getWidth() - dx, tableBounds.getHeight())));

         }
         break;
       case ZONE_RIGHT:
         activeDrawable.setDrawable(createColumnResizeDrawable(activeColumn,
                 new Rectangle2D.Double(activeBounds.getX(), activeBounds.getY(), activeBounds.getWidth() + dx, activeBounds.getHeight())));
         if (secondResizeEnabled) {
           secondActiveDrawable.setDrawable(createColumnResizeDrawable(secondActiveColumn,
                   new Rectangle2D.Double(secondActiveBounds.getX() + dx, secondActiveBounds.getY(), secondActiveBounds.getWidth() - dx, secondActiveBounds.getHeight())));
           if (flowFlag == 0) break;
         }
         if (isTableResizeDrawableEnabled()) {
           tableDrawable.setDrawable(createTableResizeDrawable(table,
                   new Rectangle2D.Double(tableBounds.getX(), tableBounds.getY(), tableBounds.getWidth() + dx, tableBounds.getHeight())));
         }
         break;
       default:
     }
     // Repaints all views so the swapped drawables appear.
     view.getGraph2D().updateViews();
   }

  protected void mouseReleased(double x, double y) {
    // Bounds must be applied before finishResize, because resetState clears the active rows,
    // columns and zone that applyRowResize and applyColumnResize read.
    assignNewBounds();
    finishResize();
  }

  protected void assignNewBounds() {
    int flowFlag = TableGroupNodeRealizer.flowFlag;
    Node node = currentRealizer.getNode();
    Graph2D graph2D = (Graph2D)node.getGraph();
    if (graph2D != null && (activeRow != null || activeColumn != null)) {
      // The pre and post events bracket the whole change, and the finally block always sends the
      // post event even if applying throws.
      graph2D.firePreEvent();
      try {
        // Saves the node's realizer state before changing it, so the change can be restored.
        graph2D.backupRealizers(new NodeList(node).nodes());
        NodeRealizer oldR = findRealizer(graph2D, node);
        if (oldR == currentRealizer) {
          if (activeRow != null) {
            applyRowResize(graph2D, currentRealizer, activeRow, secondActiveRow);
            if (flowFlag == 0) return;
          }
          if (activeColumn != null) {
            applyColumnResize(graph2D, currentRealizer, activeColumn, secondActiveColumn);
            if (flowFlag == 0) return;
          }
        }
        // If the realizer now found for the node is not currentRealizer but is still a table
        // realizer, the active rows or columns are looked up in it with TableSupport.findRowUsing
        // or findColumnUsing, with one list shared by both lookups of a pair.
        if (oldR instanceof TableGroupNodeRealizer) {
          TableGroupNodeRealizer realizer = (TableGroupNodeRealizer)oldR;
          if (activeRow != null) {
            ArrayList list = new ArrayList();
            applyRowResize(graph2D, realizer, TableSupport.findRowUsing(activeRow, realizer, list),
              secondActiveRow == null ? null : TableSupport.findRowUsing(secondActiveRow, realizer, list));
            if (flowFlag == 0) return;
          }
          if (activeColumn != null) {
            ArrayList list = new ArrayList();
            applyColumnResize(graph2D, realizer, TableSupport.findColumnUsing(activeColumn, realizer, list),
              secondActiveColumn == null ? null : TableSupport.findColumnUsing(secondActiveColumn, realizer, list));
         }
       }
      } finally {
        graph2D.firePostEvent();
      }
    }
  }

  /**
   * Applies the clamped dx to the column model. With content ignored, widths and the node frame
   * are set directly; otherwise TableSupport performs the width change.
   */
  private void applyColumnResize(Graph2D graph2D, TableGroupNodeRealizer tnr, TableGroupNodeRealizer.Column column, TableGroupNodeRealizer.Column secondColumn) {
    int flowFlag = TableGroupNodeRealizer.flowFlag;
    if (RESIZE_POLICY_IGNORE_CONTENT == getResizePolicy()) {
      switch (activeZone) {
        case ZONE_LEFT:
          // A left drag by positive dx narrows the column. If it is the first child, each
          // enclosing column changes by the same amount, and the frame's left edge moves only if
          // the column is first at every level.
          column.setWidth(column.getWidth() - dx);
          if (column.getIndex() == 0) {
            TableGroupNodeRealizer.ColumnContainer parent = column.getParent();
            boolean mightMoveMore = true;
            while (parent instanceof TableGroupNodeRealizer.Column) {
              TableGroupNodeRealizer.Column parentColumn = (TableGroupNodeRealizer.Column) parent;
              parentColumn.setWidth(parentColumn.getWidth() - dx);
              parent = parentColumn.getParent();
              mightMoveMore = mightMoveMore && (parentColumn.getIndex() == 0);
              if (flowFlag != 0) {
                break;
              }
            }
            if (mightMoveMore) {
              setFrameSafely(tnr, tnr.getX() + dx, tnr.getY(), tnr.getWidth() - dx, tnr.getHeight());
              if (flowFlag == 0) break;
            }
          }
          break;
        case ZONE_RIGHT:
          // A right drag widens the column by dx. Ancestors grow with it while it is the last
          // child, and the frame grows only if it is last at every level.
          column.setWidth(column.getWidth() + dx);
          if (column.getIndex() == column.getParent().columnCount() - 1) {
            TableGroupNodeRealizer.ColumnContainer parent = column.getParent();
            boolean mightMoveMore = true;
            while (parent instanceof TableGroupNodeRealizer.Column) {
              TableGroupNodeRealizer.Column parentColumn = (TableGroupNodeRealizer.Column) parent;
              parentColumn.setWidth(parentColumn.getWidth() + dx);
              parent = parentColumn.getParent();
              mightMoveMore = mightMoveMore && (parentColumn.getIndex() == parent.columnCount() - 1);
              if (flowFlag != 0) {
                break;
              }
            }
            if (mightMoveMore) {
              setFrameSafely(tnr, tnr.getX(), tnr.getY(), tnr.getWidth() + dx, tnr.getHeight());
            }
          }
          if (secondResizeEnabled) {
            // The neighbour loses exactly what the active column gained, so the total width in
            // between stays the same.
            secondColumn.setWidth(secondColumn.getWidth() - dx);
            if (secondColumn.getIndex() == 0) {
              TableGroupNodeRealizer.ColumnContainer parent = secondColumn.getParent();
              while (parent instanceof TableGroupNodeRealizer.Column) {
                TableGroupNodeRealizer.Column parentColumn = (TableGroupNodeRealizer.Column) parent;
                parentColumn.setWidth(parentColumn.getWidth() - dx);
                parent = parentColumn.getParent();
                if (flowFlag != 0) return;
              }
            }
          }
      }
      // With content ignored the method returns here when TableGroupNodeRealizer.flowFlag is zero,
      // skipping the TableSupport branch below.
      if (flowFlag == 0) return;

    }


      switch (activeZone) {
        case ZONE_LEFT:
          // Nodes and bends inside the table are collected after the width change and before the
          // frame moves, so the same set is shifted by dx along with the frame and keeps its place
          // in the table.
          tableSupport.setWidth(column, column.getWidth() - dx, true);
          NodeList nodes = new NodeList();
          tableSupport.collectContents(tnr.getNode(), tnr.getBoundingBox(), nodes);
          BendList bends = new BendList();
          tableSupport.collectBends(graph2D, tnr.getBoundingBox(), bends);
          tnr.setFrame(tnr.getX() + dx, tnr.getY(), tnr.getWidth(), tnr.getHeight());
          tableSupport.moveContents(graph2D, nodes, bends, dx, 0d);
          if (flowFlag == 0) break;
        case ZONE_RIGHT:
          tableSupport.setWidth(column, column.getWidth() + dx, false);
          if (secondResizeEnabled) {
            tableSupport.setWidth(secondColumn, secondColumn.getWidth() - dx, true);
          }
          break;
      }



  }

  /**
   * Row counterpart of applyColumnResize: heights and the frame's top or bottom edge change by dy,
   * with the same first-child and last-child rules and the same neighbour compensation.
   */
  private void applyRowResize(Graph2D graph2D, TableGroupNodeRealizer tnr, TableGroupNodeRealizer.Row row, TableGroupNodeRealizer.Row secondRow) {
    int flowFlag = TableGroupNodeRealizer.flowFlag;
    if (RESIZE_POLICY_IGNORE_CONTENT == getResizePolicy()) {
      switch (activeZone) {
        case ZONE_TOP:
          row.setHeight(row.getHeight() - dy);
          if (row.getIndex() == 0) {
            TableGroupNodeRealizer.RowContainer parent = row.getParent();
            boolean mightMoveMore = true;
            while (parent instanceof TableGroupNodeRealizer.Row) {
              TableGroupNodeRealizer.Row parentRow = (TableGroupNodeRealizer.Row) parent;
              parentRow.setHeight(parentRow.getHeight() - dy);
              parent = parentRow.getParent();
              mightMoveMore = mightMoveMore && (parentRow.getIndex() == 0);
              if (flowFlag != 0) {
                break;
              }
            }
            if (mightMoveMore) {
              setFrameSafely(tnr, tnr.getX(), tnr.getY() + dy, tnr.getWidth(), tnr.getHeight() - dy);
              if (flowFlag == 0) break;
            }
          }
          break;
        case ZONE_BOTTOM:
          row.setHeight(row.getHeight() + dy);
          if (row.getIndex() == row.getParent().rowCount() - 1) {
            TableGroupNodeRealizer.RowContainer parent = row.getParent();
            boolean mightMoveMore = true;
            while (parent instanceof TableGroupNodeRealizer.Row) {
              TableGroupNodeRealizer.Row parentRow = (TableGroupNodeRealizer.Row) parent;
              parentRow.setHeight(parentRow.getHeight() + dy);
              parent = parentRow.getParent();
              mightMoveMore = mightMoveMore && (parentRow.getIndex() == parent.rowCount() - 1);
              if (flowFlag != 0) {
                break;
              }
            }
            if (mightMoveMore) {
              setFrameSafely(tnr, tnr.getX(), tnr.getY(), tnr.getWidth(), tnr.getHeight() + dy);
            }
          }
          if (secondResizeEnabled) {
            secondRow.setHeight(secondRow.getHeight() - dy);
            if (secondRow.getIndex() == 0) {
              TableGroupNodeRealizer.RowContainer parent = secondRow.getParent();
              while (parent instanceof TableGroupNodeRealizer.Row) {
                TableGroupNodeRealizer.Row parentRow = (TableGroupNodeRealizer.Row) parent;
                parentRow.setHeight(parentRow.getHeight() - dy);
                parent = parentRow.getParent();
                if (flowFlag != 0) return;
              }
            }
          }
      }
      if (flowFlag == 0) return;

    }


    switch (activeZone) {
      case ZONE_TOP:
        // A top drag: after the height change the contents are collected, the frame is shifted
        // down by dy, and the collected nodes and bends move by the same dy.
        tableSupport.setHeight(row, row.getHeight() - dy, true);
        NodeList nodes = new NodeList();
        tableSupport.collectContents(tnr.getNode(), tnr.getBoundingBox(), nodes);
        BendList bends = new BendList();
        tableSupport.collectBends(graph2D, tnr.getBoundingBox(), bends);
        tnr.setFrame(tnr.getX(), tnr.getY() + dy, tnr.getWidth(), tnr.getHeight());
        tableSupport.moveContents(graph2D, nodes, bends, 0d, dy);
        if (flowFlag == 0) break;
      case ZONE_BOTTOM:
        tableSupport.setHeight(row, row.getHeight() + dy, false);
        if (secondResizeEnabled) {
          tableSupport.setHeight(secondRow, secondRow.getHeight() - dy, true);
        }
    }

  }

  /**
   * Sets the frame with auto bounds and table auto-resize switched off, so the exact rectangle is
   * applied instead of being recomputed from content. Each flag is restored in a finally block,
   * and only if it was on before.
   */
  private void setFrameSafely(TableGroupNodeRealizer tnr, double x, double y, double width, double height) {
    AutoBoundsFeature auf = tnr.getAutoBoundsFeature();
    boolean autoBoundsEnabled = auf != null && auf.isAutoBoundsEnabled();
    if (autoBoundsEnabled) {
      auf.setAutoBoundsEnabled(false);
    }
    try {
      boolean autoResizeEnabled = tnr.isAutoResizeTable();
      if (autoResizeEnabled) {
        tnr.setAutoResizeTable(false);
      }
      try {
        tnr.setFrame(x, y, width, height);
      } finally {
        if (autoResizeEnabled) {
          tnr.setAutoResizeTable(autoResizeEnabled);
        }
      }
    } finally {
      if (autoBoundsEnabled) {
        auf.setAutoBoundsEnabled(autoBoundsEnabled);
      }
    }
  }

  private void finishResize() {
    // Clears the gesture state, then removes only the holders that currently wrap a drawable, so
    // the method works when called before any drawable was added, as it is for an invalid press.
    resetState();
    if (activeDrawable.getDrawable() != null) {
      activeDrawable.setDrawable(null);
      view.removeDrawable(activeDrawable);
    }
    if (secondActiveDrawable.getDrawable() != null) {
      secondActiveDrawable.setDrawable(null);
      view.removeDrawable(secondActiveDrawable);
    }
    if (tableDrawable.getDrawable() != null) {
      tableDrawable.setDrawable(null);
      view.removeDrawable(tableDrawable);
    }
    view.getGraph2D().updateViews();
    // Ends editing through the override below, which also restores the view cursor.
    stopEditing();
  }

  /**
   * Reuses one cached box. tableToResize is null when the drag started at an inner border, since
   * table is set only for outer borders; the orientation from the previous call is then kept. When
   * TableGroupNodeRealizer.flowFlag is zero, insets with top 20 and left 0 give horizontal false
   * and offset 20, and equal insets take the left-inset branch.
   */
  protected Drawable createTableResizeDrawable(TableGroupNodeRealizer.Table tableToResize, Rectangle2D rect) {
    int flowFlag = TableGroupNodeRealizer.flowFlag;
    if (tableResizeDrawable == null) {
      tableResizeDrawable = new ResizeDrawables.HighlightBox();
    }
    if (tableToResize != null) {
      YInsets insets = tableToResize.getInsets();
      if (insets.top > insets.left) {
        tableResizeDrawable.setHorizontal(false);
        tableResizeDrawable.setLineOffset(insets.top);
        if (flowFlag != 0) {
          tableResizeDrawable.setHorizontal(true);
          tableResizeDrawable.setLineOffset(insets.left);
        }
      } else {
        tableResizeDrawable.setHorizontal(true);
        tableResizeDrawable.setLineOffset(insets.left);
      }
    }
    tableResizeDrawable.setBounds(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
    return tableResizeDrawable;
  }

  /**
   * Returns one of two cached boxes, matched by identity with activeRow or secondActiveRow, and
   * null for any other row. Row boxes are set horizontal with the left inset as line offset.
   */
  protected Drawable createRowResizeDrawable(TableGroupNodeRealizer.Row rowToResize, Rectangle2D eventBounds) {
    int flowFlag = TableGroupNodeRealizer.flowFlag;
    ResizeDrawables.HighlightBox drawable;
    if (rowToResize != null && rowToResize == activeRow) {
      if (activeResizeDrawable == null) {
        activeResizeDrawable = new ResizeDrawables.HighlightBox();
      }
      drawable = activeResizeDrawable;
      if (flowFlag == 0) {
        if (rowToResize.getInsets() != null) {
          drawable.setHorizontal(true);
          drawable.setLineOffset(rowToResize.getInsets().left);
        }
        drawable.setBounds(eventBounds.getX(), eventBounds.getY(), eventBounds.getWidth(), eventBounds.getHeight());
        return drawable;
      }
    }
    if (rowToResize != null && rowToResize == secondActiveRow) {
      if (secondResizeDrawable == null) {
        secondResizeDrawable = new ResizeDrawables.HighlightBox();
      }
      drawable = secondResizeDrawable;
      if (flowFlag == 0) {
        if (rowToResize.getInsets() != null) {
          drawable.setHorizontal(true);
          drawable.setLineOffset(rowToResize.getInsets().left);
        }
        drawable.setBounds(eventBounds.getX(), eventBounds.getY(), eventBounds.getWidth(), eventBounds.getHeight());
        return drawable;
      }
    }

    return null;
  }

  /**
   * Column counterpart: the same two cached boxes, set vertical with the top inset as line offset,
   * and null for any column that is neither active nor the neighbour.
   */
  protected Drawable createColumnResizeDrawable(TableGroupNodeRealizer.Column columnToResize, Rectangle2D eventBounds) {
    int flowFlag = TableGroupNodeRealizer.flowFlag;
    ResizeDrawables.HighlightBox drawable;
    if (columnToResize != null && columnToResize == activeColumn) {
      if (activeResizeDrawable == null) {
        activeResizeDrawable = new ResizeDrawables.HighlightBox();
      }
      drawable = activeResizeDrawable;
      if (flowFlag == 0) {
        if (columnToResize.getInsets() != null) {
          drawable.setHorizontal(false);
          drawable.setLineOffset(columnToResize.getInsets().top);
        }
        drawable.setBounds(eventBounds.getX(), eventBounds.getY(), eventBounds.getWidth(), eventBounds.getHeight());
        return drawable;
      }
    }
    if (columnToResize != null && columnToResize == secondActiveColumn) {
      if (secondResizeDrawable == null) {
        secondResizeDrawable = new ResizeDrawables.HighlightBox();
      }
      drawable = secondResizeDrawable;
      if (flowFlag == 0) {
        if (columnToResize.getInsets() != null) {
          drawable.setHorizontal(false);
          drawable.setLineOffset(columnToResize.getInsets().top);
        }
        drawable.setBounds(eventBounds.getX(), eventBounds.getY(), eventBounds.getWidth(), eventBounds.getHeight());
        return drawable;
      }
    }
    return null;
  }

  /**
   * Returns the resize policy which is in use.
   * @return  the resize policy.
   * @see #setResizePolicy(byte)
   * @see #RESIZE_POLICY_CONSIDER_CENTER
   * @see #RESIZE_POLICY_CONSIDER_BOUNDS
   */
  public byte getResizePolicy() {
    return resizePolicy;
  }

  /**
   * Sets the resize policy to be used.
   * @param resizePolicy the resize policy to use.
   * @see #getResizePolicy()
   * @see #RESIZE_POLICY_CONSIDER_CENTER
   * @see #RESIZE_POLICY_CONSIDER_BOUNDS
   * @see #RESIZE_POLICY_IGNORE_CONTENT
   */
  public void setResizePolicy(byte resizePolicy) {
    // Any value other than the three policy constants is rejected, leaving the current policy
    // unchanged.
    if (     (RESIZE_POLICY_CONSIDER_CENTER != (resizePolicy))
          && (RESIZE_POLICY_CONSIDER_BOUNDS != (resizePolicy))
          && (RESIZE_POLICY_IGNORE_CONTENT != (resizePolicy))
        ) {
      throw new IllegalArgumentException();
    }
    this.resizePolicy = resizePolicy;
  }

  /**
   * Returns whether a frame is temporarily displayed to indicate the table to be resized.
   * @see #setTableResizeDrawableEnabled(boolean)
   */
  public boolean isTableResizeDrawableEnabled() {
    return tableResizeDrawableEnabled;
  }

  /**
   * Specifies whether a frame is temporarily displayed to indicate the table to be resized.
   * By default, isTableResizeDrawableEnabled() is configured as <code>true</code>.
   * @see #isTableResizeDrawableEnabled()
   */
  public void setTableResizeDrawableEnabled(boolean tableResizeDrawableEnabled) {
    this.tableResizeDrawableEnabled = tableResizeDrawableEnabled;
  }

  /**
   * Returns the area around the table borders in which resizing is possible.
   */
  public double getEpsilon() {
    return epsilon;
  }

  /**
   * Specifies the area around the table borders in which resizing is possible.
   */
  public void setEpsilon(double epsilon) {
    // Used by zoneAt on both sides of each border, so the grab band is twice this value wide.
    this.epsilon = epsilon;
  }

  /**
   * Stops editing and resets the view cursor.
   */
  public void stopEditing() {
    // The move cursor is set before the base class stops editing.
    view.setViewCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.MOVE_CURSOR));
    super.stopEditing();
  }

  public boolean startsEditing(Mouse2DEvent e) {
    // isValidStartPosition also fills the active rows, columns and zone as a side effect;
    // mousePressed computes them again at the press position.
    return isStartEvent(e) && isValidStartPosition(e.getX(), e.getY());
  }

  public void mouse2DEventHappened(Mouse2DEvent e) {
    switch (e.getId()) {
      case MouseEvent.MOUSE_PRESSED:
        // Press and release react only to the resize button; drag events carry no button check and
        // always update the preview.
        if (isResizeButton(e)) {
          mousePressed(e.getX(), e.getY(), isModifierPressed(e));
        }
        break;
      case MouseEvent.MOUSE_DRAGGED:
        mouseDragged(e.getX(), e.getY());
        break;
      case MouseEvent.MOUSE_RELEASED:
        if (isResizeButton(e)) {
          mouseReleased(e.getX(), e.getY());
        }
        break;
      default:
        // Any other event id ends the gesture without applying the offset.
        finishResize();
    }
  }

  public Cursor getCursor(Mouse2DEvent event) {
    // Called while hovering; because isValidStartPosition resets and refills the shared state,
    // hovering over a border also preselects the row or column for a following press.
    if (isValidStartPosition(event.getX(), event.getY())) {
      switch (activeZone) {
        case ZONE_TOP:
        case ZONE_BOTTOM:
          // Top and bottom zones mean a horizontal border, so a vertical-resize cursor; left and
          // right zones get the horizontal-resize cursor. Null means the caller's default cursor
          // is used.
          return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        case ZONE_LEFT:
        case ZONE_RIGHT:
          return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
      }
    }
    return null;
  }

}
