package y.view.tabular;

import java.awt.event.InputEvent;
import java.util.Iterator;
import java.util.WeakHashMap;

import y.base.Node;
import y.view.Graph2D;
import y.view.Graph2DSelectionEvent;
import y.view.Graph2DSelectionListener;
import y.view.HitInfo;
import y.view.Mouse2DEvent;
import y.view.NodeRealizer;
import y.view.Selections;

/**
 * Editor that handles the selection of elements of a table.
 * This class handles the state of selected table elements independent from the
 * handling of node selection.
 * It can be configured to forward table selection events into node selection events
 * to keep the two subsystems in sync.
 * It handles row and column selection separately.<br>
 * The semantic of this selection mode is as follows:<br>
 * <ol>
 * <li>If Modifier key not pressed:<br><blockquote>Clear table selection and graph selection, select new table element</blockquote></li>
 * <li>If Modifier key pressed:<br><blockquote>Toggle new element selection</blockquote></li>
 * <li>If <code>isMixedSelectionEnabled</code> returns false:<br><blockquote>A row or column can only be toggled while no element of the other kind is selected.</blockquote></li>
 * <li>If <code>isUnselectOnTableBorderEnabled</code> returns <code>true</code> a click on the table
 * outside of all rows and columns clears the table selection.</li>
 * <li>If <code>isExtendedSelectionHitEnabled</code> is activated one does not have to aim
 * precisely at a table title (row/column) but can select the table element by hitting a cell.</li>
 * </ol>
 */
public class TableSelectionEditor extends SizeEditorBase
    implements Graph2DSelectionListener{
  /**
   * Selection policy that defines to ignore selections in the {@link y.view.Graph2D}.
   */
  public static final byte IGNORE_NODE_SELECTION = 1;

  /**
   * Selection policy that defines to change the state of a table to selected when
   * a node is selected.
   */
  public static final byte RELATE_TO_NODE_SELECTION = 2;

  /**
   * Set by isValidStartPosition and read by mouse2DEventHappened. At most one of the two is
   * non-null.
   */
  private TableGroupNodeRealizer.Row selectedRow;
  private TableGroupNodeRealizer.Column selectedColumn;
  private byte selectionPolicy;
  private boolean unselectOnTableBorder;
  private boolean mixedSelection;
  private boolean extendedSelectionHit;

  /**
   * Used as a set of graphs this editor already listens to; values are always null. Weak keys do
   * not keep discarded graphs alive.
   */
  private final WeakHashMap listenedGraphs = new WeakHashMap();

  /**
   * Creates a new <code>TableSelectionEditor</code> instance.
   */
  public TableSelectionEditor(){
    super();
    unselectOnTableBorder = true;
    selectionPolicy = IGNORE_NODE_SELECTION;
    extendedSelectionHit = true;
  }

  public boolean isValidStartPosition(final double x, final double y){
    // Reset on every probe so a hit from an earlier position is never reused.
    selectedRow = null; selectedColumn = null;
    if(graphView != null){
      final Node node = getHitNode(
        new HitInfo(graphView, x, y, true)
      );
      if (node != null){
        final Graph2D graph2D = graphView.getGraph2D();
        // Only the table realizer held by the base class is handled. Any other node rejects the
        // start.
        if (graph2D != null && getNodeRealizer(graph2D, node) == tableRealizer){
          final TableGroupNodeRealizer.Row row = tableRealizer.getTable().rowAt(x, y);
          // Rows are tested before columns, so a point hitting both selects the row.
          if (row != null && rowSelectionHit(row, x, y)){
            selectedRow = row;
            return true;
          }
          final TableGroupNodeRealizer.Column column = tableRealizer.getTable().columnAt(x, y);
          if (column != null && columnSelectionHit(column, x, y)){
            selectedColumn = column;
            return true;
          }
          // Reached only outside all rows and columns. A point inside a row or column that fails
          // its hit test returns false.
          if (row == null && column == null){
            if (isSelectionEmpty()){
              // With no row or column selected, a click starts only if the table node is not yet
              // selected, and it selects the table. Otherwise it starts only when border clicks
              // may clear the selection.
              return !tableRealizer.isSelected();
            } else{
              return isUnselectOnTableBorderEnabled();
            }
          }
        }
      }
    }
    return false;
  }

  private boolean isSelectionEmpty(){
    return tableRealizer.getTable().selectedColumns().isEmpty() && tableRealizer.getTable().selectedRows().isEmpty();
  }

  /**
   * Returns <code>true</code> if the given <code>TableGroupNodeRealizer.Column</code>
   * has hit the given point. Subclasses may override this method to customize hit rules.
   */
  protected boolean columnSelectionHit(final TableGroupNodeRealizer.Column column,
                                       final double x, final double y){
    return isColumnHit(column, x, y, isExtendedSelectionHitEnabled());
  }

  /**
   * Returns <code>true</code> if the given <code>TableGroupNodeRealizer.Row</code>
   * has hit the given point. Subclasses may override this method to customize hit rules.
   */
  protected boolean rowSelectionHit(final TableGroupNodeRealizer.Row row, final double x, final double y){
    return isRowHit(row, x, y, isExtendedSelectionHitEnabled());
  }

  /**
   * Query method that returns modifier state.
   *
   * @param e the <code>Mouse2DEvent</code> to consider for modifier state.
   * @return true when the selection modifier is pressed.
   */
  protected boolean isSelectionModifierPressed(final Mouse2DEvent e){
    // Only Shift counts as the selection modifier.
    return (e.getModifiers() & InputEvent.SHIFT_DOWN_MASK) != 0;
  }

  public void onGraph2DSelectionEvent(final Graph2DSelectionEvent e){
    final Object subject = e.getSubject();
    // Under the related policy, unselecting a table node clears its rows and columns. Events for
    // nodes that stay selected are ignored.
    if (e.isNodeSelection() && isRelatedToNodeSelection()){
      final NodeRealizer realizer = getNodeRealizer(e.getGraph2D(), (Node)subject);
      if (realizer instanceof TableGroupNodeRealizer
           && !realizer.isSelected()){
             clearTableSelection((TableGroupNodeRealizer)realizer);
      }
    }
  }

  /**
   * Returns the {@link #setSelectionPolicy(byte) selection policy}.
   */
  public byte getSelectionPolicy(){
    return selectionPolicy;
  }

  /**
   * Specifies the selection policy of the table editor.
   * @param policy either one of {@link #IGNORE_NODE_SELECTION IGNORE_NODE_SELECTION} or
   *                {@link #RELATE_TO_NODE_SELECTION RELATE_TO_NODE_SELECTION}.
   */
  public void setSelectionPolicy(final byte policy){
    switch(policy) {
      case IGNORE_NODE_SELECTION:
      case RELATE_TO_NODE_SELECTION:
        selectionPolicy = policy;
        return;

    }
    // Any other byte is rejected and the current policy stays unchanged.
    throw new IllegalArgumentException();
  }

  /**
   * Returns whether the table gets unselected when a mouse click happens
   * outside of all table elements.
   */
  public boolean isUnselectOnTableBorderEnabled(){
    return unselectOnTableBorder;
  }

  /**
   * Specifies whether the table gets unselected when a mouse click happens
   * outside of all table elements.
   */
  public void setUnselectOnTableBorderEnabled(final boolean unselectOnTableBorder){
    this.unselectOnTableBorder = unselectOnTableBorder;
  }

  /**
   * Returns whether rows and columns can be selected at the same time.
   */
  public boolean isMixedSelectionEnabled(){
    return mixedSelection;
  }

  /**
   * Specifies whether rows and columns can be selected at the same time.
   */
  public void setMixedSelectionEnabled(final boolean mixed){
    this.mixedSelection = mixed;
  }

  /**
   * Returns whether a table element can also be selected by hitting one of its
   * cells instead of its title.
   */
  public boolean isExtendedSelectionHitEnabled(){
    return extendedSelectionHit;
  }

  /**
   * Specifies whether a table element can also be selected by hitting one of its
   * cells instead of its title.
   */
  public void setExtendedSelectionHitEnabled(final boolean extendedHit){
    this.extendedSelectionHit = extendedHit;
  }

  /**
   * Deselection goes through setColumnSelectionState and setRowSelectionState, so overrides see
   * every element being cleared.
   */
  private void clearTableSelection(final TableGroupNodeRealizer realizer){
    for(Iterator it = realizer.getTable().selectedColumns().iterator(); it.hasNext();){
      setColumnSelectionState((TableGroupNodeRealizer.Column)it.next(), false);
    } // end of for (Iterator it = selectedColumns(); it.hasNext();)

    for(Iterator it = realizer.getTable().selectedRows().iterator(); it.hasNext();){
      setRowSelectionState((TableGroupNodeRealizer.Row)it.next(), false);
    } // end of for (Iterator it = selectedRows(); it.hasNext();)
  }

  public boolean startsEditing(final Mouse2DEvent e){
    return isValidEditStart(e);
  }

  private boolean isValidEditStart(final Mouse2DEvent e){
    return isStartEvent(e)
            && isValidStartPosition(e.getX(), e.getY());
  }

  public void mouse2DEventHappened(final Mouse2DEvent e){
    // This re-runs isValidStartPosition, so selectedRow and selectedColumn reflect this event's
    // coordinates.
    if(isValidEditStart(e)){
      final Graph2D graph2D = graphView.getGraph2D();
      if (tableRealizer != null){
        // register once per graph to clear table selections when nodes get unselected
        if (isRelatedToNodeSelection() && !listenedGraphs.containsKey(graph2D)){
          graph2D.addGraph2DSelectionListener(this);
          listenedGraphs.put(graph2D, null);
        }
        if (selectedRow != null){
          rowEventHappened(graph2D, selectedRow, isSelectionModifierPressed(e));
        } else if (selectedColumn != null){
          columnEventHappened(graph2D, selectedColumn, isSelectionModifierPressed(e));
        } else{
          tableEventHappened(graph2D, tableRealizer.getTable(), isSelectionModifierPressed(e));
        }
      }
      graph2D.updateViews();
    }
    // Called for every event, so the editor never stays active beyond a single event.
    stopEditing();
  }

  /**
   * Template method that is called to handle a table column event (clicking).
   * @param g the graph that the event belongs to.
   * @param c the accessed column.
   * @param append whether a click with a pressed modifier was used to append to
   * the selection of the table.
   */
  protected void columnEventHappened(final Graph2D g,
                                  final TableGroupNodeRealizer.Column c,
                                  final boolean append){
    handleSelectionTarget(g, new ColumnSelectionTarget(c), append);
  }

  /**
   * Template method that is called to handle a table row event.
   *
   * @param g the graph that the event belongs to.
   * @param r the accessed row.
   * @param append whether a click with a pressed modifier was used to append
   * to the selection of the table.
   */
  protected void rowEventHappened(final Graph2D g,
                              final TableGroupNodeRealizer.Row r,
                              final boolean append){
    handleSelectionTarget(g, new RowSelectionTarget(r), append);
  }

  /**
   * Without the modifier, the table and graph selections are cleared and the target is selected.
   * With it, the target toggles. If mixed selection is off, it toggles only while nothing on the
   * other axis is selected.
   */
  private void handleSelectionTarget(final Graph2D g, final SelectionTarget target, final boolean append){
    final TableGroupNodeRealizer realizer = target.getTableRealizer();
    if (append){
      if (isMixedSelectionEnabled() || target.isCrossAxisEmpty()){
        target.setSelected(!target.isSelected());
      }
    } else{
      clearTableSelection(realizer);
      g.unselectAll();
      // The target is selected after unselectAll. If that call reports the table node as
      // unselected, onGraph2DSelectionEvent clears the table first and the new target survives.
      target.setSelected(true);
    }
    // Under the related policy, any row or column click leaves the table node selected.
    if (isRelatedToNodeSelection() && !realizer.isSelected()){
      setRealizerSelectionState(realizer, true);
    }
  }

  private boolean isRelatedToNodeSelection(){
    return RELATE_TO_NODE_SELECTION == getSelectionPolicy();
  }

  /**
   * Template method that is called to handle a table event e.g. clicking on an
   * unhit part of the table's surface (delegate behaviour).
   */
  protected void tableEventHappened(final Graph2D g,
                                 final TableGroupNodeRealizer.Table t,
                                 final boolean append){
    // With an empty table selection, a plain click clears the graph selection and selects the
    // table node. A modified click adds the node only when canStartTableSelection allows it. With
    // a non-empty selection, a border click only clears it, and only if enabled.
    if (isSelectionEmpty()){
      if (append){
        if (!canStartTableSelection(g)){
          return;
        }
        setRealizerSelectionState(t.getRealizer(), true);
        return;
      } else{
        g.unselectAll();
        setRealizerSelectionState(t.getRealizer(), true);
        return;
      }
    }
    if (isUnselectOnTableBorderEnabled()){
      clearTableSelection(t.getRealizer());
    }
  }

  private boolean canStartTableSelection(final Graph2D g){
    // True when the graph selection is empty or already holds nodes or bends. Otherwise the table
    // node is not added.
    return g.isSelectionEmpty() || g.selectedNodes().ok() || g.selectedBends().ok();
  }

  /**
   * Template method for subclasses that customize the
   * selection semantics of whole tables.
   * This default implementation selects the node in the graph if sensible.
   */
  protected void setRealizerSelectionState(final TableGroupNodeRealizer r,
                                           final boolean selected){
    if (selected){
      final Node node = r.getNode();
      // A realizer without a node only has its own flag set.
      if (node == null){
        r.setSelected(true);
        return;
      } else{
        // The cast requires the node's graph to be a Graph2D. Self-loop bends are selected
        // together with the node.
        Selections.selectNodeAndSelfLoopBends((Graph2D)node.getGraph(), node);
        return;
      }
    }
    r.setSelected(false);
  }

  /**
   * Template method for subclasses that customize the
   * selection semantics of column elements.
   */
  protected void setColumnSelectionState(final TableGroupNodeRealizer.Column column,
                                         final boolean selection){
    column.setSelected(selection);
  }

  /**
   * Template method for subclasses that customize the
   * selection semantics of row elements.
   */
  protected void setRowSelectionState(final TableGroupNodeRealizer.Row row,
                                      final boolean selection){
    row.setSelected(selection);
  }

  private static interface SelectionTarget{
    boolean isSelected();

    void setSelected(boolean selection);

    boolean isCrossAxisEmpty();

    TableGroupNodeRealizer getTableRealizer();
  }

  private final class RowSelectionTarget implements SelectionTarget{
    private final TableGroupNodeRealizer.Row row;

    RowSelectionTarget(final TableGroupNodeRealizer.Row row){
      this.row = row;
    }

    public boolean isSelected(){
      return row.isSelected();
    }

    public void setSelected(final boolean selection){
      setRowSelectionState(row, selection);
    }

    /**
     * For a row, the other axis is the columns of the editor's current table.
     */
    public boolean isCrossAxisEmpty(){
      return tableRealizer.getTable().selectedColumns().isEmpty();
    }

    public TableGroupNodeRealizer getTableRealizer(){
      // Climbs through nested rows to the top-level container. The result is null if that
      // container is not a Table.
      TableGroupNodeRealizer.RowContainer p = row.getParent();
      while(p instanceof TableGroupNodeRealizer.Row){
        p = ((TableGroupNodeRealizer.Row)p).getParent();
      }
      if(p instanceof TableGroupNodeRealizer.Table){
        return ((TableGroupNodeRealizer.Table)p).getRealizer();
      }
      return null;
    }
  }

  private final class ColumnSelectionTarget implements SelectionTarget{
    private final TableGroupNodeRealizer.Column column;

    ColumnSelectionTarget(final TableGroupNodeRealizer.Column c){
      this.column = c;
    }

    public boolean isSelected(){
      return column.isSelected();
    }

    public void setSelected(final boolean selection){
      setColumnSelectionState(column, selection);
    }

    public boolean isCrossAxisEmpty(){
      return tableRealizer.getTable().selectedRows().isEmpty();
    }

    public TableGroupNodeRealizer getTableRealizer(){
      TableGroupNodeRealizer.ColumnContainer p = column.getParent();
      while(p instanceof TableGroupNodeRealizer.Column){
        p = ((TableGroupNodeRealizer.Column)p).getParent();
      }
      if(p instanceof TableGroupNodeRealizer.Table){
        return ((TableGroupNodeRealizer.Table)p).getRealizer();
      }
      return null;
    }
  }
}
