/*
 * Steps over the cells of a YList through their prev/next links. A cell removed by YList.removeAt
 * keeps its links, so next() can go on from it.
 */
package y.base;

/**
 * Cursor over the cells of a {@link YList}.
 */
class ListCursor implements NodeCursor, EdgeCursor {
  private final YList list;
  /**
   * Package visible so that YList.removeAt can take the cell.
   */
  ListCell cell;

  ListCursor(YList list) {
    this.list = list;
    cell = list.firstCell();
  }

  public boolean ok() {
    return cell != null;
  }

  public void next() {
    cell = cell.next;
  }

  public void prev() {
    cell = cell.prev;
  }

  public void toFirst() {
    cell = list.firstCell();
  }

  public void toLast() {
    cell = list.lastCell();
  }

  public Object current() {
    return cell.info;
  }

  public int size() {
    return list.size();
  }

  public Node node() {
    return (Node) cell.info;
  }

  public Edge edge() {
    return (Edge) cell.info;
  }

  public void cyclicNext() {
    // From the last cell, or after running off the end, this goes back to the first cell.
    cell = cell == null || cell.next == null ? list.firstCell() : cell.next;
  }
}
