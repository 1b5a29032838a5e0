package y.layout.hierarchic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YInsets;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.incremental.ColumnDescriptor;
import y.layout.hierarchic.incremental.EdgeLayoutDescriptor;
import y.layout.hierarchic.incremental.GroupingSupport;
import y.layout.hierarchic.incremental.Layerer;
import y.layout.hierarchic.incremental.Layers;
import y.layout.hierarchic.incremental.NodeLayoutDescriptor;
import y.layout.hierarchic.incremental.PartitionCellId;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.RowDescriptor;
import y.layout.hierarchic.incremental.SequenceConstraintFactory;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.Maps;

/**
 * Hierarchic layouter: places the nodes in layers from top to bottom so that edges point downward.
 * Steps: layering (a {@link ConstraintLayerer} by default), reversal of upward edges, splitting of long
 * edges into chains of dummy nodes, ordering within the layers ({@link ClassicLayerSequencer}, then
 * partition grid columns, groups and sequence constraints), x coordinates ({@link SimplexDrawer}),
 * y per layer, edge routes, reversed edges restored.
 * <p>
 * Honours port constraints ({@link PortConstraintKeys}: the side an edge end uses, a strong one keeps
 * the given port), edge groups (edges of one source or target group share their port and the segment
 * there), a {@link PartitionGrid} (rows top to bottom, columns left to right, computed sizes written to
 * the descriptors) and group nodes ({@link GroupingKeys}), which enclose their children with their insets.
 * Edges at group nodes run straight between the centres; edges within a layer run between the facing
 * sides, or above the layer when nodes stand between their ends; self-loops go round the right side.
 */
public class IncrementalHierarchicLayouter implements Layouter {
  /**
   * A caller may supply its own GroupingSupport under this key; a run adds one only if none is
   * there and removes only the one it added.
   */
  private static final Object GROUPING_SUPPORT_KEY = "groupingSupport";
  private static final Object SEQUENCE_CONSTRAINTS_KEY = "y.layout.hierarchic.IncrementalHierarchicLayouter.SEQUENCE";
  private static final YInsets NO_INSETS = new YInsets(0, 0, 0, 0);
  private static final double SELF_LOOP_DISTANCE = 10;
  private static final double NODE_DISTANCE = 20;
  private static final double EDGE_DISTANCE = 10;
  private static final double LAYER_DISTANCE = 40;

  private Layerer layerer = new ConstraintLayerer();
  private final ClassicLayerSequencer sequencer = new ClassicLayerSequencer();
  private final EdgeLayoutDescriptor edgeLayoutDescriptor = new EdgeLayoutDescriptor();
  private final NodeLayoutDescriptor nodeLayoutDescriptor = new NodeLayoutDescriptor();
  /** Gap added to the drawer's distance between a node and its right neighbour (group insets, side ports). */
  private NodeMap extraDistance;
  /**
   * The drawer's gap to the right neighbour grows by extraDistance, which is non-null only during
   * a run, from the position pass on.
   */
  private final SimplexDrawer drawer = new SimplexDrawer() {
    protected double getDistanceToNextNode(Node n) {
      return super.getDistanceToNextNode(n) + extraDistance.getDouble(n);
    }
  };

  /**
   * Creates a layouter with the default stages.
   */
  public IncrementalHierarchicLayouter() {
  }

  /**
   * Sets the layering stage.
   */
  public void setLayerer(Layerer layerer) {
    this.layerer = layerer;
  }

  /**
   * Returns the sequencer this layouter runs; its settings apply to the following layouts.
   */
  public ClassicLayerSequencer getLayerSequencer() {
    return sequencer;
  }

  /**
   * Returns the drawer this layouter runs; its settings apply to the following layouts.
   */
  public SimplexDrawer getDrawer() {
    return drawer;
  }

  /**
   * Returns the edge settings used for all edges.
   */
  public EdgeLayoutDescriptor getEdgeLayoutDescriptor() {
    return edgeLayoutDescriptor;
  }

  /**
   * Returns the node settings used for all nodes.
   */
  public NodeLayoutDescriptor getNodeLayoutDescriptor() {
    return nodeLayoutDescriptor;
  }

  /**
   * Creates a factory for constraints on the order within the layers and registers its constraints with
   * the graph; they hold for the runs on this graph until the factory is disposed. Nodes are given as
   * themselves.
   */
  public SequenceConstraintFactory createSequenceConstraintFactory(final LayoutGraph graph) {
    final List pairs = new ArrayList();
    graph.addDataProvider(SEQUENCE_CONSTRAINTS_KEY, DataProviders.createConstantDataProvider(pairs));
    return new SequenceConstraintFactory() {
      public void addPlaceNodeBeforeConstraint(Object reference, Object before) {
        // Each pair is {left node, right node}; every later run on the graph reads this same list,
        // so constraints added after creation still apply.
        pairs.add(new Object[] {before, reference});
      }

      public void addPlaceNodeAfterConstraint(Object reference, Object after) {
        pairs.add(new Object[] {reference, after});
      }

      public void dispose() {
        graph.removeDataProvider(SEQUENCE_CONSTRAINTS_KEY);
      }
    };
  }

  /**
   * Returns true: every graph can be laid out.
   */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Lays out the graph.
   */
  public void doLayout(LayoutGraph graph) {
    if (graph.isEmpty()) {
      return;
    }
    boolean ownSupport = graph.getDataProvider(GROUPING_SUPPORT_KEY) == null;
    if (ownSupport) {
      graph.addDataProvider(GROUPING_SUPPORT_KEY,
          DataProviders.createConstantDataProvider(new GroupingSupport(graph)));
    }
    try {
      new Run(graph).layout();
    } finally {
      extraDistance = null;
      if (ownSupport) {
        graph.removeDataProvider(GROUPING_SUPPORT_KEY);
      }
    }
  }

  /** The state of one run. */
  private class Run {
    private final LayoutGraph graph;
    private final GraphHider hider;
    private final PartitionGrid grid;
    private final DataProvider cells;
    /**
     * Layer index of each node; with a grid, the index in the row-first order made by
     * assignLayers.
     */
    private final NodeMap layer = Maps.createHashedNodeMap();
    private final NodeMap dummy = Maps.createHashedNodeMap();
    /** Innermost enclosing group of a node, group node or dummy node (null at top level). */
    private final NodeMap parent = Maps.createHashedNodeMap();
    private final NodeMap column = Maps.createHashedNodeMap();
    /**
     * How far the vertical lines of a node's edge ends reach past its left (right) side; the
     * drawer gaps and the column bands add this room.
     */
    private final NodeMap reachLeft = Maps.createHashedNodeMap();
    private final NodeMap reachRight = Maps.createHashedNodeMap();
    /** Edge of the layered graph -> EdgeData of its original edge. */
    private final EdgeMap parts = Maps.createHashedEdgeMap();
    /** Edge of the layered graph with a horizontal segment -> its track (Integer), later its y (Double). */
    private final Map tracks = new HashMap();
    private final Map groupData = new HashMap();
    /**
     * Ends shared by one edge group, keyed by the list [node, group id, upper], which compares by
     * its elements.
     */
    private final Map sharedEnds = new HashMap();
    /** Group nodes with children, innermost first. */
    private final NodeList groups = new NodeList();
    private final EdgeList groupEdges = new EdgeList();
    /**
     * Grid row of each layer; all zero without a grid.
     */
    private int[] layerRow;
    private double[] layerTop;
    private double[] layerHeight;
    /** Room the group insets take above each layer. */
    private double[] layerStart;

    Run(LayoutGraph graph) {
      this.graph = graph;
      hider = new GraphHider(graph);
      cells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      grid = cells == null ? null : PartitionGrid.getPartitionGrid(graph);
    }

    void layout() {
      readGroups();
      EdgeList selfLoops = new EdgeList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (ec.edge().source() == ec.edge().target()) {
          selfLoops.add(ec.edge());
        }
      }
      // Self-loops take no part in layering, ordering or coordinates; they are routed at the end.
      hider.hide(selfLoops);
      int layerCount = assignLayers();
      // Reversal runs after the grid has reordered the layers, so it sees the final layer indices.
      EdgeList reversed = EdgeReverser.reverseUpwardEdges(graph, layer);
      Set reversedSet = new HashSet(reversed);

      // edges within a layer are routed afterwards; long edges become chains of dummy nodes
      EdgeList sameLayer = new EdgeList();
      List edges = new ArrayList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (layer.getInt(e.source()) == layer.getInt(e.target())) {
          sameLayer.add(e);
        } else {
          // Ends are read before splitting, since split uses them and reversal has fixed which end
          // is the upper one.
          edges.add(createData(e, reversedSet.contains(e)));
        }
      }
      // Hidden so the sequencer and drawer see only edges between consecutive layers once the long
      // ones are split.
      hider.hide(sameLayer);
      for (int i = 0; i < edges.size(); i++) {
        split((EdgeData) edges.get(i));
      }

      NodeList[] rows = sequencer.getLayers(graph, layer, layerCount);
      reorder(rows);
      // the sequencer leaves the edges sorted for the last order it tried; sort them for the final one
      int[] position = new int[graph.N()];
      extraDistance = Maps.createHashedNodeMap();
      for (int i = 0; i < rows.length; i++) {
        int j = 0;
        Node prev = null;
        for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
          position[nc.node().index()] = j++;
          if (prev != null) {
            // The gap is stored on the left node of each pair of neighbours.
            extraDistance.setDouble(prev, distance(prev, nc.node()));
          }
          prev = nc.node();
        }
      }
      // Both comparators read position as filled above: one orders edges by source position, the
      // other by target position.
      graph.sortEdges(new EdgePositionComparator(position, (byte) 1), new EdgePositionComparator(position, (byte) 0));
      drawer.setDummyMap(dummy);
      drawer.assignCoordinates(graph, rows, null);
      if (grid != null) {
        // Columns are placed before the y pass, because edge tracks are assigned from the final x.
        placeColumns(rows);
      }
      assignY(rows);
      // After assignY, as the group boxes use the layer tops and heights.
      placeGroups(rows);
      // Routing must come before unhiding: it reads the dummy nodes' centres and removes them.
      for (int i = 0; i < edges.size(); i++) {
        route((EdgeData) edges.get(i));
      }
      hider.unhideAll();
      // After unhiding, so the group nodes and the hidden edges are back in the graph, while no
      // dummy nodes remain for nodeBetween.
      routeOthers(sameLayer, selfLoops);
      // The routes were computed with these edges pointing downward.
      for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
        graph.reverseEdge(ec.edge());
      }
    }

    private Node parent(Node v) {
      return (Node) parent.get(v);
    }

    private GroupData data(Node group) {
      return (GroupData) groupData.get(group);
    }

    /** Finds the group nodes with children, links children to them and hides the group nodes. */
    private void readGroups() {
      if (!Grouping.isGrouped(graph)) {
        return;
      }
      Grouping grouping = new Grouping(graph);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        NodeList children = grouping.isGroupNode(nc.node()) ? grouping.getChildren(nc.node()) : null;
        // A group node without children is laid out as an ordinary node.
        if (children != null && !children.isEmpty()) {
          groups.add(nc.node());
          for (NodeCursor cc = children.nodes(); cc.ok(); cc.next()) {
            parent.set(cc.node(), nc.node());
          }
        }
      }
      grouping.dispose();
      // Innermost first: measureGroups and placeGroups pass each group's result on to its parent,
      // so the parent must come later.
      groups.sort(new Comparator() {
        public int compare(Object a, Object b) {
          return depth((Node) b) - depth((Node) a);
        }
      });
      DataProvider insets = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
      Set seen = new HashSet();
      for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
        GroupData gd = new GroupData();
        gd.insets = insets == null ? null : YInsets.asYInsets(insets.get(nc.node()));
        gd.insets = gd.insets == null ? NO_INSETS : gd.insets;
        // A group with a grid cell takes the box of its cells, and its insets are ignored.
        gd.span = grid != null && cells.get(nc.node()) != null;
        groupData.put(nc.node(), gd);
        for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
          // An edge between two group nodes is collected once.
          if (seen.add(ec.edge())) {
            groupEdges.add(ec.edge());
          }
        }
      }
      // Hidden so the group nodes get no layer and no position from the drawer.
      hider.hide(groups);
    }

    private int depth(Node v) {
      int d = 0;
      // Top-level nodes have depth 0.
      for (Node p = parent(v); p != null; p = parent(p)) {
        d++;
      }
      return d;
    }

    /** Runs the layerer; with a grid, layers are ordered by row first. Returns the number of layers. */
    private int assignLayers() {
      LayerList layers = new LayerList();
      layerer.assignLayers(graph, layers, null);
      int count = layers.size();
      for (int i = 0; i < count; i++) {
        for (NodeCursor nc = layers.getLayer(i).nodes(); nc.ok(); nc.next()) {
          layer.setInt(nc.node(), i);
        }
      }
      if (grid == null) {
        layerRow = new int[count];
        return count;
      }
      TreeSet keys = new TreeSet();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // A node spanning several cells uses its smallest column and its smallest row.
        column.setInt(nc.node(), cellIndex(nc.node(), false, false));
        // Key is row * count + layer, as a long against overflow; sorted keys put all layers of a
        // row before those of the next. Example: with count 3, row 1 layer 0 gives 3 and row 0
        // layer 2 gives 2, so the latter comes first.
        keys.add(new Long((long) cellIndex(nc.node(), true, false) * count + layer.getInt(nc.node())));
      }
      List sorted = new ArrayList(keys);
      layerRow = new int[sorted.size()];
      for (int i = 0; i < layerRow.length; i++) {
        // Only pairs of row and layer that some node has become layers, so no layer is empty.
        layerRow[i] = (int) (((Long) sorted.get(i)).longValue() / count);
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Long key = new Long((long) cellIndex(nc.node(), true, false) * count + layer.getInt(nc.node()));
        layer.setInt(nc.node(), Collections.binarySearch(sorted, key));
      }
      return sorted.size();
    }

    /** Returns the smallest (or largest) row (or column) index of the node's cells; 0 without cells. */
    private int cellIndex(Node v, boolean row, boolean max) {
      PartitionCellId id = (PartitionCellId) cells.get(v);
      if (id == null) {
        return 0;
      }
      int result = max ? 0 : Integer.MAX_VALUE;
      for (Iterator it = id.getCells().iterator(); it.hasNext();) {
        PartitionCellId.Cell c = (PartitionCellId.Cell) it.next();
        int i = row ? c.getRow().getIndex() : c.getColumn().getIndex();
        result = max ? Math.max(result, i) : Math.min(result, i);
      }
      return result;
    }

    /** Reads the port constraints and edge groups of an edge that points downward (after reversal). */
    private EdgeData createData(Edge e, boolean reversed) {
      EdgeData d = new EdgeData(e);
      PortConstraint spc = PortConstraint.getSPC(graph, e);
      PortConstraint tpc = PortConstraint.getTPC(graph, e);
      DataProvider sg = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
      DataProvider tg = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
      Object sid = sg == null ? null : sg.get(e);
      Object tid = tg == null ? null : tg.get(e);
      // For a reversed edge the source is the former target, so the target's constraint and group
      // id belong to the upper end.
      d.upper = end(e.source(), reversed ? tpc : spc, reversed ? tid : sid, graph.getSourcePointRel(e), true);
      d.lower = end(e.target(), reversed ? spc : tpc, reversed ? sid : tid, graph.getTargetPointRel(e), false);
      return d;
    }

    /**
     * Returns the end of an edge at v; the ends of one edge group at v are one object. An end facing the
     * other layer leaves vertically; a side end first runs sideways, an end on the far side goes round
     * the right side of the node; the length of that detour is the minimum first (last) segment length.
     */
    private End end(Node v, PortConstraint pc, Object groupId, YPoint given, boolean upper) {
      List key = groupId == null ? null : Arrays.asList(new Object[] {v, groupId, Boolean.valueOf(upper)});
      End end = key == null ? null : (End) sharedEnds.get(key);
      // The first edge of a group at this end decides the port; the constraints of the others are
      // not read.
      if (end != null) {
        return end;
      }
      end = new End();
      end.shared = key != null;
      double w = graph.getWidth(v) * 0.5;
      // The upper end leaves downward (+y); the lower end enters from above.
      double dir = upper ? 1 : -1;
      double len = upper ? edgeLayoutDescriptor.getMinimumFirstSegmentLength()
          : edgeLayoutDescriptor.getMinimumLastSegmentLength();
      byte side = pc == null ? PortConstraint.ANY_SIDE : pc.getSide();
      boolean strong = pc != null && pc.isStrong();
      if (side == PortConstraint.EAST || side == PortConstraint.WEST) {
        double sx = side == PortConstraint.EAST ? 1 : -1;
        end.port = strong ? given : new YPoint(sx * w, 0);
        // Example: width 40, east side, length 10 give port (20, 0), a detour bend at (30, 0) and
        // the vertical line at 30.
        end.vx = end.port.x + sx * len;
        end.detour.add(new YPoint(end.vx, end.port.y));
      } else if (side == (upper ? PortConstraint.NORTH : PortConstraint.SOUTH)) {
        // The far side is north for the upper end and south for the lower one; the port is at its
        // middle.
        end.port = strong ? given : new YPoint(0, -dir * graph.getHeight(v) * 0.5);
        // The detour leaves the far side by len, then goes round to x = w + len whatever the
        // port's x.
        end.vx = w + len;
        end.detour.add(new YPoint(end.port.x, end.port.y - dir * len));
        end.detour.add(new YPoint(end.vx, end.port.y - dir * len));
      } else {
        // Any side, or the side facing the other layer: the edge leaves the port vertically.
        end.port = strong ? given : new YPoint(0, dir * graph.getHeight(v) * 0.5);
        end.vx = end.port.x;
      }
      // In the east example reachRight becomes 10; the largest value over all ends of the node is
      // kept.
      reachRight.setDouble(v, Math.max(reachRight.getDouble(v), end.vx - w));
      reachLeft.setDouble(v, Math.max(reachLeft.getDouble(v), -w - end.vx));
      if (key != null) {
        sharedEnds.put(key, end);
      }
      return end;
    }

    /** Makes the parts of an edge, one per pair of consecutive layers, with dummy nodes between them. */
    private void split(EdgeData d) {
      Edge e = d.edge;
      Node u = e.source();
      Node v = e.target();
      // The layered graph sees each end at its vertical line rather than at the port; route sets
      // the ports back.
      graph.setSourcePointRel(e, new YPoint(d.upper.vx, d.upper.port.y));
      graph.setTargetPointRel(e, new YPoint(d.lower.vx, d.lower.port.y));
      // An edge between consecutive layers is its own single part.
      if (layer.getInt(v) - layer.getInt(u) == 1) {
        d.parts.add(e);
        parts.set(e, d);
        return;
      }
      // Dummies belong to the innermost group enclosing both ends, so ordering keeps them inside
      // it; they take the source's column.
      Node group = commonGroup(parent(u), parent(v));
      Node prev = u;
      for (int l = layer.getInt(u) + 1; l < layer.getInt(v); l++) {
        Node x = graph.createNode();
        graph.setSize(x, 1, 1);
        layer.setInt(x, l);
        dummy.setBool(x, true);
        parent.set(x, group);
        column.setInt(x, column.getInt(u));
        addPart(d, graph.createEdge(prev, x));
        d.chain.add(x);
        prev = x;
      }
      addPart(d, graph.createEdge(prev, v));
      graph.setSourcePointRel(d.parts.firstEdge(), graph.getSourcePointRel(e));
      graph.setTargetPointRel((Edge) d.parts.last(), graph.getTargetPointRel(e));
      // The original edge stays hidden until unhideAll; route gives it its bends.
      hider.hide(e);
    }

    private void addPart(EdgeData d, Edge part) {
      d.parts.add(part);
      parts.set(part, d);
    }

    private Node commonGroup(Node a, Node b) {
      Set up = new HashSet();
      for (Node p = a; p != null; p = parent(p)) {
        up.add(p);
      }
      for (Node p = b; p != null; p = parent(p)) {
        if (up.contains(p)) {
          return p;
        }
      }
      return null;
    }

    /**
     * Moves nodes to keep the sequence constraints, then orders each layer by grid column, by group
     * (a group stands where its members stand on average, so its members are contiguous) and by position.
     */
    private void reorder(NodeList[] rows) {
      DataProvider dp = graph.getDataProvider(SEQUENCE_CONSTRAINTS_KEY);
      List pairs = dp == null ? Collections.EMPTY_LIST : visiblePairs((List) dp.get(graph));
      final Map key = new HashMap();
      final Map id = new HashMap();
      Map sums = new HashMap();
      final Map paths = new HashMap();
      for (int i = 0; i < rows.length; i++) {
        List order = new ArrayList(rows[i]);
        // At most one pass per node, so conflicting constraints stop here instead of looping.
        for (int pass = 0; pass < order.size(); pass++) {
          boolean moved = false;
          for (Iterator it = pairs.iterator(); it.hasNext();) {
            Object[] pair = (Object[]) it.next();
            int a = order.indexOf(pair[0]);
            int b = order.indexOf(pair[1]);
            // Both nodes must be in this layer (a > b >= 0); the left one moves to just before the
            // right one.
            if (a > b && b >= 0) {
              order.add(b, order.remove(a));
              moved = true;
            }
          }
          if (!moved) {
            break;
          }
        }
        for (int j = 0; j < order.size(); j++) {
          Node v = (Node) order.get(j);
          // A relative position, so layers of different sizes compare: 4 nodes get 0.125, 0.375,
          // 0.625 and 0.875.
          double p = (j + 0.5) / order.size();
          key.put(v, new Double(p));
          // Ids number nodes and groups in first-seen order and break ties, so the order is total.
          id.put(v, new Integer(id.size()));
          List path = new ArrayList();
          path.add(v);
          for (Node g = parent(v); g != null; g = parent(g)) {
            path.add(0, g);
            double[] s = (double[]) sums.get(g);
            if (s == null) {
              s = new double[2];
              sums.put(g, s);
              id.put(g, new Integer(id.size()));
            }
            s[0] += p;
            s[1]++;
          }
          paths.put(v, path);
        }
        rows[i] = new NodeList(order);
      }
      for (Iterator it = sums.keySet().iterator(); it.hasNext();) {
        Object g = it.next();
        double[] s = (double[]) sums.get(g);
        // A group's key is the average of its members' keys over all layers, nested members
        // included.
        key.put(g, new Double(s[0] / s[1]));
      }
      Comparator c = new Comparator() {
        public int compare(Object o1, Object o2) {
          int dc = column.getInt(o1) - column.getInt(o2);
          if (dc != 0 || o1 == o2) {
            return dc;
          }
          List p1 = (List) paths.get(o1);
          List p2 = (List) paths.get(o2);
          for (int k = 0; ; k++) {
            // The shorter path repeats its last element, the node, so a node and a sibling group
            // compare by their own keys.
            Object a = p1.get(Math.min(k, p1.size() - 1));
            Object b = p2.get(Math.min(k, p2.size() - 1));
            // The first differing ancestor decides, so within a column the members of one group
            // stay together.
            if (a != b) {
              int cmp = ((Double) key.get(a)).compareTo((Double) key.get(b));
              return cmp != 0 ? cmp : ((Integer) id.get(a)).intValue() - ((Integer) id.get(b)).intValue();
            }
          }
        }
      };
      for (int i = 0; i < rows.length; i++) {
        rows[i].sort(c);
      }
    }

    /**
     * Returns the sequence constraints with each hidden node replaced by the visible node whose id is the hidden
     * node's parent id, that is, by the group node that holds it (as a partition of FamilyTreeLayouter does).
     */
    private List visiblePairs(List pairs) {
      DataProvider ids = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
      DataProvider parentIds = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      if (ids == null || parentIds == null) {
        return pairs;
      }
      Map byId = new HashMap();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (ids.get(nc.node()) != null) {
          byId.put(ids.get(nc.node()), nc.node());
        }
      }
      List result = new ArrayList(pairs.size());
      for (Iterator it = pairs.iterator(); it.hasNext();) {
        // Cloned so the caller's constraint list stays unchanged.
        Object[] pair = (Object[]) ((Object[]) it.next()).clone();
        for (int k = 0; k < pair.length; k++) {
          // A hidden node with no visible node for its parent id stays as it is; reorder then
          // finds it in no layer and skips the pair.
          if (pair[k] instanceof Node && !graph.contains((Node) pair[k]) && byId.containsKey(parentIds.get(pair[k]))) {
            pair[k] = byId.get(parentIds.get(pair[k]));
          }
        }
        result.add(pair);
      }
      return result;
    }

    /** Extra gap between neighbours: insets of the groups between them and sideways port detours. */
    private double distance(Node a, Node b) {
      double d = reachRight.getDouble(a) + reachLeft.getDouble(b);
      Set aGroups = new HashSet();
      for (Node g = parent(a); g != null; g = parent(g)) {
        aGroups.add(g);
      }
      Set bGroups = new HashSet();
      for (Node g = parent(b); g != null; g = parent(g)) {
        bGroups.add(g);
        // Insets count only for groups that one neighbour is in and the other is not; a group with
        // a grid cell adds none. Example: a inside G with right inset 5 and b at top level give
        // the reach plus 5.
        if (!aGroups.contains(g) && !data(g).span) {
          d += data(g).insets.left;
        }
      }
      for (Node g = parent(a); g != null; g = parent(g)) {
        if (!bGroups.contains(g) && !data(g).span) {
          d += data(g).insets.right;
        }
      }
      return d;
    }

    /** Moves the content of each grid column into its band; bands run left to right in index order. */
    private void placeColumns(NodeList[] rows) {
      YList lines = grid.getColumns();
      int n = lines.size();
      double[][] b = newBands(n);
      for (int i = 0; i < rows.length; i++) {
        for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
          Node v = nc.node();
          int c = column.getInt(v);
          // Column content includes the reach of the edge lines past the nodes.
          b[0][c] = Math.min(b[0][c], graph.getX(v) - reachLeft.getDouble(v));
          b[1][c] = Math.max(b[1][c], graph.getX(v) + graph.getWidth(v) + reachRight.getDouble(v));
        }
      }
      for (int c = 0; c < n; c++) {
        ColumnDescriptor cd = (ColumnDescriptor) lines.get(c);
        b[2][c] = cd.getLeftInset();
        b[3][c] = cd.getRightInset();
        b[4][c] = cd.getMinimumWidth();
        // The contents of neighbouring columns stay at least NODE_DISTANCE apart.
        b[5][c] = NODE_DISTANCE;
      }
      double[][] r = bands(b);
      for (int i = 0; i < rows.length; i++) {
        for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
          Node v = nc.node();
          // Each node moves with its column and keeps its place within it.
          graph.setLocation(v, graph.getX(v) + r[0][column.getInt(v)], graph.getY(v));
        }
      }
      for (int c = 0; c < n; c++) {
        ColumnDescriptor cd = (ColumnDescriptor) lines.get(c);
        cd.setComputedPosition(r[1][c]);
        cd.setComputedWidth(r[2][c]);
      }
    }

    /** Returns arrays content start, content end (empty bands have start > end), leading and trailing insets, minimum size, separation. */
    private double[][] newBands(int n) {
      double[][] b = new double[6][n];
      Arrays.fill(b[0], Double.MAX_VALUE);
      Arrays.fill(b[1], -Double.MAX_VALUE);
      return b;
    }

    /**
     * Stacks bands from 0 in index order, each as large as its content plus insets and at least its
     * minimum size; the content of a band keeps the separation to the content of the previous non-empty
     * band (the previous band grows if needed). Returns the shift of each band's content, its start and size.
     */
    private double[][] bands(double[][] b) {
      int n = b[0].length;
      double[][] r = new double[3][n];
      double pos = 0;
      double lastEnd = 0;
      boolean any = false;
      for (int i = 0; i < n; i++) {
        r[1][i] = pos;
        if (b[0][i] <= b[1][i]) {
          double start = pos + b[2][i];
          // Example: band 0 holds 0..50 with insets 5 and 5, so it spans 0..60 and its content
          // ends at 55. Band 1 holds 100..130 with no insets and separation 20: its start of 60 is
          // raised to 75, band 0 grows to 75, and band 1's content shifts by -25.
          if (any && start < lastEnd + b[5][i]) {
            double extra = lastEnd + b[5][i] - start;
            // The band just before grows, even when it is empty.
            r[2][i - 1] += extra;
            r[1][i] += extra;
            start += extra;
          }
          r[0][i] = start - b[0][i];
          r[2][i] = Math.max(b[4][i], b[2][i] + b[1][i] - b[0][i] + b[3][i]);
          lastEnd = b[1][i] + r[0][i];
          any = true;
        } else {
          // An empty band is as large as its insets or its minimum size, whichever is larger.
          r[2][i] = Math.max(b[4][i], b[2][i] + b[3][i]);
        }
        pos = r[1][i] + r[2][i];
      }
      return r;
    }

    /**
     * Stacks the layers with room for the horizontal edge tracks, the group insets and the minimum
     * segment lengths, moves them into their grid rows and aligns each node within its layer.
     */
    private void assignY(NodeList[] rows) {
      int n = rows.length;
      int[] trackCount = edgeLayoutDescriptor.isOrthogonallyRouted() ? assignTracks(n) : new int[n];
      double[] starts = new double[n];
      double[] ends = new double[n];
      measureGroups(rows, starts, ends);
      layerStart = starts;
      double first = edgeLayoutDescriptor.getMinimumFirstSegmentLength();
      double last = edgeLayoutDescriptor.getMinimumLastSegmentLength();
      layerTop = new double[n];
      layerHeight = new double[n];
      double y = 0;
      for (int i = 0; i < n; i++) {
        for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
          // Dummy nodes add no height; a layer of only dummies has height 0.
          if (!dummy.getBool(nc.node())) {
            layerHeight[i] = Math.max(layerHeight[i], graph.getHeight(nc.node()));
          }
        }
        if (i > 0) {
          int t = trackCount[i - 1];
          // With tracks, the gap holds both segment lengths and the tracks: 3 tracks and lengths
          // 10 and 10 give 40. Without tracks, it holds the longer segment length.
          double gap = t > 0 ? first + last + (t - 1) * EDGE_DISTANCE : Math.max(first, last);
          // Plus the room that group insets take below the upper layer and above the lower one.
          y += Math.max(LAYER_DISTANCE, gap) + ends[i - 1] + starts[i];
        }
        layerTop[i] = y;
        y += layerHeight[i];
      }
      if (grid != null) {
        // Before aligning the nodes and setting the track y, since placeRows shifts layerTop.
        placeRows(starts, ends);
      }
      double align = nodeLayoutDescriptor.getLayerAlignment();
      for (int i = 0; i < n; i++) {
        for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
          Node v = nc.node();
          if (dummy.getBool(v)) {
            graph.setCenter(v, graph.getCenterX(v), layerTop[i] + layerHeight[i] * 0.5);
          } else {
            // Alignment 0 puts nodes at the layer top, 1 at its bottom and 0.5 in its centre.
            graph.setLocation(v, graph.getX(v), layerTop[i] + align * (layerHeight[i] - graph.getHeight(v)));
          }
        }
      }
      for (Iterator it = tracks.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        int i = layer.getInt(((Edge) entry.getKey()).source());
        int t = ((Integer) entry.getValue()).intValue();
        // Example: layer bottom 100, no group room, first 10 and track 2 give y = 100 + 10 + 20 =
        // 130.
        entry.setValue(new Double(layerTop[i] + layerHeight[i] + ends[i] + first + t * EDGE_DISTANCE));
      }
    }

    /**
     * Gives each part of an edge that changes its x between two layers a horizontal track in that gap;
     * the parts at a shared edge end share one. Returns the number of tracks per gap.
     */
    private int[] assignTracks(int layerCount) {
      Map byKey = new HashMap();
      List all = new ArrayList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge p = ec.edge();
        EdgeData d = (EdgeData) parts.get(p);
        boolean first = p == d.parts.firstEdge();
        boolean last = p == d.parts.last();
        // Column placement has already run, so these x are final.
        double x0 = graph.getCenterX(p.source()) + (first ? d.upper.vx : 0);
        double x1 = graph.getCenterX(p.target()) + (last ? d.lower.vx : 0);
        // A vertical part needs no track.
        if (Math.abs(x0 - x1) < 1e-6) {
          continue;
        }
        // All parts at one shared end use one track, so an edge group shares its horizontal
        // segment.
        Object key = first && d.upper.shared ? (Object) d.upper : last && d.lower.shared ? (Object) d.lower : p;
        Track t = (Track) byKey.get(key);
        if (t == null) {
          t = new Track();
          t.gap = layer.getInt(p.source());
          byKey.put(key, t);
          all.add(t);
        }
        t.lo = Math.min(t.lo, Math.min(x0, x1));
        t.hi = Math.max(t.hi, Math.max(x0, x1));
        t.parts.add(p);
      }
      Collections.sort(all, new Comparator() {
        public int compare(Object o1, Object o2) {
          Track a = (Track) o1;
          Track b = (Track) o2;
          return a.gap != b.gap ? a.gap - b.gap : Double.compare(a.lo, b.lo);
        }
      });
      int[] count = new int[layerCount];
      List trackEnds = new ArrayList();
      int gap = -1;
      for (int i = 0; i < all.size(); i++) {
        Track t = (Track) all.get(i);
        if (t.gap != gap) {
          trackEnds.clear();
          gap = t.gap;
        }
        int k = 0;
        // Takes the first track whose last segment ends at least EDGE_DISTANCE before this one
        // starts. Example: [0,50] takes track 0, [55,80] track 1, and [70,90] track 0 again.
        while (k < trackEnds.size() && ((Double) trackEnds.get(k)).doubleValue() + EDGE_DISTANCE > t.lo) {
          k++;
        }
        if (k == trackEnds.size()) {
          trackEnds.add(null);
        }
        trackEnds.set(k, new Double(t.hi));
        count[gap] = Math.max(count[gap], k + 1);
        for (int j = 0; j < t.parts.size(); j++) {
          tracks.put(t.parts.get(j), new Integer(k));
        }
      }
      return count;
    }

    /** Finds the layer span of each group and the room its insets take above and below its layers. */
    private void measureGroups(NodeList[] rows, double[] starts, double[] ends) {
      for (int i = 0; i < rows.length; i++) {
        for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
          for (Node g = parent(nc.node()); g != null; g = parent(g)) {
            GroupData gd = data(g);
            // Dummy members count, since split places them in a group.
            gd.minLayer = Math.min(gd.minLayer, i);
            gd.maxLayer = Math.max(gd.maxLayer, i);
          }
        }
      }
      for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
        GroupData gd = data(nc.node());
        if (!gd.span) {
          gd.top += gd.insets.top;
          gd.bottom += gd.insets.bottom;
        }
        starts[gd.minLayer] = Math.max(starts[gd.minLayer], gd.top);
        ends[gd.maxLayer] = Math.max(ends[gd.maxLayer], gd.bottom);
        Node p = parent(nc.node());
        if (p != null) {
          GroupData pd = data(p);
          // Inner room passes up only when both groups start (end) at the same layer; otherwise it
          // is already held at the inner group's own layer. Example: an inner top inset of 10 and
          // an outer one of 5 starting at one layer give 15.
          pd.top = Math.max(pd.top, pd.minLayer == gd.minLayer ? gd.top : 0);
          pd.bottom = Math.max(pd.bottom, pd.maxLayer == gd.maxLayer ? gd.bottom : 0);
        }
      }
    }

    /** Moves the layers into their grid rows; rows run top to bottom in index order. */
    private void placeRows(double[] starts, double[] ends) {
      YList lines = grid.getRows();
      int n = lines.size();
      double[][] b = newBands(n);
      for (int i = 0; i < layerTop.length; i++) {
        int r = layerRow[i];
        double lo = layerTop[i] - starts[i];
        // The layers of a row are consecutive, so the row's first layer opens its band.
        if (b[0][r] > b[1][r]) {
          b[0][r] = lo;
          // The existing gap to the previous layer becomes the row separation, so rows come no
          // closer than the layers were.
          b[5][r] = i > 0 ? lo - (layerTop[i - 1] + layerHeight[i - 1] + ends[i - 1]) : 0;
        }
        b[1][r] = layerTop[i] + layerHeight[i] + ends[i];
      }
      for (int r = 0; r < n; r++) {
        RowDescriptor rd = (RowDescriptor) lines.get(r);
        b[2][r] = rd.getTopInset();
        b[3][r] = rd.getBottomInset();
        b[4][r] = rd.getMinimumHeight();
      }
      double[][] result = bands(b);
      for (int i = 0; i < layerTop.length; i++) {
        layerTop[i] += result[0][layerRow[i]];
      }
      for (int r = 0; r < n; r++) {
        RowDescriptor rd = (RowDescriptor) lines.get(r);
        rd.setComputedPosition(result[1][r]);
        rd.setComputedHeight(result[2][r]);
      }
    }

    /** Gives each group node the box of its members plus insets, or the box of its grid cells. */
    private void placeGroups(NodeList[] rows) {
      for (int i = 0; i < rows.length; i++) {
        for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
          Node v = nc.node();
          if (parent(v) != null) {
            // Members take the whole height of their layer, not only their own box.
            data(parent(v)).extend(graph.getX(v), layerTop[i], graph.getX(v) + graph.getWidth(v),
                layerTop[i] + layerHeight[i]);
          }
        }
      }
      for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
        Node g = nc.node();
        GroupData gd = data(g);
        double[] b = gd.box;
        if (gd.span) {
          RowDescriptor r0 = (RowDescriptor) grid.getRows().get(cellIndex(g, true, false));
          RowDescriptor r1 = (RowDescriptor) grid.getRows().get(cellIndex(g, true, true));
          ColumnDescriptor c0 = (ColumnDescriptor) grid.getColumns().get(cellIndex(g, false, false));
          ColumnDescriptor c1 = (ColumnDescriptor) grid.getColumns().get(cellIndex(g, false, true));
          b = new double[] {c0.getComputedPosition(), r0.getComputedPosition(),
              c1.getComputedPosition() + c1.getComputedWidth(), r1.getComputedPosition() + r1.getComputedHeight()};
        } else {
          b = new double[] {b[0] - gd.insets.left, b[1] - gd.insets.top, b[2] + gd.insets.right, b[3] + gd.insets.bottom};
        }
        graph.setLocation(g, b[0], b[1]);
        graph.setSize(g, b[2] - b[0], b[3] - b[1]);
        if (parent(g) != null) {
          // Inner groups come first, so a parent sees the boxes of its inner groups with their
          // insets.
          data(parent(g)).extend(b[0], b[1], b[2], b[3]);
        }
      }
    }

    /** Sets ports and bends of an edge from its parts and removes its dummy nodes. */
    private void route(EdgeData d) {
      Edge e = d.edge;
      YPoint cu = graph.getCenter(e.source());
      YPoint cv = graph.getCenter(e.target());
      YList bends = new YList();
      // Upper detour bends come first, in order from the port.
      for (int i = 0; i < d.upper.detour.size(); i++) {
        YPoint p = (YPoint) d.upper.detour.get(i);
        bends.add(new YPoint(cu.x + p.x, cu.y + p.y));
      }
      if (edgeLayoutDescriptor.isOrthogonallyRouted()) {
        double x = cu.x + d.upper.vx;
        for (int j = 0; j < d.parts.size(); j++) {
          Edge p = (Edge) d.parts.get(j);
          double nx = j == d.parts.size() - 1 ? cv.x + d.lower.vx : graph.getCenterX(p.target());
          Double y = (Double) tracks.get(p);
          // A part without a track runs vertically and needs no bends.
          if (y != null) {
            bends.add(new YPoint(x, y.doubleValue()));
            bends.add(new YPoint(nx, y.doubleValue()));
          }
          x = nx;
        }
      } else {
        // vertical within the layer bands, slanted only in the gaps between the layers
        YPoint start = new YPoint(cu.x + d.upper.port.x, cu.y + d.upper.port.y);
        YPoint end = new YPoint(cv.x + d.lower.port.x, cv.y + d.lower.port.y);
        if (!d.lower.detour.isEmpty()) {
          YPoint p = (YPoint) d.lower.detour.get(d.lower.detour.size() - 1);
          end = new YPoint(cv.x + p.x, cv.y + p.y);
        }
        int l = layer.getInt(e.source());
        addBend(bends, start, end, cu.x + d.upper.vx, layerTop[l] + layerHeight[l]);
        for (NodeCursor nc = d.chain.nodes(); nc.ok(); nc.next()) {
          l++;
          addBend(bends, start, end, graph.getCenterX(nc.node()), layerTop[l]);
          addBend(bends, start, end, graph.getCenterX(nc.node()), layerTop[l] + layerHeight[l]);
        }
        addBend(bends, start, end, cv.x + d.lower.vx, layerTop[l + 1]);
        // a bend on the vertical line through its neighbours is dropped
        for (int i = bends.size() - 1; i >= 0; i--) {
          double x = ((YPoint) bends.get(i)).x;
          YPoint prev = i > 0 ? (YPoint) bends.get(i - 1) : start;
          YPoint next = i + 1 < bends.size() ? (YPoint) bends.get(i + 1) : end;
          if (Math.abs(prev.x - x) < 1e-6 && Math.abs(next.x - x) < 1e-6) {
            bends.remove(i);
          }
        }
      }
      // The lower detour was built from the port outward, so it is added in reverse.
      for (int i = d.lower.detour.size() - 1; i >= 0; i--) {
        YPoint p = (YPoint) d.lower.detour.get(i);
        bends.add(new YPoint(cv.x + p.x, cv.y + p.y));
      }
      graph.setPoints(e, bends);
      // The real ports replace the vertical-line ends set by split.
      graph.setSourcePointRel(e, d.upper.port);
      graph.setTargetPointRel(e, d.lower.port);
      for (NodeCursor nc = d.chain.nodes(); nc.ok(); nc.next()) {
        graph.removeNode(nc.node());
      }
    }

    /** Tells whether a node of the layer of an edge within a layer stands between its ends. */
    private boolean nodeBetween(Edge e) {
      double x0 = Math.min(graph.getCenterX(e.source()), graph.getCenterX(e.target()));
      double x1 = Math.max(graph.getCenterX(e.source()), graph.getCenterX(e.target()));
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        if (!groupData.containsKey(v) && layer.getInt(v) == layer.getInt(e.source())
            && graph.getCenterX(v) > x0 && graph.getCenterX(v) < x1) {
          return true;
        }
      }
      return false;
    }

    /** Adds the bend (x, y) if it lies below the last point so far (or the start) and above the end. */
    private void addBend(YList bends, YPoint start, YPoint end, double x, double y) {
      YPoint last = bends.isEmpty() ? start : (YPoint) bends.last();
      // Only points strictly between in y are kept, so the bends keep descending.
      if (y > last.y + 1e-6 && y < end.y - 1e-6) {
        bends.add(new YPoint(x, y));
      }
    }

    /** Routes the edges at group nodes, the edges within a layer and the self-loops. */
    private void routeOthers(EdgeList sameLayer, EdgeList selfLoops) {
      for (EdgeCursor ec = groupEdges.edges(); ec.ok(); ec.next()) {
        graph.setSourcePointRel(ec.edge(), new YPoint(0, 0));
        graph.setTargetPointRel(ec.edge(), new YPoint(0, 0));
        graph.setPoints(ec.edge(), new YList());
      }
      for (EdgeCursor ec = sameLayer.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (nodeBetween(e)) {
          // round the nodes between the ends: out of the top sides and above the layer
          int l = layer.getInt(e.source());
          // Above the layer and the group room over it, by EDGE_DISTANCE.
          double y = layerTop[l] - layerStart[l] - EDGE_DISTANCE;
          graph.setSourcePointRel(e, new YPoint(0, -graph.getHeight(e.source()) * 0.5));
          graph.setTargetPointRel(e, new YPoint(0, -graph.getHeight(e.target()) * 0.5));
          YList bends = new YList();
          bends.add(new YPoint(graph.getCenterX(e.source()), y));
          bends.add(new YPoint(graph.getCenterX(e.target()), y));
          graph.setPoints(e, bends);
          continue;
        }
        // The two ends use the facing sides.
        double side = graph.getCenterX(e.source()) < graph.getCenterX(e.target()) ? 0.5 : -0.5;
        graph.setSourcePointRel(e, new YPoint(side * graph.getWidth(e.source()), 0));
        graph.setTargetPointRel(e, new YPoint(-side * graph.getWidth(e.target()), 0));
        YList bends = new YList();
        YPoint s = graph.getSourcePointAbs(e);
        YPoint t = graph.getTargetPointAbs(e);
        // When the facing sides' centres differ in y, two bends at the middle x join them.
        if (edgeLayoutDescriptor.isOrthogonallyRouted() && s.y != t.y) {
          bends.add(new YPoint((s.x + t.x) * 0.5, s.y));
          bends.add(new YPoint((s.x + t.x) * 0.5, t.y));
        }
        graph.setPoints(e, bends);
      }
      for (EdgeCursor ec = selfLoops.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node n = e.source();
        double dx = graph.getWidth(n) * 0.5;
        double dy = graph.getHeight(n) * 0.25;
        // Example: a 30 x 40 node centred at (100, 50) gets ports (15, -10) and (15, 10) and bends
        // at (125, 40) and (125, 60).
        double x = graph.getCenterX(n) + dx + SELF_LOOP_DISTANCE;
        graph.setSourcePointRel(e, new YPoint(dx, -dy));
        graph.setTargetPointRel(e, new YPoint(dx, dy));
        YList bends = new YList();
        bends.add(new YPoint(x, graph.getCenterY(n) - dy));
        bends.add(new YPoint(x, graph.getCenterY(n) + dy));
        graph.setPoints(e, bends);
      }
    }
  }

  /** An edge that points downward, its parts in the layered graph and its two ends. */
  private static class EdgeData {
    final Edge edge;
    final EdgeList parts = new EdgeList();
    final NodeList chain = new NodeList();
    End upper;
    End lower;

    EdgeData(Edge edge) {
      this.edge = edge;
    }
  }

  /**
   * One end of an edge: the port (relative to the node centre), the bends from the port to the vertical
   * line the edge leaves on (relative) and the x of that line (relative).
   */
  private static class End {
    YPoint port;
    double vx;
    final List detour = new ArrayList();
    boolean shared;
  }

  /** The horizontal track of some parts in the gap below layer <code>gap</code>. */
  private static class Track {
    int gap;
    double lo = Double.MAX_VALUE;
    double hi = -Double.MAX_VALUE;
    final List parts = new ArrayList();
  }

  /** Layout data of a group node. */
  private static class GroupData {
    YInsets insets;
    boolean span;
    /**
     * These stay MAX_VALUE and -1 until measureGroups sees a member.
     */
    int minLayer = Integer.MAX_VALUE;
    int maxLayer = -1;
    /** Room taken above the topmost (below the bottommost) layer by this group and inner groups. */
    double top;
    double bottom;
    /**
     * Bounds x0, y0, x1, y1 of the members; null until one is added.
     */
    double[] box;

    void extend(double x0, double y0, double x1, double y1) {
      if (box == null) {
        box = new double[] {x0, y0, x1, y1};
      } else {
        box = new double[] {Math.min(box[0], x0), Math.min(box[1], y0), Math.max(box[2], x1), Math.max(box[3], y1)};
      }
    }
  }

  /** Layers kept as a list of node lists. */
  private static class LayerList implements Layers {
    private final ArrayList lists = new ArrayList();

    public int size() {
      return lists.size();
    }

    public NodeList getLayer(int index) {
      return (NodeList) lists.get(index);
    }

    /**
     * Inserts an empty layer at the index; later layers move up by one.
     */
    public NodeList insert(int index) {
      NodeList list = new NodeList();
      lists.add(index, list);
      return list;
    }
  }
}
