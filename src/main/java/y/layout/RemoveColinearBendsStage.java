package y.layout;

import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.YList;
import y.geom.Geom;
import y.geom.YPoint;

/**
 * Removes the bends that lie on the line through their neighbouring points, after running the core layouter.
 */
public class RemoveColinearBendsStage extends AbstractLayoutStage {
  private boolean removeStraightOnly;

  /** Creates a stage without core layouter that removes all collinear bends. */
  public RemoveColinearBendsStage() {
  }

  /**
   * Specifies whether only bends where the path goes straight on are removed; otherwise also bends
   * where the path turns back on itself.
   */
  public void setRemoveStraightOnly(boolean removeStraightOnly) {
    this.removeStraightOnly = removeStraightOnly;
  }

  /** Returns whether the core layouter, if any, can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Runs the core layouter, then removes the collinear bends of all edges. */
  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      YList path = graph.getPathList(ec.edge());
      boolean changed = false;
      ListCell cell = path.firstCell().succ();
      while (cell != null && cell.succ() != null) {
        YPoint p = (YPoint) cell.pred().getInfo();
        YPoint b = (YPoint) cell.getInfo();
        YPoint q = (YPoint) cell.succ().getInfo();
        ListCell next = cell.succ();
        boolean straight = (b.x - p.x) * (q.x - b.x) + (b.y - p.y) * (q.y - b.y) >= 0;
        if (Geom.collinear(p, b, q) && (straight || !removeStraightOnly)) {
          path.removeCell(cell);
          changed = true;
        }
        cell = next;
      }
      if (changed) {
        graph.setPath(ec.edge(), path);
      }
    }
  }
}
