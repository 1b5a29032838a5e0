/*
 * Adapts the list's own cursor to a BendCursor: each method forwards to one YCursor taken when
 * bends() runs, and bend() casts the current element, so the list must hold only Bend objects.
 */
package y.view;

import y.base.YCursor;
import y.base.YList;

/**
 * A list of bends.
 */
public class BendList extends YList {
  /** Creates an empty list. */
  public BendList() {
  }

  /** Returns a cursor over the bends. */
  public BendCursor bends() {
    final YCursor c = cursor();
    return new BendCursor() {
      public Bend bend() {
        // Throws ClassCastException if anything other than a Bend was added to the list.
        return (Bend) c.current();
      }

      public boolean ok() {
        return c.ok();
      }

      public void next() {
        c.next();
      }

      public void prev() {
        c.prev();
      }

      public void toFirst() {
        c.toFirst();
      }

      public void toLast() {
        c.toLast();
      }

      public Object current() {
        return c.current();
      }

      public int size() {
        return c.size();
      }
    };
  }
}
