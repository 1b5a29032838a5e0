/*
 * Applies a SimpleStyle with its own line types and colours, 10-unit insets and a selected second
 * column. It paints the canvas into a 400 x 400 image on the event thread, then checks single
 * pixels on the outer border, the table fill, a cell fill, a row border line and the selected
 * column.
 */
package y.view.tabular;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.junit.Test;

import y.geom.YInsets;
import y.view.LineType;

public class TableStyleTest {
  @Test
  public void styleColoursAndLineTypesArePainted() throws Exception {
    final TableFixture f = new TableFixture().show();
    try {
      // As the pixel checks show, the width-4 red line and yellow paint the table's border and
      // fill, and the width-2 blue line and green paint the cell borders and fills.
      f.tr.setTableStyle(new TableStyle.SimpleStyle(LineType.getLineType(4, LineType.LINE_STYLE_PLAIN), Color.red,
          Color.yellow, LineType.getLineType(2, LineType.LINE_STYLE_PLAIN), Color.blue, Color.green));
      f.table.setInsets(new YInsets(10, 10, 10, 10));
      f.table.getColumn(1).setSelected(true);
      final BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
      EventQueue.invokeAndWait(new Runnable() {
        public void run() {
          JComponent canvas = f.view.getCanvasComponent();
          canvas.setSize(400, 400);
          Graphics2D g = img.createGraphics();
          canvas.paint(g);
          g.dispose();
        }
      });
      // frame (50, 50, 240, 240); rows start at y = 80, columns at x = 80; row border at y = 180
      assertEquals(Color.red, pixel(img, 51, 150));
      // x = 51 lies on the outer red line and x = 54 just past it, on the yellow table fill.
      assertEquals(Color.yellow, pixel(img, 54, 150));
      assertEquals(Color.green, pixel(img, 100, 100));
      assertEquals(Color.blue, pixel(img, 100, 180));
      // Three units below the row border at 180, the blue line has ended and the green cell fill
      // shows again.
      assertEquals(Color.green, pixel(img, 100, 183));
      Color selected = pixel(img, 200, 100);
      // Plain green would fail both tests, so this only checks that the selected column's pixel
      // differs from unselected cell fill.
      assertTrue(selected.getBlue() > 0 && selected.getGreen() < 255);
    } finally {
      f.dispose();
    }
  }

  private static Color pixel(BufferedImage img, int x, int y) {
    return new Color(img.getRGB(x, y));
  }
}
