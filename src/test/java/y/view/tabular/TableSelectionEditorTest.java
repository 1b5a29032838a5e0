/*
 * Clicks row headers and checks the row selection. A plain click selects that row and clears the
 * node selection, and a Shift-click adds a second row. A later plain click leaves only the clicked
 * row selected; (60, 120) and (60, 220) lie in the headers of rows 0 and 1.
 */
package y.view.tabular;

import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class TableSelectionEditorTest {
  @Test
  public void clickOnRowHeaderSelectsAndShiftExtends() throws Exception {
    TableFixture f = new TableFixture().show();
    try {
      TableGroupNodeRealizer.Row r0 = f.table.getRow(0);
      TableGroupNodeRealizer.Row r1 = f.table.getRow(1);
      f.graph.setSelected(f.cell[0][0], true);
      click(f, 60, 120, 0);
      assertTrue(r0.isSelected());
      assertFalse(f.graph.isSelected(f.cell[0][0]));
      click(f, 60, 220, InputEvent.SHIFT_DOWN_MASK);
      assertEquals(2, f.table.selectedRows().size());
      click(f, 60, 220, 0);
      assertFalse(r0.isSelected());
      assertTrue(r1.isSelected());
    } finally {
      f.dispose();
    }
  }

  /**
   * Only the press carries BUTTON1_DOWN_MASK, since the button is held just then, while every
   * event carries the given modifiers, so Shift stays set through the whole click.
   */
  private static void click(TableFixture f, double x, double y, int mods) throws Exception {
    f.mouse(MouseEvent.MOUSE_PRESSED, x, y, mods | InputEvent.BUTTON1_DOWN_MASK, 1);
    f.mouse(MouseEvent.MOUSE_RELEASED, x, y, mods, 1);
    f.mouse(MouseEvent.MOUSE_CLICKED, x, y, mods, 1);
  }
}
