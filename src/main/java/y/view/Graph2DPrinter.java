package y.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.HashMap;

/**
 * This class implements a printer for Graph2DViews. When printed,
 * a Graph2DView will be rendered. Be aware that the rendering takes place
 * with a clipping rectangle set to the print area, thus cutting off
 * the parts of nodes and edges that lie outside of the clipping area.
 * See {@link #print(Graphics,PageFormat,int)} and
 * {@link #getPrintArea() getPrintArea()} for details.
 */
public class Graph2DPrinter implements Printable
{
  private Graph2DView view;
  private int  posterRows           = 1;
  private int  posterColumns        = 1;
  private byte clipType             = CLIP_GRAPH;
  private boolean printPosterCoords = false;
  private double scalingFactor      = 1.0d;
  private byte scalingType          = SCALING_AUTO;
  private RenderingHints renderingHints;
  private boolean centerContentsOnPageEnabled = true;
  TitleDrawable titleDrawable;
  FooterDrawable footerDrawable;
  Rectangle2D customClip;

  /**
   * Scaling type: the output is scaled to fill the configured poster pages.
   */
  public static final byte SCALING_AUTO = 0;

  /**
   * Scaling type: the output is scaled by the fixed scaling factor.
   */
  public static final byte SCALING_FIX = 1;

  /**
   * Clip type: the visible rectangle of the view is printed.
   */
  public static final byte CLIP_VIEW = 0;

  /**
   * Clip type: the bounding box of the graph is printed.
   */
  public static final byte CLIP_GRAPH = 1;

  /**
   * Clip type: the custom clipping rectangle is printed.
   */
  public static final byte CLIP_CUSTOM = 2;

  /**
   * Prints contents of supplied view.
   * @param view The view from which the data to print will be taken.
   */
  public Graph2DPrinter(final Graph2DView view)
  {
    this.view = view;
    // A title drawable exists by default, but its text is empty, so it takes no height until text
    // is set.
    titleDrawable = new DefaultTitleDrawable();
    // By default, text metrics use fractional metrics, so the title and footer sizes do not depend
    // on integer glyph rounding.
    renderingHints = new RenderingHints(new HashMap());
    renderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
  }

  /**
   * Sets whether the super-ordinated position of the poster's index on screen should be rendered
   * to the printer's output. This is useful to correctly arrange the poster pages.
   */
  public void setPrintPosterCoords(boolean b)
  {
    printPosterCoords = b;
  }

  /**
   * Returns whether the super-ordinated position of the poster's index on screen should be rendered
   * to the printer's output. This is useful to correctly arrange the poster pages.
   */
  public boolean getPrintPosterCoords() {
    return printPosterCoords;
  }

  /**
   * Defines whether the printer should try to center its output on any poster page
   * even at the cost of breaking the "relative spacing" of the graph.
   * With the "relative spacing" of a poster page properly scaled views of it
   * can be combined to a correct representation of the complete graph.
   * <p>
   *   The default value is <code>true</code> for centering the graphics
   *   on each page.
   * </p>
   */
  public void setCenterContentsOnPageEnabled(final boolean centerAtCost)
  {
    centerContentsOnPageEnabled = centerAtCost;
  }

  /**
   * Is <code>true</code> if the printer tries to center its output on any poster page
   * even at the cost of breaking the "relative spacing" of the graph.
   * With the "relative spacing" of a poster page properly scaled views of it
   * can be combined to a correct representation of the complete graph.
   * <p>
   *   The default value is <code>true</code> for centering the graphics
   *   on each page.
   * </p>
   */
  public boolean isCenterContentsOnPageEnabled()
  {
    return centerContentsOnPageEnabled;
  }

  /**
   * Sets the number of rows that will be used to divide the printable area into
   * individual tiles. Each tile will represent a piece of the output and will
   * be rendered on an extra page.
   * Thus the final number of pages that will be the result of printing the graph
   * is determined by the number of columns and this number of rows,
   * i.e. <code>posterColumns</code> times <code>posterRows</code>.
   * Each page has the size of the printer output area. The data that is
   * represented by each page is calculated as follows:
   * <pre>
   *  pageWidthGraph = (printAreaWidth / getPosterColumns());
   *  pageHeightGraph =(printAreaHeight / getPosterRows());
   * </pre>
   * The printer will scale its output to make each page fit the graphics range
   * that is defined by its size (see above) and its position inside the whole
   * printable area.
   * The default value is <code>1</code>.
   *
   * @see #getPosterRows()
   * @see #setPosterColumns(int)
   */
  public void setPosterRows(int rows)
  {
    this.posterRows = rows;
  }



  /**
   * Sets the number of columns that will be used to divide the printable area into
   * individual tiles. Each tile will represent a piece of the output and will
   * be rendered on an extra page.
   * Thus the final number of pages that will be the result of printing the graph
   * is determined by the number of rows and this number of columns,
   * i.e. <code>posterRows</code> times <code>posterColumns</code>.
   * Each page has the size of the printer output area. The data that is
   * represented by each page is calculated as follows:
   * <pre>
   *  pageWidthGraph = (printAreaWidth / getPosterColumns());
   *  pageHeightGraph =(printAreaHeight / getPosterRows());
   * </pre>
   * The printer will scale its output to make each page fit the graphics range
   * that is defined by its size (see above) and its position inside the whole
   * printable area.
   * The default value is <code>1</code>.
   *
   * @see #getPosterColumns()
   * @see #setPosterRows(int)
   */
  public void setPosterColumns(int columns)
  {
    this.posterColumns = columns;
  }

  /**
   * Determines the number of rows that will be used to divide the printable area into
   * individual tiles. Each tile will represent a piece of the output and will
   * be rendered on an extra page.
   * Thus the final number of pages that will be the result of printing the graph
   * is determined by the number of columns and this number of rows,
   * i.e. <code>posterColumns</code> times <code>posterRows</code>.
   * Each page has the size of the printer output area. The data that is
   * represented by each page is calculated as follows:
   * <pre>
   *  pageWidthGraph = (printAreaWidth / getPosterColumns());
   *  pageHeightGraph =(printAreaHeight / getPosterRows());
   * </pre>
   * The printer will scale its output to make each page fit the graphics range
   * that is defined by its size (see above) and its position inside the whole
   * printable area.
   * The default value is <code>1</code>.
   *
   * @see #getPosterColumns()
   * @see #setPosterRows(int)
   */
  public int getPosterRows()
  {
    return posterRows;
  }

  /**
   * Determines the number of columns that will be used to divide the printable area into
   * individual tiles. Each tile will represent a piece of the output and will
   * be rendered on an extra page.
   * Thus the final number of pages that will be the result of printing the graph
   * is determined by the number of rows and this number of columns,
   * i.e. <code>posterRows</code> times <code>posterColumns</code>.
   * Each page has the size of the printer output area. The data that is
   * represented by each page is calculated as follows:
   * <pre>
   *  pageWidthGraph = (printAreaWidth / getPosterColumns());
   *  pageHeightGraph =(printAreaHeight / getPosterRows());
   * </pre>
   * The printer will scale its output to make each page fit the graphics range
   * that is defined by its size (see above) and its position inside the whole
   * printable area.
   * The default value is <code>1</code>.
   *
   * @see #getPosterRows()
   * @see #setPosterColumns(int)
   */
  public int getPosterColumns()
  {
    return posterColumns;
  }

  /**
   * Specifies whether the currently visible {@link y.view.Graph2DView#getVisibleRect() bounds of the view},
   * the bounds of the graph or the {@link #setCustomClip(Rectangle2D) custom clip} should be clipped for
   * printing. The first option will cause the printer to visually reproduce the current contents on the
   * screen. The second uses the smallest rectangle containing all graph elements, enlarged by a small margin.
   * The default value is {@link #CLIP_GRAPH}.
   * @see #getClipType
   */
  public void setClipType(byte clipType)
  {
    this.clipType = clipType;
  }

  /**
   * Returns the type of clipping region. See {@link #setClipType} for details.
   */
  public byte getClipType()
  {
    return clipType;
  }

  /**
   * Sets the scaling factor for the output. The default scaling factor is <code>1.0d</code>.
   * The scaling factor is only used for scaling type {@link #SCALING_FIX}.
   * @see #setScalingType
   * @see #getScalingFactor
   * @see #setClipType
   */
  public void setScalingFactor(double scalingFactor)
  {
    this.scalingFactor = scalingFactor;
  }

  /**
   * Returns the scaling factor used for printing the view's contents.
   * @see #setScalingType(byte)
   */
  public double getScalingFactor()
  {
    return scalingFactor;
  }

  /**
   * Specifies the strategy to determine the number of desired poster pages.
   * In mode {@link #SCALING_AUTO} the number of poster pages is {@link #setPosterColumns(int) set}
   * by the user and the print output is scaled to fill that area. In mode {@link #SCALING_FIX} the number
   * of poster pages is determined, such that the view is printed according to a fixed scaling factor.
   * The default value is {@link #SCALING_AUTO}.
   * @see #setScalingType
   */
  public void setScalingType(byte scalingType)
  {
    this.scalingType = scalingType;
  }

  /**
   * Returns the type for determining the scaling factor for the print output.
   */
  public byte getScalingType()
  {
    return scalingType;
  }

  /**
   * Sets the rectangle for clipping that is used if {@link y.view.Graph2DPrinter#setClipType(byte)}
   * has been set to {@link #CLIP_CUSTOM}. With this setting only the area that is defined by this
   * clipping region will be printed.
   * The rectangle is specified in world coordinates.
   */
  public void setCustomClip(Rectangle2D customClip)
  {
    this.customClip = customClip;
  }

  /**
   * Returns the custom clipping rectangle.
   * @see #setCustomClip
   */
  public Rectangle2D getCustomClip()
  {
    return customClip;
  }

  /**
   * Renders the poster page with the given index, if the index is within the range
   * of the poster pages.
   * Note that this implementation will translate the rendered output such that it is
   * centered on the supplied page format. This can be controlled by method
   * {@link #setCenterContentsOnPageEnabled(boolean)}.
   * <p>
   * For scaling type {@link #SCALING_AUTO} the number of poster pages is fixed by the values
   * returned by {@link #getPosterRows()} and {@link #getPosterColumns()} and the graph is scaled
   * according to these values. The scaling factor is not used in this mode.
   * </p><p>
   * For scaling type {@link #SCALING_FIX} the scaling factor determines the size of the
   * graph output and the number of poster pages is derived from it.
   * </p>
   * @param g the graphics on which to draw
   * @param pageFormat the PageFormat describing the size of the page for which
   * the output should be generated
   * @param pageIndex the index of the page for which to get the output
   * @return {@link Printable#PAGE_EXISTS} if the page was rendered,
   * {@link Printable#NO_SUCH_PAGE} if the index is out of range
   *
   * @see #setScalingFactor(double)
   * @see #setPosterRows(int)
   * @see #setPosterColumns(int)
   * @see #setCenterContentsOnPageEnabled(boolean)
   */
  public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException
  {
    // Works on a copy so the transform, clip and hints set here never leak into the caller's
    // graphics. The copy is disposed in the finally block.
    final Graphics2D g2d = (Graphics2D)g.create();
    g2d.addRenderingHints(renderingHints);

    try {
      AffineTransform originalTransform = g2d.getTransform();
      Shape originalClip = g2d.getClip();
      // The clip bounds are intersected with the print area further down, and that needs an
      // existing clip.
      if (originalClip == null) {
        throw new IllegalArgumentException("Graphics.getClip() must be non-null!");
      }

      // some variables used repeatedly
      double pageX = pageFormat.getImageableX();
      double pageY = pageFormat.getImageableY();
      double pageWidth = pageFormat.getImageableWidth();
      double pageHeight = pageFormat.getImageableHeight();
      Rectangle printArea = getPrintArea();
      double graphWidth = printArea.getWidth();
      double graphHeight = printArea.getHeight();
      double clipMinX = printArea.getX();
      double clipMinY = printArea.getY();

      double titleBarHeight = 0d;
      double footerHeight = 0d;
      PrintContext context = new PrintContext();
      if (titleDrawable != null) {
        context.graphics2D = g2d;
        context.currentPageNumber = pageIndex;
        context.pageFormat = pageFormat;
        context.posterColumns = posterColumns;
        context.posterRows = posterRows;
        context.currentColumn = pageIndex % posterColumns;
        context.currentRow = pageIndex / posterColumns;

        titleDrawable.setContext(context);
        titleBarHeight = titleDrawable.getBounds().getHeight();
      }
      if(footerDrawable != null) {
        context.graphics2D = g2d;
        context.currentPageNumber = pageIndex;
        context.pageFormat = pageFormat;
        context.posterColumns = posterColumns;
        context.posterRows = posterRows;
        context.currentColumn = pageIndex % posterColumns;
        context.currentRow = pageIndex / posterColumns;

        footerDrawable.setContext(context);
        footerHeight = footerDrawable.getBounds().getHeight();
      }

      // determine the scale factor and the number of columns/rows
      // the number of columns and the number of rows are determined by the
      // scaling factor when the scaling type is SCALING_FIX
      // respectively, by (posterColumns,posterRows) when the scaling type
      // is SCALING_AUTO
      double scaleX;
      double scaleY;

      // number of columns and rows
      int pagesX;
      int pagesY;

      // page area available for the graph, without title and footer
      // here it's guaranteed that the same scale factor is used for x and y
      // thus the page area will not be stretched
      double pageAreaX = 0;
      double pageAreaY = 0;

      switch (scalingType) {
        case SCALING_FIX:
          // graph size scaled by the scaling factor
          double scaledGraphWidth = graphWidth * scalingFactor;
          double scaledGraphHeight = graphHeight * scalingFactor;

          // determine number of rows and columns from scaling factor
          pagesX = (int)Math.ceil((scaledGraphWidth / pageWidth) - 0.01d);
          // Title and footer height is added once for the whole poster, not per row, because the
          // default drawables place the title only on the first row and the footer only on the
          // last.
          pagesY = (int)Math.ceil(((scaledGraphHeight + titleBarHeight + footerHeight) / pageHeight) - 0.01d);

          scaleX = scaleY = scalingFactor;

          pageAreaX = pagesX * pageWidth;
          pageAreaY = pagesY * pageHeight - titleBarHeight - footerHeight;
          break;

        case SCALING_AUTO:
          pagesX = posterColumns;
          pagesY = posterRows;
          pageAreaX = pagesX * pageWidth;
          pageAreaY = pagesY * pageHeight - titleBarHeight - footerHeight;

          double fittingPageAreaRatio = pageAreaX / pageAreaY;
          double graphRatio = graphWidth / graphHeight;

          // Uses one factor for both axes so the graph is never stretched, limited by the tighter
          // dimension. Example: a page area of 1000x500 (ratio 2) and a graph of 400x400 (ratio 1)
          // give 500 / 400 = 1.25, leaving 500 of the 1000 units in width unused.
          scaleX = scaleY = fittingPageAreaRatio > graphRatio ? pageAreaY / graphHeight : pageAreaX / graphWidth;
          break;

        default:
          throw new RuntimeException("Undefined ScalingType: " + scalingType);
        }
      // The context is updated after scaling because SCALING_FIX can yield a grid other than
      // posterColumns x posterRows. Title and footer share this context object and lay out again
      // when painted, so at paint time they see the real grid.
      context.posterColumns = pagesX;
      context.posterRows = pagesY;
      context.currentColumn = pageIndex % pagesX;
      context.currentRow = pageIndex / pagesX;


      // check if we need to fill another page
      if (pageIndex >= pagesX * pagesY) {
        // we are done
        return Printable.NO_SUCH_PAGE;
      }

      // render onto page
      // determine coordinates of the current page
      int pageColumn = pageIndex % pagesX;
      int pageRow = pageIndex / pagesX;

      double additionalX = 0;
      double additionalY = 0;
      if (centerContentsOnPageEnabled) {
        // calculate a translation that centers the graph on the page
        additionalX = Math.max(0d, (pageAreaX - graphWidth * scaleX)/2);

        additionalY = Math.max(0d, (pageAreaY - graphHeight * scaleY)/2);
      }
      // Order matters in this translation. It starts at the imageable origin and adds the
      // centering offset. It subtracts the scaled print-area origin so the area's top-left lands
      // at that origin, then subtracts whole page sizes to pick this tile, and adds the title
      // height so the graph starts below the title bar. It is applied before scale(), so all of
      // these are page units, not world units.
      g2d.translate(pageX + additionalX - clipMinX * scaleX - pageWidth * pageColumn,
                    pageY + additionalY - clipMinY * scaleY - pageHeight * pageRow + titleBarHeight);
      g2d.scale(scaleX, scaleY);


      // After the transform, the clip bounds are in world coordinates, so they can be intersected
      // with the print area. Anything outside the area is cut off.
      Rectangle pageClip = new Rectangle(printArea);
      Rectangle clip = g2d.getClipBounds().intersection(pageClip);
      g2d.clip(clip);

      // Set Graphics context
      GraphicsContext gctx = createGraphicsContext(view, g2d);

      // A null result means the graphics already carries a context, and that context is kept.
      if (gctx != null) {
        g2d.setRenderingHint(YRenderingHints.GRAPHICS_CONTEXT_KEY, gctx);
      }

      // Painting order is background, background drawables, graph, then foreground drawables, so
      // later layers cover earlier ones.
      view.getBackgroundRenderer().paint(g2d, clip.x, clip.y, clip.width, clip.height);

      view.paintBackgroundDrawables(g2d);

      view.getGraph2DRenderer().paint(g2d, view.getGraph2D());

      view.paintForegroundDrawables(g2d);

      // restore original state
      g2d.setTransform(originalTransform);
      g2d.setClip(originalClip);
      g2d.setColor(Color.black);

      // print poster coordinates onto the page
      if (getPrintPosterCoords()) {
        // The label shows 1-based column and row, placed 15 units inside the imageable origin.
        drawPosterLabel(g2d, "[" + (pageColumn + 1) + ',' + (pageRow + 1) + "]", (int)(pageX + 15), (int)(pageY + 15));
      }
      if (titleDrawable != null) {
        titleDrawable.paint(g2d);
      }
      if (footerDrawable != null) {
        footerDrawable.paint(g2d);
      }
      return Printable.PAGE_EXISTS;
    } finally {
      g2d.dispose();
    }
  }

  /**
   * Return the number of needed pages. This value is only valid if the scaling type is
   * {@link #SCALING_FIX}.
   * @param pageFormat The user supplied page formate.
   * @return number of pages on the X and Y axis respectively inside
   * a Dimension.
   */
  public Dimension getFixedScalingPosterDimension(PageFormat pageFormat)
  {
    Rectangle printArea = getPrintArea();
    double graphWidth = printArea.getWidth();
    double graphHeight = printArea.getHeight();

    // apply the user defined scaling factor
    graphWidth *= scalingFactor;
    graphHeight *= scalingFactor;

    // title and footer take page height as in print
    Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
    g.addRenderingHints(renderingHints);
    PrintContext context = new PrintContext();
    // Column and row stay 0 here. That is enough because only the heights of the drawables are
    // used.
    context.graphics2D = g;
    context.pageFormat = pageFormat;
    if (titleDrawable != null) {
      titleDrawable.setContext(context);
      graphHeight += titleDrawable.getBounds().getHeight();
    }
    if (footerDrawable != null) {
      footerDrawable.setContext(context);
      graphHeight += footerDrawable.getBounds().getHeight();
    }
    g.dispose();

    // Uses the same 0.01 tolerance as print(), so this result matches the page count that
    // SCALING_FIX printing produces.
    int columns = (int)Math.ceil((graphWidth / pageFormat.getImageableWidth()) - 0.01d);
    int rows = (int)Math.ceil((graphHeight / pageFormat.getImageableHeight()) - 0.01d);
    return new Dimension(columns, rows);
  }

  /**
   * Returns the print area in world coordinates. Any clip type other than CLIP_VIEW and
   * CLIP_CUSTOM falls through to the graph bounds.
   */
  Rectangle getPrintArea()
  {
    Rectangle r = null;
    switch (getClipType()) {
      case CLIP_VIEW:
        r = view.getVisibleRect();
        break;

      case CLIP_CUSTOM:
        if (customClip == null) {
          throw new IllegalArgumentException("custom clip not set");
        }
        // getBounds() rounds the custom rectangle outward to whole units.
        r = customClip.getBounds();
        break;

      default:
        r = view.getGraph2D().getBoundingBox();
        // Adds a 2-unit margin on every side. Example: (10,10,100,50) becomes (8,8,104,54).
        r.setFrame(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
    }
    return r;
  }

  /**
   * Renders the poster label.
   */
  private void drawPosterLabel(Graphics2D g, String label, int x, int y) {
    TextLayout textLayout = new TextLayout(label, g.getFont(), g.getFontRenderContext());
    g.setColor(Color.white);
    Rectangle2D r = textLayout.getBounds();
    // TextLayout bounds are relative to the baseline origin, so the label position is added. The
    // 2-unit padding gives the white backing a margin around the text.
    r.setRect(r.getX() + x - 2,r.getY() + y - 2,r.getWidth() + 4, r.getHeight() + 4);
    g.fill(r);
    g.setColor(Color.black);
    textLayout.draw(g, x, y);
  }

  /**
   * Creates a new GraphicsContext object that provides additional information on the current
   * graphics state to {@link YRenderingHints#GRAPHICS_CONTEXT_KEY level of detail aware} rendering code.
   * Subclasses can override this method to provide some custom information to the rendering code.
   * This implementation provides the view and the view transformation. In addition to that
   * the GraphicsContext indicates that the graphics device is the printer.
   * If the graphics already holds a GraphicsContext, <code>null</code> is returned.
   *
   * @param view     the current view
   * @param graphics the 2-dimensional graphics to be used for rendering the graph
   * @return a GraphicsContext that supplies information about the rendering operation
   */
  protected GraphicsContext createGraphicsContext(Graph2DView view, Graphics2D graphics) {
     // Set Graphics context
    if (graphics.getRenderingHint(YRenderingHints.GRAPHICS_CONTEXT_KEY) == null) {
      // Marks the output as printing so level-of-detail aware renderers can choose printer-quality
      // output.
      final GraphicsContext ctx = new GraphicsContext();
      ctx.setPrinting(true);
      ctx.setGraph2DView(view);
      Point2D vp = view.getViewPoint2D();
      AffineTransform transform = graphics.getTransform();
      // The view transform maps a view coordinate p to the world point viewPoint + p / zoom,
      // followed by the current print transform.
      transform.translate(vp.getX(), vp.getY());
      double scaleF = 1d / view.getZoom();
      transform.scale(scaleF, scaleF);
      ctx.setViewTransform(transform);
      return ctx;
    }
    return null;
  }

  /////////////////////////////////////////////
  // support for Drawables for title, footer //
  /////////////////////////////////////////////

  /**
   * Specifies a Drawable that is used as title for print outputs.
   * Typically, this visualization is not only printed on the first page
   * but on every output page of this printer. This allows for easy
   * merging of forms and graph visualization when combining the
   * print results with lithographically printed forms.
   * The visualization may also be used as title for graph visualizations.
   * The default value is a {@link DefaultTitleDrawable}; a value of
   * <code>null</code> indicates that no title is drawn at all.
   * The {@link y.view.Graph2DPrinter.PrintContext} of the Drawable
   * can be used to access the printer in order to generate printed output
   * that corresponds to each other.
   */
  public void setTitleDrawable(TitleDrawable drawable)
  {
    titleDrawable = drawable;
  }

  /**
   * Returns the TitleDrawable that is used as title (or header) for print outputs.
   * @see #setTitleDrawable
   */
  public TitleDrawable getTitleDrawable()
  {
    return titleDrawable;
  }

  /**
   * Specifies a Drawable that is used as footer for print outputs.
   * Typically, this visualization is not only printed on the first page
   * but on every output page of this printer. This allows for easy
   * merging of forms and graph visualization when combining the
   * print results with lithographically printed forms.
   * The default value is <code>null</code> indicating that no footer is
   * drawn at all.
   * The {@link y.view.Graph2DPrinter.PrintContext} of the Drawable
   * can be used to access the printer in order to generate printed output
   * that corresponds to each other.
   */
  public void setFooterDrawable(FooterDrawable drawable) {
    footerDrawable = drawable;
  }

  /**
   * Returns the FooterDrawable that is used as footer visualization for print outputs.
   * @see #setFooterDrawable
   */
  public FooterDrawable getFooterDrawable() {
    return footerDrawable;
  }

  /**
   * Specifies a set of rendering hints that is applied to the output context before
   * rendering. Setting these hints may alter the visual output of the rendered graph.
   * <p>
   *   The default value is a <code>RenderingHints</code> object
   *   with {@link RenderingHints#KEY_FRACTIONALMETRICS}
   *   set to {@link RenderingHints#VALUE_FRACTIONALMETRICS_ON} for fractional metrics.
   * </p>
   * @see #getRenderingHints
   */
  public void setRenderingHints(RenderingHints renderingHints)
  {
    // Null is rejected because print() and getFixedScalingPosterDimension() add these hints
    // unconditionally.
    if(renderingHints == null) throw new IllegalArgumentException("RenderingHints cannot be null");
    this.renderingHints = renderingHints;
  }

  /**
   * Returns the rendering hints that should be applied to the rendering context before
   * generating the print output.
   * @see #setRenderingHints
   */
  public RenderingHints getRenderingHints()
  {
    return renderingHints;
  }


  //------------------------------------------
  // Interfaces for support of Title/Footer  //
  //-----------------------------------------

  /**
   * A TitleDrawable renders a title characterizing a particular print output.
   * The context in which this Drawable is rendered is the current Graphics context.
   * This drawable has access to the dimension of the current page and details of the
   * intended print output.
   */
  public static interface TitleDrawable extends Drawable
  {
    /**
     * Sets the PrintContext to be used inside paint().
     */
    void setContext(PrintContext context);
  }

  /**
   * A FooterDrawable renders a footer characterizing a particular print output.
   * The context in which this Drawable is rendered is the current Graphics context.
   * This drawable has access to the dimension of the current page and details of the
   * intended print output.
   */
  public static interface FooterDrawable extends Drawable
  {
    /**
     * Sets the PrintContext to be used inside paint().
     */
    void setContext(PrintContext context);
  }

  /**
   * The context in which title and footer drawing will take place.
   */
  public static class PrintContext
  {
    /**
     * These fields are filled by Graph2DPrinter. In print() one instance is shared by the title
     * and the footer.
     */
    PageFormat pageFormat;
    Graphics2D graphics2D;

    int currentPageNumber;
    int currentColumn;
    int currentRow;
    int posterRows;
    int posterColumns;

    /**
     * Returns 0 based index of current column.
     */
    public int getCurrentColumn()
    {
      return currentColumn;
    }

    /**
     * Returns 0 based index of current page.
     */
    public int getCurrentPageNumber()
    {
      return currentPageNumber;
    }

    /**
     * Returns 0 based index of current row.
     */
    public int getCurrentRow()
    {
      return currentRow;
    }

    /**
     * Returns the context of the associated rendering operation.
     * @return the context of the associated rendering operation
     * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
     */
    public Graphics2D getGraphics2D()
    {
      return graphics2D;
    }

    /**
     * Returns the PageFormat that is being used.
     */
    public PageFormat getPageFormat()
    {
      return pageFormat;
    }

    /**
     * Returns number of columns in the page grid.
     */
    public int getPosterColumns()
    {
      return posterColumns;
    }

    /**
     * Returns number of rows in the page grid.
     */
    public int getPosterRows()
    {
      return posterRows;
    }


  }

  /////////////////////////////
  /// TITLE DRAWABLE SUPPORT//
  ////////////////////////////

  /**
   * A DefaultTitleDrawable renders a filled rectangle with solid text
   * as title/header for the received print output.
   */
  public static class DefaultTitleDrawable  implements TitleDrawable
  {
    String text;
    Font font;
    Color textColor;
    Color titleBarColor;

    PrintContext context;

    TextLayout textLayout;
    Rectangle2D.Double bounds = new Rectangle2D.Double();

    /**
     * Creates a new DefaultTitleDrawable with the default properties.
     * The default text properties are like follows:
     * <ul>
     *   <li>no text</li>
     *   <li>font: 24pt Dialog Plain</li>
     *   <li>text color: <code>Color.black</code></li>
     *   <li>title bar color: <code>Color.lightGray</code></li>
     * </ul>
     */
    public DefaultTitleDrawable()
    {
      text = "";
      font = new Font("Dialog", Font.PLAIN, 24);
      textColor = Color.black;
      titleBarColor = Color.lightGray;
    }

    /**
     * Sets the current PrintContext.
     */
    public void setContext(PrintContext context)
    {
      this.context = context;
    }

    /**
     * Paints the TitleDrawable onto the current printers graphics context.
     */
    public void paint(Graphics2D g)
    {
      layout(); // asserts correct bounds

      if (titleBarColor != null) {
        g.setColor(titleBarColor);
        g.fill(bounds);
      }

      if (textColor != null && textLayout != null) {
        g.setColor(textColor);
        Rectangle2D textBounds = textLayout.getBounds();
        // Centers the text horizontally in the bar. For y, subtracting textBounds.getY() puts the
        // top of the text at the bar's top, and half the spare height then centers it. Example: a
        // bar height of 40, text y of -18 and text height of 20 give a baseline at bar top + 28.
        textLayout.draw(g,
                        (float)(bounds.x + (bounds.width - textBounds.getWidth())/2.0d),
                        (float)(bounds.y - textBounds.getY() + (bounds.height - textBounds.getHeight())/2.0d));
      }
    }

    /**
     * Returns the dimensions of the receiver, including text and title bar.
     */
    public Rectangle getBounds()
    {
      layout(); // ensure bounds match context
      return bounds.getBounds();
    }

    void layout()
    {
      // Bounds and layout are reset on every call, so empty or null text always gives a
      // zero-height bar and nothing is drawn.
      bounds.setFrame(0, 0, 0, 0);
      textLayout = null;
      if (text == null || "".equals(text)) {
        return;
      }
      // With non-empty text this needs a context set through setContext() or setPrintContext(),
      // with its graphics and page format filled in.
      textLayout = new TextLayout(text, font, context.graphics2D.getFontRenderContext());

      // The bar is 20 units taller than the text, leaving space above and below it.
      double height = textLayout.getBounds().getHeight() + 20.0d;
      Paper paper = context.pageFormat.getPaper();

      // Each orientation case replaces the bounds object instead of changing it.
      if (context.pageFormat.getOrientation() == PageFormat.PORTRAIT) {
        bounds = new Rectangle2D.Double(
          paper.getImageableX(),
          paper.getImageableY(),
          paper.getImageableWidth(),
          height);
      }
      if (context.pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
        // the rotated left edge of the paper becomes the top of the page
        double x = paper.getHeight() - paper.getImageableY() - paper.getImageableHeight();
        double y = paper.getImageableX();
        bounds = new Rectangle2D.Double(x,y,paper.getImageableHeight(), height);
      }
      // This mirrors the landscape case for the opposite rotation of the paper.
      if (context.pageFormat.getOrientation() == PageFormat.REVERSE_LANDSCAPE) {
        double x = paper.getImageableY();
        double y = paper.getWidth() - paper.getImageableX() - paper.getImageableWidth();
        bounds = new Rectangle2D.Double(x,y,paper.getImageableHeight(), height);
      }

      // translate poster coords to page coords
      bounds.x -= context.currentColumn * (bounds.width);
      // Moves the bar up one page height per row, so only pages of the first row show the title.
      bounds.y -= context.currentRow * (paper.getImageableHeight());
      bounds.width *= context.posterColumns;
    }

    /**
     * Returns the current Font used for printing.
     */
    public Font getFont()
    {
      return font;
    }

    /**
     * Sets a new Font for this DefaultTitleDrawable.
     */
    public void setFont(Font font)
    {
      this.font = font;
    }

    /**
     * Returns the current PrintContext.
     */
    public PrintContext getPrintContext()
    {
      return context;
    }

    /**
     * Sets a new PrintContext for this DefaultTitleDrawable.
     */
    public void setPrintContext(PrintContext context)
    {
      this.context = context;
    }

    /**
     * Returns the current text.
     */
    public String getText() {
      return text;
    }

    /**
     * Sets a new text for this DefaultTitleDrawable.
     */
    public void setText(String text) {
      this.text = text;
    }

    /**
     * Returns the current color for painting the text.
     */
    public Color getTextColor() {
      return textColor;
    }

    /**
     * Sets a new text color for this DefaultTitleDrawable.
     */
    public void setTextColor(Color textColor) {
      this.textColor = textColor;
    }

    /**
     * Returns the current color for painting the title bar.
     */
    public Color getTitleBarColor() {
      return titleBarColor;
    }

    /**
     * Sets a new title bar color for this DefaultTitleDrawable.
     */
    public void setTitleBarColor(Color titleBarColor) {
      this.titleBarColor = titleBarColor;
    }
  }

  /////////////////////////////
  /// FOOTER DRAWABLE SUPPORT//
  ////////////////////////////

  /**
   * A DefaultFooterDrawable renders a filled rectangle as a footer for the received print output.
   */
  public static class DefaultFooterDrawable implements FooterDrawable
  {
    String text;
    Font font;
    Color textColor;
    Color footerColor;
    PrintContext context;

    TextLayout textLayout;
    Rectangle2D.Double bounds = new Rectangle2D.Double();

    /**
     * Creates a new DefaultFooterDrawable with the default properties.
     * The default text properties are like follows:
     * <ul>
     *   <li>no text</li>
     *   <li>font: 24pt Dialog Plain</li>
     *   <li>text color: <code>Color.black</code></li>
     *   <li>footer bar color: <code>Color.lightGray</code></li>
     * </ul>
     */
    public DefaultFooterDrawable()
    {
      text = "";
      font = new Font("Dialog", Font.PLAIN, 24);
      textColor = Color.black;
      footerColor = Color.lightGray;
    }


    /**
     * Sets the current PrintContext.
     *
     * @param context the parameter to be set
     */
    public void setContext(PrintContext context)
    {
      this.context = context;
    }

    /**
     * Paints the FooterDrawable onto the current printers graphics context.
     *
     * @param g the graphics to paint on
     */
    public void paint(Graphics2D g)
    {
      layout(); // asserts correct bounds

      Rectangle2D.Double bounds = this.bounds;
      if(footerColor != null) {
        g.setColor(footerColor);
        g.fill(bounds);
      }

      if (textColor != null && textLayout != null) {
        g.setColor(textColor);
        Rectangle2D textBounds = textLayout.getBounds();
        // Same centering as the title, with the text's top aligned to the bar's top and then
        // offset by half the spare height.
        textLayout.draw(g,
                        (float)(bounds.x + (bounds.width - textBounds.getWidth())/2.0d),
                        (float)(bounds.y - textBounds.getY() + (bounds.height - textBounds.getHeight())/2.0d));
      }
    }

    /**
     * Returns the dimensions of the receiver, including text and footer bar.
     *
     * @return the bounds
     */
    public Rectangle getBounds()
    {
      layout(); // ensure bounds match context

      return bounds.getBounds();
    }

    void layout()
    {
      bounds.setFrame(0, 0, 0, 0);
      textLayout = null;
      if (text == null || "".equals(text)) {
        return;
      }
      // With non-empty text this needs a context with its graphics and page format filled in.
      textLayout = new TextLayout(text, font, context.graphics2D.getFontRenderContext());

      // The footer bar is 20 units taller than its text, as with the title.
      double height = textLayout.getBounds().getHeight() + 20.0d;
      Paper paper = context.pageFormat.getPaper();

      if (context.pageFormat.getOrientation() == PageFormat.PORTRAIT) {
        // The bar sits at the bottom of the imageable area of a single page.
        bounds = new Rectangle2D.Double(
          paper.getImageableX(),
          paper.getImageableY() + paper.getImageableHeight() - height,
          paper.getImageableWidth(),
          height);
          // Moves the bar down one page height for each row below this one, so only the last row
          // shows it. Example: with 3 rows, row 0 is shifted by 2 pages and row 2 is not shifted.
          bounds.y += (context.posterRows - context.currentRow - 1) * paper.getImageableHeight();
      }
      if (context.pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
        // the rotated right edge of the paper becomes the bottom of the page
        double x = paper.getHeight() - paper.getImageableY() - paper.getImageableHeight();
        double y = paper.getImageableX() + paper.getImageableWidth() - height;
        bounds = new Rectangle2D.Double(x,y,paper.getImageableHeight(), height);
        bounds.y += (context.posterRows - context.currentRow - 1) * paper.getImageableWidth();
      }
      if (context.pageFormat.getOrientation() == PageFormat.REVERSE_LANDSCAPE) {
        double x = paper.getImageableY();
        double y = paper.getWidth() - paper.getImageableX() - height;
        bounds = new Rectangle2D.Double(x,y,paper.getImageableHeight(), height);
        bounds.y += (context.posterRows - context.currentRow - 1) * paper.getImageableWidth();
      }

      // translate poster coords to page coords
      bounds.x -= context.currentColumn * (bounds.width);
      bounds.width *= context.posterColumns;
    }

    /**
     * Returns the current Font used for printing.
     *
     */
    public Font getFont()
    {
      return font;
    }

    /**
     * Sets a new Font for this DefaultFooterDrawable.
     *
     * @param font the parameter to be set
     */
    public void setFont(Font font)
    {
      this.font = font;
    }

    /**
     * Returns the current PrintContext.
     *
     */
    public PrintContext getPrintContext()
    {
      return context;
    }

    /**
     * Sets a new PrintContext for this DefaultFooterDrawable.
     *
     * @param context the parameter to be set
     */
    public void setPrintContext(PrintContext context)
    {
      this.context = context;
    }

    /**
     * Returns the current text of this DefaultFooterDrawable.
     */
    public String getText() {
      return text;
    }

    /**
     * Sets a new text for this DefaultFooterDrawable.
     *
     * @param text the parameter to be set
     */
    public void setText(String text) {
      this.text = text;
    }

    /**
     * Returns the current color for painting the text.
     *
     */
    public Color getTextColor() {
      return textColor;
    }

    /**
     * Sets a new text color for this DefaultFooterDrawable.
     *
     * @param textColor the parameter to be set
     */
    public void setTextColor(Color textColor) {
      this.textColor = textColor;
    }

    /**
     * Returns the current color for painting the footer bar.
     *
     */
    public Color getFooterColor() {
      return footerColor;
    }

    /**
     * Sets a new footer bar color for this DefaultFooterDrawable.
     *
     * @param footerColor the parameter to be set
     */
    public void setFooterColor(Color footerColor) {
      this.footerColor = footerColor;
    }
  }
}
