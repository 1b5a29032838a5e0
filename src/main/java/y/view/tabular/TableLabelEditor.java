package y.view.tabular;

import java.util.Collection;

import y.base.Node;
import y.base.NodeList;
import y.geom.YPoint;
import y.view.Graph2D;
import y.view.HitInfo;
import y.view.Mouse2DEvent;
import y.view.NodeLabel;
import y.view.NodeRealizer;

/**
 * Allows editing of labels of <code>TableGroupNodeRealizer</code> instances.
 */
public class TableLabelEditor extends TableEditorBase
{
   private boolean labelCreationEnabled = true;
   private boolean extendedLabelHitEnabled = true;
   private int labelIndex = -1;
   private TableGroupNodeRealizer.Row hitRow;
   private TableGroupNodeRealizer.Column hitColumn;


    /**
     * Determines if the given editor location allows the start of a label
     * editing operation.
     * This implementation returns <code>true</code>, if the given location
     * hits a label of the configured table realizer or the label of one of
     * its rows or columns, <code>false</code> otherwise.
     * The hit label, row, or column is remembered for a subsequent
     * editing operation.
     */
    public boolean isValidStartPosition(double x, double y)
    {
        int flag = TableGroupNodeRealizer.z;
        // The remembered hits are cleared first so that a miss never leaves state from an earlier
        // test for mouse2DEventHappened.
        labelIndex = -1;
        hitRow = null;
        hitColumn = null;

        boolean valid = false;
        if (editorView != null) {
            HitInfo hi = new HitInfo(editorView, x, y, true);
            Node n = findHitNode(hi);

            if (n != null) {
                Graph2D graph = editorView.getGraph2D();
                // Only hits on the node whose unproxied realizer is the configured editorRealizer
                // can start editing.
                if (graph != null && unproxiedRealizer(graph, n) == editorRealizer) {
                    if (hi.hasHitNodeLabels()) {
                        NodeLabel nl = hi.getHitNodeLabel();
                        final int labelCount = editorRealizer.labelCount();
                        for (int i = 0; i < labelCount; ++i) {
                            if (flag != 0) break;
                            if (editorRealizer.getLabel(i) == nl) {
                                // The index is kept rather than the label, so the same position
                                // can be looked up on the graph's realizer after the backup.
                                labelIndex = i;
                                valid = true;
                                break;
                            }
                        }
                    }

                    // Rows are tested before columns, so a location inside both a row label and a
                    // column label selects the row.
                    if (!valid) {
                        TableGroupNodeRealizer.Row row = editorRealizer.getTable().rowAt(x, y);
                        if (row != null && rowLabelHit(row, x, y)) {
                            hitRow = row;
                            valid = true;
                        } else {
                            TableGroupNodeRealizer.Column column = editorRealizer.getTable().columnAt(x, y);
                            if (column != null && columnLabelHit(column, x, y)) {
                                hitColumn = column;
                                valid = true;
                            }
                        }
                    }
                }
            }
        }

        return valid;
    }

    /**
     * Returns <code>true</code>, if the given location is near the given column
     * label.
     */
    protected boolean columnLabelHit(
            final TableGroupNodeRealizer.Column column,
            final double x,
            final double y) {
        return isColumnLabelHit(column, x, y, isExtendedLabelHitEnabled());
    }


    /**
     * Returns <code>true</code>, if the given location is near the given row
     * label.
     */
    protected boolean rowLabelHit(
            final TableGroupNodeRealizer.Row row,
            final double x,
            final double y) {
        return isRowLabelHit(row, x, y, isExtendedLabelHitEnabled());
    }

    /**
     * Returns the first label of <code>row</code> if any exists.
     * Otherwise returns <code>null</code> or creates a new label
     * for the given row and returns it. Which action gets performed
     * depends on the value of {@link #isLabelCreationEnabled()}.
     */
    protected NodeLabel getLabel(final TableGroupNodeRealizer.Row row) {
        final Collection labels = TableGroupNodeRealizer.RowNodeLabelModel.findLabels(row);
        // With no label and creation disabled this returns null, and openLabelEditor then opens
        // nothing.
        return labels.isEmpty()
                ? (isLabelCreationEnabled() ? createLabel(row) : null)
                : (NodeLabel) labels.iterator().next();
   }


    /**
     * Returns the first label of <code>column</code> if any exists.
     * Otherwise returns <code>null</code> or creates a new label
     * for the given column and returns it. Which action gets performed
     * depends on the value of {@link #isLabelCreationEnabled()}.
     */
    protected NodeLabel getLabel(final TableGroupNodeRealizer.Column column) {
        final Collection labels = TableGroupNodeRealizer.ColumnNodeLabelModel.findLabels(column);
        return labels.isEmpty()
                ? (isLabelCreationEnabled() ? createLabel(column) : null)
                : (NodeLabel) labels.iterator().next();
    }

    /**
     * Creates, adds, and returns a new label for the given
     * row. This method does not check if the label already exists.
     */
    protected NodeLabel createLabel(final TableGroupNodeRealizer.Row row) {
        // Each call adds another label, so callers must check for an existing one first, as
        // getLabel does.
        final TableGroupNodeRealizer tgnr = TableGroupNodeRealizer.findRowRealizer(row);
        final NodeLabel label = tgnr.createNodeLabel();
        tgnr.configureRowLabel(label, row, true, 0.0);
        tgnr.addLabel(label);
        return label;
    }

    /**
     * Creates, adds, and returns a new label for the given
     * column. This method does not check if the label already exists.
     */
    protected NodeLabel createLabel(final TableGroupNodeRealizer.Column column) {
        final TableGroupNodeRealizer tgnr = TableGroupNodeRealizer.findColumnRealizer(column);
        final NodeLabel label = tgnr.createNodeLabel();
        tgnr.configureColumnLabel(label, column, true, 0.0);
        tgnr.addLabel(label);
        return label;
    }


    /**
     * Returns <code>true</code>, if new labels should be created if necessary.
     * The default implementation returns <code>true</code>.
     * Callers can change this setting via {@link #setLabelCreationEnabled(boolean)}.
     */
    public boolean isLabelCreationEnabled() {
        return labelCreationEnabled;
    }

    /**
     * Specifies if new labels should be created if necessary.
     */
    public void setLabelCreationEnabled(final boolean labelCreationEnabled) {
        this.labelCreationEnabled = labelCreationEnabled;
    }

    /**
     * Returns <code>true</code>, if extended hit testing is used for
     * row and column labels.
     * The default implementation returns <code>true</code>.
     * Callers can change this setting via {@link #setExtendedLabelHitEnabled(boolean)}.
     */
    public boolean isExtendedLabelHitEnabled() {
        return extendedLabelHitEnabled;
    }

    /**
     * Specifies if extended hit testing is used for row and column labels.
     */
    public void setExtendedLabelHitEnabled(final boolean extendedLabelHitEnabled) {
        this.extendedLabelHitEnabled = extendedLabelHitEnabled;
    }

    public boolean startsEditing(final Mouse2DEvent e) {
        return canStartEditing(e);
    }
  
   private boolean canStartEditing(Mouse2DEvent e) {
       // isDoubleClick is checked first, so the remembered hits are recomputed only for double
       // clicks.
       return isDoubleClick(e) && isValidStartPosition(
           e.getX(),
           e.getY());
   }

   /**
    * Tests for hits and initiates label editing operations.
    */
   public void mouse2DEventHappened(final Mouse2DEvent e)
   {
      int flag = TableGroupNodeRealizer.z;
       // This repeats the hit test from startsEditing, so labelIndex, hitRow and hitColumn reflect
       // this event's location.
       if (canStartEditing(e)) {
           final Node node = editorRealizer.getNode();
           final Graph2D g = editorView.getGraph2D();
           
           // The finally block always pairs this pre event with firePostEvent, even if opening an
           // editor throws.
           g.firePreEvent();
           try {
               editing: {
                   // Backing up the realizers can leave the graph holding a different realizer
                   // than editorRealizer, so the node's realizer is looked up only after this call
                   // and compared by identity.
                   g.backupRealizers(new NodeList(node).nodes());
                   // /////////////////////////////////////
                   // EditMode must now use realizers of 
                   // the graph, not the original
                   final NodeRealizer nr = unproxiedRealizer(g, node);
                   if (nr == editorRealizer) {
                       // isValidStartPosition sets at most one of labelIndex, hitRow and
                       // hitColumn, so at most one of these branches has a hit to open.
                       if (labelIndex > -1) {
                           openLabelEditor(editorRealizer.getLabel(labelIndex));
                           if (flag == 0) break editing;
                       }
                       if (hitRow != null) {
                           openRowLabelEditor(hitRow);
                           if (flag == 0) break editing;
                       }
                       if (hitColumn == null) break editing;
                       openColumnLabelEditor(hitColumn);
                       if (flag == 0) break editing;
                   }
                   // When the graph's realizer is another TableGroupNodeRealizer, the remembered
                   // row and column still belong to editorRealizer and are mapped onto it through
                   // TableSupport; the label index is reused because it is positional.
                   if (nr instanceof TableGroupNodeRealizer) {
                       if (labelIndex > -1) {
                           openLabelEditor(nr.getLabel(labelIndex));
                           if (flag == 0) break editing;
                       }
                       if (hitRow != null) {
                           openRowLabelEditor(TableSupport.findRow(
                                   hitRow, (TableGroupNodeRealizer) nr));
                           if (flag == 0) break editing;
                       }
                       if (hitColumn != null) {
                           openColumnLabelEditor(TableSupport.findColumn(
                                   hitColumn, (TableGroupNodeRealizer) nr));
                       }
                   }
               }
           } finally {
               g.firePostEvent();
           }
       }

       // This runs for every event, including one that just opened a label editor.
       stopEditing();
   }

    private void openRowLabelEditor(final TableGroupNodeRealizer.Row row) {
        openLabelEditor(getLabel(row));
    }

    private void openColumnLabelEditor(final TableGroupNodeRealizer.Column column) {
        openLabelEditor(getLabel(column));
    }

    /**
     * Opens the label editor for the given label at its center location.
     */
    private void openLabelEditor(final NodeLabel label) {
        if (label != null) {
            // The editor is centered on the text box after transformCTW converts it.
            final YPoint p = label.transformCTW(label.getTextBox()).getCenter();
            editorView.openLabelEditorCentered(label, p.x, p.y, null, true);
        }
    }
}
