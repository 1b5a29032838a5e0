package y.view.tabular;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import y.base.Node;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.HitInfo;
import y.view.Mouse2DEvent;
import y.view.MouseInputEditor;
import y.view.MouseInputEditorProvider;
import y.view.NodeLabel;
import y.view.NodeRealizer;

/**
 * Base of the table editors: binds the view and the table realizer under the mouse, and tells the
 * listeners when editing stops.
 */
abstract class TableEditorBase implements MouseInputEditor, MouseInputEditorProvider {
  /** The view the editor works in. */
  Graph2DView editorView;
  /** The (unproxied) realizer of the table under the mouse. */
  TableGroupNodeRealizer editorRealizer;
  private final List listeners = new ArrayList();

  /** Returns whether an edit can start at the world point (x, y) of the bound table. */
  public abstract boolean isValidStartPosition(double x, double y);

  /** Binds the view and the table under the point; returns this editor if it can start there. */
  public MouseInputEditor findMouseInputEditor(Graph2DView view, double x, double y, HitInfo hitInfo) {
    Node v = findHitNode(hitInfo);
    NodeRealizer r = v == null ? null : unproxiedRealizer(view.getGraph2D(), v);
    if (!(r instanceof TableGroupNodeRealizer)) {
      return null;
    }
    bind(view, (TableGroupNodeRealizer) r);
    return isValidStartPosition(x, y) ? this : null;
  }

  void bind(Graph2DView view, TableGroupNodeRealizer r) {
    editorView = view;
    editorRealizer = r;
  }

  /** Returns the hit node, or the node of the hit node label, or null. */
  Node findHitNode(HitInfo hit) {
    return hit.hasHitNodes() ? hit.getHitNode() : hit.hasHitNodeLabels() ? hit.getHitNodeLabel().getNode() : null;
  }

  /** Returns the node's realizer, the delegate of a proxy realizer. */
  NodeRealizer unproxiedRealizer(Graph2D graph, Node v) {
    return TableSupport.unproxiedRealizer(graph, v);
  }

  /** Returns whether the event starts a label edit: a double click with the left button. */
  boolean isDoubleClick(Mouse2DEvent e) {
    return e.getId() == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() >= 2;
  }

  /** Returns whether the point is on a label of the column or, if ext, in its header (top inset). */
  boolean isColumnLabelHit(TableGroupNodeRealizer.Column column, double x, double y, boolean ext) {
    Rectangle2D r = column.calculateBounds();
    return labelAt(TableGroupNodeRealizer.ColumnNodeLabelModel.findLabels(column), x, y)
        || ext && y < r.getY() + column.getInsets().top;
  }

  /** Returns whether the point is on a label of the row or, if ext, in its header (left inset). */
  boolean isRowLabelHit(TableGroupNodeRealizer.Row row, double x, double y, boolean ext) {
    Rectangle2D r = row.calculateBounds();
    return labelAt(TableGroupNodeRealizer.RowNodeLabelModel.findLabels(row), x, y)
        || ext && x < r.getX() + row.getInsets().left;
  }

  private static boolean labelAt(Collection labels, double x, double y) {
    for (Iterator it = labels.iterator(); it.hasNext();) {
      if (((NodeLabel) it.next()).contains(x, y)) {
        return true;
      }
    }
    return false;
  }

  /** Returns no special cursor. */
  public Cursor getCursor(Mouse2DEvent e) {
    return null;
  }

  /** Registers a listener told when editing stops. */
  public void addChangeListener(ChangeListener l) {
    listeners.add(l);
  }

  /** Removes a listener. */
  public void removeChangeListener(ChangeListener l) {
    listeners.remove(l);
  }

  /** Ends editing: tells the listeners. */
  public void stopEditing() {
    Object[] ls = listeners.toArray();
    for (int i = 0; i < ls.length; i++) {
      ((ChangeListener) ls[i]).stateChanged(new ChangeEvent(this));
    }
  }
}
