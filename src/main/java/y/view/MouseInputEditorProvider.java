package y.view;

/**
 * Gives the {@link MouseInputEditor} for a place in a view, if there is one.
 */
public interface MouseInputEditorProvider {
  /** Returns an editor that can start at the world point (x, y) of the view, or null. */
  MouseInputEditor findMouseInputEditor(Graph2DView view, double x, double y, HitInfo hitInfo);
}
