package y.view;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * An interaction mode of a Graph2DView. Added to a view, it receives the mouse events of the view's canvas
 * and hands them on as {@link Mouse2DEvent}s in world coordinates.
 */
public abstract class ViewMode implements MouseListener, MouseMotionListener {
  /** The view this mode is added to. */
  protected Graph2DView view;

  /** Creates a mode not yet added to a view. */
  protected ViewMode() {
  }

  void setView(Graph2DView view) {
    this.view = view;
  }

  /** Handles a mouse event in world coordinates. */
  protected abstract void mouse2DEventHappened(Mouse2DEvent e);

  private void forward(MouseEvent e) {
    mouse2DEventHappened(new Mouse2DEvent(e.getSource(), e.getID(), e.getModifiersEx(),
        view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()), e.getButton(), e.getClickCount()));
  }

  /** Forwards the event. */
  public void mouseClicked(MouseEvent e) {
    forward(e);
  }

  /** Forwards the event. */
  public void mousePressed(MouseEvent e) {
    forward(e);
  }

  /** Forwards the event. */
  public void mouseReleased(MouseEvent e) {
    forward(e);
  }

  /** Forwards the event. */
  public void mouseEntered(MouseEvent e) {
    forward(e);
  }

  /** Forwards the event. */
  public void mouseExited(MouseEvent e) {
    forward(e);
  }

  /** Forwards the event. */
  public void mouseDragged(MouseEvent e) {
    forward(e);
  }

  /** Forwards the event. */
  public void mouseMoved(MouseEvent e) {
    forward(e);
  }
}
