/*
 * Double-clicks the header of the lower row and types into the inline text field that opens on the
 * canvas, then commits the text. It then checks that the row has exactly one label with that text,
 * that the label is centred at the clicked point (60, 220) and that the field has left the canvas.
 */
package y.view.tabular;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JTextField;

import org.junit.Test;

import y.geom.YPoint;
import y.view.NodeLabel;

public class TableLabelEditorTest {
  @Test
  public void doubleClickOnRowHeaderEditsTheRowLabel() throws Exception {
    final TableFixture f = new TableFixture().show();
    try {
      TableGroupNodeRealizer.Row r1 = f.table.getRow(1);
      // Each pass sends a full press, release and click sequence, first with click count 1 and
      // then with count 2, which is how a double click reaches the canvas.
      for (int clicks = 1; clicks <= 2; clicks++) {
        f.mouse(MouseEvent.MOUSE_PRESSED, 60, 220, InputEvent.BUTTON1_DOWN_MASK, clicks);
        f.mouse(MouseEvent.MOUSE_RELEASED, 60, 220, 0, clicks);
        f.mouse(MouseEvent.MOUSE_CLICKED, 60, 220, 0, clicks);
      }
      EventQueue.invokeAndWait(new Runnable() {
        public void run() {
          // The editor is taken as the canvas's first child component, so this cast fails if the
          // double click opened no editor.
          JTextField editor = (JTextField) f.view.getCanvasComponent().getComponent(0);
          editor.setText("Lane B");
          // Posting the action event fires the field's action listeners, as pressing Enter would,
          // which commits the typed text.
          editor.postActionEvent();
        }
      });
      Collection labels = TableGroupNodeRealizer.RowNodeLabelModel.findLabels(r1);
      assertEquals(1, labels.size());
      NodeLabel label = (NodeLabel) labels.iterator().next();
      assertEquals("Lane B", label.getText());
      YPoint c = label.getOrientedBox().getCenter();
      assertEquals(60, c.x, 1e-9);
      assertEquals(220, c.y, 1e-9);
      assertEquals(0, f.view.getCanvasComponent().getComponentCount());
    } finally {
      f.dispose();
    }
  }
}
