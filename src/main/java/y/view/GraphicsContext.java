package y.view;

import java.awt.geom.AffineTransform;

/**
 * Information about a rendering pass, handed to realizers through the rendering hint
 * {@link YRenderingHints#GRAPHICS_CONTEXT_KEY}: the view, its world-to-device transform and whether it prints.
 */
public class GraphicsContext {
  /**
   * False unless set. The pass in Graph2DView.paintCanvas never sets it.
   */
  private boolean printing;
  private Graph2DView view;
  /**
   * This is the device transform taken before the zoom and view point are applied, not the
   * world-to-view mapping.
   */
  private AffineTransform viewTransform;

  /** Creates a context for painting on screen. */
  public GraphicsContext() {
  }

  /** Returns whether the pass renders for a printer. */
  public boolean isPrinting() {
    return printing;
  }

  /** Sets whether the pass renders for a printer. */
  public void setPrinting(boolean printing) {
    this.printing = printing;
  }

  /** Returns the view being rendered. */
  public Graph2DView getGraph2DView() {
    return view;
  }

  /** Sets the view being rendered. */
  public void setGraph2DView(Graph2DView view) {
    this.view = view;
  }

  /** Returns the transform from view coordinates to device coordinates. */
  public AffineTransform getViewTransform() {
    return viewTransform;
  }

  /** Sets the transform from view coordinates to device coordinates. */
  public void setViewTransform(AffineTransform viewTransform) {
    this.viewTransform = viewTransform;
  }
}
