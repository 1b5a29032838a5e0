package y.view;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import y.base.Node;

/**
 * A view mode that hands the mouse to editors: for each event while no editor is active it asks the
 * {@link MouseInputEditorProvider} of the node under the mouse for an editor; an editor that starts editing
 * on the event gets it and all later events until it stops. While the mouse hovers, the editor's cursor is
 * shown.
 */
public class MouseInputMode extends ViewMode implements ChangeListener {
  private MouseInputEditor editor;

  /** Creates a mode without an active editor. */
  public MouseInputMode() {
  }

  /** Passes the event to the active editor, or starts the editor found at the event's place. */
  protected void mouse2DEventHappened(Mouse2DEvent e) {
    if (editor != null) {
      editor.mouse2DEventHappened(e);
      return;
    }
    MouseInputEditor found = findEditor(e.getX(), e.getY());
    if (e.getId() == MouseEvent.MOUSE_MOVED) {
      Cursor c = found == null ? null : found.getCursor(e);
      view.setViewCursor(c == null ? Cursor.getDefaultCursor() : c);
    } else if (found != null && found.startsEditing(e)) {
      editor = found;
      found.addChangeListener(this);
      found.mouse2DEventHappened(e);
    }
  }

  private MouseInputEditor findEditor(double x, double y) {
    HitInfo hit = new HitInfo(view, x, y, true);
    Node v = hit.hasHitNodes() ? hit.getHitNode()
        : hit.hasHitNodeLabels() ? hit.getHitNodeLabel().getNode() : null;
    MouseInputEditorProvider p = v == null ? null : view.getGraph2D().getRealizer(v).getMouseInputEditorProvider();
    return p == null ? null : p.findMouseInputEditor(view, x, y, hit);
  }

  /** Called by the active editor when it stops editing: the mode lets go of it. */
  public void stateChanged(ChangeEvent e) {
    if (editor != null) {
      editor.removeChangeListener(this);
      editor = null;
    }
  }
}
