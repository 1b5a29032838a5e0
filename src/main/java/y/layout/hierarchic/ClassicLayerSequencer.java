package y.layout.hierarchic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import y.algo.AlgorithmAbortedException;
import y.algo.Dfs;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.util.Maps;
import y.util.YRandom;

/**
 * Layer sequencer that orders the nodes within each layer by repeated
 * barycenter or median sweeps, optionally followed by transpositions of
 * neighboring nodes and randomized restarts.
 */
public class ClassicLayerSequencer implements LayerSequencer {

  private NodeMap layerMap;
  private ListCell[] nodeCells;
  /**
   * Maps a node index to its place in its layer, with 0 first. After each reorder it must match
   * the layer lists; paths that change positions first rebuild the lists with updateNodeOrder.
   */
  int[]          positions;
  private Node[] orderBuffer;
  private float[] sortKeys, tempKeys;
  private Comparator keyComparator;
  private Comparator sourcePortComparator, targetPortComparator;

  LayoutGraph graph;
  int         layerCount;
  NodeList[]  layers;
  private YRandom     random;
  /**
   * Budget in milliseconds for one getLayers call, randomized rounds included.
   */
  private long        maximalDuration = 1000;
  private long        startTime;

  private YList leftBuffer, rightBuffer;
  /**
   * One reusable cell per edge for the port sweep; info is null while the edge is not pending.
   */
  private ListCell[] edgeCells;
  private int crossingCount;

  private byte weightHeuristic = BARYCENTER_HEURISTIC;
  private boolean removeFalseCrossings = false;
  private boolean useTransposition = true;
  private boolean skipSweepFlag = false;

  private static final boolean DEBUG_FLAG = false;

  // port sides and port ranks of the source and target ports of each edge
  int[] sourcePortSides, targetPortSides;
  int[] sourcePortRanks, targetPortRanks;

  /**
   * The numeric order VERTICAL_SIDE < WEST_SIDE < NO_SIDE < EAST_SIDE is relied on by the
   * comparators and crossing checks, and side + 2 maps the values to 0 .. 3 for portCounts.
   */
  static final int VERTICAL_SIDE = -2;
  static final int WEST_SIDE = -1;
  static final int NO_SIDE = 0;
  static final int EAST_SIDE = 1;

  /**
   * Specifies whether this sequencer should use transpositions
   * in order to increase the solution quality.
   * @param useTransposition Flag indicating usage of transpositions.
   */
  public void setUseTransposition(boolean useTransposition) {
    this.useTransposition = useTransposition;
  }

  /**
   * Returns true if transpositions are used by default.
   * @return Flag indicating usage of transpositions.
   */
  public boolean getUseTransposition() {
    return useTransposition;
  }

  // data provider key that assigns group values to nodes
  public static final Object GROUP_KEY =
      "y.layout.hierarchic.ClassicLayerSequencer.GROUP_KEY";

  private boolean usingGroups = false;
  private int[][] groupValues;
  private int[] nodeGroupValues;
  Comparator outEdgeComparator;
  Comparator inEdgeComparator;
  private Comparator targetOrder, sourceOrder;

  public static final byte BARYCENTER_HEURISTIC = 0;
  public static final byte MEDIAN_HEURISTIC = 1;

  int currentPass;

  /**
   * One counter per port side, indexed by side + 2.
   */
  final int[] portCounts = new int[4];

  private static final int ASCENDING = 1;
  private static final int DESCENDING = -1;

  private int cachedMaxGroup = -1;

  private int randomizationRounds = 40;

  // algorithm parameters
  /**
   * Sets the heuristic that weights node positions; possible values are:
   * {@link #BARYCENTER_HEURISTIC} or {@link #MEDIAN_HEURISTIC}.
   */
  public void setWeightHeuristic(byte weightHeuristic) {
    this.weightHeuristic = weightHeuristic;
  }

  /**
   * Returns a code that denotes the weight heuristic that is
   * being used for positioning nodes between neighbors.
   * @see #setWeightHeuristic(byte)
   */
  public byte getWeightHeuristic() {
    return weightHeuristic;
  }

  /**
   * Specifies whether this instance should try to remove obvious
   * unnecessary crossings within the resulting order.
   * The default setting of this sequencer is false.
   * @param removeFalseCrossings The new flag.
   */
  public void setRemoveFalseCrossings(boolean removeFalseCrossings) {
    this.removeFalseCrossings = removeFalseCrossings;
  }

  /**
   * Returns true if the removal of *obvious* false crossings is
   * enabled.
   * @return The current flag setting.
   */
  public boolean getRemoveFalseCrossings() {
    return removeFalseCrossings;
  }

  /**
   * Sets the maximal number of milliseconds that are assumed for finding a
   * solution for one single instance.
   * @param duration The new duration limit.
   */
  public void setMaximalDuration(long duration) {
    // The limit covers the whole getLayers call, measured from initialize.
    this.maximalDuration = duration;
  }

  /**
   * Convenience method to obtain the number of crossings in the solution that
   * has just been calculated with this instance.
   */
  public int getRecentCrossingNumber() {
    return crossingCount;
  }

  public void adoptValues(LayerSequencer layerSequencer) {
    // Settings are copied only from another ClassicLayerSequencer; any other sequencer is ignored.
    if (layerSequencer instanceof ClassicLayerSequencer) {
      ClassicLayerSequencer cls = (ClassicLayerSequencer)layerSequencer;
      setRemoveFalseCrossings(cls.getRemoveFalseCrossings());
      setUseTransposition(cls.getUseTransposition());
      setUsingGroups(cls.isUsingGroups());
      setMaximalDuration(cls.getMaximalDuration());
      setWeightHeuristic(cls.getWeightHeuristic());
      setRemoveFalseCrossings(cls.getRemoveFalseCrossings());
    }
  }

  public NodeList[] getLayers(LayoutGraph graph, NodeMap layerMap, int layerCount) {

    // initialize also starts the time budget that hasTimeLeft checks for the whole call.
    initialize(graph, layerMap, layerCount);
    currentPass = 0;

    // The first order comes from a DFS over the current edge order.
    rebuildLayers(false);
    initGroupValues();
    int currentCrossings = optimizeCrossings();

    // Randomized rounds run only while crossings remain and the time budget started in initialize
    // is not used up.
    if (hasTimeLeft() && currentCrossings > 0) {
      // save current best order
      int[] bestPositions = copyPositions();

      for (int i = 0; i < randomizationRounds && currentCrossings > 0 && hasTimeLeft(); i++) {
        // Rounds alternate in pairs. Rounds 0, 1, 4, 5, ... (i & 3 below 2) rebuild the layers by
        // DFS over shuffled edges. Rounds 2, 3, 6, 7, ... keep the layers and sort each one by
        // fresh random keys. Example: round 6 gives 6 & 3 = 2, so a random sort.
        if ((i & 3) < 2) {
          rebuildLayers(true);
        } else {
          // sortKeys has nodeCount + 1 entries, so filling all of them covers every node index;
          // sortLayer then rewrites the positions.
          for (int j = 0; j < sortKeys.length; j++) {
            sortKeys[j] = random.nextFloat();
          }
          for (int j = 0; j < layers.length; j++) {
            sortLayer(layers[j], keyComparator);
          }
        }
        // optimize them again ...
        int crossings = optimizeCrossings();

        // store them as best if better
        if (crossings < currentCrossings) {
          // Only positions are saved; a round that merely ties the best is not taken. The layer
          // lists are brought back in line by updateNodeOrder after the restore.
          savePositions(bestPositions);
          currentCrossings = crossings;
        }
      }
      // restore best order
      restorePositions(bestPositions);
      // The layer lists still hold the last round's order; this rebuilds them from the restored
      // positions.
      updateNodeOrder();
    }
    crossingCount = currentCrossings;

    // The returned lists are this run's layers. The references to the graph and to the working
    // arrays are cleared.
    return releaseLayers();
  }

  /**
   * A group counts in a layer only if at least two of its nodes lie there. Such values go, sorted
   * ascending, into groupValues[layer]. Every other node keeps Integer.MIN_VALUE, the marker for
   * no group. Example: values 3, 3, 5 in one layer give {3}, and the node with 5 is treated as
   * ungrouped. Layers without a repeated value keep a null entry.
   */
  void initGroupValues() {
    //create array of group values
    if (usingGroups) {
      nodeGroupValues = new int[graph.nodeCount()];
      Arrays.fill(nodeGroupValues, Integer.MIN_VALUE);
      groupValues = new int[layers.length][];
      for (int i = 0; i < layers.length; i++) {
        Set valueSet = new HashSet();
        Set overlap = new HashSet();
        for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next()) {
          Object value = getGroupValue(nc.node());
          // Values that are not Numbers are ignored; Numbers are cut to int.
          if (value instanceof Number) {
            Integer val = new Integer(((Number) value).intValue());
            if (!valueSet.add(val)) {
              overlap.add(val);
            }
          }
        }
        if (overlap.size() > 0) {
          List l = new ArrayList(overlap);
          // Sorted so that the binarySearch below works and sortGroupNodes handles groups in
          // ascending value order.
          Collections.sort(l);
          groupValues[i] = new int[l.size()];
          for (int j = 0; j < l.size(); j++) {
            groupValues[i][j] = ((Integer) l.get(j)).intValue();
          }
        }
      }
      for (int i = 0; i < layers.length; i++) {
        for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next()) {
          Node node = nc.node();
          Object value = getGroupValue(node);
          if (value instanceof Number) {
            if (groupValues[i] != null &&
                Arrays.binarySearch(groupValues[i], ((Number) value).intValue()) >= 0) {
              nodeGroupValues[node.index()] = ((Number) value).intValue();
            } else {
              nodeGroupValues[node.index()] = Integer.MIN_VALUE;
            }
          }
        }
      }
    }
  }

  /**
   * All four arrays are cleared first. When neither port provider exists they stay null, which the
   * counters and comparators check for.
   */
  private void initPortConstraints() {
    sourcePortSides = targetPortSides = sourcePortRanks = targetPortRanks = null;

    DataProvider dp = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    DataProvider dp2 = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    if (dp == null && dp2 == null) {
      return;
    }

    // One buffer sized for all edges fits any side list; only its first size entries are sorted.
    Edge[] buf = new Edge[graph.E()];

    ArrayList eastBuffer = new ArrayList(31);
    ArrayList westBuffer = new ArrayList(31);
    ArrayList northBuffer = new ArrayList(31);
    ArrayList southBuffer = new ArrayList(31);

    PortPointComparator xc, yc;

    sourcePortComparator = new SourceSideComparator();
    targetPortComparator = new TargetSideComparator();

    if (dp != null) {
      xc = new PortPointComparator(true, true);
      yc = new PortPointComparator(true, false);
      sourcePortSides = new int[graph.edgeCount()];
      sourcePortRanks = new int[graph.edgeCount()];

      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        eastBuffer.clear();
        westBuffer.clear();
        northBuffer.clear();
        southBuffer.clear();

        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          PortConstraint pc = (PortConstraint)dp.get(e);
          // A weak constraint sets only the side. Its rank stays 0, which the comparators treat as
          // unranked and order after ranked ports of the same side. For source ports, north maps
          // to VERTICAL_SIDE and south to NO_SIDE.
          if (pc == null || !pc.isStrong()) {
            if (pc == null) {
              sourcePortSides[e.index()] = NO_SIDE;
            } else if (pc.isAtEast()) {
              sourcePortSides[e.index()] = EAST_SIDE;
            } else if (pc.isAtWest()) {
              sourcePortSides[e.index()] = WEST_SIDE;
            } else if (pc.isAtNorth()) {
              sourcePortSides[e.index()] = VERTICAL_SIDE;
            } else {
              sourcePortSides[e.index()] = NO_SIDE;
            }
          } else if (pc.isAtEast()) {
            sourcePortSides[e.index()] = EAST_SIDE;
            eastBuffer.add(e);
          } else if (pc.isAtWest()) {
            sourcePortSides[e.index()] = WEST_SIDE;
            westBuffer.add(e);
          } else if (pc.isAtNorth()) {
            sourcePortSides[e.index()] = VERTICAL_SIDE;
            northBuffer.add(e);
          } else {
            // A strong south source port keeps NO_SIDE but is still ranked in southBuffer.
            sourcePortSides[e.index()] = NO_SIDE;
            southBuffer.add(e);
          }
        }

        // rank the strong ports of each side by their coordinates
        int rank = 0;
        // Ranks start at 1, and ports with equal coordinates share a rank; the start value makes
        // the first port always open rank 1. yc sorts by y in descending order, so the largest y
        // gets rank 1. Example: y values 10, 10, -5 give ranks 1, 1, 2.
        double last = -Double.MAX_VALUE;
        if (eastBuffer.size() > 0) {
          eastBuffer.toArray(buf);
          Arrays.sort(buf, 0, eastBuffer.size(), yc);
          for (int i = 0; i < eastBuffer.size(); i++) {
            Edge e = buf[i];
            double y = graph.getSourcePointRel(e).y;
            if (y != last) {
              last = y;
              rank++;
            }
            sourcePortRanks[e.index()] = rank;
          }
        }

        rank = 0;
        last = -Double.MAX_VALUE;
        if (westBuffer.size() > 0) {
          westBuffer.toArray(buf);
          Arrays.sort(buf, 0, westBuffer.size(), yc);
          // Walking the descending order backward gives the smallest y rank 1.
          for (int i = westBuffer.size() - 1; i >= 0; i--) {
            Edge e = buf[i];
            double y = graph.getSourcePointRel(e).y;
            if (y != last) {
              last = y;
              rank++;
            }
            sourcePortRanks[e.index()] = rank;
          }
        }

        rank = 0;
        last = -Double.MAX_VALUE;
        if (northBuffer.size() > 0) {
          northBuffer.toArray(buf);
          Arrays.sort(buf, 0, northBuffer.size(), xc);
          // xc also sorts descending, so here the largest x gets rank 1.
          for (int i = 0; i < northBuffer.size(); i++) {
            Edge e = buf[i];
            double x = graph.getSourcePointRel(e).x;
            if (x != last) {
              last = x;
              rank++;
            }
            sourcePortRanks[e.index()] = rank;
          }
        }

        rank = 0;
        last = -Double.MAX_VALUE;
        if (southBuffer.size() > 0) {
          southBuffer.toArray(buf);
          Arrays.sort(buf, 0, southBuffer.size(), xc);
          // Backward walk: the smallest x gets rank 1.
          for (int i = southBuffer.size() - 1; i >= 0; i--) {
            Edge e = buf[i];
            double x = graph.getSourcePointRel(e).x;
            if (x != last) {
              last = x;
              rank++;
            }
            sourcePortRanks[e.index()] = rank;
          }
        }
      }
    }

    if (dp2 != null) {
      xc = new PortPointComparator(false, true);
      yc = new PortPointComparator(false, false);
      targetPortSides = new int[graph.edgeCount()];
      targetPortRanks = new int[graph.edgeCount()];

      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        eastBuffer.clear();
        westBuffer.clear();
        northBuffer.clear();
        southBuffer.clear();

        for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
          PortConstraint pc = (PortConstraint)dp2.get(e);
          // For target ports, south maps to VERTICAL_SIDE and north to NO_SIDE; a strong north
          // port is still ranked in northBuffer.
          if (pc == null || !pc.isStrong()) {
            if (pc == null) {
              targetPortSides[e.index()] = NO_SIDE;
            } else if (pc.isAtEast()) {
              targetPortSides[e.index()] = EAST_SIDE;
            } else if (pc.isAtWest()) {
              targetPortSides[e.index()] = WEST_SIDE;
            } else if (pc.isAtSouth()) {
              targetPortSides[e.index()] = VERTICAL_SIDE;
            } else {
              targetPortSides[e.index()] = NO_SIDE;
            }
          } else if (pc.isAtEast()) {
            targetPortSides[e.index()] = EAST_SIDE;
            eastBuffer.add(e);
          } else if (pc.isAtWest()) {
            targetPortSides[e.index()] = WEST_SIDE;
            westBuffer.add(e);
          } else if (pc.isAtSouth()) {
            targetPortSides[e.index()] = VERTICAL_SIDE;
            southBuffer.add(e);
          } else {
            targetPortSides[e.index()] = NO_SIDE;
            northBuffer.add(e);
          }
        }

        // rank the strong ports of each side by their coordinates
        int rank = 0;
        double last = -Double.MAX_VALUE;
        if (eastBuffer.size() > 0) {
          eastBuffer.toArray(buf);
          Arrays.sort(buf, 0, eastBuffer.size(), yc);
          // Backward walk: the smallest y gets rank 1.
          for (int i = eastBuffer.size() - 1; i >= 0; i--) {
            Edge e = buf[i];
            double y = graph.getTargetPointRel(e).y;
            if (y != last) {
              last = y;
              rank++;
            }
            targetPortRanks[e.index()] = rank;
          }
        }

        rank = 0;
        last = -Double.MAX_VALUE;
        if (westBuffer.size() > 0) {
          westBuffer.toArray(buf);
          Arrays.sort(buf, 0, westBuffer.size(), yc);
          // Forward walk: the largest y gets rank 1.
          for (int i = 0; i < westBuffer.size(); i++) {
            Edge e = buf[i];
            double y = graph.getTargetPointRel(e).y;
            if (y != last) {
              last = y;
              rank++;
            }
            targetPortRanks[e.index()] = rank;
          }
        }

        rank = 0;
        last = -Double.MAX_VALUE;
        if (northBuffer.size() > 0) {
          northBuffer.toArray(buf);
          Arrays.sort(buf, 0, northBuffer.size(), xc);
          // Backward walk: the smallest x gets rank 1.
          for (int i = northBuffer.size() - 1; i >= 0; i--) {
            Edge e = buf[i];
            double x = graph.getTargetPointRel(e).x;
            if (x != last) {
              last = x;
              rank++;
            }
            targetPortRanks[e.index()] = rank;
          }
        }

        rank = 0;
        last = -Double.MAX_VALUE;
        if (southBuffer.size() > 0) {
          southBuffer.toArray(buf);
          Arrays.sort(buf, 0, southBuffer.size(), xc);
          // Forward walk: the largest x gets rank 1.
          for (int i = 0; i < southBuffer.size(); i++) {
            Edge e = buf[i];
            double x = graph.getTargetPointRel(e).x;
            if (x != last) {
              last = x;
              rank++;
            }
            targetPortRanks[e.index()] = rank;
          }
        }
      }
    }
  }

  /**
   * Arrays are indexed by node and edge index, sized by the counts taken here, so the graph's
   * nodes and edges must stay as they are until releaseLayers.
   */
  void initialize(LayoutGraph graph, NodeMap layerMap, int layerCount) {
    startTime = System.currentTimeMillis();
    this.graph = graph;
    this.layerMap = layerMap;

    this.leftBuffer = new YList();
    this.rightBuffer = new YList();

    this.layerCount = layerCount;

    // Create the comparator that is used to sort nodes within each layer.
    keyComparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        float diff = sortKeys[((Node)o1).index()] - sortKeys[((Node)o2).index()];
        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
      }
    };

    // Fixed seed, so the same graph and settings give the same randomized rounds.
    this.random = new YRandom(666);

    // Create layer structure without any particular ordering.
    layers = new NodeList[layerCount];
    for (int i = 0; i < layers.length; i++) {
      layers[i] = new NodeList();
    }
    positions = new int[this.graph.nodeCount()];
    orderBuffer = new Node[this.graph.nodeCount()];

    sortKeys = new float[this.graph.nodeCount() + 1];
    int maxDegree = 0;
    for (NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      maxDegree = Math.max(maxDegree, Math.max(node.inDegree(), node.outDegree()));
    }
    edgeCells = new ListCell[this.graph.E()];
    // create one detached list cell per edge
    YList sourceCellOrder = new YList();
    for (EdgeCursor ec = this.graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // The temporary list only creates the cell. Popping it right away leaves the cell free for
      // addLastCell in the port sweep, with info null marking an edge not yet met.
      ListCell cell = sourceCellOrder.addFirst(e);
      cell.setInfo(null);
      edgeCells[e.index()] = cell;
      sourceCellOrder.pop();
    }
    // The median collects one key per in-edge or out-edge of a node, so the largest degree bounds
    // its length.
    tempKeys = new float[maxDegree + 2];

    nodeCells = new ListCell[this.graph.nodeCount()];
    targetOrder = new EdgePositionComparator(positions, (byte) 3);
    sourceOrder = new EdgePositionComparator(positions, (byte) 4);

    // Group handling follows the presence of the GROUP_KEY provider, replacing any value set by
    // setUsingGroups.
    usingGroups = this.graph.getDataProvider(GROUP_KEY) != null;
    this.graph.sortEdges(sourceOrder, targetOrder);

    initPortConstraints();

    // When source ranks exist, in-edges are ordered by SourceOrderComparator, which adds port
    // sides and ranks to the position order; out-edges are handled the same way below. Both arrays
    // of one end are created together, so checking the rank array is enough.
    if (sourcePortRanks == null) {
      inEdgeComparator = new EdgePositionComparator(positions, (byte) 1);
    } else {
      inEdgeComparator = new SourceOrderComparator();
    }

    if (targetPortRanks == null) {
      outEdgeComparator = new EdgePositionComparator(positions, (byte) 0);
    } else {
      outEdgeComparator = new TargetOrderComparator();
    }
  }

  NodeList[] releaseLayers() {
    this.graph = null;
    this.layerMap = null;
    this.nodeCells = null;
    this.keyComparator = null;
    this.inEdgeComparator = null;
    this.outEdgeComparator = null;
    this.orderBuffer = null;
    this.sortKeys = null;
    this.tempKeys = null;
    NodeList[] res = layers;
    this.layers = null;
    nodeGroupValues = null;
    this.leftBuffer = this.rightBuffer = null;
    sourcePortComparator = null;
    targetPortComparator = null;
    return res;
  }

  /**
   * Elapsed time is measured from initialize. The limit counts as reached only when strictly more
   * than maximalDuration milliseconds have passed.
   */
  private boolean hasTimeLeft() {
    if (System.currentTimeMillis() - startTime > maximalDuration) {
      return false;
    }
    return true;
  }

  /**
   * Each node gets a random int stored as a float key. Every node's in-edges are then ordered by
   * their source's key and its out-edges by their target's key, which changes the order the DFS in
   * rebuildLayers follows.
   */
  private void shuffleOrder() {
    // assign random keys to all nodes and sort the edges by them
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      sortKeys[nc.node().index()] = this.random.nextInt();
    }
    graph.sortEdges(new Comparator() {
      public int compare(Object o1, Object o2) {
        return Float.compare(sortKeys[((Edge)o1).source().index()],
                             sortKeys[((Edge)o2).source().index()]);
      }
    }, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Float.compare(sortKeys[((Edge)o1).target().index()],
                             sortKeys[((Edge)o2).target().index()]);
      }
    });
  }

  /**
   * Layer lists are refilled in DFS discovery order, so connected nodes start out near each other.
   * The DFS is undirected and continues into other components, so every node is placed exactly
   * once. Each layerMap value must lie in 0 .. layerCount - 1.
   */
  void rebuildLayers(boolean randomizeOrder) {
    for (int i = 0; i < layers.length; i++) {
      layers[i].clear();
    }

    if (randomizeOrder) {
      shuffleOrder();
      // Positions are zeroed here and set again from the new layers at the end.
      Arrays.fill(positions, 0);
      graph.sortEdges(null, targetOrder);
    }

    // determine the first node that is considered by DFS
    Node startNode = graph.firstNode();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (layerMap.getInt(startNode) > layerMap.getInt(nc.node())) {
        startNode = nc.node();
        // No layer lies below 0, so the search can stop early.
        if (layerMap.getInt(startNode) == 0) {
          break;
        }
      }
    }

    // put the nodes into the layers according to their assigned layers
    Dfs dfs = new Dfs() {
      protected void preVisit(Node node, int dfsNumber) {
        int layer = layerMap.getInt(node);
        layers[layer].addLast(node);
      }
    };
    dfs.setDirectedMode(false);
    dfs.setLookFurtherMode(true);
    dfs.start(graph, startNode);

    assignPositionsFromLayers();
  }

  private void sortEdgesByComparators() {
    graph.sortEdges(inEdgeComparator, outEdgeComparator);
  }

  int countCrossings() {
    // When both ends carry port arrays, the edge-cell sweep, which also weighs sides and ranks,
    // replaces the whole count below.
    if (sourcePortSides != null && targetPortSides != null) {
      return countCrossingsByPorts();
    }
    // The sweep appends entries in each node's current edge order, so the edges are sorted by
    // neighbor positions first.
    sortEdgesByComparators();

    int count = 0;
    for (int i = 1; i < layers.length; i++) {
      count += countLayerPairCrossings(layers[i - 1], layers[i]);
    }

    // crossings caused by port sides at the same node
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // With port sides on one end only, edges that share a node can still cross. Out-edges are
      // read in sorted order. A vertical or west edge crosses every earlier no-side and east edge,
      // and a no-side edge crosses every earlier east edge. Example: the order east, none, west
      // adds 1 + 2 = 3.
      if (sourcePortSides != null) {
        int lf = 0, ri = 0, ve = 0;
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          int side = sourcePortSides[e.index()];
          switch (side) {
            case VERTICAL_SIDE:
            case WEST_SIDE:
              ve++;
              count += ri + lf;
              break;
            case NO_SIDE:
              ri++;
              count += lf;
              break;
            case EAST_SIDE:
              lf++;
              break;
            default:
              break;
          }
        }
      }
      // Same tally for the in-edges and their target port sides.
      if (targetPortSides != null) {
        int lf = 0, ri = 0, ve = 0;
        for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
          int side = targetPortSides[e.index()];
          switch (side) {
            case VERTICAL_SIDE:
            case WEST_SIDE:
              ve++;
              count += ri + lf;
              break;
            case NO_SIDE:
              ri++;
              count += lf;
              break;
            case EAST_SIDE:
              lf++;
              break;
            default:
              break;
          }
        }
      }
    }
    return count;
  }

  /**
   * Counts the crossings between two consecutive layers.
   */
  private int countLayerPairCrossings(YList lowerLayer, YList upperLayer) {
    int c = 0;
    // Nodes at equal positions in both layers are taken in turn, the first layer's node before the
    // second's. countNodeCrossings relies on this order to decide which endpoint opens an edge.
    // leftBuffer holds entries waiting for first-layer nodes, rightBuffer those waiting for
    // second-layer nodes.
    ListCell lc = lowerLayer.firstCell();
    ListCell uc = upperLayer.firstCell();
    leftBuffer.clear();
    rightBuffer.clear();
    while (lc != null) {
      if (uc == null) {
        break;
      }

      // process the layers alternately, one node of each at a time
      c += countNodeCrossings((Node)lc.getInfo(), leftBuffer, rightBuffer, true);
      c += countNodeCrossings((Node)uc.getInfo(), rightBuffer, leftBuffer, false);
      lc = lc.succ();
      uc = uc.succ();
    }

    // remaining nodes of the second layer
    while (uc != null) {
      c += countNodeCrossings((Node)uc.getInfo(), rightBuffer, leftBuffer, false);
      uc = uc.succ();
    }

    // remaining nodes of the first layer
    while (lc != null) {
      c += countNodeCrossings((Node)lc.getInfo(), leftBuffer, rightBuffer, true);
      lc = lc.succ();
    }
    return c;
  }

  /**
   * Removes the pending entries of node <code>u</code> from the source list,
   * counting the crossings they close, and appends the opposite endpoints
   * of <code>u</code>'s edges that come later in the sweep to the target list.
   */
  private int countNodeCrossings(Node u, YList sourceList, YList targetList, boolean swap) {
    // Sweep step for one node u. Each pending entry in sourceList stands for an edge that ends at
    // u and was opened by the other layer. The scan stops at the cell after u's last entry
    // (nodeCells), removes u's entries and counts the foreign entries passed before each of them.
    // Every closed edge also crosses each edge still open in targetList. Example: sourceList [u,
    // w, u] with a targetList of size 2 gives 2 * 2 + 1 = 5.
    int crossings = 0;
    int numSources = 0;
    int numSkippedSources = 0;
    int index = u.index();
    int layerPosition = positions[index];
    // nodeCells[index] is null when no entry for u is pending. It is reset after closing, so an
    // old cell never bounds a later scan.
    if (nodeCells[index] != null) {
      ListCell lc = nodeCells[index].succ();
      for (ListCell cl = sourceList.firstCell(); cl != lc; cl = cl.succ()) {
        if (cl.getInfo() == u) {
          numSources++;
          numSkippedSources += crossings;
          sourceList.removeCell(cl);
        } else {
          crossings++;
        }
      }
      nodeCells[index] = null;
    }
    int newCrossings = numSources * targetList.size() + numSkippedSources;

    // An edge is opened by whichever endpoint the sweep reaches first. At equal positions the
    // first-layer node is processed first, so it opens the edge (>=). A second-layer node opens
    // only edges to strictly later positions (>). Each edge therefore gets exactly one entry and
    // is closed exactly once.
    if (swap) {
      for (Edge e = u.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        Node t = e.target();
        int targetIndex = t.index();
        int targetPosition = positions[targetIndex];
        if (targetPosition >= layerPosition) {
          nodeCells[targetIndex] = targetList.addLast(t);
        }
      }
    } else {
      for (Edge e = u.firstInEdge(); e != null; e = e.nextInEdge()) {
        Node s = e.source();
        int targetIndex = s.index();
        int targetPosition = positions[targetIndex];
        if (targetPosition > layerPosition) {
          nodeCells[targetIndex] = targetList.addLast(s);
        }
      }
    }
    return newCrossings;
  }

  /**
   * The edges are first put into port side and rank order at every node, as the sweep expects.
   * Crossings are then summed per pair of consecutive layers; the order of the pairs does not
   * change the total.
   */
  private int countCrossingsByPorts() {
    // sort the edges by their port sides and ranks first
    graph.sortEdges(sourcePortComparator, targetPortComparator);

    int count = 0;
    for (int i = layers.length - 1; i > 0; i--) {
      count += countPortLayerPairCrossings(layers[i - 1], layers[i]);
    }
    return count;
  }

  private int countPortLayerPairCrossings(YList lowerLayer, YList upperLayer) {
    int c = 0;
    ListCell lc = lowerLayer.firstCell();
    ListCell uc = upperLayer.firstCell();
    leftBuffer.clear();
    rightBuffer.clear();
    while (lc != null) {
      if (uc == null) {
        break;
      }

      // process the layers alternately, one node of each at a time
      c += countPortNodeCrossings((Node)lc.getInfo(), leftBuffer, rightBuffer, true);
      c += countPortNodeCrossings((Node)uc.getInfo(), rightBuffer, leftBuffer, false);
      lc = lc.succ();
      uc = uc.succ();
    }

    // remaining nodes of the second layer
    while (uc != null) {
      c += countPortNodeCrossings((Node)uc.getInfo(), rightBuffer, leftBuffer, false);
      uc = uc.succ();
    }

    // remaining nodes of the first layer
    while (lc != null) {
      c += countPortNodeCrossings((Node)lc.getInfo(), leftBuffer, rightBuffer, true);
      lc = lc.succ();
    }
    return c;
  }

  /**
   * Port-aware sweep step. Each edge owns one cell in edgeCells, and info null means the edge has
   * not been met yet. The first endpoint reached appends the cell to targetList and stores the
   * edge. The second endpoint removes the cell from sourceList and resets info to null for the
   * next count. portCounts tallies, per side (index side + 2), the edges that u itself opened in
   * this call.
   */
  private int countPortNodeCrossings(Node u, YList sourceList, YList targetList, boolean swap) {
    int crossings = 0;
    int layerPosition = positions[u.index()];
    // Reset for every node, so only edges opened by u are subtracted below.
    portCounts[3] = portCounts[2] = portCounts[1] = portCounts[0] = 0;
    if (swap) {
      for (Edge e = u.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        int index = e.index();
        ListCell cl = edgeCells[index];
        if (cl.getInfo() == null) {
          // Found first occurrence
          targetList.addLastCell(cl);
          cl.setInfo(e);
          portCounts[sourcePortSides[index] + 2]++;
          continue;
        }
        // second occurrence: the edge is closed now
        sourceList.removeCell(cl);
        cl.setInfo(null);

        // A ranked port counts a crossing with every entry ahead of its cell and with every edge
        // still open in targetList.
        if (sourcePortRanks[index] > 0) {
          for (ListCell p = cl; p.pred() != null; p = p.pred()) {
            crossings++;
          }
          crossings += targetList.size();
          continue;
        }

        // An unranked edge crosses only those earlier entries whose endpoint in u's layer lies
        // right of u, or whose port side value is larger. It also crosses all open edges in
        // targetList except those u opened on the same side.
        int side = sourcePortSides[index];
        for (ListCell p = cl.pred(); p != null; p = p.pred()) {
          Edge other = (Edge)p.getInfo();
          if (positions[other.source().index()] > layerPosition ||
              sourcePortSides[other.index()] > side) {
            crossings++;
          }
        }
        switch (side) {
          case VERTICAL_SIDE:
            crossings += targetList.size() - portCounts[0];
            break;
          case WEST_SIDE:
            crossings += targetList.size() - portCounts[1];
            break;
          case NO_SIDE:
            crossings += targetList.size() - portCounts[2];
            break;
          case EAST_SIDE:
            crossings += targetList.size() - portCounts[3];
            break;
          default:
            break;
        }
      }
    } else {
      for (Edge e = u.firstInEdge(); e != null; e = e.nextInEdge()) {
        int index = e.index();
        ListCell cl = edgeCells[index];
        if (cl.getInfo() == null) {
          // Found first occurrence
          targetList.addLastCell(cl);
          cl.setInfo(e);
          portCounts[targetPortSides[index] + 2]++;
          continue;
        }
        // second occurrence: the edge is closed now
        sourceList.removeCell(cl);
        cl.setInfo(null);

        if (targetPortRanks[index] > 0) {
          for (ListCell p = cl; p.pred() != null; p = p.pred()) {
            crossings++;
          }
          crossings += targetList.size();
          continue;
        }

        int side = targetPortSides[index];
        for (ListCell p = cl.pred(); p != null; p = p.pred()) {
          Edge other = (Edge)p.getInfo();
          if (positions[other.target().index()] > layerPosition ||
              targetPortSides[other.index()] > side) {
            crossings++;
          }
        }
        switch (side) {
          case VERTICAL_SIDE:
            crossings += targetList.size() - portCounts[0];
            break;
          case WEST_SIDE:
            crossings += targetList.size() - portCounts[1];
            break;
          case NO_SIDE:
            crossings += targetList.size() - portCounts[2];
            break;
          case EAST_SIDE:
            crossings += targetList.size() - portCounts[3];
            break;
          default:
            break;
        }
      }
    }
    return crossings;
  }

  /**
   * Optimizes the crossing number of the current hierarchy by rearranging the
   * nodes on each individual layer.
   */
  int optimizeCrossings() {
    // Groups are made contiguous in every layer before the first count, so all sweeps start from
    // an order that respects the groups.
    if (usingGroups) {
      ensureGroupOrder();
    }
    // Lets a running layout be cancelled between optimization runs.
    AlgorithmAbortedException.check();

    // save current best order
    int[] bestPositions = copyPositions();
    int bestCrossingNumber = countCrossings();

    // alternate downward and upward sweeps, stop after four sweeps without improvement
    boolean downward = true;
    // The counter is never reset, so four non-improving sweeps in total end the loop, even with
    // better sweeps between them. A count of zero or an exhausted time budget also ends it.
    int failedSweeps = 0;

    while (failedSweeps < 4 && hasTimeLeft() && bestCrossingNumber > 0) {
      int currentCrossings = improveCrossings(downward);

      if (currentCrossings < bestCrossingNumber) {
        // save the current layering as new best one
        savePositions(bestPositions);
        bestCrossingNumber = currentCrossings;
      } else {
        failedSweeps++;
      }
      downward = !downward;
    }

    // restore best order
    restorePositions(bestPositions);
    // The layer lists still show the last sweep; they are rebuilt from the restored best
    // positions.
    updateNodeOrder();

    int currentCrossingNumber = bestCrossingNumber;
    if (removeFalseCrossings && currentCrossingNumber > 0) {
      // if some crossings remain, try to remove an obvious one
      boolean improved = true;
      // Straightening repeats only while it strictly lowers the count. A pass that does not is
      // undone by the restore below.
      for (int i = 0; improved && bestCrossingNumber > 0; i++) {
        straightenOutChains();
        straightenInChains();
        currentCrossingNumber = countCrossings();
        if (currentCrossingNumber < bestCrossingNumber) {
          improved = true;
          savePositions(bestPositions);
          bestCrossingNumber = currentCrossingNumber;
        } else {
          improved = false;
        }
      }

      // restore best order
      restorePositions(bestPositions);
      updateNodeOrder();
      currentCrossingNumber = bestCrossingNumber;
    }
    return currentCrossingNumber;
  }

  /**
   * Aligns the positions of the chains of degree-one nodes that leave a
   * common node.
   */
  private void straightenOutChains() {
    // Chain nodes have in-degree and out-degree 1. chainMap maps each edge of a chain to the node
    // the chain leaves from.
    EdgeMap chainMap = findOutChains();

    int[] savedPositions = copyPositions();
    YList[][] incomingChains = new YList[graph.nodeCount()][];
    // Layers are scanned from last to first, so the first chain node met for a start node lies
    // deepest. Its layer distance sizes that node's array for all of its chains. Grouped nodes are
    // not treated as chain nodes here.
    for (int i = layers.length - 1; i >= 0; i--) {
      for (YCursor cursor = layers[i].cursor(); cursor.ok(); cursor.next()) {
        Node node = (Node)cursor.current();
        if (node.inDegree() == 1 && node.outDegree() == 1 &&
            (!usingGroups || nodeGroupValues[node.index()] == Integer.MIN_VALUE)) {
          Node target = (Node)chainMap.get(node.firstOutEdge());
          if (target != null && incomingChains[target.index()] == null) {
            YList[] lseq = incomingChains[target.index()] = new YList[layerDistance(node, target) + 1];
            for (int m = lseq.length - 1; m >= 0; m--) {
              lseq[m] = new YList();
            }
          }
        }
      }
    }

    // collect the chain edges per layer distance
    for (int i = 0, s = layers.length; i < s; i++) {
      for (YCursor cursor = layers[i].cursor(); cursor.ok(); cursor.next()) {
        Node node = (Node)cursor.current();
        // Level d - 1 receives the edges that enter nodes lying d layers below the start node,
        // including the edge into the node that ends a chain. Scanning the layers top down, each
        // one left to right, keeps every level list in layer order.
        if (node.inDegree() == 1 && node.outDegree() == 1) {
          Node target = (Node)chainMap.get(node.firstOutEdge());
          if (target != null) {
            incomingChains[target.index()][layerDistance(node, target) - 1]
                .addLast(node.firstInEdge());
          }
        } else {
          for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
            Node target = (Node)chainMap.get(e);
            if (target != null) {
              incomingChains[target.index()][layerDistance(node, target) - 1].addLast(e);
            }
          }
        }
      }
    }

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (incomingChains[node.index()] == null) {
        continue;
      }
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        Node t = (Node)chainMap.get(e);
        if (t == null) {
          continue;
        }
        YList[] chain = incomingChains[t.index()];

        // Each round finds the first level whose leftmost remaining edge ends outside a chain. It
        // then walks that chain back up, giving each node the saved position of the leftmost node
        // still listed at its level. savedPositions is read instead of positions, so earlier moves
        // in this pass do not shift later targets.
        while (chain[0].size() > 0) {
          // descend to the first level whose edge does not end in a chain node
          int index = 0;
          Edge currentEdge = (Edge)chain[index].first();
          while (currentEdge.target().inDegree() == 1 && currentEdge.target().outDegree() == 1) {
            index++;
            currentEdge = (Edge)chain[index].first();
          }
          chain[index].pop();
          index--;
          Node source = currentEdge.source();
          Node target = ((Edge)chain[index].pop()).target();

          // move the chain nodes back up to the positions of the other chain
          while (index >= 0) {
            int sourcePosition = savedPositions[source.index()];
            int targetPosition = savedPositions[target.index()];
            if (sourcePosition != targetPosition) {
              positions[source.index()] = savedPositions[target.index()];
            }
            source = source.firstInEdge().source();
            if (--index >= 0) {
              target = ((Edge)chain[index].pop()).target();
            }
          }
        }
      }
    }
    updateNodeOrder();
    graph.disposeEdgeMap(chainMap);
  }

  /**
   * Aligns the positions of the chains of degree-one nodes that enter a
   * common node.
   */
  private void straightenInChains() {
    // Mirror of straightenOutChains for chains that end in a common node; chainMap maps each chain
    // edge to that node.
    EdgeMap chainMap = findInChains();
    int[] savedPositions = copyPositions();
    YList[][] outgoingChains = new YList[graph.nodeCount()][];
    // Layers are scanned first to last, so the first chain node met lies furthest above the end
    // node and sizes its array.
    for (int i = 0, s = layers.length; i < s; i++) {
      for (YCursor cursor = layers[i].cursor(); cursor.ok(); cursor.next()) {
        Node node = (Node)cursor.current();
        if (node.inDegree() == 1 && node.outDegree() == 1 &&
            (!usingGroups || nodeGroupValues[node.index()] == Integer.MIN_VALUE)) {
          Node source = (Node)chainMap.get(node.firstInEdge());
          if (source != null && outgoingChains[source.index()] == null) {
            YList[] lseq = outgoingChains[source.index()] = new YList[layerDistance(source, node) + 1];
            for (int m = lseq.length - 1; m >= 0; m--) {
              lseq[m] = new YList();
            }
          }
        }
      }
    }

    // collect the chain edges per layer distance
    for (int i = layers.length - 1; i >= 0; i--) {
      for (YCursor cursor = layers[i].cursor(); cursor.ok(); cursor.next()) {
        Node node = (Node)cursor.current();
        if (node.inDegree() == 1 && node.outDegree() == 1) {
          Node source = (Node)chainMap.get(node.firstInEdge());
          if (source != null) {
            outgoingChains[source.index()][layerDistance(source, node) - 1]
                .addLast(node.firstOutEdge());
          }
        } else {
          for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            Node source = (Node)chainMap.get(e);
            if (source != null) {
              outgoingChains[source.index()][layerDistance(source, node) - 1].addLast(e);
            }
          }
        }
      }
    }

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (outgoingChains[node.index()] == null) {
        continue;
      }
      for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
        Node source = (Node)chainMap.get(e);
        if (source == null) {
          continue;
        }
        YList[] chain = outgoingChains[source.index()];

        // Same walk as in straightenOutChains, going down the chain with the edges at each level
        // taken from the left.
        while (chain[0].size() > 0) {
          // descend to the first level whose edge does not start at a chain node
          int index = 0;
          Edge currentEdge = (Edge)chain[index].first();
          while (currentEdge.source().inDegree() == 1 && currentEdge.source().outDegree() == 1) {
            index++;
            currentEdge = (Edge)chain[index].first();
          }
          chain[index].pop();
          index--;
          Node target = currentEdge.target();
          Node src = ((Edge)chain[index].pop()).source();

          // move the chain nodes back down to the positions of the other chain
          while (index >= 0) {
            int targetPosition = savedPositions[target.index()];
            int srcPosition = savedPositions[src.index()];
            if (targetPosition != srcPosition) {
              positions[target.index()] = savedPositions[src.index()];
            }
            target = target.firstOutEdge().target();
            if (--index >= 0) {
              src = ((Edge)chain[index].pop()).source();
            }
          }
        }
      }
    }
    updateNodeOrder();
  }

  /**
   * Determine the difference between the layers of two nodes.
   * @param a a node whose layer has to be considered
   * @param b another node whose layer has to be considered
   * @return the value (layer(a) - layer(b))
   */
  private int layerDistance(Node a, Node b) {
    return layerMap.getInt(a) - layerMap.getInt(b);
  }

  /**
   * Maps every edge of a chain of degree-one nodes that leaves a node with
   * at least two such chains to that node.
   */
  private EdgeMap findOutChains() {
    // Index map with one slot per edge; edges never set read as null.
    EdgeMap chainMap = Maps.createIndexEdgeMap(new Node[graph.edgeCount()]);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      // A node qualifies only if it has at least two ungrouped chain successors. Marking then
      // follows each chain down to, and including, the first edge that leaves it. Example:
      // out-edges A→b→c→D and A→e→F map all five edges to A.
      if (node.outDegree() > 1) {
        int chainCount = 0;
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          Node t = e.target();
          if (t.inDegree() == 1 && t.outDegree() == 1 &&
              (!usingGroups || nodeGroupValues[t.index()] == Integer.MIN_VALUE)) {
            chainCount++;
          }
        }
        if (chainCount > 1) {
          for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            Edge cur = e;
            Node target = cur.target();
            if (target.inDegree() == 1 && target.outDegree() == 1) {
              while (target.inDegree() == 1 && target.outDegree() == 1) {
                chainMap.set(cur, node);
                cur = target.firstOutEdge();
                target = cur.target();
              }
              chainMap.set(cur, node);
            }
          }
        }
      }
    }
    return chainMap;
  }

  /**
   * Maps every edge of a chain of degree-one nodes that enters a node with
   * at least two such chains to that node.
   */
  private EdgeMap findInChains() {
    EdgeMap chainMap = Maps.createIndexEdgeMap(new Node[graph.edgeCount()]);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      // Mirror of findOutChains, walking chains upward from a node whose in-degree is above one.
      if (node.inDegree() > 1) {
        int chainCount = 0;
        for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
          Node s = e.source();
          if (s.inDegree() == 1 && s.outDegree() == 1 &&
              (!usingGroups || nodeGroupValues[s.index()] == Integer.MIN_VALUE)) {
            chainCount++;
          }
        }
        if (chainCount > 1) {
          for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
            Edge cur = e;
            Node src = cur.source();
            if (src.inDegree() == 1 && src.outDegree() == 1) {
              while (src.inDegree() == 1 && src.outDegree() == 1) {
                chainMap.set(cur, node);
                cur = src.firstInEdge();
                src = cur.source();
              }
              chainMap.set(cur, node);
            }
          }
        }
      }
    }
    return chainMap;
  }

  /**
   * Randomizes the intra-layer order of nodes in this hierarchy.
   */
  private void randomizeLayerPositions() {
    for (int i = 0; i < layers.length; i++) {
      YList layer = layers[i];
      int[] randomSequence = random.getUniqueArray(layer.size(), 0, layer.size());

      int j = 0;
      for (ListCell lc = layer.firstCell(); lc != null; lc = lc.succ(), j++) {
        Node n = (Node)lc.getInfo();
        orderBuffer[randomSequence[j]] = n;
      }
      // put the random node order into the layer structure of the hierarchy
      j = 0;
      for (ListCell lc = layer.firstCell(); lc != null; lc = lc.succ(), j++) {
        Node n = orderBuffer[j];
        lc.setInfo(n);
        positions[n.index()] = j;
      }
    }
  }

  /**
   * Performs one sweep through the hierarchy, either from layer 1 down to the
   * last layer or from the second last layer up to layer 0, and reorders each
   * layer according to its fixed neighbor layer.
   *
   * @param aDownward <code>true</code> if this method is to sweep downward,
   * <code>false</code> if it is to sweep upward
   * @return the number of crossings in the resulting layering
   */
  private int improveCrossings(boolean aDownward) {
    // A downward sweep starts at layer 1 because layer 0 has no layer above it to align with. An
    // upward sweep starts at the second last layer for the same reason.
    if (aDownward) {
      for (int i = 1; i < layers.length; i++) {
        sweepDown(i);
      }
    } else {
      for (int i = layers.length - 2; i >= 0; i--) {
        sweepUp(i);
      }
    }

    // This pass over all layers runs after every sweep, on top of the per-layer transpositions
    // inside sweepDown and sweepUp.
    if (useTransposition) {
      // check if some connected nodes per layer can be transposed to get a better result
      sortAllLayers();
    }
    return countCrossings();
  }

  /**
   * Reorders the layer at <code>index</code> according to the weighted
   * positions of its neighbors in the preceding (upper) layer.
   */
  void sweepDown(int index) {
    YList upperLayer = layers[index - 1];
    YList lowerLayer = layers[index];
    int un = upperLayer.size();
    int ln = lowerLayer.size();

    for (ListCell lc = lowerLayer.firstCell(); lc != null; lc = lc.succ()) {
      Node n = (Node)lc.getInfo();
      int nodeIndex = n.index();
      // BARYCENTER_HEURISTIC uses meanPosition, the plain mean of the neighbor positions.
      // MEDIAN_HEURISTIC uses barycenter, which computes a weighted median.
      switch (weightHeuristic) {
        case BARYCENTER_HEURISTIC:
          sortKeys[nodeIndex] = meanPosition(n, ln, false, un);
          break;
        case MEDIAN_HEURISTIC:
          sortKeys[nodeIndex] = barycenter(n, ln, false, un);
          break;
        default:
          break;
      }
      // the current position breaks ties
      sortKeys[nodeIndex] += ((float)positions[nodeIndex]) / (un * 200);
    }

    // The term added above slightly favors the current order. Example: position 3 with 5 fixed
    // nodes adds 3 / 1000 = 0.003.
    sortLayer(lowerLayer, keyComparator);

    if (useTransposition) {
      // check if some connected nodes per layer can be transposed to get a better result
      sortLayerEdgesPartial((NodeList)lowerLayer, true, false);
      // inEdgeCrossings reads the in-edges sorted just before, and here only in-edge crossings are
      // weighed.
      reduceLayerCrossings((NodeList)lowerLayer, true, false);
      // The fixed layer's out-edges are ordered by positions in this layer, which have just
      // changed.
      sortLayerEdgesPartial((NodeList)upperLayer, false, true);
    }

    if (usingGroups) {
      // Group placement here weighs only in-edge crossings, matching a downward sweep.
      sortGroupNodes(index, true, false);
    }
  }

  /**
   * Reorders the layer at <code>index</code> according to the weighted
   * positions of its neighbors in the following (lower) layer.
   */
  void sweepUp(int index) {
    // the lower layer is the fixed one
    YList lowerLayer  = layers[index + 1];
    YList upperLayer    = layers[index];

    int un = lowerLayer.size();
    int ln = upperLayer.size();

    for (ListCell lc = upperLayer.firstCell(); lc != null; lc = lc.succ()) {
      Node n = (Node)lc.getInfo();
      int nodeIndex = n.index();
      switch (weightHeuristic) {
        case BARYCENTER_HEURISTIC:
          sortKeys[nodeIndex] = meanPosition(n, ln, true, un);
          break;
        case MEDIAN_HEURISTIC:
          sortKeys[nodeIndex] = barycenter(n, ln, true, un);
          break;
        default:
          break;
      }
      // the current position breaks ties
      sortKeys[nodeIndex] += ((float)positions[nodeIndex]) / (un * 200);
    }

    sortLayer(upperLayer, keyComparator);

    if (useTransposition) {
      // check if some connected nodes per layer can be transposed to get a better result
      sortLayerEdgesPartial((NodeList)upperLayer, false, true);
      // Only out-edge crossings are weighed here; afterwards the fixed lower layer's in-edges are
      // re-sorted.
      reduceLayerCrossings((NodeList)upperLayer, false, true);
      sortLayerEdgesPartial((NodeList)lowerLayer, true, false);
    }

    if (usingGroups) {
      sortGroupNodes(index, false, true);
    }
  }

  /**
   * Returns the weighted median of the positions of the neighbors of
   * <code>n</code> in the fixed layer.
   */
  private float barycenter(Node n, int layerNodes, boolean outgoing, int fixedLayerNodes) {
    Edge e;
    int edgeCount = 0;
    if (outgoing) {
      for (e = n.firstOutEdge(); e != null; e = e.nextOutEdge(), ++edgeCount) {
        float pos = positions[e.target().index()];
        // With port constraints, a neighbor position is shifted by its port: east +0.3, west -0.3,
        // vertical -0.31, plus 0.01 per rank. Example: position 2, east side, rank 3 gives 2.33.
        if (targetPortSides != null) {
          int idx;
          switch (targetPortSides[idx = e.index()]) {
            case EAST_SIDE:
              pos += 0.3f;
              break;
            case WEST_SIDE:
              pos -= 0.3f;
              break;
            case VERTICAL_SIDE:
              pos -= 0.31f;
              break;
            default:
              break;
          }
          pos += 0.01f * targetPortRanks[idx];
        }
        tempKeys[edgeCount] = pos;
      }
    } else {
      for (e = n.firstInEdge(); e != null; e = e.nextInEdge(), ++edgeCount) {
        float pos = positions[e.source().index()];
        if (sourcePortSides != null) {
          int idx;
          switch (sourcePortSides[idx = e.index()]) {
            case EAST_SIDE:
              pos += 0.3f;
              break;
            case WEST_SIDE:
              pos -= 0.3f;
              break;
            case VERTICAL_SIDE:
              pos -= 0.31f;
              break;
            default:
              break;
          }
          pos += 0.01f * sourcePortRanks[idx];
        }
        tempKeys[edgeCount] = pos;
      }
    }
    // Only the first edgeCount entries hold keys for this node; sorting them yields the median.
    Arrays.sort(tempKeys, 0, edgeCount);
    int m = edgeCount >> 1;
    // A node with no neighbors in the fixed layer keeps its relative place, scaled to the fixed
    // layer's size. Example: position 2 in a layer of 5 with a fixed layer of 9 gives 8 * 2 / 4 =
    // 4.
    if (edgeCount == 0) {
      return ((fixedLayerNodes - 1) * positions[n.index()]) / (float)(layerNodes - 1);
    } else if (edgeCount % 2 == 1) {
      return tempKeys[m];
    } else if (edgeCount == 2) {
      return (tempKeys[0] + tempKeys[1]) * 0.5f;
    } else {
      // For an even count above two, the result lies between the two middle keys, nearer the one
      // whose half is tighter. Example: keys 0, 1, 2, 6 give a left spread of 1, a right spread of
      // 4 and (1 * 4 + 2 * 1) / 5 = 1.2.
      float leftSide = tempKeys[m - 1] - tempKeys[0];
      float rightSide = tempKeys[edgeCount - 1] - tempKeys[m];
      // Both spreads being zero would divide by zero, so the plain midpoint is used.
      if (leftSide == 0 && rightSide == 0) {
        return (tempKeys[m - 1] + tempKeys[m]) * 0.5f;
      } else {
        return (tempKeys[m - 1] * rightSide + tempKeys[m] * leftSide) /
            (leftSide + rightSide);
      }
    }
  }

  /**
   * Returns the mean neighbor position. With incoming true the targets of the out-edges are read,
   * otherwise the sources of the in-edges. Port offsets match barycenter. Example: neighbors at 1
   * and 4 give 2.5.
   */
  private float meanPosition(Node n, int layerNodes, boolean incoming, int fixedLayerNodes) {
    float pos = 0;
    int n_edges = incoming ? n.outDegree() : n.inDegree();
    if (n_edges == 0) {
      return ((fixedLayerNodes - 1) * positions[n.index()]) / (float)(layerNodes - 1);
    }

    // sum up all positions of connected nodes and return the mean value
    if (incoming) {
      for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        pos += positions[e.target().index()];
        if (targetPortSides != null) {
          int idx;
          switch (targetPortSides[idx = e.index()]) {
            case EAST_SIDE:
              pos += 0.3f;
              break;
            case WEST_SIDE:
              pos -= 0.3f;
              break;
            case VERTICAL_SIDE:
              pos -= 0.31f;
              break;
            default:
              break;
          }
          pos += 0.01f * targetPortRanks[idx];
        }
      }
    } else {
      for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
        pos += positions[e.source().index()];
        if (sourcePortSides != null) {
          int idx;
          switch (sourcePortSides[idx = e.index()]) {
            case EAST_SIDE:
              pos += 0.3f;
              break;
            case WEST_SIDE:
              pos -= 0.3f;
              break;
            case VERTICAL_SIDE:
              pos -= 0.31f;
              break;
            default:
              break;
          }
          pos += 0.01f * sourcePortRanks[idx];
        }
      }
    }
    return pos / (float)n_edges;
  }

  /**
   * Saves the current assignment of nodes to existing layers.
   * @param target The int array to receive the data.
   */
  private void savePositions(int[] target) {
    // Every position array has one slot per node, so target.length covers all entries.
    System.arraycopy(positions,0, target, 0, target.length);
  }

  /**
   * Restores a saved assignment of nodes to currently existing layers.
   *@param source The int array that holds a saved position constellation.
   */
  private void restorePositions(int[] source) {
    System.arraycopy(source, 0, positions, 0, source.length);
  }

  /**
   * Returns a copy of the current positions[] constellation.
   * @return the copy.
   */
  private int[] copyPositions() {
    int[] bestPositions = new int[positions.length];
    savePositions(bestPositions);
    return bestPositions;
  }

  /**
   * Assigns a new positions array based on the order in the specified layers.
   */
  private void assignPositionsFromLayers() {

    for (int i = 0; i < layers.length; i++) {
      int j = 0;
      for (ListCell lc = layers[i].firstCell(); lc != null; lc = lc.succ()) {
        Node n = (Node)lc.getInfo();
        positions[n.index()] = j++;
      }
    }
  }

  /**
   * Updates the node order in all layers according to the current
   * positions array.
   */
  private void updateNodeOrder() {
    // The positions within each layer must form a permutation of 0 .. size - 1. A repeated
    // position would overwrite an orderBuffer slot and leave a stale node in the list.
    for (int i = 0; i < layers.length; i++) {
      YList l = layers[i];
      for (ListCell lc = l.firstCell(); lc != null; lc = lc.succ())  {
        Node n = (Node)lc.getInfo();
        orderBuffer[positions[n.index()]] = n;
      }
      int j = 0;
      for (ListCell lc = l.firstCell(); lc != null; lc = lc.succ()) {
        lc.setInfo(orderBuffer[j++]);
      }
    }
  }

  /**
   * Sorts the nodes of the specified list with the specified comparator
   * and updates their positions.
   * @param l the list to sort
   * @param comp the comparison criterion
   */
  private void sortLayer(YList l, Comparator comp) {
    YCursor listCursor = l.cursor();

    for (int i = 0; i < l.size(); i++, listCursor.next()) {
      orderBuffer[i] = (Node)listCursor.current();
    }
    // orderBuffer has one slot per node, so any layer fits. Arrays.sort on objects is stable, so
    // nodes with equal keys keep their list order.
    Arrays.sort(orderBuffer, 0, l.size(), comp);

    ListCell lc = l.firstCell();
    for (int i = 0; lc != null; lc = lc.succ(), i++) {
      lc.setInfo(orderBuffer[i]);
      positions[orderBuffer[i].index()] = i;
    }
  }

  private void logMessage(String message) {
    System.out.println(message);
  }


  private void sortAllLayers() {
    sortLayerRange(0, layers.length - 1);
  }

  /**
   * Repeatedly sorts the adjacent edges and transposes neighboring nodes in
   * the layers from <code>start</code> to <code>end</code> (both inclusive)
   * until a pass brings no improvement in the last layer.
   * @param start the first layer to access
   * @param end   the last layer to access
   */
  void sortLayerRange(int start, int end) {
    if (start <= end) {
      boolean changed = true;
      while (changed) {
        changed = false;
        for (int i = start; i <= end; i++) {
          NodeList l = layers[i];
          // Edges are re-sorted before each transposition because swaps in neighboring layers
          // change the positions they are ordered by.
          sortAdjacentEdgesAll(l);
          changed = reduceLayerCrossings(l, true, true);
        }
      }
    } else {
      boolean changed = true;
      while (changed) {
        changed = false;
        for (int i = start; i >= end; i--) {
          NodeList l = layers[i];
          sortAdjacentEdgesAll(l);
          changed = reduceLayerCrossings(l, true, true);
        }
      }
    }
  }

  private void sortAdjacentEdgesAll(NodeList l) {
    for (NodeCursor nc = l.nodes(); nc.ok(); nc.next()) {
      nc.node().sortOutEdges(outEdgeComparator);
      nc.node().sortInEdges(inEdgeComparator);
    }
  }

  private void sortLayerEdgesPartial(NodeList layer, boolean in, boolean out) {
    for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next()) {
      if (out) {
        nc.node().sortOutEdges(outEdgeComparator);
      }
      if (in) {
        nc.node().sortInEdges(inEdgeComparator);
      }
    }
  }

  /**
   * Checks all pairs of adjacent nodes within a layer once in each direction
   * and swaps them if this reduces the number of edge crossings.
   * @param layer a layer with relevant nodes
   * @return <code>true</code> if the number of edge crossings was reduced
   */
  boolean reduceLayerCrossings(NodeList layer, boolean in, boolean out) {
    // increaseCrossings counts the current order, with n left of m, and decreaseCrossings counts
    // the swapped order. A pair is swapped when the swap is strictly better. With both edge
    // directions it is also swapped on a tie, but only a strict gain sets the result, so ties
    // alone never keep sortLayerRange looping.
    boolean fold = false;
    ListCell lc = layer.firstCell();
    // After a swap lc holds n, so during this forward pass a node can move several steps to the
    // right. The backward pass below lets nodes move to the left.
    for (int i = 0; i < layer.size() - 1; i++) {
      ListCell nextCell = lc;
      lc = nextCell.succ();
      Node n = (Node)nextCell.getInfo();
      Node m = (Node)lc.getInfo();
      if (usingGroups) {
        // Two ungrouped nodes, or two nodes of the same group, may be swapped. An ungrouped node
        // next to a grouped one may not.
        int vn = nodeGroupValues[n.index()];
        int vm = nodeGroupValues[m.index()];
        if ((vn != Integer.MIN_VALUE || vm != Integer.MIN_VALUE) && vn != vm) {
          // nodes of different groups are never swapped
          continue;
        }
      }
      int increaseCrossings = 0;
      int decreaseCrossings = 0;
      if (in) {
        increaseCrossings = inEdgeCrossings(n, n.firstInEdge(), m, m.firstInEdge());
        // With in-edges only, the swapped order needs counting only when the current order has
        // crossings, because a tie swap requires both directions.
        if (out || increaseCrossings > 0) {
          decreaseCrossings = inEdgeCrossings(m, m.firstInEdge(), n, n.firstInEdge());
        }
      }
      if (out) {
        increaseCrossings += edgeCrossings(n, n.firstOutEdge(), m, m.firstOutEdge());
        if (in || increaseCrossings > 0) {
          decreaseCrossings += edgeCrossings(m, m.firstOutEdge(), n, n.firstOutEdge());
        }
      }
      if (increaseCrossings > decreaseCrossings || (in && out && decreaseCrossings == increaseCrossings)) {
        if (increaseCrossings > decreaseCrossings) {
          fold = true;
        }
        // Only positions inside this layer change. The edge lists of its nodes are ordered by
        // positions in the adjacent layers, so they stay valid for the next pair.
        int Nposition = positions[n.index()];
        positions[n.index()] = positions[m.index()];
        positions[m.index()] = Nposition;
        // now we exchange the entries in the node list
        lc.setInfo(n);
        nextCell.setInfo(m);
      }
    }

    // The following loop works the same way only in Prev direction
    lc = layer.lastCell();
    for (int i = layer.size() - 1; i > 0; i--) {
      ListCell nextCell = lc;
      lc = nextCell.pred();
      Node n = (Node)lc.getInfo();
      Node m = (Node)nextCell.getInfo();
      if (usingGroups) {
        int vn = nodeGroupValues[n.index()];
        int vm = nodeGroupValues[m.index()];
        if ((vn != Integer.MIN_VALUE || vm != Integer.MIN_VALUE) && vn != vm) {
          // nodes of different groups are never swapped
          continue;
        }
      }

      int increaseCrossings = 0;
      int decreaseCrossings = 0;
      if (in) {
        increaseCrossings = inEdgeCrossings(n, n.firstInEdge(), m, m.firstInEdge());
        decreaseCrossings = inEdgeCrossings(m, m.firstInEdge(), n, n.firstInEdge());
      }
      if (out) {
        increaseCrossings += edgeCrossings(n, n.firstOutEdge(), m, m.firstOutEdge());
        decreaseCrossings += edgeCrossings(m, m.firstOutEdge(), n, n.firstOutEdge());
      }

      if (increaseCrossings > decreaseCrossings || (in && out && decreaseCrossings == increaseCrossings)) {
        if (increaseCrossings > decreaseCrossings) {
          fold = true;
        }
        int Nposition = positions[n.index()];
        positions[n.index()] = positions[m.index()];
        positions[m.index()] = Nposition;
        // now we exchange the entries in the node list
        nextCell.setInfo(n);
        lc.setInfo(m);
      }
    }
    return fold;
  }

  //////////////////////// support methods for grouping //////////////////////////

  private int getMaxGroupValue() {
    if (cachedMaxGroup < 0) {
      cachedMaxGroup = computeMaxGroupValue();
    }
    return cachedMaxGroup;
  }

  private int computeMaxGroupValue() {
    int grp = -1;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Object group = getGroupValue(nc.node());
      if (group instanceof Number) {
        grp = Math.max(grp, ((Number)group).intValue());
      }
    }
    return grp + 1;
  }

  private void ensureGroupOrder() {
    for (int i = 0; i < layers.length; i++) {
      sortGroupNodes(i, false, false);
    }
  }

  /**
   * Makes the members of each group in the given layer adjacent by moving
   * the non-members between them to the left or to the right of the group.
   */
  private void sortGroupNodes(int index, boolean weakSweepUp, boolean weakSweepDown) {
    // Groups are handled in ascending value order. Blocks of smaller values are therefore already
    // contiguous when a larger value is processed, and the check further down keeps them whole.
    final int[] values = groupValues[index];
    if (values == null) {
      return;
    }
    final YList l  = layers[index];
    final YList range = new YList();
    final YList remains = new YList();
    for (int i = 0; i < values.length; i++) {
      final int value = values[i];
      ListCell firstGroupCell = null, lastGroupCell = null;

      range.clear();
      remains.clear();

      // determine first and last list-cell that contains a group member
      for (ListCell lc = l.firstCell(); lc != null; lc = lc.succ()) {
        final Node node = (Node)lc.getInfo();
        if (isInGroup(value, node)) {
          firstGroupCell = lc;
          lastGroupCell = lc;
          for (ListCell lcl = lc.succ(); lcl != null; lcl = lcl.succ()) {
            final Node endNode = (Node)lcl.getInfo();
            if (isInGroup(value, endNode)) {
              lastGroupCell = lcl;
            }
          }
          break;
        }
      }

      if (firstGroupCell != lastGroupCell) {
        // split the cells between first and last member into members and others
        for (ListCell lcl = firstGroupCell; lcl != lastGroupCell; lcl = lcl.succ()) {
          if (isInGroup(value, (Node)lcl.getInfo())) {
            range.addLast(lcl);
          } else {
            remains.addLast(lcl);
          }
        }
        range.addLast(lastGroupCell);
        // A group that is already contiguous yields no remains and leaves the layer unchanged.
        if (remains.size() > 0) {
          // the cells before index best go to the left of the group, the others to the right
          ListCell[] cells = new ListCell[remains.size()];
          remains.toArray(cells);
          final int[] differentials = new int[cells.length];
          Arrays.fill(differentials, Integer.MAX_VALUE);

          // A groupSwapDelta below zero means the cell's node crosses fewer group edges when
          // placed left of the group. If even the last non-member prefers the left, all
          // non-members go left.
          int differentialLeftMost = groupSwapDelta(value, l, range, cells[cells.length - 1], weakSweepUp, weakSweepDown);
          boolean needShift = differentialLeftMost < 0;
          differentials[cells.length - 1] = differentialLeftMost;
          int best;
          // A single non-member goes right unless it prefers the left. Without weak sweep flags
          // every delta is 0, so five non-members, for example, split two left and three right
          // before the block check below.
          if (cells.length == 1) {
            best = needShift ? 1 : 0;
          } else if (needShift) {
            best = cells.length;
          } else {
            int delta = groupSwapDelta(value, l, range, cells[0], weakSweepUp, weakSweepDown);
            boolean firstShifts = delta < 0;
            differentials[0] = delta;
            boolean areBothBetter = differentials[0] == 0 && differentials[cells.length - 1] == 0;
            // If the first non-member does not prefer the left, none go left. The exception is
            // when both ends are indifferent; then the cells are split in half.
            if (!firstShifts && !areBothBetter) {
              best = 0;
            } else {
              if (areBothBetter) {
                best = cells.length / 2;
              } else {
                // binary search for the insertion position
                int right = cells.length - 1;
                // The search treats the deltas as turning from negative to non-negative once along
                // the cells; a zero moves the boundary toward the middle. Computed deltas are
                // cached in differentials, where Integer.MAX_VALUE marks one not yet computed.
                int left = 0;
                while (right - left > 1) {
                  int mid = left + (right - left) / 2;
                  delta = groupSwapDelta(value, l, range, cells[mid], weakSweepUp, weakSweepDown);
                  differentials[mid] = delta;
                  boolean shiftLeft;
                  if (delta == 0) {
                    shiftLeft = mid < cells.length / 2;
                  } else {
                    shiftLeft = delta < 0;
                  }
                  if (shiftLeft) {
                    left = mid;
                  } else {
                    right = mid;
                  }
                }
                best = left;
              }

              // do not split a block of another group
              Node insNode = ((Node)cells[best].getInfo());
              // Only blocks of smaller group values are protected, since only those were made
              // contiguous earlier in this loop. When the last computed delta was positive, best
              // moves back to the block's start. The whole block then joins the left only if its
              // members' deltas sum below zero. Otherwise best moves past the block's end, and the
              // block joins the right only if its deltas sum above zero.
              int groupValue = nodeGroupValues[insNode.index()];
              if (groupValue != Integer.MIN_VALUE && groupValue < value) {
                if (delta > 0) {
                  while (best > 0 &&
                         isInGroup(groupValue, ((Node)cells[best - 1].getInfo()))) {
                    best--;
                  }
                  if (differentials[best] == Integer.MAX_VALUE) {
                    differentials[best] = groupSwapDelta(value, l, range, cells[best], weakSweepUp, weakSweepDown);
                  }
                  if (differentials[best] < 0) {
                    int groupDelta = 0;
                    int j = best;
                    for (; j < cells.length && isInGroup(groupValue, ((Node)cells[j].getInfo())); j++) {
                      if (differentials[j] == Integer.MAX_VALUE) {
                        differentials[j] = groupSwapDelta(value, l, range, cells[j], weakSweepUp, weakSweepDown);
                      }
                      groupDelta += differentials[j];
                    }
                    if (groupDelta < 0) {
                      best = j;
                    }
                  }
                } else {
                  while (best < cells.length && isInGroup(groupValue, ((Node)cells[best].getInfo()))) {
                    best++;
                  }
                  if (differentials[best - 1] == Integer.MAX_VALUE) {
                    differentials[best - 1] = groupSwapDelta(value, l, range, cells[best - 1], weakSweepUp, weakSweepDown);
                  }
                  if (differentials[best - 1] >= 0) {
                    int groupDelta = 0;
                    int j = best - 1;
                    for (; j >= 0 && isInGroup(groupValue, ((Node)cells[j].getInfo())); j--) {
                      if (differentials[j] == Integer.MAX_VALUE) {
                        differentials[j] = groupSwapDelta(value, l, range, cells[j], weakSweepUp, weakSweepDown);
                      }
                      groupDelta += differentials[j];
                    }
                    if (groupDelta > 0) {
                      best = j + 1;
                    }
                  }
                }
              }
            }
          }
          // part that goes to the left
          for (int m = 0; m < best; m++) {
            // Cells are inserted before firstGroupCell in ascending index order, and after
            // lastGroupCell in descending index order below. Both keep the non-members' relative
            // order.
            l.removeCell(cells[m]);
            l.insertCellBefore(cells[m], firstGroupCell);
          }
          // part that goes to the right
          for (int m = cells.length - 1; m >= best; m--) {
            l.removeCell(cells[m]);
            l.insertCellAfter(cells[m], lastGroupCell);
          }
          // Cells have moved, so positions are rewritten from the list order.
          updatePositions(l);
        }
      }
    }
  }

  /**
   * Returns the crossings of <code>aa</code>'s node with the group members
   * when placed left of the group minus those when placed right of it.
   */
  private int groupSwapDelta(int value, YList layer, YList range, ListCell aa, boolean weakSweepUp, boolean weakSweepDown) {
    // Without a sweep direction there are no crossings to weigh, so every non-member counts as
    // indifferent.
    if (!weakSweepUp && !weakSweepDown) {
      return 0;
    }
    int lCr = 0, rCr = 0;
    final Node a = (Node)aa.getInfo();
    ListCell insertPoint = aa.succ();
    // range holds the layer cells of the group members, hence the double getInfo. After a is moved
    // before the span, exactly the members that were left of a have positions below limit. Only
    // those change sides with a, so only they are counted for the left placement; the remaining
    // members are counted for the right placement.
    int limit = positions[((Node)aa.getInfo()).index()] + 1;

    // crossings when placed left of the group
    layer.removeCell(aa);
    layer.insertCellBefore(aa, (ListCell)range.first());
    updatePositions(layer);
    // The move changes positions in this layer, so the edge lists at a's neighbors that are
    // ordered by them are re-sorted. The last such call restores them for a's original place.
    sortGroupAdjacent(a, weakSweepUp, weakSweepDown);

    ListCell currentCell = range.firstCell();
    for (; positions[((Node)((ListCell)currentCell.getInfo()).getInfo()).index()] < limit;
        currentCell = currentCell.succ()) {
      final Node n = (Node)((ListCell)currentCell.getInfo()).getInfo();
      if (isInGroup(value, n)) {
        if (weakSweepUp) {
          lCr += inEdgeCrossings(a, a.firstInEdge(), n, n.firstInEdge());
        }
        if (weakSweepDown) {
          lCr += edgeCrossings(a, a.firstOutEdge(), n, n.firstOutEdge());
        }
      }
    }

    // crossings when placed right of the group
    layer.removeCell(aa);
    layer.insertCellAfter(aa, (ListCell)range.last());
    updatePositions(layer);
    sortGroupAdjacent(a, weakSweepUp, weakSweepDown);

    for (; currentCell != null; currentCell = currentCell.succ()) {
      final Node n = (Node)((ListCell)currentCell.getInfo()).getInfo();
      if (isInGroup(value, n)) {
        if (weakSweepUp) {
          rCr += inEdgeCrossings(n, n.firstInEdge(), a, a.firstInEdge());
        }
        if (weakSweepDown) {
          rCr += edgeCrossings(n, n.firstOutEdge(), a, a.firstOutEdge());
        }
      }
    }

    // restore the original position
    layer.removeCell(aa);
    // insertPoint is the cell after a, taken before a was moved. A non-member always has a group
    // member after it, so insertPoint is never null.
    layer.insertCellBefore(aa, insertPoint);
    updatePositions(layer);
    sortGroupAdjacent(a, weakSweepUp, weakSweepDown);
    // Negative when the left placement crosses fewer group edges.
    return lCr - rCr;
  }

  private void sortGroupAdjacent(Node a, boolean weakSweepUp, boolean weakSweepDown) {
    // update adjacencies ...
    if (weakSweepUp) {
      for (EdgeCursor ec = a.inEdges(); ec.ok(); ec.next()) {
        ec.edge().source().sortOutEdges(outEdgeComparator);
      }
    }
    if (weakSweepDown) {
      for (EdgeCursor ec = a.outEdges(); ec.ok(); ec.next()) {
        ec.edge().target().sortInEdges(inEdgeComparator);
      }
    }
  }

  private void updatePositions(YList l) {
    int j = 0;
    for (ListCell lc = l.firstCell(); lc != null; lc = lc.succ()) {
      positions[((Node)lc.getInfo()).index()] = j++;
    }
  }

  private boolean isInGroup(int value, Node n) {
    return value != Integer.MIN_VALUE && nodeGroupValues[n.index()] == value;
  }

  private Object getGroupValue(Node n) {
    final DataProvider dp = graph.getDataProvider(GROUP_KEY);
    if (dp != null) {
      return dp.get(n);
    }
    return null;
  }

  //////////////////////////////////////////////////////////////////////

  /**
   * Counts the edge crossings between two neighbored nodes on a layer.
   * @param a one of the two nodes to check
   * @param b the other node to check
   * @return an overall crossing number
   */
  private int crossingsBetween(Node a, Node b) {
    return inEdgeCrossings(a, a.firstInEdge(), b, b.firstInEdge()) +
        edgeCrossings(a, a.firstOutEdge(), b, b.firstOutEdge());
  }

  /**
   * Determines the number of edge crossings between the outgoing edges of
   * <code>a</code> and <code>b</code> if <code>a</code> is placed left of
   * <code>b</code>.
   * @param a left node
   * @param outEdgeOfA first outgoing edge sorted to positions
   * @param b right node
   * @param outEdgeOfB first outgoing edge sorted to positions
   * @return resulting crossing increment
   */
  private int edgeCrossings(Node a, Edge outEdgeOfA, Node b, Edge outEdgeOfB) {
    // Merges a's and b's out-edges, both sorted by target position. rc counts b's edges already
    // passed whose target lies strictly left of a's current one, and each a edge crosses all of
    // them. Edges to the same target do not cross. Example: targets [1, 3] for a and [0, 2] for b
    // give 1 + 2 = 3.
    int crossings = 0;
    int rc = 0;

    while (outEdgeOfA != null && outEdgeOfB != null) {
      final int targetOfA = positions[outEdgeOfA.target().index()];
      final int targetOfB = positions[outEdgeOfB.target().index()];
      // At a shared target the port sides decide. One crossing is added if a's edge has the larger
      // side value, or the same side with both edges ranked and a's rank higher.
      if (targetPortSides != null &&
          targetOfA == targetOfB) {
        int curSide = targetPortSides[outEdgeOfA.index()];
        int otherSide = targetPortSides[outEdgeOfB.index()];
        if (curSide > otherSide) {
          crossings++;
        } else if (curSide == otherSide) {
          int rank1 = targetPortRanks[outEdgeOfA.index()];
          int rank2 = targetPortRanks[outEdgeOfB.index()];
          if (rank1 != 0 && rank2 != 0 && rank1 > rank2) {
            crossings++;
          }
        }
      }
      if (targetOfA <= targetOfB) {
        crossings += rc;
        outEdgeOfA = outEdgeOfA.nextOutEdge();
      } else if (targetOfA >= targetOfB) {
        // Reached exactly when targetOfA is the larger one.
        rc++;
        outEdgeOfB = outEdgeOfB.nextOutEdge();
      }
    }
    // b's edges are used up, so each remaining a edge crosses all rc counted ones.
    while (outEdgeOfA != null) {
      crossings += rc;
      outEdgeOfA = outEdgeOfA.nextOutEdge();
    }
    return crossings;
  }

    /**
     * Determines the number of edge crossings between the incoming edges of
     * <code>a</code> and <code>b</code> if <code>a</code> is placed left of
     * <code>b</code>.
     * @param a left node
     * @param inEdgeOfA first incoming edge sorted to positions
     * @param b right node
     * @param inEdgeOfB first incoming edge sorted to positions
     * @return resulting crossing increment
     */
  private int inEdgeCrossings(Node a, Edge inEdgeOfA, Node b, Edge inEdgeOfB) {
    // Mirror of edgeCrossings over in-edges, source positions and source ports.
    int crossings = 0;
    int rc = 0;
    while (inEdgeOfA != null && inEdgeOfB != null) {
      final int sourceOfA = positions[inEdgeOfA.source().index()];
      final int sourceOfB = positions[inEdgeOfB.source().index()];
      if (sourcePortSides != null && sourceOfA == sourceOfB) {
        int curSide = sourcePortSides[inEdgeOfA.index()];
        int otherSide = sourcePortSides[inEdgeOfB.index()];
        if (curSide > otherSide) {
          crossings++;
        } else if (curSide == otherSide) {
          int rank1 = sourcePortRanks[inEdgeOfA.index()];
          int rank2 = sourcePortRanks[inEdgeOfB.index()];
          if (rank1 != 0 && rank2 != 0 && rank1 > rank2) {
            crossings++;
          }
        }
      }

      if (sourceOfA <= sourceOfB) {
        crossings += rc;
        inEdgeOfA = inEdgeOfA.nextInEdge();
      } else if (sourceOfA >= sourceOfB) {
        rc++;
        inEdgeOfB = inEdgeOfB.nextInEdge();
      }
    }
    while (inEdgeOfA != null) {
      crossings += rc;
      inEdgeOfA = inEdgeOfA.nextInEdge();
    }
    return crossings;
  }

  public boolean isUsingGroups() {
    return usingGroups;
  }

  public void setUsingGroups(boolean usingGroups) {
    this.usingGroups = usingGroups;
  }

  /**
   *
   * @see #setMaximalDuration
   * @return the maximal duration for one layout execution.
   */
  public long getMaximalDuration() {
    return maximalDuration;
  }

  /**
   * Returns how many randomized rounds of crossing minimization are
   * performed after the initial one. Each round
   * <ul>
   * <li>rebuilds or randomly reorders the layers</li>
   * <li>optimizes crossings by sweeping</li>
   * <li>keeps the result if it improves on all rounds before</li>
   * </ul>
   * @return the number of randomized rounds
   * @see #setRandomizationRounds(int)
   */
  public int getRandomizationRounds() {
    return randomizationRounds;
  }

  /**
   * Specifies how often the randomized crossing minimization step should be performed.
   * @param rand the number of randomized rounds
   * @see #getRandomizationRounds
   */
  public void setRandomizationRounds(int rand) {
    // Zero or less skips the randomized rounds.
    randomizationRounds = rand;
  }

  /**
   * Used by countCrossingsByPorts to sort in-edges, so compared edges share their target. It reads
   * both side arrays, which both exist there. Order: target side, ranked before unranked, target
   * rank, source position, source side, source rank.
   */
  class SourceSideComparator implements Comparator {
    public int compare(Object o, Object o1) {
      Edge e1 = (Edge)o;
      Edge e2 = (Edge)o1;
      // Compare port sides relative to the target node.
      int res = 0;
      // These subtractions cannot overflow: sides lie in -2 .. 1, and positions and ranks are
      // small non-negative counts.
      if ((res = targetPortSides[e1.index()] - targetPortSides[e2.index()]) != 0) {
        return res;
      }

      // Compare port ranks, if considered ports are at same side of the target node.
      int rank1 = targetPortRanks[e1.index()];
      int rank2 = targetPortRanks[e2.index()];
      if (rank1 > 0) {
        if (rank2 > 0) {
          // Both are at the same side: compare their ranks
          return rank1 - rank2;
        } else {
          // e1 is ranked, e2 is not.
          return -1;
        }
      } else if (rank2 > 0) {
        return 1;
      }

      // use the current order of the source nodes
      int p1 = positions[e1.source().index()];
      int p2 = positions[e2.source().index()];
      if ((res = p1 - p2) != 0) {
        return res;
      }

      if ((res = sourcePortSides[e1.index()] - sourcePortSides[e2.index()]) != 0) {
        return res;
      }

      // use port ranks of the source node.
      rank1 = sourcePortRanks[e1.index()];
      rank2 = sourcePortRanks[e2.index()];
      if (rank1 > 0) {
        if (rank2 > 0) {
          // Both are at the same side: compare their ranks
          return rank1 - rank2;
        } else {
          // e1 is ranked, e2 is not.
          return -1;
        }
      } else if (rank2 > 0) {
        return 1;
      }
      return 0;
    }
  }

  /**
   * Sorts in-edges by source position, then by source side and rank. The target part applies only
   * when target port arrays exist.
   */
  class SourceOrderComparator implements Comparator {
    public int compare(Object o, Object o1) {
      Edge e1 = (Edge)o;
      Edge e2 = (Edge)o1;

      // Compare source positions of the considered edges.
      int res;
      if ((res = positions[e1.source().index()] - positions[e2.source().index()]) != 0) {
        return res;
      }

      // Compare port sides relative to the source node.
      if ((res = sourcePortSides[e1.index()] - sourcePortSides[e2.index()]) != 0) {
        return res;
      }

      // Compare port ranks, if considered ports are at same side of the source node.
      int rank1 = sourcePortRanks[e1.index()];
      int rank2 = sourcePortRanks[e2.index()];
      if (rank1 > 0) {
        if (rank2 > 0) {
          // Both are at the same side: compare their ranks
          return rank1 - rank2;
        } else {
          // e1 is ranked, e2 is not.
          return -1;
        }
      } else if (rank2 > 0) {
        return 1;
      }

      // Compare target positions, if the source port comparison returns zero.
      if ((res = positions[e1.target().index()] - positions[e2.target().index()]) != 0) {
        return res;
      }
      if (targetPortSides == null) {
        return 0;
      }

      if ((res = targetPortSides[e1.index()] - targetPortSides[e2.index()]) != 0) {
        return res;
      }

      rank1 = targetPortRanks[e1.index()];
      rank2 = targetPortRanks[e2.index()];
      if (rank1 > 0) {
        if (rank2 > 0) {
          // Both are at the same side: compare their ranks
          return rank1 - rank2;
        } else {
          // e1 is ranked, e2 is not.
          return -1;
        }
      } else if (rank2 > 0) {
        return 1;
      }
      return 0;
    }
  }

  /**
   * Mirror of SourceOrderComparator for out-edges, sorted by target position first.
   */
  class TargetOrderComparator implements Comparator {
    public int compare(Object o, Object o1) {
      Edge e1 = (Edge)o;
      Edge e2 = (Edge)o1;

      // Compare target positions of the selected edges.
      int res;
      if ((res = positions[e1.target().index()] - positions[e2.target().index()]) != 0) {
        return res;
      }

      // Compare port sides relative to the target node.
      if ((res = targetPortSides[e1.index()] - targetPortSides[e2.index()]) != 0) {
        return res;
      }

      // Compare port ranks, if considered ports are at same side of the target node.
      int rank1 = targetPortRanks[e1.index()];
      int rank2 = targetPortRanks[e2.index()];
      if (rank1 > 0) {
        if (rank2 > 0) {
          // Both are at the same side: compare their ranks
          return rank1 - rank2;
        } else {
          // e1 is ranked, e2 is not.
          return -1;
        }
      } else if (rank2 > 0) {
        return 1;
      }

      // Compare source positions, if the target port comparison returns zero.
      if ((res = positions[e1.source().index()] - positions[e2.source().index()]) != 0) {
        return res;
      }
      if (sourcePortSides == null) {
        return 0;
      }

      if ((res = sourcePortSides[e1.index()] - sourcePortSides[e2.index()]) != 0) {
        return res;
      }

      rank1 = sourcePortRanks[e1.index()];
      rank2 = sourcePortRanks[e2.index()];
      if (rank1 > 0) {
        if (rank2 > 0) {
          // Both are at the same side: compare their ranks
          return rank1 - rank2;
        } else {
          // e1 is ranked, e2 is not.
          return -1;
        }
      } else if (rank2 > 0) {
        return 1;
      }
      return 0;
    }
  }

  /**
   * Mirror of SourceSideComparator for out-edges, used by countCrossingsByPorts.
   */
  class TargetSideComparator implements Comparator {
    public int compare(Object o, Object o1) {
      Edge e1 = (Edge)o;
      Edge e2 = (Edge)o1;
      // Compare port sides relative to the source node.
      int res = 0;
      if ((res = sourcePortSides[e1.index()] - sourcePortSides[e2.index()]) != 0) {
        return res;
      }

      // Compare port ranks, if considered ports are at same side of the source node.
      int rank1 = sourcePortRanks[e1.index()];
      int rank2 = sourcePortRanks[e2.index()];
      if (rank1 > 0) {
        if (rank2 > 0) {
          // Both are at the same side: compare their ranks
          return rank1 - rank2;
        } else {
          // e1 is ranked, e2 is not.
          return -1;
        }
      } else if (rank2 > 0) {
        return 1;
      }

      // use the current order of the target nodes
      int p1 = positions[e1.target().index()];
      int p2 = positions[e2.target().index()];
      if ((res = p1 - p2) != 0) {
        return res;
      }

      if ((res = targetPortSides[e1.index()] - targetPortSides[e2.index()]) != 0) {
        return res;
      }

      // use port ranks of the target node.
      rank1 = targetPortRanks[e1.index()];
      rank2 = targetPortRanks[e2.index()];
      if (rank1 > 0) {
        if (rank2 > 0) {
          // Both are at the same side: compare their ranks
          return rank1 - rank2;
        } else {
          // e1 is ranked, e2 is not.
          return -1;
        }
      } else if (rank2 > 0) {
        return 1;
      }
      return 0;
    }
  }

  /**
   * Compares edges by the coordinates of their source or target ports,
   * in descending order.
   */
  class PortPointComparator implements Comparator {

    boolean fromSource, byX;

    PortPointComparator(boolean fromSource, boolean byX) {
      this.fromSource = fromSource;
      this.byX = byX;
    }

    public int compare(Object obj1, Object obj2) {
      // The arguments are swapped to get the descending order. The result is reduced to -1, 0 or 1
      // rather than casting the double difference.
      Edge e1 = (Edge)obj2;
      Edge e2 = (Edge)obj1;

      double res;
      if (fromSource) {
        if (byX) {
          res = graph.getSourcePointRel(e1).x -
                graph.getSourcePointRel(e2).x;
          return res > 0 ? 1 : res < 0 ? -1 : 0;
        }
        res = graph.getSourcePointRel(e1).y -
              graph.getSourcePointRel(e2).y;
        return res > 0 ? 1 : res < 0 ? -1 : 0;
      }
      if (byX) {
        res = graph.getTargetPointRel(e1).x -
              graph.getTargetPointRel(e2).x;
      } else {
        res = graph.getTargetPointRel(e1).y -
              graph.getTargetPointRel(e2).y;
      }
      return res > 0 ? 1 : res < 0 ? -1 : 0;
    }
  }
}
