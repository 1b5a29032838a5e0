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
 * A Drop Target Listener for column groups.
 */
public class ColumnDropTargetListener implements DropTargetListener {
  /**
   * The target fields are set by locateDropTarget during dragOver and drop, and reset() clears
   * them after every drop or exit.
   */
  private Graph2DView view;

  private TableSupport tableSupport;
  private TableGroupNodeRealizer targetRealizer = null;
  private TableGroupNodeRealizer.ColumnContainer targetContainer = null;
  private int targetIndex;

  private double defaultWidth;
  private double defaultMinimumWidth;
  private YInsets defaultInsets;
  private int maxLevel;
  private boolean usingTableDefaults = false;
  private DropFeedbackSupport.DropFeedbackDrawable drawable;
  private double drawableHeight;
  private DropFeedbackSupport.DropFeedbackHolder feedback;

  /**
   * Instantiates a new <code>ColumnDropTargetListener</code> for the specified
   * view.
   */
  public ColumnDropTargetListener(final Graph2DView view) {
    this.view = view;
    // The default width starts equal to the minimum, so setDefaultWidth can never clamp it below
    // the starting value.
    this.defaultMinimumWidth = 10d;
    this.defaultWidth = this.defaultMinimumWidth;
    this.drawableHeight = 100d;
    this.defaultInsets = new YInsets(10d, 0, 0, 0);
    // Integer.MAX_VALUE means any nesting depth may receive sub columns.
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
   * @param rect the area that is occupied by the new column.
   * @param insets the column insets (if any).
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
    feedback.setDrawable(createDrawable(new Rectangle2D.Double(x, y, defaultWidth, drawableHeight), defaultInsets));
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
      double width = defaultWidth;
      double height = drawableHeight;
      YInsets feedbackInsets = defaultInsets;
      final Node v = findHitNode(info);
      if (v != null) {
        final NodeRealizer realizer = getRealizer(view.getGraph2D(), v);
        if (realizer instanceof TableGroupNodeRealizer) {
          targetRealizer = (TableGroupNodeRealizer)realizer;
          locateDropTarget(targetRealizer, x, y);
          // With table defaults, the target table's column width and insets replace this
          // listener's own defaults in the feedback.
          if (usingTableDefaults) {
            width = targetRealizer.getDefaultColumnWidth();
            feedbackInsets = targetRealizer.getDefaultColumnInsets();
          }
          final Rectangle2D r2d;
          if (targetContainer instanceof TableGroupNodeRealizer.Table) {
            //the drop target is the table itself
            final List siblings = targetContainer.getColumns();
            // The zero-width rectangle gives only the start position; the feedback keeps the
            // default width because dx is 0 here.
            if (siblings.isEmpty()) {
              //no columns yet: the new column starts right of the row headers
              final YInsets ti = targetRealizer.getTable().getInsets();
              r2d = new Rectangle2D.Double(targetRealizer.getX() + targetRealizer.getColumnsOffset(),
                  targetRealizer.getY() + ti.top, 0, targetRealizer.getHeight() - ti.top - ti.bottom);
            } else {
              // When targetIndex equals the column count, the last column is measured instead, and
              // dx below moves past its right edge. With 3 columns and index 3, column 2 is used
              // and dx is its width.
              r2d = ((TableGroupNodeRealizer.Column)siblings.get(siblings.size() > targetIndex ? targetIndex : targetIndex - 1)).calculateBounds();
            }
            final double dx = siblings.size() <= targetIndex ? r2d.getWidth() : 0d;
            newX = r2d.getX() + dx;
            newY = r2d.getY();
            height = r2d.getHeight();
          } else {
            //the drop target is a column
            final TableGroupNodeRealizer.Column tgt = (TableGroupNodeRealizer.Column)targetContainer;
            final List siblings = tgt.getColumns();
            if (siblings.isEmpty()) {
              //The drop target column does not contain any sub columns. Use the 
              //column's insets (if any) to determine the drop target bounds.
              r2d = tgt.calculateBounds();
              final YInsets insets = tgt.getInsets();
              if (insets != null) {
                final double availableSpace = r2d.getWidth() - insets.left - insets.right;
                newX = r2d.getX() + insets.left;
                newY = r2d.getY() + insets.top;
                height = r2d.getHeight() - insets.top - insets.bottom;
                // The feedback only grows to fill the column and never shrinks below the default
                // width.
                if (availableSpace > width) {
                  //the new column fills the space within the column's insets
                  width = availableSpace;
                }
              } else {
                //no insets defined => we use the whole column's bounds for inserting
                //a new column
                newX = r2d.getX();
                newY = r2d.getY();
                height = r2d.getHeight();
                if (r2d.getWidth() > width) {
                  //the width of the new column is the width of the column
                  width = r2d.getWidth();
                }
              }
            } else {
              final int idx = siblings.size() > targetIndex ? targetIndex : targetIndex - 1;
              r2d = ((TableGroupNodeRealizer.Column)siblings.get(idx)).calculateBounds();
              final double dx = siblings.size() > targetIndex ? 0 : r2d.getWidth();
              newX = r2d.getX() + dx;
              newY = r2d.getY();
              height = r2d.getHeight();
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
                insertColumn(targetContainer);
              } else if (dragged instanceof TableGroupNodeRealizer) {
                final TableGroupNodeRealizer draggedTable = (TableGroupNodeRealizer)dragged;
                insertColumn(TableSupport.findColumnContainer(targetContainer, draggedTable));
              }
            } finally {
              graph.firePostEvent();
            }
          }
        }
      }
    }
    // The feedback and the target state are cleared whether or not a column was inserted.
    reset();
  }

  private void insertColumn(final TableGroupNodeRealizer.ColumnContainer container) {
    // The value -1 for a table is never read, because w is only used when the container is a
    // column.
    final double w = container instanceof TableGroupNodeRealizer.Column ?
        ((TableGroupNodeRealizer.Column)container).getWidth() : -1;
    final TableGroupNodeRealizer.Column column = tableSupport.addColumn(container, targetIndex);
    // With table defaults, no minimum width, insets or width are set here.
    if (!usingTableDefaults) {
      column.setMinimumWidth(getDefaultMinimumWidth());
      final YInsets tinset = getDefaultInsets();
      if (tinset != null) {
        // Each new column gets its own copy, so later changes to the template instance do not
        // reach existing columns.
        column.setInsets(new YInsets(tinset.top, tinset.left, tinset.bottom, tinset.right));
      }
      // A count of 1 after the add means the new column is the container's only child, so it fills
      // the container inside its insets. Width 120 with insets 5 and 5 and default 10 gives 110.
      // Width 15 gives 10, because 10 + 10 >= 15.
      if (container.columnCount() == 1 && container instanceof TableGroupNodeRealizer.Column) {
        final YInsets insets = ((TableGroupNodeRealizer.Column)container).getInsets();
        final double insetsWidth = insets != null ? insets.left + insets.right : 0;
        tableSupport.setWidth(column, defaultWidth + insetsWidth >= w ?
            defaultWidth : w - insetsWidth, false);
      } else {
        tableSupport.setWidth(column, defaultWidth, false);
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

  private void locateDropTarget(final TableGroupNodeRealizer tgr, final double x,
                                final double y) {
    final TableGroupNodeRealizer.Table table = tgr.getTable();
    TableGroupNodeRealizer.Column targetColumn = table.columnAt(x, y);
    if (targetColumn != null) {
      //column found => determine drop target within this column
      int currentLevel = 1;
      TableGroupNodeRealizer.ColumnContainer container = targetColumn.getParent();
      while (container instanceof TableGroupNodeRealizer.Column) {
        currentLevel++;
        container = ((TableGroupNodeRealizer.Column)container).getParent();
      }

      //if the current hierarchy level exceeds the maximum level, use the
      //ancestor at the maximum level from the current path
      if (currentLevel > maxLevel) {
        // The ancestors climbed here are all columns, because exactly currentLevel - 1 column
        // parents were counted above. At level 4 with maxLevel 2, two parents are climbed.
        for (int i = currentLevel - maxLevel; i > 0; i--) {
          targetColumn = (TableGroupNodeRealizer.Column)targetColumn.getParent();
        }
        currentLevel = maxLevel;
      }

      //determine the column's bounding box
      final Rectangle2D bounds = targetColumn.calculateBounds();
      //and its insets
      final YInsets insets = targetColumn.getInsets();

      // At the maximum level, sub columns are never created, and a drop always becomes a sibling.
      if (currentLevel == maxLevel || (insets != null && y < bounds.getY() + insets.top)) {
        //the maximum level is reached or the user moved over the column's top
        //inset -> insert the new column as sibling of targetColumn
        targetContainer = targetColumn.getParent();
        // The left half inserts before the column and the right half inserts after it.
        targetIndex = x < bounds.getX() + bounds.getWidth() / 2 ?
            targetColumn.getIndex() : targetColumn.getIndex() + 1;
      } else {
        //else insert the new column as sub column of targetColumn
        targetContainer = targetColumn;
        // The left inset band inserts at the front; anywhere else appends to the sub columns.
        targetIndex = insets != null && x < bounds.getX() + insets.left ? 0 :
            targetColumn.columnCount();
      }
    } else {
      //the drop target is the table itself
      final TableGroupNodeRealizer.Table targetTable = tgr.getTable();
      targetContainer = targetTable;
      targetIndex = 0;
      //try to determine the insertion index by comparing the x coordinate
      //against the midpoint of each sub-column
      double dx = tgr.getX() + tgr.getColumnsOffset();
      for (Iterator i = targetTable.getColumns().iterator(); i.hasNext();) {
        final TableGroupNodeRealizer.Column column = (TableGroupNodeRealizer.Column)i.next();
        if (x < dx + column.getWidth() / 2) {
          break;
        } else {
          targetIndex++;
          dx += column.getWidth();
        }
      }
    }
  }

  /**
   * Gets the default width for new columns.
   */
  public double getDefaultWidth() {
    return defaultWidth;
  }

  /**
   * Sets the default width for new columns.
   */
  public void setDefaultWidth(final double defaultWidth) {
    // The default width is never stored below the current minimum width.
    this.defaultWidth = Math.max(defaultWidth, getDefaultMinimumWidth());
  }

  /**
   * Gets the default minimum width for new columns.
   */
  public double getDefaultMinimumWidth() {
    return defaultMinimumWidth;
  }

  /**
   * Sets the default minimum width for new columns.
   */
  public void setDefaultMinimumWidth(final double defaultMinimumColumnWidth) {
    // Raising the minimum above the width also raises the width, but lowering it leaves the width
    // unchanged.
    this.defaultMinimumWidth = defaultMinimumColumnWidth;
    if (this.defaultMinimumWidth > getDefaultWidth()) {
      setDefaultWidth(defaultMinimumColumnWidth);
    }
  }

  /**
   * Gets the default insets for new columns.
   */
  public YInsets getDefaultInsets() {
    return defaultInsets;
  }

  /**
   * Sets the default insets for new columns.
   */
  public void setDefaultInsets(final YInsets insetsTemplate) {
    this.defaultInsets = insetsTemplate;
  }

  /**
   * Gets the maximum level in the column hierarchy that is respected
   * during the drop operation.
   * @see #setMaxLevel(int)
   */
  public int getMaxLevel() {
    return maxLevel;
  }

  /**
   * Sets the maximum level in the column hierarchy that is respected
   * during the drop operation.
   * For instance, level 1 is the top level and, therefore, no sub columns
   * will be taken into account in the drop operation.
   */
  public void setMaxLevel(final int maxLevel) {
    // Values of zero or less are ignored and keep the previous level.
    if (maxLevel > 0) {
      this.maxLevel = maxLevel;
    }
  }

  /**
   * Returns whether or not default column width and insets of the the target
   * table are applied.
   */
  public boolean isUsingTableDefaults() {
    return usingTableDefaults;
  }

  /**
   * Specifies whether or not default column width and insets of the the target
   * table are applied.
   */
  public void setUsingTableDefaults(final boolean useTableDefaults) {
    this.usingTableDefaults = useTableDefaults;
  }

  /**
   * Gets the height of the drop feedback indicator.
   */
  public double getDrawableHeight() {
    return drawableHeight;
  }

  /**
   * Sets the height of the drop feedback indicator.
   */
  public void setDrawableHeight(final double drawableHeight) {
    this.drawableHeight = drawableHeight;
  }

  /**
   * Every realizer lookup goes through TableSupport.unproxiedRealizer, so dragOver and drop
   * resolve the node the same way.
   */
  private static NodeRealizer getRealizer(final Graph2D g, final Node v) {
    return TableSupport.unproxiedRealizer(g, v);
  }
}
