package y.view.tabular;

import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import y.base.Node;
import y.base.NodeList;
import y.geom.YInsets;
import y.view.Drawable;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.HitInfo;
import y.view.NodeRealizer;

/**
 * A Drop Target Listener for rows.
 */
public class RowDropTargetListener implements DropTargetListener {
  /**
   * The target fields are set by locateDropTarget during dragOver and drop, and reset() clears
   * them after every drop or exit.
   */
  private Graph2DView view;

  private TableSupport tableSupport;
  private TableGroupNodeRealizer targetRealizer;
  private TableGroupNodeRealizer.RowContainer targetContainer;
  private int targetIndex;

  private double defaultHeight;
  private double defaultMinimumHeight;
  private YInsets defaultInsets;
  private int maxLevel;
  private boolean usingTableDefaults;
  private DropFeedbackSupport.DropFeedbackDrawable drawable;
  private double drawableWidth;
  private DropFeedbackSupport.DropFeedbackHolder feedback;

  /**
   * Instantiates a new <code>RowDropTargetListener</code> for the specified
   * view.
   */
  public RowDropTargetListener(final Graph2DView view) {
    this.view = view;
    this.defaultMinimumHeight = 10d;
    // The default height starts equal to the minimum, so setDefaultHeight can never clamp it below
    // the starting value.
    this.defaultHeight = this.defaultMinimumHeight;
    this.drawableWidth = 100d;
    this.defaultInsets = new YInsets(0, 10d, 0, 0);
    // Integer.MAX_VALUE means any nesting depth may receive sub rows.
    this.maxLevel = Integer.MAX_VALUE;
    this.tableSupport = new TableSupport();
    this.feedback = new DropFeedbackSupport.DropFeedbackHolder();
  }

  /**
   * Gets the table support.
   */
  public TableSupport getTableSupport() {
    return tableSupport;
  }

  /**
   * Sets the table support.
   */
  public void setTableSupport(final TableSupport tableSupport) {
    this.tableSupport = tableSupport;
  }

  /**
   * Creates a drawable that is used for user feedback.
   * @param rect the area that is occupied by the new row.
   * @param insets the row insets (if any).
   */
  protected Drawable createDrawable(final Rectangle2D rect, final YInsets insets) {
    // One drawable is reused for the whole lifetime of the listener; each call only moves and
    // resizes it.
    if (drawable == null) {
      drawable = new DropFeedbackSupport.DropFeedbackDrawable();
    }
    drawable.setBounds(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
    drawable.setInsets(insets);
    return drawable;
  }

  //DropTargetListener implementation

  public void dragEnter(final DropTargetDragEvent evt) {
    final Point p = evt.getLocation();
    final double x = view.toWorldCoordX(p.x);
    final double y = view.toWorldCoordY(p.y);
    // Installing a drawable in the holder marks a drag as active; dragOver and drop do nothing
    // while it is null.
    feedback.setDrawable(createDrawable(new Rectangle2D.Double(x, y, drawableWidth, defaultHeight) ,defaultInsets));
    view.addDrawable(feedback);
    view.updateView();
  }

  public void dragOver(final DropTargetDragEvent evt) {
    if(feedback.getDrawable() != null) {
      final Point p = evt.getLocation();
      final double x = view.toWorldCoordX(p.x);
      final double y = view.toWorldCoordY(p.y);
      final HitInfo info = new HitInfo(view, x, y, true);
      double newX = x;
      double newY = y;
      double width = drawableWidth;
      double height = defaultHeight;
      YInsets feedbackInsets = defaultInsets;
      final Node v = findHitNode(info);
      if (v != null) {
        final NodeRealizer realizer = getRealizer(view.getGraph2D(), v);
        if (realizer instanceof TableGroupNodeRealizer) {
          targetRealizer = (TableGroupNodeRealizer)realizer;
          locateDropTarget(targetRealizer, x, y);

          // With table defaults, the target table's row height and insets replace this listener's
          // own defaults in the feedback.
          if (usingTableDefaults) {
            height = targetRealizer.getDefaultRowHeight();
            feedbackInsets = targetRealizer.getDefaultRowInsets();
          }
          final Rectangle2D r2d;
          if (targetContainer instanceof TableGroupNodeRealizer.Table) {
            //the drop target is the table itself
            final List siblings = targetContainer.getRows();
            // The zero-height rectangle gives only the start position; the feedback keeps the
            // default height because dy is 0 here.
            if (siblings.isEmpty()) {
              //no rows yet: the new row starts below the column headers
              final YInsets ti = targetRealizer.getTable().getInsets();
              r2d = new Rectangle2D.Double(targetRealizer.getX() + ti.left,
                  targetRealizer.getY() + targetRealizer.getRowsOffset(), targetRealizer.getWidth() - ti.left - ti.right, 0);
            } else {
              // When targetIndex equals the row count, the last row is measured instead, and dy
              // below moves past its bottom edge. With 3 rows and index 3, row 2 is used and dy is
              // its height.
              r2d = ((TableGroupNodeRealizer.Row)siblings.get(siblings.size() > targetIndex ? targetIndex : targetIndex - 1)).calculateBounds();
            }
            final double dy = siblings.size() <= targetIndex ? r2d.getHeight() : 0d;
            newX = r2d.getX();
            newY = r2d.getY() + dy;
            width = r2d.getWidth();
          } else {
            //the drop target is a row
            final TableGroupNodeRealizer.Row tgt = (TableGroupNodeRealizer.Row)targetContainer;
            final List siblings = tgt.getRows();
            if (siblings.isEmpty()) {
              //The drop target row does not contain any sub rows. Use the row's
              //insets (if any) to determine the drop target bounds.
              r2d = tgt.calculateBounds();
              final YInsets insets = tgt.getInsets();
              if (insets != null) {
                final double availableSpace = r2d.getHeight() - insets.top - insets.bottom;
                newX = r2d.getX() + insets.left;
                newY = r2d.getY() + insets.top;
                width = r2d.getWidth() - insets.left - insets.right;
                // The feedback only grows to fill the row and never shrinks below the default
                // height.
                if (availableSpace > height) {
                  //the new row fills the space within the row's insets
                  height = availableSpace;
                }
              } else {
                //no insets defined => we use the whole row's bounds for inserting
                //a new row
                newX = r2d.getX();
                newY = r2d.getY();
                width = r2d.getWidth();
                if (r2d.getHeight() > height) {
                  //the height of the new row is the height of the row
                  height = r2d.getHeight();
                }
              }
            } else {
              final int idx = siblings.size() > targetIndex ? targetIndex : targetIndex - 1;
              r2d = ((TableGroupNodeRealizer.Row)siblings.get(idx)).calculateBounds();
              final double dy = siblings.size() > targetIndex ? 0 : r2d.getHeight();
              newX = r2d.getX();
              newY = r2d.getY() + dy;
              width = r2d.getWidth();
            }
          }
        } else {
          //not a table - no drop target
          targetRealizer = null;
        }
      }
      // With no hit node or a non-table node, the feedback follows the cursor at default size.
      feedback.setDrawable(createDrawable(new Rectangle2D.Double(newX, newY, width, height), feedbackInsets));
      view.updateView();
    }
  }

  /**
   * A hit node wins over a hit node label, and a label stands for the node that owns it.
   */
  private Node findHitNode(final HitInfo info) {
    if (info.hasHitNodes()) {
      return info.getHitNode();
    } else if (info.hasHitNodeLabels()) {
      return info.getHitNodeLabel().getNode();
    }
    return null;
  }

  public void dropActionChanged(final DropTargetDragEvent evt) {
    //nop
  }

  public void dragExit(final DropTargetEvent evt) {
    reset();
  }

  public void drop(final DropTargetDropEvent evt) {
    if(feedback.getDrawable() != null) {
      final Point p = evt.getLocation();
      final double x = view.toWorldCoordX(p.x);
      final double y = view.toWorldCoordY(p.y);
      final HitInfo info = new HitInfo(view, x, y, true);
      final Node v = findHitNode(info);
      if (v != null) {
        final Graph2D graph = view.getGraph2D();
        final NodeRealizer realizer = getRealizer(graph, v);
        if (realizer instanceof TableGroupNodeRealizer) {
          targetRealizer = (TableGroupNodeRealizer)realizer;
          locateDropTarget(targetRealizer, x, y);
          if (targetContainer != null) {
            // The pre and post events bracket the backup and the insertion as one unit, and
            // finally keeps them paired if the insertion throws.
            graph.firePreEvent();
            try {
              graph.backupRealizers(new NodeList(v).nodes());
              final NodeRealizer dragged = getRealizer(graph, v);
              // If the realizer read now differs from the targeted one, the located container is
              // mapped to its counterpart in that table before inserting.
              if (dragged == targetRealizer) {
                insertRow(targetContainer);
              } else if (dragged instanceof TableGroupNodeRealizer) {
                final TableGroupNodeRealizer draggedTable = (TableGroupNodeRealizer)dragged;
                insertRow(TableSupport.findRowContainer(targetContainer, draggedTable));
              }
            } finally {
              graph.firePostEvent();
            }
          }
        }

      }
    }
    // The feedback and the target state are cleared whether or not a row was inserted.
    reset();
  }

  private void insertRow(final TableGroupNodeRealizer.RowContainer container) {
    // The value -1 for a table is never read, because h is only used when the container is a row.
    final double h = container instanceof TableGroupNodeRealizer.Row ?
        ((TableGroupNodeRealizer.Row)container).getHeight() : -1;
    final TableGroupNodeRealizer.Row row = tableSupport.addRow(container, targetIndex);
    // With table defaults, no minimum height, insets or height are set here.
    if (!usingTableDefaults) {
      row.setMinimumHeight(getDefaultMinimumHeight());
      final YInsets tinset = getDefaultInsets();
      if (tinset != null) {
        // Each new row gets its own copy, so later changes to the template instance do not reach
        // existing rows.
        row.setInsets(new YInsets(tinset.top, tinset.left, tinset.bottom, tinset.right));
      }
      // A count of 1 after the add means the new row is the container's only child, so it fills
      // the container inside its insets. Height 120 with insets 5 and 5 and default 10 gives 110.
      // Height 15 gives 10, because 10 + 10 >= 15.
      if (container.rowCount() == 1 && container instanceof TableGroupNodeRealizer.Row) {
        final YInsets insets = ((TableGroupNodeRealizer.Row)container).getInsets();
        final double insetsHeight = insets != null ? insets.top + insets.bottom : 0;
        tableSupport.setHeight(row, defaultHeight + insetsHeight >= h ?
            defaultHeight : h - insetsHeight, false);
      } else {
        tableSupport.setHeight(row, defaultHeight, false);
      }
    }
  }

  private void reset() {
    if (feedback.getDrawable() != null) {
      feedback.setDrawable(null);
      view.removeDrawable(feedback);
      view.updateView();
    }
    targetRealizer = null;
    targetContainer = null;
    targetIndex = 0;
  }

  private void locateDropTarget(final TableGroupNodeRealizer tgr, final double x, final double y) {
    final TableGroupNodeRealizer.Table table = tgr.getTable();
    TableGroupNodeRealizer.Row targetRow = table.rowAt(x, y);
    if (targetRow != null) {
      //row found => determine drop target within this row
      int currentLevel = 1;
      TableGroupNodeRealizer.RowContainer container = targetRow.getParent();
      while (container instanceof TableGroupNodeRealizer.Row) {
        currentLevel++;
        container = ((TableGroupNodeRealizer.Row)container).getParent();
      }

      //if the current hierarchy level exceeds the maximum level, use the
      //ancestor at the maximum level from the current path
      if (currentLevel > maxLevel) {
        // The ancestors climbed here are all rows, because exactly currentLevel - 1 row parents
        // were counted above. At level 4 with maxLevel 2, two parents are climbed.
        for (int i = currentLevel - maxLevel; i > 0; i--) {
          targetRow = (TableGroupNodeRealizer.Row)targetRow.getParent();
        }
        currentLevel = maxLevel;
      }

      //determine the row's bounding box
      final Rectangle2D bounds = targetRow.calculateBounds();
      //and its insets
      final YInsets insets = targetRow.getInsets();

      // At the maximum level, sub rows are never created, and a drop always becomes a sibling.
      if (currentLevel == maxLevel || (insets != null && x < bounds.getX() + insets.left)) {
        //the maximum level is reached or the user moved over the row's left
        //inset -> insert the new row as sibling of targetRow
        targetContainer = targetRow.getParent();
        // The upper half inserts before the row and the lower half inserts after it.
        targetIndex = y < bounds.getY() + bounds.getHeight() / 2 ?
            targetRow.getIndex() : targetRow.getIndex() + 1;
      } else {
        //else insert the new row as sub row of targetRow
        targetContainer = targetRow;
        // The top inset band inserts at the front; anywhere else appends to the sub rows.
        targetIndex = insets != null && y < bounds.getY() + insets.top ? 0 :
            targetRow.rowCount();
      }
    } else {
      //the drop target is the table itself
      final TableGroupNodeRealizer.Table targetTable = tgr.getTable();
      targetContainer = targetTable;
      targetIndex = 0;
      //try to determine the insertion index by comparing the y coordinate
      //against the midpoint of each sub-row
      double dy = tgr.getY() + tgr.getRowsOffset();
      for (Iterator i = targetTable.getRows().iterator(); i.hasNext();) {
        final TableGroupNodeRealizer.Row row = (TableGroupNodeRealizer.Row)i.next();
        if (y < dy + row.getHeight() / 2) {
          break;
        } else {
          targetIndex++;
          dy += row.getHeight();
        }
      }
    }
  }

  /**
   * Gets the default height for new rows.
   */
  public double getDefaultHeight() {
    return defaultHeight;
  }

  /**
   * Sets the default height for new rows.
   */
  public void setDefaultHeight(final double defaultHeight) {
    // The default height is never stored below the current minimum height.
    this.defaultHeight = Math.max(defaultHeight, getDefaultMinimumHeight());
  }

  /**
   * Gets the default minimum height for new rows.
   */
  public double getDefaultMinimumHeight() {
    return defaultMinimumHeight;
  }

  /**
   * Sets the default minimum height for new rows.
   */
  public void setDefaultMinimumHeight(final double defaultMinimumHeight) {
    // Raising the minimum above the height also raises the height, but lowering it leaves the
    // height unchanged.
    this.defaultMinimumHeight = defaultMinimumHeight;
    if (this.defaultMinimumHeight > getDefaultHeight()) {
      setDefaultHeight(defaultMinimumHeight);
    }
  }

  /**
   * Gets the default insets for new rows.
   */
  public YInsets getDefaultInsets() {
    return defaultInsets;
  }

  /**
   * Sets the default insets for new rows.
   */
  public void setDefaultInsets(final YInsets insetsTemplate) {
    this.defaultInsets = insetsTemplate;
  }

  /**
   * Gets the maximum level in the row hierarchy that is respected
   * during the drop operation.
   * @see #setMaxLevel(int)
   */
  public int getMaxLevel() {
    return maxLevel;
  }

  /**
   * Sets the maximum level in the row hierarchy that is respected
   * during the drop operation.
   * For instance, level 1 is the top level and, therefore, no sub rows
   * will be taken into account in the drop operation.
   */
  public void setMaxLevel(final int maxLevel) {
    // Values of zero or less are ignored and keep the previous level.
    if (maxLevel > 0) {
      this.maxLevel = maxLevel;
    }
  }

  /**
   * Returns whether or not default row height and insets of the the target
   * table are applied.
   */
  public boolean isUsingTableDefaults() {
    return usingTableDefaults;
  }

  /**
   * Specifies whether or not default row height and insets of the the target
   * table are applied.
   */
  public void setUsingTableDefaults(final boolean useTableDefaults) {
    this.usingTableDefaults = useTableDefaults;
  }

  /**
   * Gets the width of the drop feedback indicator.
   */
  public double getDrawableWidth() {
    return drawableWidth;
  }

  /**
   * Sets the width of the drop feedback indicator.
   */
  public void setDrawableWidth(final double drawableWidth) {
    this.drawableWidth = drawableWidth;
  }

  /**
   * Every realizer lookup goes through TableSupport.unproxiedRealizer, so dragOver and drop
   * resolve the node the same way.
   */
  private static NodeRealizer getRealizer(final Graph2D g, final Node v) {
    return TableSupport.unproxiedRealizer(g, v);
  }
}
