package y.view.tabular;

import java.awt.event.MouseEvent;

import y.base.Node;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.HitInfo;
import y.view.Mouse2DEvent;
import y.view.NodeRealizer;

/**
 * Base of the table editors that start on a press of the left button: binds the view and the table
 * realizer under both names its subclasses use.
 */
abstract class SizeEditorBase extends TableEditorBase {
  /** The view the editor works in. */
  protected Graph2DView view;
  /** The view the editor works in (same as {@link #view}). */
  protected Graph2DView graphView;
  /** The table realizer under the mouse. */
  protected TableGroupNodeRealizer currentRealizer;
  /** The table realizer under the mouse (same as {@link #currentRealizer}). */
  protected TableGroupNodeRealizer tableRealizer;

  void bind(Graph2DView v, TableGroupNodeRealizer r) {
    super.bind(v, r);
    view = v;
    graphView = v;
    currentRealizer = r;
    tableRealizer = r;
  }

  /** Returns the hit node, or the node of the hit node label, or null. */
  protected Node getHitNode(HitInfo hit) {
    return findHitNode(hit);
  }

  /** Returns the node's realizer, the delegate of a proxy realizer. */
  protected NodeRealizer getNodeRealizer(Graph2D graph, Node v) {
    return unproxiedRealizer(graph, v);
  }

  /** Returns the node's realizer, the delegate of a proxy realizer. */
  protected NodeRealizer findRealizer(Graph2D graph, Node v) {
    return unproxiedRealizer(graph, v);
  }

  /** Returns whether the point of the column is in its header (top inset) or, if ext, anywhere in it. */
  protected boolean isColumnHit(TableGroupNodeRealizer.Column column, double x, double y, boolean ext) {
    return ext || y < column.calculateBounds().getY() + column.getInsets().top;
  }

  /** Returns whether the point of the row is in its header (left inset) or, if ext, anywhere in it. */
  protected boolean isRowHit(TableGroupNodeRealizer.Row row, double x, double y, boolean ext) {
    return ext || x < row.calculateBounds().getX() + row.getInsets().left;
  }

  /** Returns whether the event starts an edit: a press of the left button. */
  protected boolean isStartEvent(Mouse2DEvent e) {
    return e.getId() == MouseEvent.MOUSE_PRESSED && isResizeButton(e);
  }

  /** Returns whether the event's button is the left one. */
  protected boolean isResizeButton(Mouse2DEvent e) {
    return e.getButton() == MouseEvent.BUTTON1;
  }
}
