/*
 * Drags the border between the two columns 30 units to the right in two steps. It checks that only
 * the left column grows, that the table widens by the same 30, and that the right column's node
 * moves along while the widened column's node keeps its place.
 */
package y.view.tabular;

import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class TableSizeEditorTest {
  @Test
  public void draggingAColumnBorderWidensTheColumn() throws Exception {
    TableFixture f = new TableFixture().show();
    try {
      // the border between the columns is at x = 170
      f.mouse(MouseEvent.MOUSE_PRESSED, 168, 120, InputEvent.BUTTON1_DOWN_MASK, 1);
      // The press at 168 grabs the border at 170 from 2 units away; two 15-unit steps end at 198,
      // so the left column grows from 100 to 130.
      f.mouse(MouseEvent.MOUSE_DRAGGED, 183, 121, InputEvent.BUTTON1_DOWN_MASK, 1);
      f.mouse(MouseEvent.MOUSE_DRAGGED, 198, 122, InputEvent.BUTTON1_DOWN_MASK, 1);
      f.mouse(MouseEvent.MOUSE_RELEASED, 198, 122, 0, 1);
      assertEquals(130, f.table.getColumn(0).getWidth(), 1e-9);
      assertEquals(100, f.table.getColumn(1).getWidth(), 1e-9);
      assertEquals(250, f.tr.getWidth(), 1e-9);
      // The right column now spans 200 to 300, so its node's centre moves from 220 to 250, while
      // the left node stays at 120.
      assertEquals(250, f.graph.getCenterX(f.cell[1][1]), 1e-9);
      assertEquals(120, f.graph.getCenterX(f.cell[1][0]), 1e-9);
    } finally {
      f.dispose();
    }
  }
}
