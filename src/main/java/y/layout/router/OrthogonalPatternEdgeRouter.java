package y.layout.router;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLayout;

/**
 * Routes edges orthogonally with a fixed pattern between the node centres: straight if the centres
 * line up, else through the middle of the gap between the two nodes (two bends), else one bend.
 */
public class OrthogonalPatternEdgeRouter implements Layouter {
  private Object affectedEdgesDPKey;

  /** Creates a router; the edges to route are marked under {@link #setAffectedEdgesDPKey(Object)}. */
  public OrthogonalPatternEdgeRouter() {
  }

  /** Sets the key of the boolean data provider that marks the edges to route. */
  public void setAffectedEdgesDPKey(Object key) {
    affectedEdgesDPKey = key;
  }

  /** Returns true: every graph can be routed. */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /** Routes the marked edges. */
  public void doLayout(LayoutGraph graph) {
    DataProvider affected = graph.getDataProvider(affectedEdgesDPKey);
    for (EdgeCursor ec = graph.edges(); affected != null && ec.ok(); ec.next()) {
      if (affected.getBool(ec.edge())) {
        route(graph, ec.edge());
      }
    }
  }

  private void route(LayoutGraph graph, Edge e) {
    NodeLayout sl = graph.getNodeLayout(e.source());
    NodeLayout tl = graph.getNodeLayout(e.target());
    YPoint s = graph.getCenter(e.source());
    YPoint t = graph.getCenter(e.target());
    graph.setSourcePointRel(e, new YPoint(0, 0));
    graph.setTargetPointRel(e, new YPoint(0, 0));
    YList bends = new YList();
    if (s.x != t.x && s.y != t.y) {
      double gapY = gapMiddle(sl.getY(), sl.getHeight(), tl.getY(), tl.getHeight());
      double gapX = gapMiddle(sl.getX(), sl.getWidth(), tl.getX(), tl.getWidth());
      if (!Double.isNaN(gapY)) {
        bends.add(new YPoint(s.x, gapY));
        bends.add(new YPoint(t.x, gapY));
      } else if (!Double.isNaN(gapX)) {
        bends.add(new YPoint(gapX, s.y));
        bends.add(new YPoint(gapX, t.y));
      } else {
        bends.add(new YPoint(s.x, t.y));
      }
    }
    graph.setPoints(e, bends);
  }

  /** Returns the middle of the free interval between two intervals, or NaN if they overlap. */
  private static double gapMiddle(double a, double aSize, double b, double bSize) {
    if (a + aSize <= b) {
      return (a + aSize + b) / 2;
    }
    if (b + bSize <= a) {
      return (b + bSize + a) / 2;
    }
    return Double.NaN;
  }
}
