package y.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.util.GraphHider;

/**
 * Layout stage for parallel edges: it hides all but one leading edge of each bundle of edges
 * between the same two nodes while the core runs, then routes the other edges of the bundle
 * as parallel lines beside the leading edge.
 */
public class ParallelEdgeLayouter extends AbstractLayoutStage {
  /** Key of a boolean edge provider; only marked edges are handled (all edges if absent). */
  public static final Object SCOPE_DPKEY = "y.layout.ParallelEdgeLayouter.SCOPE_DPKEY";
  /** Key of a boolean edge provider; a marked edge leads its bundle. */
  public static final Object LEADING_EDGE_DPKEY = "y.layout.ParallelEdgeLayouter.LEADING_EDGE_DPKEY";

  private boolean directedMode;
  private boolean adaptiveLineDistances = true;
  private boolean joinEnds;
  private boolean leadingEdgeAdjustment = true;
  private double lineDistance = 10;
  private double joinDistance = 20;

  /** Creates a stage without core layouter. */
  public ParallelEdgeLayouter() {
  }

  /** Returns whether only edges with the same source and target are parallel. */
  public boolean isDirectedModeEnabled() {
    return directedMode;
  }

  /** Sets whether only edges with the same source and target are parallel. */
  public void setDirectedModeEnabled(boolean enabled) {
    directedMode = enabled;
  }

  /** Returns whether the line distance shrinks so a bundle fits the size of its end nodes. */
  public boolean isUsingAdaptiveLineDistances() {
    return adaptiveLineDistances;
  }

  /** Sets whether the line distance shrinks so a bundle fits the size of its end nodes. */
  public void setUsingAdaptiveLineDistances(boolean enabled) {
    adaptiveLineDistances = enabled;
  }

  /** Returns the distance between neighbouring parallel edges. */
  public double getLineDistance() {
    return lineDistance;
  }

  /** Sets the distance between neighbouring parallel edges. */
  public void setLineDistance(double distance) {
    lineDistance = distance;
  }

  /** Returns whether the edges of a bundle share the end points of the leading edge. */
  public boolean isJoinEndsEnabled() {
    return joinEnds;
  }

  /** Sets whether the edges of a bundle share the end points of the leading edge. */
  public void setJoinEndsEnabled(boolean enabled) {
    joinEnds = enabled;
  }

  /** Returns the distance from the node border at which joined ends part. */
  public double getAbsJoinEndDistance() {
    return joinDistance;
  }

  /** Sets the distance from the node border at which joined ends part. */
  public void setAbsJoinEndDistance(double distance) {
    joinDistance = distance;
  }

  /**
   * Sets whether the leading edge is moved too, so that the bundle is centred on the leading
   * edge's route; otherwise the leading edge keeps its route.
   */
  public void setLeadingEdgeAdjustmentEnabled(boolean enabled) {
    leadingEdgeAdjustment = enabled;
  }

  /** Returns whether the core can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Hides the non-leading parallel edges, runs the core and routes them beside their leading edge. */
  public void doLayout(LayoutGraph graph) {
    List bundles = findBundles(graph);
    GraphHider hider = new GraphHider(graph);
    for (int i = 0; i < bundles.size(); i++) {
      EdgeList bundle = (EdgeList) bundles.get(i);
      for (int j = 1; j < bundle.size(); j++) {
        hider.hide((Edge) bundle.get(j));
      }
    }
    try {
      doLayoutCore(graph);
    } finally {
      hider.unhideAll();
    }
    for (int i = 0; i < bundles.size(); i++) {
      route(graph, (EdgeList) bundles.get(i));
    }
  }

  /** Returns the bundles of at least two parallel edges in scope, each with its leading edge first. */
  private List findBundles(LayoutGraph graph) {
    DataProvider scope = graph.getDataProvider(SCOPE_DPKEY);
    DataProvider leading = graph.getDataProvider(LEADING_EDGE_DPKEY);
    Map byEnds = new HashMap();
    List all = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop() || (scope != null && !scope.getBool(e))) {
        continue;
      }
      Node s = e.source();
      Node t = e.target();
      if (!directedMode && s.index() > t.index()) {
        s = e.target();
        t = e.source();
      }
      List key = Arrays.asList(new Object[]{s, t});
      EdgeList bundle = (EdgeList) byEnds.get(key);
      if (bundle == null) {
        bundle = new EdgeList();
        byEnds.put(key, bundle);
        all.add(bundle);
      }
      if (leading != null && leading.getBool(e)) {
        bundle.addFirst(e);
      } else {
        bundle.add(e);
      }
    }
    List bundles = new ArrayList();
    for (int i = 0; i < all.size(); i++) {
      if (((EdgeList) all.get(i)).size() > 1) {
        bundles.add(all.get(i));
      }
    }
    return bundles;
  }

  private void route(LayoutGraph graph, EdgeList bundle) {
    Edge lead = bundle.firstEdge();
    YPoint[] path = withoutDuplicates(graph.getPath(lead).toArray());
    if (path.length < 2) {
      return;
    }
    int n = bundle.size();
    double d = lineDistance;
    if (adaptiveLineDistances) {
      YRectangle s = graph.getRectangle(lead.source());
      YRectangle t = graph.getRectangle(lead.target());
      double room = Math.min(Math.min(s.width, s.height), Math.min(t.width, t.height));
      d = Math.min(d, room / n);
    }
    // slots 0, +d, -d, +2d, -2d, ... on the left (+) or right (-) of the leading edge
    double[] offsets = new double[n];
    double mean = 0;
    for (int j = 0; j < n; j++) {
      offsets[j] = ((j + 1) / 2) * d * (j % 2 == 1 ? 1 : -1);
      mean += offsets[j] / n;
    }
    YPoint[] inner = null;
    if (joinEnds) {
      double length = new YPointPath(path).calculateLength();
      double from = exitLength(path, graph.getRectangle(lead.source())) + joinDistance;
      double to = length - exitLength(reverse(path), graph.getRectangle(lead.target())) - joinDistance;
      if (from < to) {
        inner = withoutDuplicates(subPath(path, from, to));
      }
    }
    for (int j = 0; j < n; j++) {
      double offset = leadingEdgeAdjustment ? offsets[j] - mean : offsets[j];
      if (j == 0 && offset == 0) {
        continue;
      }
      YPoint[] p;
      if (inner != null) {
        YPoint[] shifted = shift(inner, offset);
        p = new YPoint[shifted.length + 2];
        System.arraycopy(shifted, 0, p, 1, shifted.length);
        p[0] = path[0];
        p[p.length - 1] = path[path.length - 1];
      } else {
        p = shift(path, offset);
      }
      Edge e = (Edge) bundle.get(j);
      graph.setPath(e, new YPointPath(e.source() == lead.source() ? p : reverse(p)));
    }
  }

  /** Returns the polyline moved sideways by the offset (positive to the left of its direction). */
  private static YPoint[] shift(YPoint[] p, double offset) {
    int m = p.length;
    YPoint[] r = new YPoint[m];
    for (int i = 0; i < m; i++) {
      double[] n1 = normal(p[i > 0 ? i - 1 : 0], p[i > 0 ? i : 1]);
      double[] n2 = i < m - 1 ? normal(p[i], p[i + 1]) : n1;
      double mx = n1[0] + n2[0];
      double my = n1[1] + n2[1];
      double dot = mx * n1[0] + my * n1[1];
      if (dot < 1e-6) {
        mx = n1[0];
        my = n1[1];
        dot = 1;
      }
      r[i] = new YPoint(p[i].x + offset * mx / dot, p[i].y + offset * my / dot);
    }
    return r;
  }

  private static double[] normal(YPoint a, YPoint b) {
    double len = a.distanceTo(b);
    return new double[]{-(b.y - a.y) / len, (b.x - a.x) / len};
  }

  /** Returns the length along the path at which it leaves the box (0 if it starts outside). */
  private static double exitLength(YPoint[] p, YRectangle box) {
    double s = 0;
    for (int i = 0; i + 1 < p.length && box.contains(p[i].x, p[i].y); i++) {
      double len = p[i].distanceTo(p[i + 1]);
      if (!box.contains(p[i + 1].x, p[i + 1].y)) {
        double dx = p[i + 1].x - p[i].x;
        double dy = p[i + 1].y - p[i].y;
        double tx = dx > 0 ? (box.x + box.width - p[i].x) / dx : dx < 0 ? (box.x - p[i].x) / dx : 1;
        double ty = dy > 0 ? (box.y + box.height - p[i].y) / dy : dy < 0 ? (box.y - p[i].y) / dy : 1;
        return s + Math.min(tx, ty) * len;
      }
      s += len;
    }
    return s;
  }

  /** Returns the part of the path between the two lengths along it. */
  private static YPoint[] subPath(YPoint[] p, double from, double to) {
    List r = new ArrayList();
    double s = 0;
    for (int i = 0; i + 1 < p.length; i++) {
      double len = p[i].distanceTo(p[i + 1]);
      if (s > from && s < to) {
        r.add(p[i]);
      }
      if (from >= s && from < s + len) {
        r.add(pointAt(p[i], p[i + 1], (from - s) / len));
      }
      if (to > s && to <= s + len) {
        r.add(pointAt(p[i], p[i + 1], (to - s) / len));
      }
      s += len;
    }
    return (YPoint[]) r.toArray(new YPoint[r.size()]);
  }

  private static YPoint pointAt(YPoint a, YPoint b, double t) {
    return new YPoint(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y));
  }

  private static YPoint[] reverse(YPoint[] p) {
    YPoint[] r = new YPoint[p.length];
    for (int i = 0; i < p.length; i++) {
      r[i] = p[p.length - 1 - i];
    }
    return r;
  }

  private static YPoint[] withoutDuplicates(YPoint[] p) {
    List r = new ArrayList();
    for (int i = 0; i < p.length; i++) {
      if (i == 0 || p[i].distanceTo(p[i - 1]) > 1e-9) {
        r.add(p[i]);
      }
    }
    return (YPoint[]) r.toArray(new YPoint[r.size()]);
  }
}
