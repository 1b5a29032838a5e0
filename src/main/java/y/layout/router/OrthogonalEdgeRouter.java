package y.layout.router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.util.DataProviderAdapter;
import y.util.DataProviders;

/**
 * Routes edges as orthogonal paths. Each edge of the sphere of action is routed in turn by a shortest
 * path search on a grid of lines through the node borders (kept at the minimum distance to nodes),
 * the ports, and lines at the minimum distance beside the edges already routed; the cost of a path
 * is its length plus a cost per bend, per crossing and per stretch closer than the minimum distance to another edge.
 * Ports follow port constraints, port candidates of the edge and port candidate sets of the node;
 * free ports are spread over the node sides. Afterwards {@link OrthogonalRouterStage} spreads the edge
 * ends at the node sides over the free tracks next to them.
 */
public class OrthogonalEdgeRouter extends AbstractLayoutStage {
   /** Guard read by the classes of this package; stays 0. */
   public static int z;

   // direction bits of the node sides, indexed by the direction leaving them: up, right, down, left
   private static final int[] SIDE_BITS = {1, 4, 2, 8};
   /**
    * Direction 0 up, 1 right, 2 down, 3 left, with y growing downward; (d + 2) % 4 is the opposite
    * direction, and even directions are vertical.
    */
   private static final int[] DX = {0, 1, 0, -1};
   private static final int[] DY = {-1, 0, 1, 0};
   private static final double INF = Double.POSITIVE_INFINITY;
   /**
    * Direction 15 sets all four side bits.
    */
   private static final PortCandidate ANY_SIDE = PortCandidate.createCandidate(15);
   /**
    * Strong at any side; handed to the spreader for ends that must keep their port.
    */
   private static final PortConstraint FIXED = PortConstraint.create(PortConstraint.ANY_SIDE, true);

   private final OrthogonalRouterStage spreader = new OrthogonalRouterStage();
   private byte routingStyle = 2;
   private boolean coupledDistances;
   private int minimumDistanceToNode = 10;
   private int minimumDistance = 5;
   private boolean localCrossingMinimization = true;
   private boolean rerouting;
   private double crossingCost = 1.0D;
   private boolean gridRouting;
   private YPoint gridOrigin = new YPoint(0.0D, 0.0D);
   private int gridSpacing = 10;
   private byte sphereOfAction;
   private Object selectedEdgesDpKey = Layouter.SELECTED_EDGES;

   /** Creates a router with default settings. */
   public OrthogonalEdgeRouter() {
   }

   /** Returns whether the core layouter, if any, can lay out the graph. */
   public boolean canLayout(LayoutGraph graph) {
      return this.canLayoutCore(graph);
   }

   /**
    * Runs the core layouter, routes the edges of the sphere of action and spreads their ends; with local crossing
    * minimization it then exchanges the places of ends on one node side whose edges cross beside it.
    */
   public void doLayout(LayoutGraph graph) {
      this.doLayoutCore(graph);
      EdgeMap scope = graph.createEdgeMap();
      EdgeList edges = new EdgeList();
      DataProvider selectedEdges = graph.getDataProvider(this.selectedEdgesDpKey);
      DataProvider selectedNodes = graph.getDataProvider(Layouter.SELECTED_NODES);
      for(EdgeCursor cursor = graph.edges(); cursor.ok(); cursor.next()) {
         Edge edge = cursor.edge();
         // Sphere 2 takes edges marked true under the selected edges key, and 4 takes edges with a
         // marked end node. Any other value takes all edges. A missing provider selects none for 2
         // and 4.
         boolean inScope = this.sphereOfAction == 2 ? selectedEdges != null && selectedEdges.getBool(edge)
               : this.sphereOfAction != 4 || selectedNodes != null && (selectedNodes.getBool(edge.source()) || selectedNodes.getBool(edge.target()));
         if(inScope) {
            scope.setBool(edge, true);
            edges.add(edge);
         }
      }
      EdgeMap fixedEnds = graph.createEdgeMap();
      Routing routing = new Routing(graph, scope);
      // Routing comes first, then the spreader works on the routed paths, then uncross runs.
      // fixedEnds carries the fixed ends through all three.
      routing.routeAll(edges, fixedEnds);
      this.spread(graph, scope, fixedEnds);
      if(this.localCrossingMinimization) {
         routing.uncross(fixedEnds);
      }
      graph.disposeEdgeMap(fixedEnds);
      // Disposed only after uncross, which reads both maps.
      graph.disposeEdgeMap(scope);
   }

   // Runs the stage that spreads the edge ends; edges outside the sphere of action and the ends put on a fixed
   // port candidate (bit 1 source, 2 target) keep their ports, and the tracks the stage uses keep the distance to the nodes
   // and the edge distance to the other edges.
   private void spread(LayoutGraph graph, final EdgeMap scope, final EdgeMap fixedEnds) {
      this.spreader.mode = this.sphereOfAction;
      this.spreader.selectedEdgesKey = this.selectedEdgesDpKey;
      // Half the edge distance, at least 0.5: an edge distance of 5 gives 2.5.
      this.spreader.trackSpacing = Math.max(1, this.minimumDistance) / 2.0D;
      this.spreader.useFixedSpacing = this.gridRouting && this.gridSpacing > 0;
      this.spreader.fixedSpacing = this.gridSpacing;
      this.spreader.gridStep = this.gridSpacing;
      this.spreader.origin = this.gridOrigin;
      Object[] keys = {PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY};
      DataProvider[] old = new DataProvider[2];
      for(int k = 0; k < 2; k++) {
         final DataProvider inner = graph.getDataProvider(keys[k]);
         // end is 1 for the source and 2 for the target, the same bits as fixedEnds.
         final int end = k + 1;
         // The previous provider is captured before the wrapper replaces it, so the wrapper
         // delegates to it and not to itself.
         old[k] = inner;
         graph.addDataProvider(keys[k], new DataProviderAdapter() {
            public Object get(Object edge) {
               // Ends outside the sphere of action or on a fixed candidate get a strong
               // constraint, so the spreader keeps them.
               return !scope.getBool(edge) || (fixedEnds.getInt(edge) & end) != 0 ? FIXED : inner == null ? null : inner.get(edge);
            }
         });
      }
      // the stage puts new tracks half the edge distance inside its sights (on the grid anywhere in them): the sights keep
      // that much (on the grid a hair) less than the clearance from the nodes, and the paths at the clearance lie inside them
      double clearance = this.coupledDistances ? this.minimumDistance : this.minimumDistanceToNode;
      // Example without the grid: clearance 10 and edge distance 5 give a margin of 7.5.
      double margin = clearance - (this.spreader.useFixedSpacing ? SightCollector.SLACK : this.spreader.trackSpacing);
      // Never negative.
      graph.addDataProvider(SightCollector.CLEARANCE_DPKEY, DataProviders.createConstantDataProvider(new Double(Math.max(0.0D, margin))));
      graph.addDataProvider(SightCollector.SPACING_DPKEY, DataProviders.createConstantDataProvider(new Double(Math.max(1, this.minimumDistance))));
      // The finally block restores the port constraint providers even if the stage throws; a key
      // that had none before is left unbound.
      try {
         this.spreader.doLayout(graph);
      } finally {
         graph.removeDataProvider(SightCollector.CLEARANCE_DPKEY);
         graph.removeDataProvider(SightCollector.SPACING_DPKEY);
         for(int k = 0; k < 2; k++) {
            graph.removeDataProvider(keys[k]);
            if(old[k] != null) {
               graph.addDataProvider(keys[k], old[k]);
            }
         }
      }
   }

   // Returns whether a horizontal and a vertical segment cross inside both.
   private static boolean crosses(YPoint a, YPoint b, YPoint c, YPoint d) {
      // Turns the call around so that the first segment is the horizontal one.
      if(a.x == b.x && c.y == d.y) {
         return crosses(c, d, a, b);
      }
      // Strict tests: touching at an end or lying on one line is no crossing, and slanted segments
      // give false.
      return a.y == b.y && c.x == d.x && Math.min(a.x, b.x) < c.x && c.x < Math.max(a.x, b.x) && Math.min(c.y, d.y) < a.y && a.y < Math.max(c.y, d.y);
   }

   // An end of an edge on a node side, with the direction leaving the side.
   private static class End {
      final Edge edge;
      final boolean source;
      final int dir;

      End(Edge edge, boolean source, int dir) {
         this.edge = edge;
         this.source = source;
         this.dir = dir;
      }

      // Returns the point of the path, counted from this end.
      YPoint at(YPoint[] path, int k) {
         // k is clamped to the path, so a short path repeats its last point.
         return path[this.source ? Math.min(k, path.length - 1) : Math.max(path.length - 1 - k, 0)];
      }

      // Returns the path with the port and the first bend moved along the side to the place of the other port.
      YPoint[] moved(YPoint[] path, YPoint port) {
         // The clone leaves the array in the map unchanged until the exchange is accepted.
         YPoint[] result = (YPoint[])path.clone();
         for(int k = 0; k < 2; k++) {
            int i = this.source ? k : path.length - 1 - k;
            // On top and bottom (even dir) x changes; on left and right y changes.
            result[i] = this.dir % 2 == 0 ? new YPoint(port.x, path[i].y) : new YPoint(path[i].x, port.y);
         }
         return result;
      }
   }

   /** Hands an option on to the stage spreading the edge ends ("TT": tight tracks, "addS": add slots); returns whether it was known. */
   public boolean setProperty(String key, Object value) {
      return this.spreader.applyOption(key, value);
   }

   /** Sets the routing style: the cost of a bend is 1 plus 50 per style step (0 makes bends nearly free). */
   public void setRoutingStyle(byte routingStyle) {
      this.routingStyle = routingStyle;
   }

   /** Sets whether the distance to nodes is taken from the minimum distance between edges. */
   public void setCoupledDistances(boolean coupledDistances) {
      this.coupledDistances = coupledDistances;
   }

   /** Sets the minimum distance between edges and nodes. */
   public void setMinimumDistanceToNode(int distance) {
      this.minimumDistanceToNode = distance;
   }

   /** Returns the minimum distance between edges and nodes. */
   public int getMinimumDistanceToNode() {
      return this.minimumDistanceToNode;
   }

   /** Sets the minimum distance between edges. */
   public void setMinimumDistance(int distance) {
      this.minimumDistance = distance;
   }

   /** Returns the minimum distance between edges. */
   public int getMinimumDistance() {
      return this.minimumDistance;
   }

   /**
    * Sets whether, once the edges are routed, the ends on one node side are reordered among their places so that
    * edges leaving the side do not cross each other within their first two segments.
    */
   public void setLocalCrossingMinimizationEnabled(boolean enabled) {
      this.localCrossingMinimization = enabled;
   }

   /** Sets whether every edge is routed a second time once all others are in place. */
   public void setReroutingEnabled(boolean enabled) {
      this.rerouting = enabled;
   }

   /** Returns whether rerouting is enabled. */
   public boolean isReroutingEnabled() {
      return this.rerouting;
   }

   /** Sets the cost of a crossing, in bends. */
   public void setCrossingCost(double cost) {
      this.crossingCost = cost;
   }

   /** Returns the cost of a crossing, in bends. */
   public double getCrossingCost() {
      return this.crossingCost;
   }

   /** Sets whether the paths run on the grid. */
   public void setGridRoutingEnabled(boolean enabled) {
      this.gridRouting = enabled;
   }

   /** Returns whether the paths run on the grid. */
   public boolean isGridRoutingEnabled() {
      return this.gridRouting;
   }

   /** Sets the origin of the grid. */
   public void setGridOrigin(double x, double y) {
      this.gridOrigin = new YPoint(x, y);
   }

   /** Returns the origin of the grid. */
   public YPoint getGridOrigin() {
      return this.gridOrigin;
   }

   /** Sets the distance between grid lines. */
   public void setGridSpacing(int spacing) {
      this.gridSpacing = spacing;
   }

   /** Returns the distance between grid lines. */
   public int getGridSpacing() {
      return this.gridSpacing;
   }

   /**
    * Sets the edges to route: 0 all, 2 those marked true under the selected edges key,
    * 4 those at nodes marked true under {@link Layouter#SELECTED_NODES}.
    */
   public void setSphereOfAction(byte sphereOfAction) {
      this.sphereOfAction = sphereOfAction;
   }

   /** Sets the key of the data provider marking the edges to route for sphere of action 2. */
   public void setSelectedEdgesDpKey(Object key) {
      this.selectedEdgesDpKey = key;
   }

   // A possible edge end: outgoing direction, port on the node, cost, node candidate entry, exit point and
   // whether a fixed candidate gives it.
   private static class Port {
      final int dir;
      final double x;
      final double y;
      final double cost;
      final PortCandidateSet.Entry entry;
      double qx;
      double qy;
      double conflicts;
      boolean fixed;

      Port(int dir, double x, double y, double cost, PortCandidateSet.Entry entry) {
         this.dir = dir;
         this.x = x;
         this.y = y;
         this.cost = cost;
         this.entry = entry;
      }

      /**
       * Position along the side: x on top and bottom (even directions), y on left and right.
       */
      double along() {
         return this.dir % 2 == 0 ? this.x : this.y;
      }

      // The cost of the piece from the port to its exit: its length and its conflicts with the paths in place.
      double stub() {
         // Valid once exit() has set qx and qy, and conflicts() the conflicts.
         return Math.abs(this.qx - this.x) + Math.abs(this.qy - this.y) + this.conflicts;
      }
   }

   // The port positions offered along the x-axis (top, bottom) and y-axis (left, right) of a node,
   // how many of them lead that keep the edge distance, the spacing of the others, and the positions used on each side.
   private static class Sides {
      /**
       * Index 0 holds x positions for top and bottom, index 1 y positions for left and right; used
       * is indexed by side 0 to 3.
       */
      final double[][] slots = new double[2][];
      final int[] spaced = new int[2];
      final double[] gap = new double[2];
      final List[] used = {new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList()};
   }

   // Binary min-heap of states keyed by cost.
   private static class Heap {
      private double[] keys = new double[64];
      private int[] values = new int[64];
      private int size;

      void add(double key, int value) {
         if(this.size == this.keys.length) {
            // When full, both arrays double.
            this.keys = copy(this.keys, 2 * this.size);
            int[] grown = new int[2 * this.size];
            System.arraycopy(this.values, 0, grown, 0, this.size);
            this.values = grown;
         }
         int k = this.size++;
         // Sift up; a key equal to its parent's stays below it.
         for(; k > 0 && this.keys[(k - 1) / 2] > key; k = (k - 1) / 2) {
            this.keys[k] = this.keys[(k - 1) / 2];
            this.values[k] = this.values[(k - 1) / 2];
         }
         this.keys[k] = key;
         this.values[k] = value;
      }

      boolean isEmpty() {
         return this.size == 0;
      }

      double minKey() {
         return this.keys[0];
      }

      /**
       * The heap must not be empty, as for minKey.
       */
      int pop() {
         int result = this.values[0];
         // The last entry sifts down from the root.
         double key = this.keys[--this.size];
         int value = this.values[this.size];
         int k = 0;
         for(int child = 1; child < this.size; child = 2 * k + 1) {
            if(child + 1 < this.size && this.keys[child + 1] < this.keys[child]) {
               child++;
            }
            if(this.keys[child] >= key) {
               break;
            }
            this.keys[k] = this.keys[child];
            this.values[k] = this.values[child];
            k = child;
         }
         this.keys[k] = key;
         this.values[k] = value;
         return result;
      }

      private static double[] copy(double[] array, int length) {
         double[] result = new double[length];
         System.arraycopy(array, 0, result, 0, array.length);
         return result;
      }
   }

   // One routing run over a graph.
   private class Routing {
      private final LayoutGraph graph;
      private final EdgeMap scope;
      private final EdgeMap routed;
      /**
       * Same test as the spreader's fixed spacing: grid routing needs a positive spacing.
       */
      private final boolean grid = OrthogonalEdgeRouter.this.gridRouting && OrthogonalEdgeRouter.this.gridSpacing > 0;
      private final double clearance = OrthogonalEdgeRouter.this.coupledDistances ? OrthogonalEdgeRouter.this.minimumDistance : OrthogonalEdgeRouter.this.minimumDistanceToNode;
      /**
       * At least 1, so steps and tolerances based on it never become 0.
       */
      private final double spacing = Math.max(1, OrthogonalEdgeRouter.this.minimumDistance);
      /**
       * Example: style 2 gives a bend cost of 101; with crossing cost 1, crossCost is 101 and
       * closeCost is 404.
       */
      private final double bendCost = 1.0D + 50.0D * OrthogonalEdgeRouter.this.routingStyle;
      private final double crossCost = OrthogonalEdgeRouter.this.crossingCost * this.bendCost;
      // running beside a path closer than the edge distance costs per grid edge more than the jog of two bends that
      // leads away from it, and more than crossing it
      private final double closeCost = this.crossCost + 3.0D * this.bendCost;
      /**
       * Lines kept across all edges: port positions and lanes beside routed paths. Each build adds
       * its own lines to a copy.
       */
      private final TreeSet xLines = new TreeSet();
      private final TreeSet yLines = new TreeSet();
      private final Map sides = new HashMap();
      /**
       * A one-element counter of the ends using each candidate set entry.
       */
      private final Map capacityUse = new HashMap();
      /**
       * Maps each edge routed by search to its source and target Port.
       */
      private final Map chosen = new HashMap();
      private Port[] found;
      private List paths;
      private double[] xs;
      private double[] ys;
      private int nx;
      // extra cost of moving along the grid edge right of / below a point, and of arriving at a point horizontally / vertically
      private double[] costH;
      private double[] costV;
      private double[] passH;
      private double[] passV;
      // search state of the grid points in each direction: cost, predecessor and first state
      private double[] dist;
      private int[] pred;
      private int[] origin;

      Routing(LayoutGraph graph, EdgeMap scope) {
         this.graph = graph;
         this.scope = scope;
         this.routed = graph.createEdgeMap();
      }

      // Routes the edges and marks in the map the ends put on a fixed candidate (bit 1 source, 2 target).
      void routeAll(EdgeList edges, EdgeMap fixedEnds) {
         // Shorter edges go first, by the Manhattan distance of the node centres; the caller's
         // list is reordered.
         edges.sort(new Comparator() {
            public int compare(Object first, Object second) {
               return Double.compare(Routing.this.span((Edge)first), Routing.this.span((Edge)second));
            }
         });
         // All sides are computed before any routing, so the slots count every in-scope end.
         for(EdgeCursor cursor = edges.edges(); cursor.ok(); cursor.next()) {
            this.sides(cursor.edge().source());
            this.sides(cursor.edge().target());
         }
         // With rerouting, a second pass routes every edge again with all others in place.
         for(int pass = OrthogonalEdgeRouter.this.rerouting ? 2 : 1; pass > 0; pass--) {
            for(EdgeCursor cursor = edges.edges(); cursor.ok(); cursor.next()) {
               this.route(cursor.edge());
            }
         }
         for(EdgeCursor cursor = edges.edges(); cursor.ok(); cursor.next()) {
            Port[] ports = (Port[])this.chosen.get(cursor.edge());
            // Edges without chosen ports get 0, leaving both ends free for the spreader.
            fixedEnds.setInt(cursor.edge(), ports == null ? 0 : (ports[0].fixed ? 1 : 0) | (ports[1].fixed ? 2 : 0));
         }
         this.graph.disposeEdgeMap(this.routed);
      }

      private double span(Edge edge) {
         return Math.abs(this.graph.getCenterX(edge.source()) - this.graph.getCenterX(edge.target()))
               + Math.abs(this.graph.getCenterY(edge.source()) - this.graph.getCenterY(edge.target()));
      }

      private void route(Edge edge) {
         // The earlier ports are released first, so the new search may reuse them and their
         // capacity.
         Port[] previous = (Port[])this.chosen.remove(edge);
         if(previous != null) {
            this.use(edge.source(), previous[0], -1);
            this.use(edge.target(), previous[1], -1);
         }
         // found stays null for a fallback path. Such an edge takes no capacity or position and
         // counts as having no fixed end.
         this.found = null;
         YList path = this.search(edge, this.clearance);
         // A second search at clearance 0 lets edges pass closer to nodes; an L or Z shape comes
         // last.
         if(path == null && this.clearance > 0.0D) {
            path = this.search(edge, 0.0D);
         }
         if(path == null) {
            path = this.fallback(edge);
         }
         this.graph.setPath(edge, path);
         // From now on build treats this path as an obstacle.
         this.routed.setBool(edge, true);
         if(this.found != null) {
            this.use(edge.source(), this.found[0], 1);
            this.use(edge.target(), this.found[1], 1);
            this.chosen.put(edge, this.found);
         }
         YPoint last = null;
         // Lanes are added only without the grid, giving later edges a line at the edge distance
         // on each side of every segment.
         for(YCursor cursor = path.cursor(); !this.grid && cursor.ok(); cursor.next()) {
            YPoint point = (YPoint)cursor.current();
            for(int side = -1; last != null && side <= 1; side += 2) {
               this.addLane(point.x == last.x ? this.xLines : this.yLines, point.x == last.x ? this.xs : this.ys, (point.x == last.x ? point.x : point.y) + side * this.spacing);
            }
            last = point;
         }
      }

      // Adds a line for a parallel path unless there is one nearby already.
      private void addLane(TreeSet lines, double[] current, double value) {
         // Example with an edge distance of 5 and a value of 100: nothing is added if a lasting
         // line lies in [97.5, 102.5) or a line of the last grid lies in (97.5, 102.5).
         int next = first(current, value - this.spacing / 2.0D, true);
         if(lines.subSet(new Double(value - this.spacing / 2.0D), new Double(value + this.spacing / 2.0D)).isEmpty()
               && (next >= current.length || current[next] >= value + this.spacing / 2.0D)) {
            lines.add(new Double(value));
         }
      }

      private void use(Node node, Port port, int delta) {
         if(port.entry != null) {
            int[] count = (int[])this.capacityUse.get(port.entry);
            if(count == null) {
               count = new int[1];
               this.capacityUse.put(port.entry, count);
            }
            // Capacity is counted per entry of the node's set; ports that come from no entry count
            // nothing.
            count[0] += delta;
         }
         List used = this.sides(node).used[port.dir];
         if(delta > 0) {
            used.add(new Double(port.along()));
         } else {
            // Removes one equal position, since the port added it once.
            used.remove(new Double(port.along()));
         }
      }

      // Returns the port positions of the node, computing them on first use.
      private Sides sides(Node node) {
         Sides result = (Sides)this.sides.get(node);
         if(result != null) {
            return result;
         }
         result = new Sides();
         this.sides.put(node, result);
         int ends = 0;
         for(EdgeCursor cursor = node.edges(); cursor.ok(); cursor.next()) {
            Edge edge = cursor.edge();
            // In-scope edges count as ends to place. The others keep their ports, which mark
            // positions on their side as used.
            if(this.scope.getBool(edge)) {
               ends++;
               continue;
            }
            YPoint port = edge.source() == node ? this.graph.getSourcePointAbs(edge) : this.graph.getTargetPointAbs(edge);
            int side = this.nearestSide(node, port.x, port.y);
            result.used[side].add(new Double(side % 2 == 0 ? port.x : port.y));
         }
         for(int axis = 0; axis < 2; axis++) {
            result.slots[axis] = this.slots(node, axis, ends, result);
            // Slots also become lasting lines, so every port position lies on a line.
            for(int k = 0; k < result.slots[axis].length; k++) {
               (axis == 0 ? this.xLines : this.yLines).add(new Double(result.slots[axis][k]));
            }
         }
         return result;
      }

      // Spreads positions around the centre of the node sides along the axis, the edge distance apart, and adds
      // the middle of the overlap with each opposite node so that edges can run straight; if that gives fewer
      // positions than one more than edge ends, closer positions follow.
      private double[] slots(Node node, int axis, int ends, Sides sides) {
         double start = axis == 0 ? this.graph.getX(node) : this.graph.getY(node);
         double length = axis == 0 ? this.graph.getWidth(node) : this.graph.getHeight(node);
         final double center = start + length / 2.0D;
         List positions = new ArrayList();
         // Example: a side 20 long with 4 ends and an edge distance of 5 gives step = min(5, 20 /
         // 5) = 4.
         double step = Math.min(this.spacing, length / (ends + 1));
         if(this.grid) {
            step = OrthogonalEdgeRouter.this.gridSpacing;
            for(long k = this.gridIndex(start, axis, true); this.gridValue(k, axis) < start + length; k++) {
               if(this.gridValue(k, axis) > start) {
                  positions.add(new Double(this.gridValue(k, axis)));
               }
            }
            Collections.sort(positions, new Comparator() {
               public int compare(Object first, Object second) {
                  return Double.compare(Math.abs(((Double)first).doubleValue() - center), Math.abs(((Double)second).doubleValue() - center));
               }
            });
            // On the grid, the positions are the grid lines strictly inside the side, nearest the
            // centre first, at most ends + 1 of them.
            positions = new ArrayList(positions.subList(0, Math.min(positions.size(), ends + 1)));
         } else {
            positions.add(new Double(center));
            // Adds pairs at ±k edge distances strictly inside the half length while there are at
            // most as many positions as ends. For length 20 and 4 ends this gives the centre and
            // ±5.
            for(int k = 1; k * this.spacing < length / 2.0D - 1.0E-9D && positions.size() <= ends; k++) {
               positions.add(new Double(center + k * this.spacing));
               positions.add(new Double(center - k * this.spacing));
            }
         }
         // A grid with no line inside the side still gets one position, at the centre, off the
         // grid.
         if(positions.isEmpty()) {
            positions.add(new Double(center));
         }
         sides.gap[axis] = step;
         for(EdgeCursor cursor = node.edges(); cursor.ok(); cursor.next()) {
            Node other = cursor.edge().opposite(node);
            if(other == node || !this.scope.getBool(cursor.edge())) {
               continue;
            }
            // The overlap of the two nodes along the axis. Nodes that do not overlap give low >=
            // high, and nothing is added.
            double low = Math.max(start, axis == 0 ? this.graph.getX(other) : this.graph.getY(other));
            double high = Math.min(start + length, axis == 0 ? this.graph.getX(other) + this.graph.getWidth(other) : this.graph.getY(other) + this.graph.getHeight(other));
            // On the grid the middle rounds up to a grid line and must still lie strictly inside
            // the overlap.
            double middle = this.grid ? this.gridValue(this.gridIndex((low + high) / 2.0D, axis, true), axis) : (low + high) / 2.0D;
            boolean apart = low < middle && middle < high;
            for(int k = 0; apart && k < positions.size(); k++) {
               apart = Math.abs(((Double)positions.get(k)).doubleValue() - middle) >= step - 1.0E-9D;
            }
            if(apart) {
               positions.add(new Double(middle));
            }
         }
         // Level 0 offers only the positions collected up to here.
         sides.spaced[axis] = positions.size();
         // Without the grid, closer positions at the step fill up to ends + 1. The example above
         // adds ±4, giving the centre, ±5 and ±4.
         for(int k = 1; !this.grid && step > 0.0D && k * step < length / 2.0D - 1.0E-9D && positions.size() <= ends; k++) {
            for(int sign = 1; sign >= -1; sign -= 2) {
               if(!near(positions, center + sign * k * step)) {
                  positions.add(new Double(center + sign * k * step));
               }
            }
         }
         double[] result = new double[positions.size()];
         for(int k = 0; k < result.length; k++) {
            result[k] = ((Double)positions.get(k)).doubleValue();
         }
         return result;
      }

      // Returns the index of the grid line at or above (up) or at or below the value.
      private long gridIndex(double value, int axis, boolean up) {
         // Example with origin 0 and spacing 10: 23 gives 3 up and 2 down; 20 gives 2 both ways.
         double steps = (value - (axis == 0 ? OrthogonalEdgeRouter.this.gridOrigin.x : OrthogonalEdgeRouter.this.gridOrigin.y)) / OrthogonalEdgeRouter.this.gridSpacing;
         return (long)(up ? Math.ceil(steps) : Math.floor(steps));
      }

      private double gridValue(long index, int axis) {
         return (axis == 0 ? OrthogonalEdgeRouter.this.gridOrigin.x : OrthogonalEdgeRouter.this.gridOrigin.y) + index * OrthogonalEdgeRouter.this.gridSpacing;
      }

      /**
       * Returns 0 top, 1 right, 2 bottom, 3 left, matching the directions leaving the sides. Ties
       * go to the lower number, and distances are measured to the side lines, not the side
       * segments.
       */
      private int nearestSide(Node node, double x, double y) {
         double left = this.graph.getX(node);
         double top = this.graph.getY(node);
         double[] distances = {Math.abs(y - top), Math.abs(x - left - this.graph.getWidth(node)), Math.abs(y - top - this.graph.getHeight(node)), Math.abs(x - left)};
         int best = 0;
         for(int k = 1; k < 4; k++) {
            best = distances[k] < distances[best] ? k : best;
         }
         return best;
      }

      // Collects the ports of one end: a strong constraint fixes it, a weak one gives the side; otherwise
      // the node's candidate entries with capacity left (those matching the edge's candidates, if any),
      // else the edge's candidates, else any side. Free positions closer than the level allows to used ones are left out.
      private List ports(Edge edge, boolean source, int level) {
         Node node = source ? edge.source() : edge.target();
         List result = new ArrayList();
         PortConstraint constraint = source ? PortConstraint.getSPC(this.graph, edge) : PortConstraint.getTPC(this.graph, edge);
         // A strong constraint keeps the current port offset. add() takes fixed candidates at
         // every level without the distance test.
         if(constraint != null && constraint.isStrong()) {
            YPoint offset = source ? this.graph.getSourcePointRel(edge) : this.graph.getTargetPointRel(edge);
            this.add(result, node, PortCandidate.createCandidate(offset.x, offset.y, constraint.getSide()), null, level);
            return result;
         }
         if(constraint != null && !constraint.isAtAnySide()) {
            this.add(result, node, PortCandidate.createCandidate(constraint.getSide()), null, level);
            return result;
         }
         DataProvider lists = this.graph.getDataProvider(source ? PortCandidate.SOURCE_PCLIST_DPKEY : PortCandidate.TARGET_PCLIST_DPKEY);
         Collection candidates = lists == null ? null : (Collection)lists.get(edge);
         boolean restricted = candidates != null && !candidates.isEmpty();
         boolean matched = false;
         for(Iterator it = this.entries(node).iterator(); it.hasNext();) {
            PortCandidateSet.Entry entry = (PortCandidateSet.Entry)it.next();
            boolean matches = !restricted;
            // An entry matches when it shares a side bit with any of the edge's candidates.
            for(Iterator other = restricted ? candidates.iterator() : null; !matches && other.hasNext();) {
               matches = (bits(entry.getPortCandidate()) & bits((PortCandidate)other.next())) != 0;
            }
            if(matches) {
               matched = true;
               this.add(result, node, entry.getPortCandidate(), entry, level);
            }
         }
         // The edge's own candidates are used only when no entry of the node matches them.
         for(Iterator it = !matched && restricted ? candidates.iterator() : null; it != null && it.hasNext();) {
            this.add(result, node, (PortCandidate)it.next(), null, level);
         }
         if(!matched && !restricted) {
            this.add(result, node, ANY_SIDE, null, level);
         }
         return result;
      }

      // Returns the entries of the node's candidate set that have capacity left, or all if none has.
      private List entries(Node node) {
         DataProvider sets = this.graph.getDataProvider(PortCandidateSet.NODE_DP_KEY);
         PortCandidateSet set = sets == null ? null : (PortCandidateSet)sets.get(node);
         List all = new ArrayList();
         List open = new ArrayList();
         for(Iterator it = set == null ? null : set.getEntries(); it != null && it.hasNext();) {
            PortCandidateSet.Entry entry = (PortCandidateSet.Entry)it.next();
            int[] count = (int[])this.capacityUse.get(entry);
            all.add(entry);
            if(count == null || count[0] < entry.getCapacity()) {
               open.add(entry);
            }
         }
         // When every entry is at capacity, all are offered again, so an end gets ports rather
         // than none.
         return open.isEmpty() ? all : open;
      }

      private void add(List result, Node node, PortCandidate candidate, PortCandidateSet.Entry entry, int level) {
         int bits = bits(candidate);
         if(candidate.isFixed()) {
            double x = this.graph.getCenterX(node) + candidate.getXOffset();
            double y = this.graph.getCenterY(node) + candidate.getYOffset();
            int dir = this.nearestSide(node, x, y);
            // If the nearest side is not allowed, the highest-numbered allowed side is taken:
            // left, then bottom, right, top.
            for(int k = 3; k >= 0 && (bits & SIDE_BITS[dir]) == 0; k--) {
               dir = (bits & SIDE_BITS[k]) != 0 ? k : dir;
            }
            Port port = new Port(dir, x, y, candidate.getCost(), entry);
            port.fixed = true;
            result.add(port);
            return;
         }
         Sides sides = this.sides(node);
         double left = this.graph.getX(node);
         double top = this.graph.getY(node);
         double[] borders = {top, left + this.graph.getWidth(node), top + this.graph.getHeight(node), left};
         for(int dir = 0; dir < 4; dir++) {
            double[] positions = (bits & SIDE_BITS[dir]) != 0 ? sides.slots[dir % 2] : new double[0];
            // on level 0 an end keeps the edge distance from the used ends of its side, on level 1 the closer step
            double gap = level == 0 ? this.spacing : level == 1 ? sides.gap[dir % 2] : 1.0E-6D;
            // Level 0 looks only at the positions that keep the edge distance; level 2 only keeps
            // off a used position itself.
            for(int k = 0; k < (level == 0 ? Math.min(sides.spaced[dir % 2], positions.length) : positions.length); k++) {
               boolean free = true;
               // From level 3 on, every position is offered without the test.
               for(Iterator it = sides.used[dir].iterator(); level < 3 && free && it.hasNext();) {
                  free = Math.abs(((Double)it.next()).doubleValue() - positions[k]) >= gap - 1.0E-9D;
               }
               if(free) {
                  result.add(dir % 2 == 0 ? new Port(dir, positions[k], borders[dir], candidate.getCost(), entry)
                        : new Port(dir, borders[dir], positions[k], candidate.getCost(), entry));
               }
            }
         }
      }

      // Sets the exit point of the port: beyond the node side at the clearance (on a grid line if routing on the grid).
      private void exit(Port port, Node node, double clear) {
         double left = this.graph.getX(node);
         double top = this.graph.getY(node);
         double[] borders = {top - clear, left + this.graph.getWidth(node) + clear, top + this.graph.getHeight(node) + clear, left - clear};
         // Right and down move towards larger coordinates.
         boolean up = port.dir == 1 || port.dir == 2;
         int axis = port.dir % 2 == 0 ? 1 : 0;
         double value = axis == 1 ? port.y : port.x;
         // The exit lies at least the clearance beyond the side; a port already farther out stays
         // where it is.
         value = up ? Math.max(value, borders[port.dir]) : Math.min(value, borders[port.dir]);
         // Rounds outward to a grid line. Example: top side at y 100 with clearance 10 gives 90,
         // which becomes 80 with a grid spacing of 20 from 0.
         value = this.grid ? this.gridValue(this.gridIndex(value, axis, up), axis) : value;
         port.qx = axis == 0 ? value : port.x;
         port.qy = axis == 1 ? value : port.y;
      }

      // Returns the cheapest path between a source and a target port, or null if there is none.
      private YList search(Edge edge, double clear) {
         List sources = null;
         List targets = null;
         // each end takes the lowest level that offers it a port: as long as one of its sides has room, it keeps the edge distance there
         for(int level = 0; level < 4 && (sources == null || sources.isEmpty() || targets.isEmpty()); level++) {
            // An end that already has ports keeps them; only the other end is asked again at the
            // next level.
            sources = sources == null || sources.isEmpty() ? this.ports(edge, true, level) : sources;
            targets = targets == null || targets.isEmpty() ? this.ports(edge, false, level) : targets;
         }
         List all = new ArrayList(sources);
         all.addAll(targets);
         // The first sources.size() ports belong to the source node, the rest to the target.
         for(int k = 0; k < all.size(); k++) {
            this.exit((Port)all.get(k), k < sources.size() ? edge.source() : edge.target(), clear);
         }
         // build needs the exits, because it puts lines through them; conflicts needs the paths
         // that build collects.
         this.build(edge, clear, all);
         for(int k = 0; k < all.size(); k++) {
            ((Port)all.get(k)).conflicts = this.conflicts((Port)all.get(k));
         }
         int points = this.xs.length * this.ys.length;
         // Box around all target exits as min x, min y, max x, max y. It starts empty and include
         // grows it.
         double[] goal = {INF, INF, -INF, -INF};
         for(int k = 0; k < targets.size(); k++) {
            this.include(goal, ((Port)targets.get(k)).qx, ((Port)targets.get(k)).qy, null, null);
         }
         // A state is 4 * grid point + direction. The arrays are reused and only grow; only the
         // first 4 * points entries are reset.
         if(this.dist == null || this.dist.length < 4 * points) {
            this.dist = new double[4 * points];
            this.pred = new int[4 * points];
            this.origin = new int[4 * points];
         }
         double[] dist = this.dist;
         int[] pred = this.pred;
         int[] origin = this.origin;
         Arrays.fill(dist, 0, 4 * points, INF);
         Heap heap = new Heap();
         Map starts = new HashMap();
         for(int k = 0; k < sources.size(); k++) {
            Port port = (Port)sources.get(k);
            int id = this.point(port, edge.source());
            // The state starts in the port's direction, so a first move across it pays a bend.
            // Leaving the exit also pays for crossing the paths through that point.
            int state = 4 * id + port.dir;
            // going on from the exit crosses the paths through it
            double cost = id < 0 ? INF : port.cost + port.stub() + (port.dir % 2 == 0 ? this.passV : this.passH)[id];
            if(id >= 0 && cost < dist[state]) {
               dist[state] = cost;
               pred[state] = -1;
               origin[state] = state;
               // When two source ports share an exit and a direction, the cheaper one keeps the
               // state.
               starts.put(new Integer(state), port);
               heap.add(dist[state] + this.estimate(id, port.dir, goal), state);
            }
         }
         Map ends = new HashMap();
         for(int k = 0; k < targets.size(); k++) {
            Port port = (Port)targets.get(k);
            Integer id = new Integer(this.point(port, edge.target()));
            Port old = (Port)ends.get(id);
            // Per exit point only the cheapest target port is kept; its direction decides the bend
            // at arrival.
            if(id.intValue() >= 0 && (old == null || port.cost + port.stub() < old.cost + old.stub())) {
               ends.put(id, port);
            }
         }
         double best = INF;
         int bestState = -1;
         // Keys are cost plus estimate, so the search stops once the smallest queued key is not
         // below the best complete path.
         while(!heap.isEmpty() && heap.minKey() < best) {
            double key = heap.minKey();
            int state = heap.pop();
            int id = state / 4;
            int dir = state % 4;
            double cost = dist[state];
            // Stale heap entry: the state was reached more cheaply after this entry was queued.
            if(key > cost + this.estimate(id, dir, goal) + 1.0E-9D) {
               continue;
            }
            // An estimate of 0 means the point lies in the box of target exits; only such a point
            // can be a target exit.
            Port end = this.estimate(id, 0, goal) == 0.0D ? (Port)ends.get(new Integer(id)) : null;
            // Entering the end straight against its outgoing direction costs no bend; any other
            // arrival costs one. A self-loop may not end on the side its start left.
            if(end != null && !(edge.isSelfLoop() && origin[state] % 4 == end.dir) && cost + end.cost + end.stub() + (dir == (end.dir + 2) % 4 ? 0.0D : this.bendCost) < best) {
               best = cost + end.cost + end.stub() + (dir == (end.dir + 2) % 4 ? 0.0D : this.bendCost);
               bestState = state;
            }
            int ix = id % this.nx;
            int iy = id / this.nx;
            for(int next = 0; next < 4; next++) {
               int jx = ix + DX[next];
               int jy = iy + DY[next];
               // A state never turns back on itself, and moves stay inside the grid.
               if(next == (dir + 2) % 4 || jx < 0 || jy < 0 || jx >= this.nx || jy >= this.ys.length) {
                  continue;
               }
               int nid = jy * this.nx + jx;
               // Horizontal grid edges are charged at their left point and vertical ones at the
               // point with the smaller index, so a move left or up reads the cost at the next
               // point. The pass cost is that of the point arrived at.
               double extra = next % 2 == 1 ? this.costH[next == 1 ? id : nid] + this.passH[nid] : this.costV[next == 2 ? id : nid] + this.passV[nid];
               double total = cost + extra + Math.abs(this.xs[jx] - this.xs[ix]) + Math.abs(this.ys[jy] - this.ys[iy]) + (next != dir ? this.bendCost : 0.0D);
               if(total < dist[4 * nid + next]) {
                  dist[4 * nid + next] = total;
                  pred[4 * nid + next] = state;
                  origin[4 * nid + next] = origin[state];
                  heap.add(total + this.estimate(nid, next, goal), 4 * nid + next);
               }
            }
         }
         if(bestState < 0) {
            return null;
         }
         YList chain = new YList();
         int first = bestState;
         // Walks the predecessors back to the start state, whose predecessor is -1; first ends on
         // that start state.
         for(int state = bestState; state >= 0; state = pred[state]) {
            chain.addFirst(new YPoint(this.xs[state / 4 % this.nx], this.ys[state / 4 / this.nx]));
            first = state;
         }
         this.found = new Port[]{(Port)starts.get(new Integer(first)), (Port)ends.get(new Integer(bestState / 4))};
         // The chain holds grid points only. The ports on the node borders go before and after it,
         // and simplify drops the collinear points of the straight stubs.
         chain.addFirst(new YPoint(this.found[0].x, this.found[0].y));
         chain.addLast(new YPoint(this.found[1].x, this.found[1].y));
         return simplify(chain);
      }

      // Returns a lower bound of the cost from the grid point, heading in the direction, to the box around
      // the target exits: the distance, plus a bend unless the box lies straight ahead or is reached.
      private double estimate(int id, int dir, double[] goal) {
         double x = this.xs[id % this.nx];
         double y = this.ys[id / this.nx];
         double dx = Math.max(0.0D, Math.max(goal[0] - x, x - goal[2]));
         double dy = Math.max(0.0D, Math.max(goal[1] - y, y - goal[3]));
         // Example: at (0, 0) heading right, with the box spanning x 10 to 20 and y 0 to 5, dx is
         // 10, dy is 0 and the box is ahead, giving 10. Heading up from the same point gives 10
         // plus a bend.
         boolean ahead = dx > 0.0D ? dy == 0.0D && dir == (x < goal[0] ? 1 : 3) : dy == 0.0D || dir == (y < goal[1] ? 2 : 0);
         return dx + dy + (ahead ? 0.0D : this.bendCost);
      }

      // Returns the grid point of the port's exit, or -1 if it is blocked or its stub crosses another node.
      private int point(Port port, Node node) {
         // Exits must be exact grid coordinates, since build adds a line through each. A missing
         // coordinate, or a point inside a blocked box, gives -1.
         int ix = Arrays.binarySearch(this.xs, port.qx);
         int iy = Arrays.binarySearch(this.ys, port.qy);
         int id = iy * this.nx + ix;
         if(ix < 0 || iy < 0 || this.passH[id] == INF) {
            return -1;
         }
         for(NodeCursor cursor = this.graph.nodes(); cursor.ok(); cursor.next()) {
            Node other = cursor.node();
            double x = this.graph.getX(other);
            double y = this.graph.getY(other);
            // Strict tests: a stub running along another node's border does not count as entering
            // it.
            if(other != node && Math.min(port.x, port.qx) < x + this.graph.getWidth(other) && Math.max(port.x, port.qx) > x
                  && Math.min(port.y, port.qy) < y + this.graph.getHeight(other) && Math.max(port.y, port.qy) > y) {
               return -1;
            }
         }
         return id;
      }

      // Returns what the piece from the port to its exit costs besides its length, as occupy() charges the grid
      // edges: running beside a path in place closer than the edge distance, on its very line, or crossing it.
      private double conflicts(Port port) {
         boolean vertical = port.dir % 2 == 0;
         double at = vertical ? port.x : port.y;
         double from = vertical ? Math.min(port.y, port.qy) : Math.min(port.x, port.qx);
         double to = vertical ? Math.max(port.y, port.qy) : Math.max(port.x, port.qx);
         double result = 0.0D;
         for(int k = 0; k < this.paths.size(); k++) {
            YPoint last = null;
            for(YCursor points = ((YList)this.paths.get(k)).cursor(); points.ok(); points.next()) {
               YPoint point = (YPoint)points.current();
               // Only axis-parallel segments of nonzero length count.
               if(last != null && point.x == last.x ^ point.y == last.y) {
                  boolean along = point.x == last.x ? vertical : !vertical;
                  double line = point.x == last.x ? point.x : point.y;
                  double low = point.x == last.x ? Math.min(point.y, last.y) : Math.min(point.x, last.x);
                  double high = point.x == last.x ? Math.max(point.y, last.y) : Math.max(point.x, last.x);
                  double overlap = Math.min(to, high) - Math.max(from, low);
                  if(along && overlap > 0.0D && Math.abs(line - at) < this.spacing) {
                     result += this.beside(line - at, overlap);
                  } else if(!along && from < line && line < to && low < at && at < high) {
                     // A perpendicular segment counts only when each lies strictly inside the
                     // other's span.
                     result += this.crossCost;
                  }
               }
               last = point;
            }
         }
         return result;
      }

      // Builds the grid for routing the edge: its lines, the blocked areas around nodes and the costs of
      // sharing or crossing the paths of the other edges already in place.
      private void build(Edge edge, double clear, List ports) {
         TreeSet xSet = new TreeSet(this.xLines);
         TreeSet ySet = new TreeSet(this.yLines);
         double[] area = {INF, INF, -INF, -INF};
         List boxes = new ArrayList();
         for(NodeCursor cursor = this.graph.nodes(); cursor.ok(); cursor.next()) {
            Node node = cursor.node();
            double x = this.graph.getX(node);
            double y = this.graph.getY(node);
            double[] box = {x - clear, y - clear, x + this.graph.getWidth(node) + clear, y + this.graph.getHeight(node) + clear};
            boxes.add(box);
            // Without the grid, the borders of each blocked box become lines, so paths can run at
            // exactly the clearance.
            this.include(area, box[0], box[1], this.grid ? null : xSet, this.grid ? null : ySet);
            this.include(area, box[2], box[3], this.grid ? null : xSet, this.grid ? null : ySet);
         }
         List paths = this.paths = new ArrayList();
         for(EdgeCursor cursor = this.graph.edges(); cursor.ok(); cursor.next()) {
            Edge other = cursor.edge();
            // Obstacles are all other edges outside the sphere of action, plus those inside it
            // that are already routed. The edge's own earlier path is left out.
            if(other != edge && (!this.scope.getBool(other) || this.routed.getBool(other))) {
               YList path = this.graph.getPathList(other);
               paths.add(path);
               for(YCursor points = path.cursor(); points.ok(); points.next()) {
                  this.include(area, ((YPoint)points.current()).x, ((YPoint)points.current()).y, null, null);
               }
            }
         }
         for(int k = 0; k < ports.size(); k++) {
            Port port = (Port)ports.get(k);
            this.include(area, port.qx, port.qy, xSet, ySet);
         }
         // Two grid steps or two edge distances beyond everything (10 for an edge distance of 5),
         // so paths can go around the outermost nodes.
         double margin = 2.0D * (this.grid ? OrthogonalEdgeRouter.this.gridSpacing : this.spacing);
         for(int axis = 0; axis < 2; axis++) {
            TreeSet lines = axis == 0 ? xSet : ySet;
            double low = area[axis] - margin;
            double high = area[axis + 2] + margin;
            if(this.grid) {
               // On the grid every grid line in the range becomes a line, starting at the one at
               // or below the low end.
               for(long k = this.gridIndex(low, axis, false); this.gridValue(k, axis) <= high; k++) {
                  lines.add(new Double(this.gridValue(k, axis)));
               }
            } else {
               lines.add(new Double(low));
               lines.add(new Double(high));
            }
         }
         this.xs = toArray(xSet);
         this.ys = toArray(ySet);
         this.nx = this.xs.length;
         int size = this.nx * this.ys.length;
         // Cost arrays only grow; their used part is cleared on each build.
         if(this.costH == null || this.costH.length < size) {
            this.costH = new double[size];
            this.costV = new double[size];
            this.passH = new double[size];
            this.passV = new double[size];
         }
         Arrays.fill(this.costH, 0, size, 0.0D);
         Arrays.fill(this.costV, 0, size, 0.0D);
         Arrays.fill(this.passH, 0, size, 0.0D);
         Arrays.fill(this.passV, 0, size, 0.0D);
         // Blocking comes first; the path costs added later leave INF as INF.
         for(int k = 0; k < boxes.size(); k++) {
            this.block((double[])boxes.get(k));
         }
         for(int k = 0; k < paths.size(); k++) {
            YPoint last = null;
            for(YCursor points = ((YList)paths.get(k)).cursor(); points.ok(); points.next()) {
               YPoint point = (YPoint)points.current();
               if(last != null && point.y == last.y && point.x != last.x) {
                  this.occupy(last.x, point.x, point.y, true);
               } else if(last != null && point.x == last.x && point.y != last.y) {
                  this.occupy(last.y, point.y, point.x, false);
               }
               last = point;
            }
         }
      }

      private void include(double[] area, double x, double y, TreeSet xSet, TreeSet ySet) {
         area[0] = Math.min(area[0], x);
         area[1] = Math.min(area[1], y);
         area[2] = Math.max(area[2], x);
         area[3] = Math.max(area[3], y);
         if(xSet != null) {
            xSet.add(new Double(x));
            ySet.add(new Double(y));
         }
      }

      // Blocks the grid points and grid edges in the open interior of the box.
      private void block(double[] box) {
         // i0 is the first x strictly past the left border and i1 the first x at or past the right
         // border, so lines on the border stay usable. Example: box x 90 to 160 over xs {80, 90,
         // 100, 150, 160, 170} gives i0 = 2 and i1 = 4, blocking the points at 100 and 150.
         int i0 = first(this.xs, box[0], true);
         int i1 = first(this.xs, box[2], false);
         int j0 = first(this.ys, box[1], true);
         int j1 = first(this.ys, box[3], false);
         for(int j = j0; j < j1; j++) {
            // Also blocks the grid edge entering the box from line i0 - 1; in the example,
            // horizontal grid edges from 90 to 160 are blocked.
            for(int i = Math.max(0, i0 - 1); i < i1; i++) {
               this.costH[j * this.nx + i] = i + 1 < this.nx ? INF : this.costH[j * this.nx + i];
               if(i >= i0) {
                  this.passH[j * this.nx + i] = INF;
                  this.passV[j * this.nx + i] = INF;
               }
            }
         }
         for(int i = i0; i < i1; i++) {
            for(int j = Math.max(0, j0 - 1); j < j1 && j + 1 < this.ys.length; j++) {
               this.costV[j * this.nx + i] = INF;
            }
         }
      }

      // Adds the costs of a path segment from a to b at the given coordinate: running along it closer than the
      // minimum distance costs per grid edge (see beside); crossing it (on a grid line, or between lines) costs the crossing cost.
      private void occupy(double a, double b, double coordinate, boolean horizontal) {
         double[] along = horizontal ? this.xs : this.ys;
         double[] across = horizontal ? this.ys : this.xs;
         double[] shared = horizontal ? this.costH : this.costV;
         // from is the first line at or after the segment's start, and to the first line beyond
         // its end, both with a 1e-9 tolerance.
         int from = first(along, Math.min(a, b) - 1.0E-9D, false);
         int to = first(along, Math.max(a, b) + 1.0E-9D, true);
         // Every line across lying strictly within the edge distance of the segment, including the
         // segment's own line.
         for(int line = first(across, coordinate - this.spacing, true); line < across.length && across[line] < coordinate + this.spacing; line++) {
            // also the grid edges the segment covers in part
            for(int k = Math.max(0, from - 1); k + 1 < Math.min(to + 1, along.length); k++) {
               shared[horizontal ? line * this.nx + k : k * this.nx + line] += Math.min(along[k + 1], Math.max(a, b)) - Math.max(along[k], Math.min(a, b)) <= 1.0E-9D ? 0.0D
                     : this.beside(across[line] - coordinate, along[k + 1] - along[k]);
            }
         }
         // On a line, crossing the segment means passing through the grid points on it. Otherwise
         // the segment lies between line and line + 1, and the grid edges joining them are
         // charged.
         int line = first(across, coordinate, false);
         boolean onLine = line < across.length && across[line] == coordinate;
         line = onLine ? line : line - 1;
         // A segment before the first line or past the last one has no grid edge crossing it.
         for(int k = from; line >= 0 && line + 1 < across.length + (onLine ? 1 : 0) && k < to; k++) {
            int id = horizontal ? line * this.nx + k : k * this.nx + line;
            if(onLine) {
               (horizontal ? this.passV : this.passH)[id] += this.crossCost;
            } else {
               (horizontal ? this.costV : this.costH)[id] += this.crossCost;
            }
         }
      }

      // Returns the cost of running the length beside a path in place at the distance across, less than the edge distance;
      // on its very line ten bends and a crossing more, so that edges rather run close or cross than share a track.
      private double beside(double distance, double length) {
         // Example with style 2 and crossing cost 1: closeCost is 404, a grid edge of length 10
         // beside a path costs 444, and on the same line it costs 444 + 101 + 1010 = 1555.
         return this.closeCost + 4.0D * length + (distance == 0.0D ? this.crossCost + 10.0D * this.bendCost : 0.0D);
      }

      // Exchanges the places of two ends on one node side whose edges cross each other within their first two segments
      // from it, where the exchange lowers the crossings in all and the paths stay orthogonal, come no closer to nodes
      // or to other paths and share no more tracks than before; ends outside the sphere of action or on fixed ports stay.
      void uncross(EdgeMap fixedEnds) {
         Map paths = new HashMap();
         // Keyed by 4 * node index + side, so the sides are visited in a fixed order.
         Map sides = new TreeMap();
         for(EdgeCursor cursor = this.graph.edges(); cursor.ok(); cursor.next()) {
            Edge edge = cursor.edge();
            YList path = this.graph.getPathList(edge);
            paths.put(edge, path.toArray(new YPoint[path.size()]));
            // Only ends of in-scope edges take part, and only if the edge is no self-loop and has
            // a bend (more than two points). A straight two-point path stays in place.
            for(int end = 1; end <= 2 && this.scope.getBool(edge) && !edge.isSelfLoop() && path.size() > 2; end++) {
               if((fixedEnds.getInt(edge) & end) == 0) {
                  Node node = end == 1 ? edge.source() : edge.target();
                  YPoint port = (YPoint)(end == 1 ? path.first() : path.last());
                  int dir = this.nearestSide(node, port.x, port.y);
                  Integer key = new Integer(4 * node.index() + dir);
                  if(!sides.containsKey(key)) {
                     sides.put(key, new ArrayList());
                  }
                  ((List)sides.get(key)).add(new End(edge, end == 1, dir));
               }
            }
         }
         // Sweeps over all sides until a sweep makes no exchange, because each exchange changes
         // the paths that later pairs are tested against.
         for(boolean changed = true; changed;) {
            changed = false;
            for(Iterator it = sides.values().iterator(); it.hasNext();) {
               List ends = (List)it.next();
               for(int i = 0; i < ends.size(); i++) {
                  for(int j = i + 1; j < ends.size(); j++) {
                     changed |= this.exchange(paths, (End)ends.get(i), (End)ends.get(j));
                  }
               }
            }
         }
         for(EdgeCursor cursor = this.graph.edges(); cursor.ok(); cursor.next()) {
            if(this.scope.getBool(cursor.edge())) {
               this.graph.setPath(cursor.edge(), new YList((YPoint[])paths.get(cursor.edge())));
            }
         }
      }

      // Exchanges the places of the two ends if their edges cross within the first two segments from the side and the
      // exchange is allowed (see uncross); returns whether it took place.
      private boolean exchange(Map paths, End first, End second) {
         YPoint[] p = (YPoint[])paths.get(first.edge);
         YPoint[] q = (YPoint[])paths.get(second.edge);
         boolean local = false;
         // Tests the first two segments from each end, points 0 to 2 counted from the side.
         for(int a = 1; a <= 2; a++) {
            for(int b = 1; b <= 2; b++) {
               local |= crosses(first.at(p, a - 1), first.at(p, a), second.at(q, b - 1), second.at(q, b));
            }
         }
         if(!local) {
            return false;
         }
         // Each end takes the other's position along the side. Its first bend moves with it, so
         // the first segment stays perpendicular to the side.
         YPoint[] np = first.moved(p, second.at(q, 0));
         YPoint[] nq = second.moved(q, first.at(p, 0));
         for(int k = 0; k < 2; k++) {
            YPoint[] path = k == 0 ? np : nq;
            for(int i = 1; i < path.length; i++) {
               // Rejects the exchange when a moved segment becomes slanted or has zero length,
               // that is, when x and y are both equal or both differ.
               if(!(path[i].x == path[i - 1].x ^ path[i].y == path[i - 1].y)) {
                  return false;
               }
            }
         }
         int[] before = this.conflictsOf(paths, first.edge, p, second.edge, q);
         int[] after = this.conflictsOf(paths, first.edge, np, second.edge, nq);
         // An exchange must lower the crossings strictly and may raise no other count. Only these
         // two paths change, so the total number of crossings in the graph drops with every
         // exchange, and the loop in uncross ends.
         if(after[0] >= before[0] || after[1] > before[1] || after[2] > before[2] || after[3] > before[3]) {
            return false;
         }
         paths.put(first.edge, np);
         paths.put(second.edge, nq);
         return true;
      }

      // Returns what the two paths of the edges have with the paths of the others and each other: crossings, stretches on a
      // common track, stretches beside each other closer than the edge distance, and segments closer to a node than the clearance.
      private int[] conflictsOf(Map paths, Edge first, YPoint[] p, Edge second, YPoint[] q) {
         int[] result = new int[4];
         for(int side = 0; side < 2; side++) {
            Edge edge = side == 0 ? first : second;
            YPoint[] path = side == 0 ? p : q;
            for(EdgeCursor cursor = this.graph.edges(); cursor.ok(); cursor.next()) {
               Edge other = cursor.edge();
               // The pair's own edges are compared with their new paths; every other edge is
               // compared with its path in the map.
               YPoint[] others = other == first ? p : other == second ? q : (YPoint[])paths.get(other);
               // The second path skips the first, so a crossing between the two edges is counted
               // once.
               for(int i = 1; i < path.length && (side == 0 || other != first); i++) {
                  for(int k = 1; k < others.length; k++) {
                     result[0] += crosses(path[i - 1], path[i], others[k - 1], others[k]) ? 1 : 0;
                     boolean horizontal = path[i].y == path[i - 1].y;
                     double gap = horizontal ? Math.abs(path[i].y - others[k].y) : Math.abs(path[i].x - others[k].x);
                     double overlap = horizontal ? Math.min(Math.max(path[i - 1].x, path[i].x), Math.max(others[k - 1].x, others[k].x)) - Math.max(Math.min(path[i - 1].x, path[i].x), Math.min(others[k - 1].x, others[k].x))
                           : Math.min(Math.max(path[i - 1].y, path[i].y), Math.max(others[k - 1].y, others[k].y)) - Math.max(Math.min(path[i - 1].y, path[i].y), Math.min(others[k - 1].y, others[k].y));
                     if(other != edge && horizontal == (others[k].y == others[k - 1].y) && overlap > 1.0E-9D && gap < this.spacing - 1.0E-9D) {
                        // Index 1 counts stretches on the very same line; index 2 counts those
                        // closer than the edge distance.
                        result[gap < 1.0E-9D ? 1 : 2]++;
                     }
                  }
               }
            }
            for(int i = 1; i < path.length; i++) {
               for(NodeCursor cursor = this.graph.nodes(); cursor.ok(); cursor.next()) {
                  Node node = cursor.node();
                  // dx and dy are the gaps between the segment and the node box along each axis, 0
                  // where they overlap; the larger one is the distance tested.
                  double dx = Math.max(Math.max(this.graph.getX(node) - Math.max(path[i].x, path[i - 1].x), Math.min(path[i].x, path[i - 1].x) - this.graph.getX(node) - this.graph.getWidth(node)), 0.0D);
                  double dy = Math.max(Math.max(this.graph.getY(node) - Math.max(path[i].y, path[i - 1].y), Math.min(path[i].y, path[i - 1].y) - this.graph.getY(node) - this.graph.getHeight(node)), 0.0D);
                  // The first segment may touch the source and the last may touch the target; any
                  // other node closer than the clearance counts.
                  boolean own = i == 1 && node == edge.source() || i == path.length - 1 && node == edge.target();
                  result[3] += !own && Math.max(dx, dy) < this.clearance - 1.0E-9D ? 1 : 0;
               }
            }
         }
         return result;
      }

      // Routes an edge that found no path as an L or Z shape between the node sides.
      private YList fallback(Edge edge) {
         Node source = edge.source();
         Node target = edge.target();
         double sx = this.graph.getCenterX(source);
         double sy = this.graph.getCenterY(source);
         double tx = this.graph.getCenterX(target);
         double ty = this.graph.getCenterY(target);
         // Keeps at least the edge distance and the clearance.
         double d = Math.max(this.clearance, this.spacing);
         YList points = new YList();
         // Self-loop from the top centre up by d, across to d right of the node, and into the
         // right side. A 40 by 20 node at (0, 0) with d 10 gives (20,0), (20,-10), (50,-10),
         // (50,10), (40,10).
         if(source == target) {
            double top = this.graph.getY(source);
            double right = this.graph.getX(source) + this.graph.getWidth(source);
            points.add(new YPoint(sx, top));
            points.add(new YPoint(sx, top - d));
            points.add(new YPoint(right + d, top - d));
            points.add(new YPoint(right + d, sy));
            points.add(new YPoint(right, sy));
         } else if(Math.abs(tx - sx) >= Math.abs(ty - sy)) {
            // The longer axis decides: the path leaves the facing sides with a jog halfway. Equal
            // coordinates on the other axis collapse to a straight line in simplify.
            double direction = tx > sx ? 0.5D : -0.5D;
            double px = sx + direction * this.graph.getWidth(source);
            double qx = tx - direction * this.graph.getWidth(target);
            points.add(new YPoint(px, sy));
            points.add(new YPoint((px + qx) / 2.0D, sy));
            points.add(new YPoint((px + qx) / 2.0D, ty));
            points.add(new YPoint(qx, ty));
         } else {
            double direction = ty > sy ? 0.5D : -0.5D;
            double py = sy + direction * this.graph.getHeight(source);
            double qy = ty - direction * this.graph.getHeight(target);
            points.add(new YPoint(sx, py));
            points.add(new YPoint(sx, (py + qy) / 2.0D));
            points.add(new YPoint(tx, (py + qy) / 2.0D));
            points.add(new YPoint(tx, qy));
         }
         return simplify(points);
      }
   }

   /**
    * Direction 0 means any side: all four side bits.
    */
   private static int bits(PortCandidate candidate) {
      return candidate.getDirection() == 0 ? 15 : candidate.getDirection();
   }

   // Returns whether the list holds a position (Double) within 1.0E-9 of the value.
   private static boolean near(List positions, double value) {
      for(int k = 0; k < positions.size(); k++) {
         if(Math.abs(((Double)positions.get(k)).doubleValue() - value) < 1.0E-9D) {
            return true;
         }
      }
      return false;
   }

   // Returns the first index whose value is above (strict) or at least the given value.
   private static int first(double[] values, double value, boolean strict) {
      // Example on {10, 20, 20, 30} with value 20: strict gives 3, otherwise 1; a value above all
      // entries gives the length.
      int low = 0;
      int high = values.length;
      while(low < high) {
         int middle = (low + high) >>> 1;
         if(values[middle] < value || strict && values[middle] == value) {
            low = middle + 1;
         } else {
            high = middle;
         }
      }
      return low;
   }

   /**
    * Ascending and without duplicates, as the set holds them.
    */
   private static double[] toArray(TreeSet values) {
      double[] result = new double[values.size()];
      int k = 0;
      for(Iterator it = values.iterator(); it.hasNext();) {
         result[k++] = ((Double)it.next()).doubleValue();
      }
      return result;
   }

   // Drops repeated points and the middle one of three collinear points, keeping both ends.
   private static YList simplify(YList points) {
      YList result = new YList();
      for(YCursor cursor = points.cursor(); cursor.ok(); cursor.next()) {
         YPoint point = (YPoint)cursor.current();
         if(!result.isEmpty() && point.equals(result.last())) {
            continue;
         }
         if(result.size() >= 2) {
            YPoint before = (YPoint)result.elementAt(result.size() - 2);
            YPoint last = (YPoint)result.last();
            // Tested against each new point, so a run of collinear points shrinks to its two ends.
            if(before.x == last.x && last.x == point.x || before.y == last.y && last.y == point.y) {
               result.popLast();
            }
         }
         result.add(point);
      }
      // If all points were equal, the last one is added again so the path keeps two points.
      if(result.size() < 2) {
         result.add(points.last());
      }
      return result;
   }
}
