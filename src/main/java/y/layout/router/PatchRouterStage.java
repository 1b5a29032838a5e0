package y.layout.router;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Runs the core router, then patches every segment of the paths it changed that is not axis-parallel by a bend,
 * so that all paths are orthogonal.
 */
class PatchRouterStage extends AbstractLayoutStage {
  PatchRouterStage(Layouter core) {
    super(core);
  }

  /** Returns whether the core layouter can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Runs the core layouter and inserts a bend into each sloped segment of a changed path. */
  public void doLayout(LayoutGraph graph) {
    Map before = new HashMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      before.put(ec.edge(), graph.getPathList(ec.edge()).toArray());
    }
    doLayoutCore(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      YList path = graph.getPathList(ec.edge());
      if (Arrays.equals(path.toArray(), (Object[]) before.get(ec.edge()))) {
        continue;
      }
      boolean changed = false;
      for (ListCell cell = path.firstCell(); cell.succ() != null; cell = cell.succ()) {
        YPoint p = (YPoint) cell.getInfo();
        YPoint q = (YPoint) cell.succ().getInfo();
        if (!BusRouter.isAlmostEqual(p.x, q.x) && !BusRouter.isAlmostEqual(p.y, q.y)) {
          // the end segments stay perpendicular to the side of the node they leave or enter
          boolean verticalFirst = cell == path.firstCell() ? onTopOrBottom(graph, ec.edge().source(), p)
              : cell.succ().succ() == null && !onTopOrBottom(graph, ec.edge().target(), q);
          path.insertAfter(verticalFirst ? new YPoint(p.x, q.y) : new YPoint(q.x, p.y), cell);
          changed = true;
        }
      }
      if (changed) {
        graph.setPath(ec.edge(), path);
      }
    }
  }

  private static boolean onTopOrBottom(LayoutGraph graph, Node node, YPoint p) {
    double dy = Math.min(Math.abs(p.y - graph.getY(node)), Math.abs(p.y - graph.getY(node) - graph.getHeight(node)));
    double dx = Math.min(Math.abs(p.x - graph.getX(node)), Math.abs(p.x - graph.getX(node) - graph.getWidth(node)));
    return dy <= dx;
  }
}
