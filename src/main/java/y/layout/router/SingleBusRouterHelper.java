/*
 * Routes the connections of one bus by running a wrapped OrthogonalEdgeRouter several times, each
 * time on a selected set of temporary edges. routeBuses installs port candidates and a node-id
 * fallback, then calls buildBackbone to connect every movable group to its cheapest backbone item
 * and drop weak items. It then calls addSpanningEdges, which links the surviving items with a
 * minimum spanning tree of routed edges. After restoring the graph's data providers it aligns edge
 * ends with the backbone lines (straightenEdges) and replaces each backbone node by point nodes
 * joined along the line (insertBendNodes). nodeToCandidates is shared by these steps so edgeCost
 * can find the Item behind an edge's source node.
 */
package y.layout.router;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.algo.SpanningTrees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.util.GraphHider;

class SingleBusRouterHelper {
  /**
   * Key under which the edges to route are published; the router is pointed at it through
   * setSelectedEdgesDpKey before each layout run.
   */
  private static final String BACKBONE_KEY_NAME = "y.layout.router.SingleBusRouter"
      + ".BACKBONE_SUBGRAPH_DPKEY";

  /**
   * Layout stage whose doLayout performs every routing pass; its core chain must contain the
   * router held below.
   */
  private final LayoutStage stage;
  private final OrthogonalEdgeRouter orthogonalRouter;

  /**
   * Fails at once when the stage's core chain holds no OrthogonalEdgeRouter, so the routing
   * methods can rely on orthogonalRouter being non-null.
   */
  SingleBusRouterHelper(LayoutStage stage) {
    this.stage = stage;
    orthogonalRouter = findOrthogonalRouter(stage);
    if (orthogonalRouter == null) {
      throw new IllegalArgumentException("No OrthogonalEdgeRouter set as core layouter.");
    }
  }

  /**
   * Cost added per control point of a routed edge in edgeCost.
   */
  private double bendPenalty;

  double getBendPenalty() {
    return bendPenalty;
  }

  void setBendPenalty(double value) {
    bendPenalty = value;
  }

  /**
   * Number of groups a backbone item must be the cheapest choice for to survive the pruning loop
   * in buildBackbone; the last remaining item is kept regardless.
   */
  private int minBackboneSize;

  int getMinBackboneSize() {
    return minBackboneSize;
  }

  void setMinBackboneSize(int minBackboneSize) {
    this.minBackboneSize = minBackboneSize;
  }

  /**
   * Extra cost edgeCost adds to group edges whose backbone item reports isOpposite.
   */
  private double oppositePenalty;

  double getOppositePenalty() {
    return oppositePenalty;
  }

  void setOppositePenalty(double oppositePenalty) {
    this.oppositePenalty = oppositePenalty;
  }

  /**
   * Expects nodes to hold Item objects and to support Iterator.remove, because buildBackbone
   * deletes dropped items from it; the returned list holds the point nodes created by
   * insertBendNodes.
   */
  NodeList routeBuses(BusRouter.Bus bus, List nodes) {
    // Turned off for every routing pass below and not restored on return.
    orthogonalRouter.setLocalCrossingMinimizationEnabled(false);
    LayoutGraph graph = bus.getGraph();

    // Rebuilt per call so edgeCost only sees the items of this bus.
    nodeToCandidates = new HashMap();

    // fall back to the node itself where no custom node id is given
    final DataProvider oldNodeID = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    // The adapter is installed only when a node-id provider exists, so the restore further down is
    // guarded by the same test.
    if (oldNodeID != null) {
      DataProviderAdapter adapter = new DataProviderAdapter() {
        public Object get(Object dataHolder) {
          Object oldID = oldNodeID.get(dataHolder);
          return (oldID != null) ? oldID : dataHolder;
        }
      };
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, adapter);
    }

    DataProvider oldPortCandidates = graph.getDataProvider(PortCandidateSet.NODE_DP_KEY);
    NodeMap portCandidateMap = bus.getPortCandidates();
    graph.addDataProvider(PortCandidateSet.NODE_DP_KEY, portCandidateMap);
    // Same priority for all candidates of this bus, e.g. 3 movable groups and 2 items give 5.
    int offset = bus.getMovableGroups().size() + nodes.size();

    for (Iterator it = nodes.iterator(); it.hasNext(); ) {
      Item item = (Item) it.next();
      nodeToCandidates.put(item.getNode(), item);
      portCandidateMap.set(item.getNode(), createPortCandidates(item, offset));
    }
    // buildBackbone must run first: it may delete items from nodes, and addSpanningEdges then
    // links only the items that kept a group edge.
    buildBackbone(bus, nodes);
    addSpanningEdges(graph, nodes);

    if (oldNodeID != null) {
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, oldNodeID);
    }

    // Clears the entries of the remaining items before the candidate map is detached, so the bus
    // map keeps no candidates set here.
    for (Iterator it = nodes.iterator(); it.hasNext();) {
      Item item = (Item) it.next();
      portCandidateMap.set(item.getNode(), null);
    }

    graph.removeDataProvider(PortCandidateSet.NODE_DP_KEY);
    if (oldPortCandidates != null) {
      graph.addDataProvider(PortCandidateSet.NODE_DP_KEY, oldPortCandidates);
    }

    // Runs after the providers are restored and uses the routed paths left by both routing passes;
    // insertBendNodes needs the adjusted end points.
    straightenEdges(graph, nodes);
    
    return insertBendNodes(graph, nodes);
  }

  /**
   * Links every movable group to every backbone item with temporary edges, routes them, ranks each
   * group's edges by cost, prunes items that are the cheapest choice for too few groups, resolves
   * groups landing on the same point, and finally keeps one edge per group. Items left without
   * edges are removed from the graph, from nodeToCandidates and from backboneItems.
   */
  private void buildBackbone(BusRouter.Bus bus, final Collection backboneItems) {
    if (backboneItems.size() == 0) {
      return;
    }
    final LayoutGraph graph = bus.getGraph();
    DataProvider oldPcList = graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);

    EdgeMap pcList = graph.createEdgeMap();
    graph.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, pcList);

    final NodeMap backboneRank = graph.createNodeMap();
    final EdgeMap edgeDataMap = graph.createEdgeMap();
    EdgeMap backboneEdges = graph.createEdgeMap();
    EdgeList backboneEdgeList = new EdgeList();

    NodeList backboneNodes = new NodeList();

    int rank = 0;
    for (Iterator it = backboneItems.iterator(); it.hasNext();) {
      Node backboneNode = ((Item) it.next()).getNode();
      // Earlier items get higher ranks: with three items the ranks are 3, 2 and 1.
      backboneRank.setInt(backboneNode, backboneItems.size() - rank);
      backboneNodes.add(backboneNode);
      ++rank;
    }

    for (Iterator it = bus.getMovableGroups().iterator(); it.hasNext();) {
      BusRouter.NodeGroup group = (BusRouter.NodeGroup) it.next();
      for (NodeCursor nc = backboneNodes.nodes(); nc.ok(); nc.next()) {
        Node backboneNode = nc.node();
        // Edges always run from backbone node to group node, so in-edges of a backbone node never
        // come from this step.
        Edge addedEdge = graph.createEdge(backboneNode, group.getNode());
        backboneEdgeList.add(addedEdge);
        // The info constructor also appends the edge to the group's ordered edge list.
        edgeDataMap.set(addedEdge, new BackboneEdgeInfo(addedEdge, group, backboneRank.getInt(
            backboneNode)));
        backboneEdges.setBool(addedEdge, true);
        pcList.set(addedEdge, group.getBendPenaltyCandidates());
      }
    }

    // route only the selected edges
    orthogonalRouter.setSphereOfAction((byte) 2);
    orthogonalRouter.setSelectedEdgesDpKey(BACKBONE_KEY_NAME);
    graph.addDataProvider(BACKBONE_KEY_NAME, backboneEdges);

    // All backbone nodes are hidden and then shown one at a time, so each layout run routes only
    // the edges of one backbone node while the others are absent.
    GraphHider hider = new GraphHider(graph);
    hider.hide(backboneNodes.nodes());
    for (NodeCursor nc = backboneNodes.nodes(); nc.ok(); nc.next()) {
      Node backboneNode = nc.node();
      // The flag also restores the node's adjacent edges, which are the selected edges for this
      // run.
      hider.unhideNode(backboneNode, true);
      stage.doLayout(graph);
      hider.hide(backboneNode);
    }

    hider.unhideAll();
    graph.disposeEdgeMap(backboneEdges); // not required anymore.
    graph.disposeEdgeMap(pcList); // not required anymore.
    graph.removeDataProvider(BACKBONE_KEY_NAME);
    graph.removeDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
    if (oldPcList != null) {
      graph.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, oldPcList);
    }
    for (EdgeCursor ec = backboneEdgeList.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      BackboneEdgeInfo info = (BackboneEdgeInfo) edgeDataMap.get(edge);
      // The false flag adds the opposite penalty when the item is opposite.
      info.cost = edgeCost(graph, edge, false);
    }

    // Orders by cost ascending; on equal cost the higher rank, that is the earlier item, comes
    // first.
    final Comparator byDistance = new Comparator() {
      public int compare(Object o1, Object o2) {
        BackboneEdgeInfo x1 = (BackboneEdgeInfo) edgeDataMap.get(o1);
        BackboneEdgeInfo x2 = (BackboneEdgeInfo) edgeDataMap.get(o2);
        int result = BusRouter.compareDoubles(x1.cost, x2.cost);
        if (result != 0) {
          return result;
        }
        return x2.rank - x1.rank;
      }
    };
    for (Iterator it = bus.getMovableGroups().iterator(); it.hasNext();) {
      BusRouter.NodeGroup group = (BusRouter.NodeGroup) it.next();
      // After sorting, each info's cell is looked up again from the group's list so unlink later
      // removes the cell that now holds the edge.
      group.sortEdges(byDistance);
      for (ListCell cell = group.getOrderedEdges().firstCell(); cell != null; cell = cell.succ()) {
        BackboneEdgeInfo backboneEdgeInfo = (BackboneEdgeInfo) edgeDataMap.get(cell.getInfo());
        backboneEdgeInfo.cell = cell;
      }
    }

    // Maps each backbone node to the set of group nodes whose cheapest (first) edge starts at it;
    // nodes that are nobody's first choice have no set.
    final NodeMap backboneBestNode = graph.createNodeMap();
    for (Iterator it = bus.getMovableGroups().iterator(); it.hasNext();) {
      BusRouter.NodeGroup group = (BusRouter.NodeGroup) it.next();
      Node sourceNode = group.getFirstEdge().source();
      Set targets = (Set) backboneBestNode.get(sourceNode);
      if (targets == null) {
        targets = new HashSet();
        backboneBestNode.set(sourceNode, targets);
      }
      targets.add(group.getNode());
    }

    // Nodes with no set sort first, then by set size ascending, then by lower rank (later item)
    // first, so the weakest candidate is always at the head.
    final Comparator byBackboneRank = new Comparator() {
      public int compare(Object o1, Object o2) {
        Set set1 = (Set) backboneBestNode.get(o1);
        Set set2 = (Set) backboneBestNode.get(o2);
        int result = (set1 == null && set2 == null) ? 0 : ((set1 == null || set2
            == null) ? (set1 == null ? -1 : 1) : (set1.size() - set2.size()));
        if (result != 0) {
          return result;
        }
        return backboneRank.getInt(o1) - backboneRank.getInt(o2);
      }
    };

    backboneNodes.sort(byBackboneRank);

    // Pops the weakest node while it serves fewer than minBackboneSize groups. Example with
    // minBackboneSize 2: A serves 3 groups, B serves 1, C none; C then B are removed, B's group
    // moves to its next edge, and A remains. At least one node always stays, and since every group
    // had an edge to every backbone node, each group keeps one edge.
    while (backboneNodes.size() > 1) {
      Node backboneNode = backboneNodes.firstNode();
      Set targets = (Set) backboneBestNode.get(backboneNode);
      if (targets != null && targets.size() >= minBackboneSize) {
        break;
      }
      backboneNodes.popNode();
      if (targets != null) {
        // Cleared because the node no longer exists as a backbone choice; groups it served are
        // re-registered below.
        targets.clear();
      }
      for (EdgeCursor obsoletes = backboneNode.outEdges(); obsoletes.ok(); obsoletes.next()) {
        Edge edge = obsoletes.edge();
        BackboneEdgeInfo backboneEdgeInfo = (BackboneEdgeInfo) edgeDataMap.get(edge);
        // Checked before unlinking, since afterwards getFirstEdge already returns the next
        // cheapest edge.
        boolean removedEdgeWasFirst = edge.equals(backboneEdgeInfo.bus.getFirstEdge());
        graph.removeEdge(edge);
        backboneEdgeInfo.unlink();
        if (removedEdgeWasFirst) {
          // The group's new cheapest edge may start at any remaining node, whose set grows and
          // changes its sort position.
          Node bestNode = backboneEdgeInfo.bus.getFirstEdge().source();
          targets = (Set) backboneBestNode.get(bestNode);
          if (targets == null) {
            targets = new HashSet();
            backboneBestNode.set(bestNode, targets);
          }
          targets.add(backboneEdgeInfo.bus.getNode());
        }
      }
      backboneNodes.sort(byBackboneRank);
    }

    // Keyed by the rounded point where a group's first edge ends on the group node; a second group
    // landing on an already used point triggers alignPair.
    Map assignedSrcPoints = new HashMap();
    for (Iterator it = bus.getMovableGroups().iterator(); it.hasNext();) {
      BusRouter.NodeGroup group = (BusRouter.NodeGroup) it.next();
      YPoint srcPt = BusRouter.roundPoint(graph.getTargetPointAbs(group.getFirstEdge()));
      boolean needsTrim = assignedSrcPoints.containsKey(srcPt);
      if (needsTrim) {
        alignPair(graph, new BusRouter.NodeGroup[]{(BusRouter.NodeGroup) assignedSrcPoints.get(
            srcPt), group}, assignedSrcPoints, edgeDataMap);
      }
      else {
        assignedSrcPoints.put(srcPt, group);
      }
    }

    graph.disposeEdgeMap(edgeDataMap);
    graph.disposeNodeMap(backboneRank);
    graph.disposeNodeMap(backboneBestNode);

    // The first ordered edge stays in the graph and its end point becomes the group's fixed point;
    // every other ordered edge is deleted, leaving one edge per group.
    for (Iterator it = bus.getMovableGroups().iterator(); it.hasNext();) {
      BusRouter.NodeGroup group = (BusRouter.NodeGroup) it.next();
      
      // fix the source point of each remaining path and drop its other edges.
      group.setFixedPoint(BusRouter.roundPoint(graph.getTargetPointAbs(group.getOrderedEdges().
          popEdge()))); // popEdge() removes and returns the first edge.

      for (EdgeCursor obsoletes = group.getOrderedEdgeCursor(); obsoletes.ok(); obsoletes.next()) {
        Edge edge = obsoletes.edge();
        graph.removeEdge(edge);
      }
    }

    // A backbone node with degree 0 lost all group edges in the pruning loop, so it is dropped
    // before spanning edges are built.
    for (Iterator it = backboneItems.iterator(); it.hasNext();) {
      Item backboneItem = (Item) it.next();
      if (backboneItem.getNode().degree() == 0) {
        nodeToCandidates.remove(backboneItem.getNode());
        graph.removeNode(backboneItem.getNode());
        it.remove();
      }
    }
  }

  /**
   * Resolves two groups whose first edges end at the same point. A group counts as fixed when
   * hasSameTargetPoint holds or none of its edges reaches a free point. If only one is free it is
   * trimmed; if both are free, the one whose second edge costs least extra over its first is
   * trimmed; if neither is free both keep the shared point. The current first-edge end points are
   * then recorded again, the second group overwriting the first on a shared point.
   */
  private static void alignPair(LayoutGraph graph, BusRouter.NodeGroup[] paired, Map assignedSrcPoints, EdgeMap edgeDataMap) {
    boolean[] isBackbone = new boolean[]{paired[0].hasSameTargetPoint()
        || hasUniqueEnd(graph, assignedSrcPoints, paired[0]),
        paired[1].hasSameTargetPoint()
        || hasUniqueEnd(graph, assignedSrcPoints, paired[1])};

    if (!isBackbone[0] || !isBackbone[1]) {
      // trim front of all except winner...
      if (!isBackbone[0] && !isBackbone[1]) {
        if (edgeCostDelta(paired[0], edgeDataMap) < edgeCostDelta(paired[1], edgeDataMap)) {
          trimPath(graph, assignedSrcPoints, paired[0]);
        }
        else {
          trimPath(graph, assignedSrcPoints, paired[1]);
        }
      }
      else {
        if (!isBackbone[0]) {
          trimPath(graph, assignedSrcPoints, paired[0]);
        }
        else {
          trimPath(graph, assignedSrcPoints, paired[1]);
        }
      }
    }

    for (int i = 0; i < paired.length; ++i) {
      BusRouter.NodeGroup group = paired[i];
      YPoint sourcePt = BusRouter.roundPoint(graph.getTargetPointAbs(group.getFirstEdge()));
      assignedSrcPoints.put(sourcePt, group);
    }
  }

  /**
   * Reads the second ordered edge, so the group must still hold at least two ordered edges.
   * Example: costs 140 and 100 give a delta of 40.
   */
  private static double edgeCostDelta(BusRouter.NodeGroup paired, EdgeMap edgeDataMap) {
    final Edge firstEdge = paired.getFirstEdge();
    return ((BackboneEdgeInfo) edgeDataMap.get((Edge) paired.getOrderedEdges().get(1))).cost
        - ((BackboneEdgeInfo) edgeDataMap.get(firstEdge)).cost;
  }

  /**
   * Removes leading edges from the group's ordered list and the graph until it reaches an edge
   * ending at a point that differs from the path start and is not yet assigned. The final edge is
   * never removed even if no such point exists.
   */
  private static void trimPath(LayoutGraph graph, Map assignedSrcPoints, BusRouter.NodeGroup pair) {
    YPoint pathStart = BusRouter.roundPoint(graph.getTargetPointAbs(pair.getFirstEdge()));
    for (Iterator it = pair.getOrderedEdges().iterator(); it.hasNext();) {
      Edge edge = (Edge) it.next();
      YPoint targetPt = BusRouter.roundPoint(graph.getTargetPointAbs(edge));
      if (!pathStart.equals(targetPt)
          && !assignedSrcPoints.containsKey(targetPt)) {
        return;
      }
      else if (it.hasNext()) {
        // the last edge is always kept.
        it.remove();
        graph.removeEdge(edge);
      }
    }
  }
  
  private static boolean extendPath(LayoutGraph graph, Map assignedSrcPoints, BusRouter.NodeGroup pair) {
    YPoint pathStart = BusRouter.roundPoint(graph.getTargetPointAbs(pair.getFirstEdge()));
    Edge candidate = null;
    for (EdgeCursor ec = pair.getEdgeCursor(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      YPoint targetPt = BusRouter.roundPoint(graph.getTargetPointAbs(edge));
      if (!pathStart.equals(targetPt)
          && !assignedSrcPoints.containsKey(targetPt)) {
        candidate = edge;
        break;
      }
    }
    if (candidate != null) {
      pair.getOrderedEdges().addFirst(candidate);
      assignedSrcPoints.put(BusRouter.roundPoint(graph.getTargetPointAbs(candidate)), pair);
      return true;
    }
    return false;
  }

  /**
   * Returns true only when every ordered edge ends at the start point or at an already assigned
   * point, meaning trimming cannot move this group to a free point.
   */
  private static boolean hasUniqueEnd(LayoutGraph graph, Map sourcePoints, BusRouter.NodeGroup group) {
    EdgeCursor ec = group.getOrderedEdgeCursor();
    YPoint start = BusRouter.roundPoint(graph.getTargetPointAbs(group.getFirstEdge()));
    while (ec.ok()) {
      YPoint targetPt = BusRouter.roundPoint(graph.getTargetPointAbs(ec.edge()));
      if (!targetPt.equals(start) && !sourcePoints.containsKey(targetPt)) {
        return false;
      }
      ec.next();
    }
    return true;
  }

  /**
   * Builds a complete graph of temporary edges between the backbone items and a mirror Graph with
   * one node per item. Pairs whose segments intersect get a zero-length edge at the crossing; the
   * rest are routed. A minimum spanning tree over the edge costs decides which edges stay.
   * Example: three items give three edges, of which two survive.
   */
  private void addSpanningEdges(final LayoutGraph graph, Collection backboneItems) {
    if (backboneItems.size() < 2) {
      return;
    }
    final EdgeMap edgeDataMap = graph.createEdgeMap();
    final Graph spanningGraph = new Graph();
    Map spanningEdgesToOriginal = new HashMap();
    Item[] backboneNodes = new Item[backboneItems.size()];
    backboneItems.toArray(backboneNodes);

    Node[] spanningNodes = new Node[backboneNodes.length];

    for (int i = 0; i < backboneNodes.length; ++i) {
      spanningNodes[i] = spanningGraph.createNode();
      for (int j = 0; j < i; ++j) {
        Edge newEdge = graph.createEdge(backboneNodes[j].getNode(), backboneNodes[i].getNode());
        Point2D lineIntersection = BusRouter.intersectSegments(backboneNodes[i].getSegment(), backboneNodes[j].getSegment(), true);
        if (lineIntersection != null) {
          YPoint strippedLineCenter = new YPoint(lineIntersection.getX(), lineIntersection.getY());
          // Both ends sit on the crossing, so the edge is left out of routing and its cost is only
          // its control points times bendPenalty, which makes it cheap in the spanning tree.
          graph.setSourcePointAbs(newEdge, strippedLineCenter);
          graph.setTargetPointAbs(newEdge, strippedLineCenter);
        }
        else {
          edgeDataMap.setBool(newEdge, true); // no intersection, so this edge gets routed.
        }
        Edge spanningEdge = spanningGraph.createEdge(spanningNodes[j], spanningNodes[i]);
        spanningEdgesToOriginal.put(spanningEdge, newEdge);
      }
    }

    // route only the selected edges
    orthogonalRouter.setSphereOfAction((byte) 2);
    orthogonalRouter.setSelectedEdgesDpKey(BACKBONE_KEY_NAME);
    graph.addDataProvider(BACKBONE_KEY_NAME, edgeDataMap);

    stage.doLayout(graph);

    graph.removeDataProvider(BACKBONE_KEY_NAME);
    graph.disposeEdgeMap(edgeDataMap);

    EdgeMap spanningEdgePenalty = spanningGraph.createEdgeMap();
    for (EdgeCursor ec = spanningGraph.edges(); ec.ok(); ec.next()) {
      Edge spanningEdge = ec.edge();
      Edge originalEdge = (Edge) spanningEdgesToOriginal.get(spanningEdge);
      // The true flag skips the opposite penalty and the nodeToCandidates lookup.
      spanningEdgePenalty.setDouble(spanningEdge, edgeCost(graph, originalEdge, true));
    }

    final EdgeList edges = SpanningTrees.minimum(spanningGraph, spanningEdgePenalty);

    final EdgeMap spanningEdges = spanningGraph.createEdgeMap();
    // Marks tree edges with true, so unmarked mirror edges identify the graph edges to delete.
    BusRouter.markCells(spanningEdges, edges);

    // remove all edges that are not part of the minimum spanning tree
    for (EdgeCursor edgeCursor = spanningGraph.edges(); edgeCursor.ok(); edgeCursor.next()) {
      Edge e = edgeCursor.edge();
      if (!spanningEdges.getBool(e)) {
        graph.removeEdge((Edge) spanningEdgesToOriginal.get(e));
      }
    }

    spanningGraph.disposeEdgeMap(spanningEdgePenalty);
    spanningGraph.disposeEdgeMap(spanningEdges);
  }

  // moves the backbone-side segment of each edge onto the backbone line
  // where the adjacent bend lies outside the backbone segment
  private void straightenEdges(LayoutGraph graph, Collection backboneItems) {
    // backboneOffset is the item's line coordinate: y for horizontal items, x for vertical ones,
    // as the rewritten points show.
    for (Iterator iterator = backboneItems.iterator(); iterator.hasNext();) {
      Item backboneItem = (Item) iterator.next();
      double backboneOffset = backboneItem.getPosition();

      boolean limitedPorts = false;
      EdgeCursor ec = backboneItem.getNode().outEdges();
      while (ec.ok()) {
        Edge edge = ec.edge();
        // The array starts with the source point and ends with the target point, so index 1 is the
        // first bend or the target point.
        YPoint[] bends = graph.getPath(edge).toArray();
        limitedPorts = backboneItem.isHorizontal();
        // When the next point lies beyond the segment's ends, the first leg is moved onto the
        // backbone line, so the edge leaves from the line itself.
        if (limitedPorts && (bends[1].x < backboneItem.getSegment().getMinX()
            || bends[1].x > backboneItem.getSegment().getMaxX())) {
          bends[0] = new YPoint(bends[0].x, backboneOffset);
          bends[1] = new YPoint(bends[1].x, backboneOffset);
          graph.setPath(edge, new YPointPath(bends));
        }
        else if (!backboneItem.isHorizontal() && (bends[1].y < backboneItem.getSegment().getMinY()
            || bends[1].y > backboneItem.getSegment().getMaxY())) {
          bends[0] = new YPoint(backboneOffset, bends[0].y);
          bends[1] = new YPoint(backboneOffset, bends[1].y);
          graph.setPath(edge, new YPointPath(bends));
        }
        else if (backboneItem.isHorizontal()) {
          YPoint relandingPoint = graph.getSourcePointRel(edge);
          graph.setSourcePointRel(edge, new YPoint(relandingPoint.x, 0.0));
        }
        else {
          YPoint relandingPoint = graph.getSourcePointRel(edge);
          graph.setSourcePointRel(edge, new YPoint(0.0, relandingPoint.y));
        }
        ec.next();
      }

      ec = backboneItem.getNode().inEdges();
      while (ec.ok()) {
        Edge edge = ec.edge();
        YPoint[] bends = graph.getPath(edge).toArray();
        // In-edges come from spanning edges of earlier items; their last two points get the same
        // treatment as the first two of out-edges.
        int last = bends.length - 1;
        limitedPorts = backboneItem.isHorizontal();
        if (limitedPorts && (bends[last - 1].x < backboneItem.getSegment().getMinX()
            || bends[last - 1].x > backboneItem.getSegment().getMaxX())) {
          bends[last] = new YPoint(bends[last].x, backboneOffset);
          bends[last - 1] = new YPoint(bends[last - 1].x, backboneOffset);
          graph.setPath(edge, new YPointPath(bends));
        }
        else if (!backboneItem.isHorizontal() && (bends[last - 1].y < backboneItem.getSegment().getMinY()
            || bends[last - 1].y > backboneItem.getSegment().getMaxY())) {
          bends[last] = new YPoint(backboneOffset, bends[last].y);
          bends[last - 1] = new YPoint(backboneOffset, bends[last - 1].y);
          graph.setPath(edge, new YPointPath(bends));
        }
        else if (backboneItem.isHorizontal()) {
          YPoint relandingPoint = graph.getTargetPointRel(edge);
          graph.setTargetPointRel(edge, new YPoint(relandingPoint.x, 0.0));
        }
        else {
          YPoint relandingPoint = graph.getTargetPointRel(edge);
          graph.setTargetPointRel(edge, new YPoint(0.0, relandingPoint.y));
        }
        ec.next();
      }
    }
  }

  /**
   * Replaces each backbone item that has outgoing edges by new nodes placed at its edges' rounded
   * end points, moves every edge end onto its new node with a zero port offset, and joins the two
   * extreme nodes along the backbone axis with one edge. Items without outgoing edges are skipped
   * and keep their edges. The backbone node itself stays in the graph without edges.
   */
  private NodeList insertBendNodes(LayoutGraph graph, Collection backboneItems) {
    NodeList firstNodes = new NodeList();
    for (Iterator iterator = backboneItems.iterator(); iterator.hasNext();) {
      Item backboneItem = (Item) iterator.next();
      Node backboneNode = backboneItem.getNode();
      if (backboneNode.outDegree() == 0) {
        continue;
      }

      // Start values make the first edge set both extremes, since any real coordinate compares
      // below and above them.
      YPoint minPoint = new YPoint(Double.MAX_VALUE, Double.MAX_VALUE);
      YPoint maxPoint = new YPoint(-Double.MAX_VALUE, -Double.MAX_VALUE);

      Node minNode = null;
      Node maxNode = null;
      EdgeCursor ec = new EdgeList(backboneNode.edges()).edges(); // need a copy of the edges so we're not affected by changeEdge calls.
      while (ec.ok()) {
        Edge edge = ec.edge();
        Node opposite = edge.opposite(backboneNode);
        boolean atTail = edge.source().equals(backboneNode);
        YPoint backbonePoint = atTail ? BusRouter.roundPoint(graph.getSourcePointAbs(edge))
            : BusRouter.roundPoint(graph.getTargetPointAbs(edge));
        Node firstBackboneNode = graph.createNode(); // node on the backbone at the edge's end point.
        firstNodes.add(firstBackboneNode);
        graph.setCenter(firstBackboneNode, backbonePoint);
        if (edge.source().equals(backboneNode)) {
          graph.changeEdge(edge, firstBackboneNode, opposite);
          graph.setSourcePointRel(edge, new YPoint(0.0, 0.0));
        }
        else {
          graph.changeEdge(edge, opposite, firstBackboneNode);
          graph.setTargetPointRel(edge, new YPoint(0.0, 0.0));
        }
        // Strict comparisons keep the first node seen on ties; with a single edge minNode equals
        // maxNode and no line edge is created.
        double current = BusRouter.pickCoordinate(backbonePoint, backboneItem.isHorizontal());
        if (current < BusRouter.pickCoordinate(minPoint, backboneItem.isHorizontal())) {
          minPoint = backbonePoint;
          minNode = firstBackboneNode;
        }
        if (current > BusRouter.pickCoordinate(maxPoint, backboneItem.isHorizontal())) {
          maxPoint = backbonePoint;
          maxNode = firstBackboneNode;
        }
        ec.next();
      }

      if (minNode != null && !minNode.equals(maxNode)) {
        graph.createEdge(minNode, maxNode);
      }
    }
    return firstNodes;
  }

  /**
   * Backbone node to Item, filled in routeBuses and pruned in buildBackbone; edgeCost looks up
   * edge sources here.
   */
  private Map nodeToCandidates;

  /**
   * Cost is path length plus control points times bendPenalty, plus oppositePenalty when
   * retainKinks is false and the source item is opposite. Example: length 120, 2 points,
   * bendPenalty 10, oppositePenalty 50 gives 190. With retainKinks false the source must be a key
   * of nodeToCandidates.
   */
  private double edgeCost(LayoutGraph graph, Edge edge, boolean retainKinks) {
    double distanceCost;
    double bendCost;

    double oppositePenaltyCost = 0.0;

    if (!retainKinks) {
      Item backboneItem = (Item) nodeToCandidates.get(edge.source());
      if (backboneItem.isOpposite()) {
        oppositePenaltyCost = oppositePenalty;
      }
    }

    bendCost = graph.getEdgeLayout(edge).pointCount() * bendPenalty;

    distanceCost = graph.getPath(edge).calculateLength() + bendCost + oppositePenaltyCost;
    return distanceCost;
  }

  /**
   * Four candidates share the same cost: two fixed ports offset by half the item length along its
   * axis in both directions, and two free ones with a direction only. For length 80 the fixed
   * offsets are 40 and -40.
   */
  static PortCandidateSet createPortCandidates(Item item, int priorityOffset) {
    PortCandidateSet portCandidates = new PortCandidateSet();
    if (item.isHorizontal()) {
      portCandidates.add(PortCandidate.createCandidate(0.5 * item.getLength(), 0.0, 4), priorityOffset);
      portCandidates.add(PortCandidate.createCandidate(2), priorityOffset);
      portCandidates.add(PortCandidate.createCandidate(-0.5 * item.getLength(), 0.0, 8), priorityOffset);
      portCandidates.add(PortCandidate.createCandidate(1), priorityOffset);
      return portCandidates;
    }

    portCandidates.add(PortCandidate.createCandidate(4), priorityOffset);
    portCandidates.add(PortCandidate.createCandidate(0.0, 0.5 * item.getLength(), 2), priorityOffset);
    portCandidates.add(PortCandidate.createCandidate(8), priorityOffset);
    portCandidates.add(PortCandidate.createCandidate(0.0, -0.5 * item.getLength(), 1), priorityOffset);
    return portCandidates;
  }

  /**
   * Follows getCoreLayouter through nested stages and returns the first router found; the walk
   * stops with null at the first layouter that is not a LayoutStage, including null.
   */
  static OrthogonalEdgeRouter findOrthogonalRouter(Layouter layouter) {
    Layouter layout = layouter;
    while (layout instanceof LayoutStage) {
      if (layout instanceof OrthogonalEdgeRouter) {
        return (OrthogonalEdgeRouter) layout;
      }
      else {
        layout = ((LayoutStage) layout).getCoreLayouter();
      }
    }
    return null;
  }

  /**
   * Per-edge data for the temporary edges of buildBackbone: the owning group, the source node's
   * rank, the routed cost and the edge's cell in the group's ordered list.
   */
  private static class BackboneEdgeInfo {
    private final BusRouter.NodeGroup bus;
    private final int rank;

    private double cost;
    private ListCell cell;

    private BackboneEdgeInfo(Edge initialEdge, final BusRouter.NodeGroup group, int rank) {
      this.bus = group;
      this.rank = rank;
      cell = group.addEdgeCell(initialEdge);
    }

    /**
     * Removes only the list cell; the graph edge is removed separately by the caller.
     */
    private void unlink() {
      bus.removeEdgeCell(cell);
    }
  }
}
