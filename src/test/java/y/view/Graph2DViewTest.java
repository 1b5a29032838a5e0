/*
 * Shows a Graph2DView in a real window, captures the screen with Robot and checks the pixel
 * colours at world points converted with toViewCoordX and toViewCoordY. It then shift-clicks the
 * blue node and checks that the added view mode received the press in world coordinates, with
 * shift held, and that a hit test there finds that node. It needs a screen and a working mouse and
 * keyboard, and the frame is disposed in finally even when an assertion fails.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Test;

import y.base.Node;
import y.view.hierarchy.HierarchyManager;

public class Graph2DViewTest {
  private static Node node(Graph2D g, double x, double y, double w, double h, byte shape, Color fill) {
    Node v = g.createNode();
    ShapeNodeRealizer r = (ShapeNodeRealizer) g.getRealizer(v);
    r.setFrame(x, y, w, h);
    r.setShapeType(shape);
    r.setFillColor(fill);
    return v;
  }

  @Test
  public void windowShowsRealizersWhereTheySayAndModeGetsWorldEvents() throws Exception {
    final Graph2D g = new Graph2D();
    // a and b are placed inside the grey group node, so the hit test at the end must pick the
    // child b and not its group.
    HierarchyManager hm = new HierarchyManager(g);
    Node group = node(g, 20, 20, 220, 160, ShapeNodeRealizer.RECT, Color.gray);
    Node a = node(g, 40, 60, 60, 40, ShapeNodeRealizer.RECT, Color.red);
    Node b = node(g, 150, 60, 60, 60, ShapeNodeRealizer.ELLIPSE, Color.blue);
    Node c = node(g, 300, 200, 60, 60, ShapeNodeRealizer.DIAMOND, Color.green);
    hm.setParentNode(a, group);
    hm.setParentNode(b, group);
    NodeLabel label = g.getRealizer(a).createNodeLabel();
    label.setText("WWW");
    g.getRealizer(a).addLabel(label);
    EdgeRealizer er = g.getRealizer(g.createEdge(a, c));
    er.appendBend(330, 80);
    er.setLineColor(Color.magenta);
    // A 3-wide plain magenta line with a delta arrow at c makes the edge thick enough to sample
    // single pixels on it.
    er.setLineType(LineType.getLineType(3, LineType.LINE_STYLE_PLAIN));
    er.setTargetArrow(Arrow.DELTA);

    final Graph2DView view = new Graph2DView(g);
    // With zoom 1.5 and view point (10,10), world and screen positions differ, so every check must
    // go through the view's coordinate conversion.
    view.setZoom(1.5);
    view.setViewPoint2D(10, 10);
    final List events = new ArrayList();
    view.addViewMode(new ViewMode() {
      protected void mouse2DEventHappened(Mouse2DEvent e) {
        events.add(e);
      }
    });
    final JFrame frame = new JFrame("Graph2DView");
    // Adds the view and shows the frame on the event thread, and blocks the test until that is
    // done.
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        frame.getContentPane().add(view);
        frame.pack();
        frame.setVisible(true);
      }
    });
    try {
      Robot robot = new Robot();
      robot.setAutoDelay(20);
      robot.waitForIdle();
      // The pause lets painting finish after the queue is idle, before the screen is captured.
      Thread.sleep(300);
      Point o = view.getCanvasComponent().getLocationOnScreen();
      // The capture starts at the canvas origin, so view coordinates index straight into the
      // image.
      BufferedImage img = robot.createScreenCapture(new Rectangle(o.x, o.y, 500, 400));
      // (30,150) lies inside the group but outside both children, so the group's grey fill is
      // seen.
      assertEquals(Color.gray, pixel(view, img, 30, 150));
      assertEquals(Color.red, pixel(view, img, 45, 95));
      assertEquals(Color.blue, pixel(view, img, 180, 90));
      assertEquals(Color.green, pixel(view, img, 330, 230));
      // The edge runs horizontally from a's centre (70,80) to the bend (330,80), then down to c's
      // top at y 200. The three samples lie on these two segments, the last just above the
      // diamond.
      assertEquals(Color.magenta, pixel(view, img, 280, 80));
      assertEquals(Color.magenta, pixel(view, img, 330, 140));
      assertEquals(Color.magenta, pixel(view, img, 330, 197));
      // Counts pixels with a red channel below 100 in the label's area inside a. a's red fill has
      // a red channel of 255, so only dark text pixels add to the count.
      int dark = 0;
      for (int x = view.toViewCoordX(55); x < view.toViewCoordX(85); x++) {
        for (int y = view.toViewCoordY(72); y < view.toViewCoordY(88); y++) {
          dark += new Color(img.getRGB(x, y)).getRed() < 100 ? 1 : 0;
        }
      }
      assertTrue("label text painted", dark > 10);

      // (180,90) is the centre of b's box, which spans 150..210 and 60..120.
      robot.mouseMove(o.x + view.toViewCoordX(180), o.y + view.toViewCoordY(90));
      robot.keyPress(KeyEvent.VK_SHIFT);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      robot.keyRelease(KeyEvent.VK_SHIFT);
      robot.waitForIdle();
      Mouse2DEvent press = null;
      // Keeps the last press event that was seen, so extra presses delivered earlier do not
      // matter.
      for (int i = 0; i < events.size(); i++) {
        if (((Mouse2DEvent) events.get(i)).getId() == MouseEvent.MOUSE_PRESSED) {
          press = (Mouse2DEvent) events.get(i);
        }
      }
      assertNotNull(press);
      assertEquals(180, press.getX(), 1);
      assertEquals(90, press.getY(), 1);
      assertTrue((press.getModifiers() & InputEvent.SHIFT_DOWN_MASK) != 0);
      assertSame(b, new HitInfo(view, press.getX(), press.getY(), true).getHitNode());
    } finally {
      frame.dispose();
    }
  }

  /**
   * Turns a world point into a pixel of the capture, relying on the capture starting at the canvas
   * origin.
   */
  private static Color pixel(Graph2DView view, BufferedImage img, double wx, double wy) {
    return new Color(img.getRGB(view.toViewCoordX(wx), view.toViewCoordY(wy)));
  }
}
