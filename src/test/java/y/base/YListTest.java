/*
 * Checks list cell and cursor behaviour: a removed cell keeps its links, and inserts, removals,
 * reversal, splice and cyclic access keep the expected order.
 */
package y.base;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;

public class YListTest {
  @Test
  public void removedCellKeepsLinks() {
    YList l = new YList(Arrays.asList(new Object[]{"a", "b", "c"}));
    ListCell b = l.firstCell().succ();
    // Once removed, b is expected to still point to "a" and "c".
    l.removeCell(b);
    assertEquals("c", b.succ().getInfo());
    assertEquals("a", b.pred().getInfo());
    assertEquals(Arrays.asList(new Object[]{"a", "c"}), new java.util.ArrayList(l));
    YCursor c = l.cursor();
    l.removeAt(c);
    c.next();
    assertEquals("c", c.current());
    assertEquals(1, l.size());
    assertEquals(new HashSet(Arrays.asList(new Object[]{"c"})), new HashSet(l));
  }

  @Test
  public void listOperations() {
    NodeList l = new NodeList();
    l.add("x");
    l.add(0, "w");
    l.addLast("y");
    // The list is w, x, y here, so index 1 is "x".
    assertEquals("x", l.remove(1));
    l.reverse();
    assertEquals("y", l.first());
    assertSame(l.firstCell(), l.cyclicSucc(l.lastCell()));
    YList other = new YList();
    other.add("z");
    l.splice(other);
    assertTrue(other.isEmpty());
    assertEquals("z", l.popLast());
    // After reverse and popLast the list is y, w.
    assertEquals(1, l.indexOf("w"));
  }
}
