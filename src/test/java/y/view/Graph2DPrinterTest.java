/*
 * Prints a three-node graph through Graph2DPrinter into 400x500 images on a white background and
 * finds each node by the pixels of its exact fill colour. Title and footer bars are detected by
 * light grey at x 30 near the top and bottom of the page. JUnit builds a new instance, and so a
 * fresh view and printer, for each test. Each test only changes scaling, poster grid or clip type
 * before printing. page returns null once the printer reports that a page index does not exist.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;

import org.junit.Test;

import y.base.Node;

public class Graph2DPrinterTest {
  private final Graph2DView view;
  private final Graph2DPrinter printer;
  /**
   * Used by page and by the fixed-scaling grid query, so both see the same 400x500 paper.
   */
  private final PageFormat pf = new PageFormat();

  /** Red box at (0,0), blue circle at (300,200), green diamond at (0,300); a 400x500 page with 20pt margins. */
  public Graph2DPrinterTest() {
    Graph2D g = new Graph2D();
    Node red = node(g, 0, 0, 100, 60, ShapeNodeRealizer.RECT, Color.red);
    Node blue = node(g, 300, 200, 80, 80, ShapeNodeRealizer.ELLIPSE, Color.blue);
    node(g, 0, 300, 60, 60, ShapeNodeRealizer.DIAMOND, Color.green);
    g.getRealizer(g.createEdge(red, blue)).appendBend(340, 30);
    view = new Graph2DView(g);
    // The 400x300 view size sets the visible area that CLIP_VIEW prints.
    view.setSize(400, 300);
    printer = new Graph2DPrinter(view);
    ((Graph2DPrinter.DefaultTitleDrawable) printer.getTitleDrawable()).setText("Title");
    Graph2DPrinter.DefaultFooterDrawable footer = new Graph2DPrinter.DefaultFooterDrawable();
    footer.setText("Footer");
    printer.setFooterDrawable(footer);
    Paper paper = new Paper();
    paper.setSize(400, 500);
    // The printable area runs from 20 to 380 across and from 20 to 480 down, 360x460 in size.
    paper.setImageableArea(20, 20, 360, 460);
    pf.setPaper(paper);
  }

  private static Node node(Graph2D g, double x, double y, double w, double h, byte shape, Color fill) {
    Node v = g.createNode();
    ShapeNodeRealizer r = (ShapeNodeRealizer) g.getRealizer(v);
    r.setFrame(x, y, w, h);
    r.setShapeType(shape);
    r.setFillColor(fill);
    return v;
  }

  /** Prints the page into a page-sized image; null if there is no such page. */
  private BufferedImage page(int index) throws Exception {
    BufferedImage img = new BufferedImage(400, 500, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 400, 500);
    g.setClip(0, 0, 400, 500);
    // The image is returned only when the printer reports PAGE_EXISTS, so page(n) == null marks
    // the end of the page sequence.
    return printer.print(g, pf, index) == Printable.PAGE_EXISTS ? img : null;
  }

  /** Returns the bounds of the pixels of the colour (a fill without its 1pt outline), or null. */
  private static Rectangle box(BufferedImage img, Color c) {
    Rectangle r = null;
    for (int x = 0; x < img.getWidth(); x++) {
      for (int y = 0; y < img.getHeight(); y++) {
        if (img.getRGB(x, y) == c.getRGB()) {
          // Only exact colour matches count, so the outline and any blended edge pixels are left
          // out. The tests therefore add 2 to a width or height to allow for a 1pt outline on each
          // side.
          r = r == null ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
        }
      }
    }
    return r;
  }

  private static boolean barAt(BufferedImage img, int y) {
    // x 30 lies just inside the 20pt left margin, where a title or footer bar would be painted.
    return img.getRGB(30, y) == Color.lightGray.getRGB();
  }

  @Test
  public void fitsOnePageBetweenTitleAndFooter() throws Exception {
    // One page only: the title bar shows at y 25, the footer bar at y 475, and nothing grey shows
    // in the middle at y 250.
    BufferedImage img = page(0);
    assertNull(page(1));
    assertTrue(barAt(img, 25) && barAt(img, 475) && !barAt(img, 250));
    Rectangle red = box(img, Color.red);
    Rectangle green = box(img, Color.green);
    // graph is 384 wide (with margin), page 360: scale 0.9375 fills the width
    assertEquals(93.75, red.width + 2, 1);
    // Both sizes use the same scale: 100*0.9375 = 93.75 and 60*0.9375 = 56.25.
    assertEquals(56.25, red.height + 2, 1);
    assertEquals(22, red.x, 1.5);
    assertTrue(red.y > 60 && green.y + green.height < 440);
    // The nodes are 300 apart vertically, and 300*0.9375 = 281.25.
    assertEquals(281, green.y - red.y, 1.5);
  }

  @Test
  public void posterSplitsGraphOverFourPages() throws Exception {
    // A 2x2 poster gives four pages, read row by row. Red falls on the top-left page, green on the
    // bottom-left and blue on the bottom-right. The scale doubles to 1.875, so red becomes 187.5
    // wide. Titles appear only on the top row and footers only on the bottom row.
    printer.setPosterColumns(2);
    printer.setPosterRows(2);
    BufferedImage[] p = {page(0), page(1), page(2), page(3)};
    assertNull(page(4));
    assertEquals(187.5, box(p[0], Color.red).width + 2, 1.5);
    assertNull(box(p[1], Color.red));
    assertNotNull(box(p[2], Color.green));
    assertNull(box(p[0], Color.green));
    assertNotNull(box(p[3], Color.blue));
    assertTrue(barAt(p[0], 25) && barAt(p[1], 25) && !barAt(p[2], 25) && !barAt(p[3], 25));
    assertTrue(!barAt(p[0], 475) && !barAt(p[1], 475) && barAt(p[2], 475) && barAt(p[3], 475));
  }

  @Test
  public void clipToViewPrintsOnlyTheVisibleArea() throws Exception {
    // The visible world area starts at (-50,-50). Red at (0,0) falls inside it, while green at y
    // 300 must fall outside, until CLIP_GRAPH prints the whole graph again.
    view.setViewPoint2D(-50, -50);
    printer.setClipType(Graph2DPrinter.CLIP_VIEW);
    BufferedImage img = page(0);
    assertNotNull(box(img, Color.red));
    assertNull(box(img, Color.green));
    printer.setClipType(Graph2DPrinter.CLIP_GRAPH);
    assertNotNull(box(page(0), Color.green));
  }

  @Test
  public void fixedScalingAddsPagesForTitleAndFooterAndLabelsTheWholePoster() throws Exception {
    // A fixed factor of 1.2 needs four pages, with titles on the first two and footers on the last
    // two. Green, 60 high, becomes 60*1.2 = 72 and must stay above the footer.
    printer.setScalingType(Graph2DPrinter.SCALING_FIX);
    printer.setScalingFactor(1.2);
    BufferedImage[] p = {page(0), page(1), page(2), page(3)};
    assertNull(page(4));
    assertTrue(barAt(p[0], 25) && barAt(p[1], 25) && !barAt(p[2], 25));
    assertTrue(barAt(p[2], 475) && barAt(p[3], 475) && !barAt(p[1], 475));
    Rectangle green = box(p[2], Color.green);
    assertEquals(72, green.height + 2, 1.5);
    assertTrue(green.y + green.height < 440);
  }

  @Test
  public void fixedScalingPosterDimensionIsThePrintedGridAndKeepsThePosterSettings() throws Exception {
    printer.setScalingType(Graph2DPrinter.SCALING_FIX);
    printer.setScalingFactor(1.2);
    // The grid used for fixed scaling is reported as 2x2 and really prints four pages, yet the
    // poster column and row settings stay at 1.
    assertEquals(new Dimension(2, 2), printer.getFixedScalingPosterDimension(pf));
    assertNotNull(page(3));
    assertNull(page(4));
    assertEquals(1, printer.getPosterColumns());
    assertEquals(1, printer.getPosterRows());
  }

  @Test
  public void graphicsContextGivesRealizersTheViewAndItsTransform() {
    view.setZoom(2);
    view.setViewPoint2D(10, 20);
    GraphicsContext ctx = printer.createGraphicsContext(view, new BufferedImage(10, 10,
        BufferedImage.TYPE_INT_RGB).createGraphics());
    assertSame(view, ctx.getGraph2DView());
    // The expected point (11,21) equals the view point plus the input divided by the zoom: 10+2/2
    // and 20+2/2.
    assertEquals(new Point2D.Double(11, 21), ctx.getViewTransform().transform(new Point2D.Double(2, 2), null));
  }
}
