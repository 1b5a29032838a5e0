package y.base;

/**
 * A cell of a {@link YList}. A removed cell keeps its links.
 */
public class ListCell {
  Object info;
  ListCell prev;
  ListCell next;

  ListCell(Object info) {
    this.info = info;
  }

  /** Returns the next cell. */
  public ListCell succ() {
    return next;
  }

  /** Returns the previous cell. */
  public ListCell pred() {
    return prev;
  }

  /** Returns the element held by this cell. */
  public Object getInfo() {
    return info;
  }

  /** Sets the element held by this cell. */
  public void setInfo(Object info) {
    this.info = info;
  }
}
