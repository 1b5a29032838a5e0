package y.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A Swing component that shows a Graph2D. World coordinates map to view coordinates by the zoom factor and
 * the view point (the world point at the view's upper-left corner). The canvas paints the background,
 * the graph through its realizers and then the drawables; view modes get its
 * mouse events.
 */
public class Graph2DView extends JPanel {
  private final Graph2D graph;
  private final JComponent canvas;
  /**
   * Must not be zero: the world conversions and getVisibleRect divide by it.
   */
  private double zoom = 1;
  private double viewX;
  private double viewY;
  private final List drawables = new ArrayList();
  private final Graph2DRenderer graphRenderer = new DefaultGraph2DRenderer();
  /**
   * Fills with the panel's background colour, which the constructor sets to white.
   */
  private final BackgroundRenderer backgroundRenderer = new BackgroundRenderer() {
    public void paint(Graphics2D g, int x, int y, int w, int h) {
      g.setColor(getBackground());
      g.fillRect(x, y, w, h);
    }
  };

  /** Creates a view of a new empty graph. */
  public Graph2DView() {
    this(new Graph2D());
  }

  /** Creates a view of the graph. */
  public Graph2DView(Graph2D graph) {
    super(new BorderLayout());
    this.graph = graph;
    canvas = new JComponent() {
      protected void paintComponent(Graphics g) {
        paintCanvas((Graphics2D) g);
      }
    };
    // There is no layout manager, so the label editor keeps the bounds that
    // openLabelEditorCentered gives it.
    canvas.setLayout(null);
    add(canvas, BorderLayout.CENTER);
    setBackground(Color.white);
    setPreferredSize(new Dimension(500, 400));
    // Registering here lets updateViews reach the view before it is shown. addNotify registers it
    // again after removeNotify has removed it.
    graph.registerView(this);
  }

  /** Registers this view with its graph again when it is shown. */
  public void addNotify() {
    super.addNotify();
    graph.registerView(this);
  }

  /** Unregisters this view from its graph when its window is closed or it is removed. */
  public void removeNotify() {
    // The view is unregistered so the graph no longer repaints or holds a removed view.
    graph.unregisterView(this);
    super.removeNotify();
  }

  /** Returns the graph shown. */
  public Graph2D getGraph2D() {
    return graph;
  }

  /** Returns the component that paints the graph and gets the mouse events. */
  public JComponent getCanvasComponent() {
    return canvas;
  }

  /** Returns the zoom factor. */
  public double getZoom() {
    return zoom;
  }

  /** Sets the zoom factor, keeping the view point. */
  public void setZoom(double zoom) {
    this.zoom = zoom;
    updateView();
  }

  /** Returns the world point shown at the view's upper-left corner. */
  public Point2D getViewPoint2D() {
    return new Point2D.Double(viewX, viewY);
  }

  /** Sets the world point shown at the view's upper-left corner. */
  public void setViewPoint2D(double x, double y) {
    viewX = x;
    viewY = y;
    updateView();
  }

  /** Converts a view x-coordinate to world coordinates. */
  public double toWorldCoordX(int x) {
    // For example, zoom 2 and viewX 100 turn view x 50 into world x 125. toViewCoordX maps 125
    // back to (125 - 100) * 2 = 50.
    return x / zoom + viewX;
  }

  /** Converts a view y-coordinate to world coordinates. */
  public double toWorldCoordY(int y) {
    return y / zoom + viewY;
  }

  /** Converts a world x-coordinate to view coordinates. */
  public int toViewCoordX(double x) {
    // Floor rather than a cast, so negative values round down: -0.5 becomes -1, not 0.
    return (int) Math.floor((x - viewX) * zoom);
  }

  /** Converts a world y-coordinate to view coordinates. */
  public int toViewCoordY(double y) {
    return (int) Math.floor((y - viewY) * zoom);
  }

  /** Returns the visible area in world coordinates. */
  public Rectangle getVisibleRect() {
    // The size is rounded up, so a partly visible world unit still counts as visible.
    return new Rectangle((int) Math.floor(viewX), (int) Math.floor(viewY), (int) Math.ceil(getWidth() / zoom),
        (int) Math.ceil(getHeight() / zoom));
  }

  /** Adds a drawable painted above the graph. */
  public void addDrawable(Drawable d) {
    drawables.add(d);
  }

  /** Removes a drawable added by {@link #addDrawable(Drawable)}. */
  public void removeDrawable(Drawable d) {
    drawables.remove(d);
  }

  /** Returns the renderer of the background. */
  public BackgroundRenderer getBackgroundRenderer() {
    return backgroundRenderer;
  }

  /** Returns the renderer of the graph. */
  public Graph2DRenderer getGraph2DRenderer() {
    return graphRenderer;
  }

  /** Adds a view mode: it gets the canvas' mouse events. */
  public void addViewMode(ViewMode mode) {
    mode.setView(this);
    canvas.addMouseListener(mode);
    canvas.addMouseMotionListener(mode);
  }

  /** Sets the mouse cursor over the canvas. */
  public void setViewCursor(Cursor cursor) {
    canvas.setCursor(cursor);
  }

  /** Repaints the whole view. */
  public void updateView() {
    canvas.repaint();
  }

  /** Repaints the part of the view that shows the given world area. */
  public void updateView(Rectangle2D r) {
    int x = toViewCoordX(r.getX());
    int y = toViewCoordY(r.getY());
    // Adds 2 pixels on each side plus the pixel at the rounded-down far end. For example, view x
    // from 10 to 20 repaints pixels 8 to 22.
    canvas.repaint(x - 2, y - 2, toViewCoordX(r.getMaxX()) - x + 5, toViewCoordY(r.getMaxY()) - y + 5);
  }

  /** Paints the background drawables: this view has none. */
  void paintBackgroundDrawables(Graphics2D g) {
  }

  /** Paints the drawables added by {@link #addDrawable(Drawable)}. */
  void paintForegroundDrawables(Graphics2D g) {
    for (int i = 0; i < drawables.size(); i++) {
      ((Drawable) drawables.get(i)).paint(g);
    }
  }

  private void paintCanvas(Graphics2D g) {
    // Works on a copy, so the scaling, translation and hint do not reach the Graphics that Swing
    // passed in. The copy is disposed at the end.
    Graphics2D g2 = (Graphics2D) g.create();
    GraphicsContext ctx = new GraphicsContext();
    ctx.setGraph2DView(this);
    // Taken before the zoom and scroll are applied, so it maps view coordinates to device
    // coordinates.
    ctx.setViewTransform(g2.getTransform());
    g2.setRenderingHint(YRenderingHints.GRAPHICS_CONTEXT_KEY, ctx);
    // Scale first, then translate: world x maps to (x - viewX) * zoom, the same as toViewCoordX.
    g2.scale(zoom, zoom);
    g2.translate(-viewX, -viewY);
    // The clip is now in world coordinates, so the background fills only the area being repainted.
    Rectangle clip = g2.getClipBounds();
    // Order matters: the background comes first, then the graph, then the drawables, each painting
    // over the previous.
    backgroundRenderer.paint(g2, clip.x, clip.y, clip.width, clip.height);
    graphRenderer.paint(g2, graph);
    paintForegroundDrawables(g2);
    g2.dispose();
  }

  /**
   * Opens a text editor for the label, centred at the world point (x, y). Enter (single line) or leaving the
   * editor sets the text, repaints the views and tells the listener (if any); Escape cancels.
   */
  public void openLabelEditorCentered(YLabel label, double x, double y, PropertyChangeListener listener,
                                      boolean singleLine) {
    JTextComponent editor = singleLine ? (JTextComponent) new JTextField(label.getText())
        : new JTextArea(label.getText());
    // The font is scaled by the zoom, so the editor text matches the size of the label on screen.
    editor.setFont(label.getFont().deriveFont((float) (label.getFont().getSize2D() * zoom)));
    Dimension d = editor.getPreferredSize();
    // The editor is at least 60 pixels wide.
    int w = Math.max(d.width + 20, 60);
    editor.setBounds(toViewCoordX(x) - w / 2, toViewCoordY(y) - d.height / 2, w, d.height);
    LabelEditor handler = new LabelEditor(label, editor, listener);
    editor.addFocusListener(handler);
    editor.addKeyListener(handler);
    if (singleLine) {
      ((JTextField) editor).addActionListener(handler);
    }
    canvas.add(editor);
    // All text is selected, so typing replaces the old text.
    editor.selectAll();
    editor.requestFocusInWindow();
    canvas.repaint();
  }

  /** Commits or cancels an open label editor. */
  private class LabelEditor extends KeyAdapter implements ActionListener, FocusListener {
    private final YLabel label;
    private final JTextComponent editor;
    private final PropertyChangeListener listener;
    /**
     * Removing the editor after Enter or Escape can make it lose focus, which calls close again.
     * This flag makes that second call do nothing, so Escape stays a cancel and the listener is
     * told once.
     */
    private boolean closed;

    LabelEditor(YLabel label, JTextComponent editor, PropertyChangeListener listener) {
      this.label = label;
      this.editor = editor;
      this.listener = listener;
    }

    public void actionPerformed(ActionEvent e) {
      close(true);
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
      close(true);
    }

    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        close(false);
      }
    }

    private void close(boolean commit) {
      if (closed) {
        return;
      }
      closed = true;
      canvas.remove(editor);
      canvas.repaint();
      if (commit) {
        // The old text is kept for the change event.
        String old = label.getText();
        label.setText(editor.getText());
        // Repaints every view of the graph, not only this one.
        graph.updateViews();
        if (listener != null) {
          listener.propertyChange(new PropertyChangeEvent(label, "text", old, label.getText()));
        }
      }
    }
  }
}
