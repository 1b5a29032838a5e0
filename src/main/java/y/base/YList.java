package y.base;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list of {@link ListCell}s. Removed cells keep their links, so iteration may go on from them.
 */
public class YList extends AbstractList {
  private ListCell head;
  private ListCell tail;
  private int size;

  /** Creates an empty list. */
  public YList() {
  }

  /** Creates a list holding the elements of the collection. */
  public YList(Collection c) {
    addAll(c);
  }

  /** Creates a list holding the elements of the cursor. */
  public YList(YCursor c) {
    addAll(c);
  }

  /** Creates a list holding the elements of the array. */
  public YList(Object[] a) {
    for (int i = 0; i < a.length; i++) {
      addLast(a[i]);
    }
  }

  /** Appends all elements of the cursor. */
  public void addAll(YCursor c) {
    for (; c.ok(); c.next()) {
      addLast(c.current());
    }
  }

  /** Inserts an element at the front and returns its cell. */
  public ListCell addFirst(Object o) {
    ListCell c = new ListCell(o);
    if (head == null) {
      insertCellAfter(c, null);
    } else {
      insertCellBefore(c, head);
    }
    return c;
  }

  /** Appends an element and returns its cell. */
  public ListCell addLast(Object o) {
    ListCell c = new ListCell(o);
    addLastCell(c);
    return c;
  }

  /** Appends an element. */
  public boolean add(Object o) {
    addLast(o);
    return true;
  }

  /** Inserts an element at the given position. */
  public void add(int index, Object o) {
    if (index == size) {
      addLast(o);
    } else {
      insertBefore(o, cellAt(index));
    }
  }

  /** Appends a cell (not in any list). */
  public void addLastCell(ListCell c) {
    insertCellAfter(c, tail);
  }

  /** Inserts an element before the reference cell and returns its cell. */
  public ListCell insertBefore(Object o, ListCell ref) {
    ListCell c = new ListCell(o);
    insertCellBefore(c, ref);
    return c;
  }

  /** Inserts an element after the reference cell and returns its cell. */
  public ListCell insertAfter(Object o, ListCell ref) {
    ListCell c = new ListCell(o);
    insertCellAfter(c, ref);
    return c;
  }

  /** Inserts a cell (not in any list) before the reference cell; a null reference appends. */
  public void insertCellBefore(ListCell c, ListCell ref) {
    if (ref == null) {
      insertCellAfter(c, tail);
      return;
    }
    c.next = ref;
    c.prev = ref.prev;
    if (ref.prev == null) {
      head = c;
    } else {
      ref.prev.next = c;
    }
    ref.prev = c;
    size++;
  }

  /** Inserts a cell (not in any list) after the reference cell; a null reference prepends. */
  public void insertCellAfter(ListCell c, ListCell ref) {
    c.prev = ref;
    c.next = ref == null ? head : ref.next;
    if (c.next == null) {
      tail = c;
    } else {
      c.next.prev = c;
    }
    if (ref == null) {
      head = c;
    } else {
      ref.next = c;
    }
    size++;
  }

  /** Removes a cell and returns its element. The cell keeps its succ/pred links. */
  public Object removeCell(ListCell c) {
    if (c.prev == null) {
      head = c.next;
    } else {
      c.prev.next = c.next;
    }
    if (c.next == null) {
      tail = c.prev;
    } else {
      c.next.prev = c.prev;
    }
    size--;
    return c.info;
  }

  /** Removes the element the cursor (of this list) points to; the cursor can still move on. */
  public Object removeAt(YCursor c) {
    return removeCell(((ListCursor) c).cell);
  }

  /** Removes the element at the position. */
  public Object remove(int index) {
    return removeCell(cellAt(index));
  }

  /** Returns the first element. */
  public Object first() {
    if (head == null) {
      throw new NoSuchElementException();
    }
    return head.info;
  }

  /** Returns the last element. */
  public Object last() {
    if (tail == null) {
      throw new NoSuchElementException();
    }
    return tail.info;
  }

  /** Removes and returns the first element. */
  public Object pop() {
    first();
    return removeCell(head);
  }

  /** Removes and returns the last element. */
  public Object popLast() {
    last();
    return removeCell(tail);
  }

  /** Returns the first cell or null. */
  public ListCell firstCell() {
    return head;
  }

  /** Returns the last cell or null. */
  public ListCell lastCell() {
    return tail;
  }

  /** Returns the element held by the cell. */
  public Object getInfo(ListCell c) {
    return c.info;
  }

  /** Returns the cell after the given one. */
  public ListCell succCell(ListCell c) {
    return c.next;
  }

  /** Returns the cell after the given one, or the first cell after the last. */
  public ListCell cyclicSucc(ListCell c) {
    return c.next == null ? head : c.next;
  }

  /** Returns the cell before the given one, or the last cell before the first. */
  public ListCell cyclicPred(ListCell c) {
    return c.prev == null ? tail : c.prev;
  }

  /** Returns the element at the position. */
  public Object elementAt(int index) {
    return cellAt(index).info;
  }

  /** Returns the element at the position. */
  public Object get(int index) {
    return cellAt(index).info;
  }

  /** Replaces the element at the position and returns the old one. */
  public Object set(int index, Object o) {
    ListCell c = cellAt(index);
    Object old = c.info;
    c.info = o;
    return old;
  }

  private ListCell cellAt(int index) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException("index " + index + ", size " + size);
    }
    ListCell c = head;
    for (int i = 0; i < index; i++) {
      c = c.next;
    }
    return c;
  }

  /** Returns the position of the first equal element, or -1. */
  public int indexOf(Object o) {
    int i = 0;
    for (ListCell c = head; c != null; c = c.next, i++) {
      if (o == null ? c.info == null : o.equals(c.info)) {
        return i;
      }
    }
    return -1;
  }

  /** Returns the number of elements. */
  public int size() {
    return size;
  }

  /** Removes all elements. */
  public void clear() {
    head = tail = null;
    size = 0;
  }

  /** Reverses the order of the elements. */
  public void reverse() {
    ListCell c = head;
    while (c != null) {
      ListCell n = c.next;
      c.next = c.prev;
      c.prev = n;
      c = n;
    }
    c = head;
    head = tail;
    tail = c;
  }

  /** Sorts the elements stably (a null comparator uses the natural order). */
  public void sort(Comparator comp) {
    Object[] a = toArray();
    mergeSort(a, comp);
    ListCell c = head;
    for (int i = 0; i < a.length; i++, c = c.next) {
      c.info = a[i];
    }
  }

  /** Moves all elements of the other list to the end of this one; the other list becomes empty. */
  public void splice(YList other) {
    if (other.head == null) {
      return;
    }
    if (head == null) {
      head = other.head;
    } else {
      tail.next = other.head;
      other.head.prev = tail;
    }
    tail = other.tail;
    size += other.size;
    other.clear();
  }

  /** Returns a cursor over the elements. */
  public YCursor cursor() {
    return new ListCursor(this);
  }

  /** Returns an iterator over the elements that supports removal. */
  public Iterator iterator() {
    return new Iterator() {
      private ListCell next = head;
      private ListCell last;

      public boolean hasNext() {
        return next != null;
      }

      public Object next() {
        if (next == null) {
          throw new NoSuchElementException();
        }
        last = next;
        next = next.next;
        return last.info;
      }

      public void remove() {
        if (last == null) {
          throw new IllegalStateException();
        }
        removeCell(last);
        last = null;
      }
    };
  }

  /** Lists are equal only when identical. */
  public boolean equals(Object o) {
    return o == this;
  }

  /** Identity hash code. */
  public int hashCode() {
    return System.identityHashCode(this);
  }

  /** Stable merge sort that tolerates inconsistent comparators. */
  static void mergeSort(Object[] a, Comparator comp) {
    if (a.length > 1) {
      sort(a, (Object[]) a.clone(), 0, a.length, comp);
    }
  }

  private static void sort(Object[] a, Object[] tmp, int from, int to, Comparator comp) {
    if (to - from < 2) {
      return;
    }
    int mid = (from + to) >>> 1;
    sort(a, tmp, from, mid, comp);
    sort(a, tmp, mid, to, comp);
    System.arraycopy(a, from, tmp, from, to - from);
    int i = from;
    int j = mid;
    for (int k = from; k < to; k++) {
      if (j >= to || (i < mid && compare(comp, tmp[j], tmp[i]) >= 0)) {
        a[k] = tmp[i++];
      } else {
        a[k] = tmp[j++];
      }
    }
  }

  private static int compare(Comparator comp, Object o1, Object o2) {
    return comp == null ? ((Comparable) o1).compareTo(o2) : comp.compare(o1, o2);
  }
}
