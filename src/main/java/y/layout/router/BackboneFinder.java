package y.layout.router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * Finds the backbone segments of a bus: axis-parallel lines in free space near the bus nodes, each with a
 * thin helper node lying on it.
 */
class BackboneFinder {
  private static final double THICKNESS = 2;

  private final BusRouter router;
  private double minimumSegmentLength;
  private int preferredSegmentCount;
  private boolean mixedOrientationsAllowed;

  BackboneFinder(BusRouter router) {
    this.router = router;
  }

  double getMinimumSegmentLength() {
    return minimumSegmentLength;
  }

  void setMinimumSegmentLength(double length) {
    this.minimumSegmentLength = length;
  }

  int getPreferredSegmentCount() {
    return preferredSegmentCount;
  }

  void setPreferredSegmentCount(int count) {
    this.preferredSegmentCount = count;
  }

  /** Specifies whether the segments may run across the orientation of the best one. */
  void setMixedOrientationsAllowed(boolean allowed) {
    this.mixedOrientationsAllowed = allowed;
  }

  /**
   * Returns up to the preferred count of backbone segments for the given bus nodes: lines spanning the
   * nodes, clear of all nodes and at least the minimum edge distance away from the parallel segments of the
   * edges in the graph, with the least sum of distances to the centres plus, for each place where they cross an
   * edge, the crossing cost in bends of the router (a bend costs 1 + 50 per routing style step); the first is the best.
   */
  List findBackbone(LayoutGraph graph, NodeCursor busNodes) {
    List centers = new ArrayList();
    List boxes = new ArrayList();
    for (busNodes.toFirst(); busNodes.ok(); busNodes.next()) {
      centers.add(graph.getCenter(busNodes.node()));
      boxes.add(graph.getNodeLayout(busNodes.node()));
    }
    // Nodes keep twice the node distance plus the edge distance from a backbone. Parallel edge
    // segments keep the edge distance.
    double margin = 2 * router.getMinimumDistanceToNode() + router.getMinimumDistanceToEdge();
    double spacing = router.getMinimumDistanceToEdge();
    double crossingCost = router.getCrossingCost() * (1 + 50 * BusRouter.ROUTING_STYLE);
    List[] segments = collectSegments(graph);
    List candidates = new ArrayList();
    // o 0 is horizontal and 1 is vertical. With no bus nodes, no candidate is made and an empty
    // list is returned.
    for (int o = 0; o < 2 && !centers.isEmpty(); o++) {
      boolean horizontal = o == 0;
      double[] across = new double[centers.size()];
      double lo = Double.MAX_VALUE;
      double hi = -Double.MAX_VALUE;
      for (int i = 0; i < across.length; i++) {
        YPoint p = (YPoint) centers.get(i);
        double[] box = box((NodeLayout) boxes.get(i), horizontal);
        across[i] = BusRouter.pickCoordinate(p, !horizontal);
        lo = Math.min(lo, box[0]);
        hi = Math.max(hi, box[1]);
      }
      // Pads the span to the minimum length. Nodes spanning 40 with a minimum of 100 get 30 on
      // each side, then floor and ceil widen the span to whole numbers.
      double extension = Math.max(0, 0.5 * (minimumSegmentLength - (hi - lo)));
      lo = Math.floor(lo - extension);
      hi = Math.ceil(hi + extension);
      Arrays.sort(across);
      // The median across, the mean of both middle values for an even count: 10, 20, 30 and 40
      // give 25. It minimises the sum of distances to the centres.
      double median = 0.5 * (across[(across.length - 1) / 2] + across[across.length / 2]);
      List coords = new ArrayList();
      coords.add(new Double(snap(Math.floor(median + 0.5), !horizontal, null)));
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        double[] box = box(graph.getNodeLayout(nc.node()), horizontal);
        if (box[1] + margin > lo && box[0] - margin < hi) {
          // Candidates sit exactly at the margin on both sides of every node near the span,
          // snapped away from the node so the clearance survives. isFree compares strictly, so a
          // line exactly at the margin counts as free.
          coords.add(new Double(snap(Math.floor(box[2] - margin), !horizontal, Boolean.FALSE)));
          coords.add(new Double(snap(Math.ceil(box[3] + margin), !horizontal, Boolean.TRUE)));
        }
      }
      for (Iterator it = segments[o].iterator(); it.hasNext();) {
        double[] s = (double[]) it.next();
        if (s[2] + spacing > lo && s[1] - spacing < hi) {
          coords.add(new Double(snap(Math.floor(s[0] - spacing), !horizontal, Boolean.FALSE)));
          coords.add(new Double(snap(Math.ceil(s[0] + spacing), !horizontal, Boolean.TRUE)));
        }
      }
      for (Iterator it = coords.iterator(); it.hasNext();) {
        double c = ((Double) it.next()).doubleValue();
        if (isFree(graph, horizontal, c, lo, hi, margin) && isFree(segments[o], c, lo, hi, spacing)) {
          double cost = crossingCost * crossings(segments[1 - o], c, lo, hi);
          for (int i = 0; i < across.length; i++) {
            cost += Math.abs(across[i] - c);
          }
          // The layout is: cost, orientation, coordinate across, then lo and hi along the line.
          candidates.add(new double[]{cost, o, c, lo, hi});
        }
      }
    }
    Collections.sort(candidates, new Comparator() {
      public int compare(Object o1, Object o2) {
        return BusRouter.compareDoubles(((double[]) o1)[0], ((double[]) o2)[0]);
      }
    });

    List chosen = new ArrayList();
    // At least one segment is chosen, even with a preferred count of 0.
    for (Iterator it = candidates.iterator(); it.hasNext() && chosen.size() < Math.max(1, preferredSegmentCount);) {
      double[] candidate = (double[]) it.next();
      // Unless mixed orientations are allowed, later segments share the first one's orientation.
      // Segments of the same orientation must lie at least the minimum length apart, so with a
      // minimum of 0 one line can be chosen twice.
      boolean fits = chosen.isEmpty() || mixedOrientationsAllowed || candidate[1] == ((double[]) chosen.get(0))[1];
      for (Iterator ct = chosen.iterator(); fits && ct.hasNext();) {
        double[] other = (double[]) ct.next();
        fits = other[1] != candidate[1] || Math.abs(other[2] - candidate[2]) >= minimumSegmentLength;
      }
      if (fits) {
        chosen.add(candidate);
      }
    }
    List backbone = new ArrayList();
    for (Iterator it = chosen.iterator(); it.hasNext();) {
      double[] c = (double[]) it.next();
      // A horizontal segment runs from (lo, c) to (hi, c), a vertical one from (c, lo) to (c, hi).
      Segment segment = c[1] == 0 ? new Segment(c[3], c[2], c[4], c[2]) : new Segment(c[2], c[3], c[2], c[4]);
      // Marks the segments that run across the first one's orientation.
      backbone.add(createSegment(graph, segment, c[1] != ((double[]) chosen.get(0))[1]));
    }
    return backbone;
  }

  /**
   * Returns a backbone segment on each of the given segments of the fixed bus paths
   * (<code>bounds[0]</code> horizontal, <code>bounds[1]</code> vertical), so that the free bus members
   * connect to the fixed part of the bus.
   */
  List findBackboneAvoiding(LayoutGraph graph, List[] bounds) {
    List backbone = new ArrayList();
    for (int o = 0; o < bounds.length; o++) {
      for (Iterator it = bounds[o].iterator(); it.hasNext();) {
        LineSegment ls = (LineSegment) it.next();
        Segment segment = BusRouter.roundSegment(new Segment(ls.getFirstEndPoint(), ls.getSecondEndPoint()));
        // Vertical segments are marked only if horizontal ones exist.
        backbone.add(createSegment(graph, segment, o == 1 && !bounds[0].isEmpty()));
      }
    }
    return backbone;
  }

  // creates the thin helper node centred on the segment
  private static BackboneSegment createSegment(LayoutGraph graph, Segment segment, boolean opposite) {
    Node node = graph.createNode();
    double w = segment.getMaxX() - segment.getMinX();
    double h = segment.getMaxY() - segment.getMinY();
    // THICKNESS keeps the helper node at least 2 across, since the segment itself has no width.
    graph.setSize(node, Math.max(w, THICKNESS), Math.max(h, THICKNESS));
    graph.setCenter(node, 0.5 * (segment.getMinX() + segment.getMaxX()), 0.5 * (segment.getMinY() + segment.getMaxY()));
    return new BackboneSegment(node, segment, opposite);
  }

  // the extent of the node along the line {min, max} and across it {min, max}
  private static double[] box(NodeLayout nl, boolean horizontal) {
    double[] xs = {nl.getX(), nl.getX() + nl.getWidth()};
    double[] ys = {nl.getY(), nl.getY() + nl.getHeight()};
    return horizontal ? new double[]{xs[0], xs[1], ys[0], ys[1]} : new double[]{ys[0], ys[1], xs[0], xs[1]};
  }

  // whether the line at coordinate c from lo to hi keeps the margin to all nodes
  private static boolean isFree(LayoutGraph graph, boolean horizontal, double c, double lo, double hi, double margin) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      double[] box = box(graph.getNodeLayout(nc.node()), horizontal);
      if (box[1] + margin > lo && box[0] - margin < hi && box[2] - margin < c && c < box[3] + margin) {
        return false;
      }
    }
    return true;
  }

  // whether the line at coordinate c from lo to hi keeps the spacing to all the parallel segments
  private static boolean isFree(List segments, double c, double lo, double hi, double spacing) {
    for (Iterator it = segments.iterator(); it.hasNext();) {
      double[] s = (double[]) it.next();
      if (s[2] + spacing > lo && s[1] - spacing < hi && Math.abs(s[0] - c) < spacing) {
        return false;
      }
    }
    return true;
  }

  // the number of places where the line at coordinate c from lo to hi crosses the segments across it
  private static int crossings(List segments, double c, double lo, double hi) {
    Set places = new HashSet();
    for (Iterator it = segments.iterator(); it.hasNext();) {
      double[] s = (double[]) it.next();
      // Only proper crossings count. Ends touching the line and crossings at lo or hi are left
      // out, and several crossings at the same place count once.
      if (lo < s[0] && s[0] < hi && s[1] < c && c < s[2]) {
        places.add(new Double(s[0]));
      }
    }
    return places.size();
  }

  // the axis-parallel segments of the edge paths in the graph {coordinate across, min along, max along},
  // the horizontal ones first
  private static List[] collectSegments(LayoutGraph graph) {
    List[] segments = {new ArrayList(), new ArrayList()};
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      YPoint[] path = graph.getPath(ec.edge()).toArray();
      for (int i = 1; i < path.length; i++) {
        YPoint p = path[i - 1];
        YPoint q = path[i];
        // Diagonal and zero-length pieces are skipped.
        if (p.y == q.y && p.x != q.x) {
          segments[0].add(new double[]{p.y, Math.min(p.x, q.x), Math.max(p.x, q.x)});
        } else if (p.x == q.x && p.y != q.y) {
          segments[1].add(new double[]{p.x, Math.min(p.y, q.y), Math.max(p.y, q.y)});
        }
      }
    }
    return segments;
  }

  // snaps the coordinate to the router's grid, if grid routing is enabled (up, down or to the nearest line)
  private double snap(double c, boolean xAxis, Boolean up) {
    if (!router.isGridRoutingEnabled()) {
      return c;
    }
    YPoint origin = router.getOrthogonalRouter().getGridOrigin();
    // The grid origin is truncated to an integer.
    int base = (int) (xAxis ? origin.getX() : origin.getY());
    return up == null ? BusRouter.snapToGrid(c, base, router.getGridSpacing())
        : BusRouter.snapToGridDirected(c, base, router.getGridSpacing(), up.booleanValue());
  }
}
