/*
 * Converts between two forms of a bus in a layout graph: hub nodes joined by ordinary edges, and
 * direct edges whose paths share one orthogonal tree. For hubs to edges, edges are grouped by
 * connected hub nodes, and each group with several non-hub end points gets one new edge per pair
 * of attachment edges; each new edge is routed along a temporary hub graph by PathRestorer, and
 * the hubs are removed. For edges to hubs, the bus paths feed a SegmentGraph, which sweeps
 * collinear segments into chains, splits crossings, keeps a cheapest spanning tree and orients it
 * from a root; BusEdgeCopier then writes that tree back as nodes and edges. Source and target ids
 * are carried over only when the graph offers acceptors under both id keys.
 */
package y.layout.router;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.algo.SpanningTrees;
import y.base.DataAcceptor;
import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.Geom;
import y.geom.IntersectionAlgorithm;
import y.geom.LineSegment;
import y.geom.PlaneObject;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.util.DataProviderAdapter;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.Maps;

/**
 * Utility class to support layout algorithms that use buses instead of single edges.
 * 
 * It provides simple methods that transform these buses into hub subgraphs
 * to be able to route them.
 */
public class BusRepresentations {
  /** Key for the data provider that holds a source id for each edge. */
  public static final Object SOURCE_ID_DPKEY = "y.layout.router.BusRepresentations.SOURCE_ID_DPKEY";

  /** Key for the data provider that holds a target id for each edge. */
  public static final Object TARGET_ID_DPKEY = "y.layout.router.BusRepresentations.TARGET_ID_DPKEY";

  /**
   * Groups the edges of the graph.
   * Each edge that connects two nodes which do not satisfy the specified predicate forms a group of its own.
   * All edges that are connected through nodes which satisfy the predicate form one group.
   * @param graph The source graph.
   * @param hubNodesPredicate Specifies whether a node should be part of the hub subgraph.
   * @return An array of edge lists, one for each group.
   */
  public static EdgeList[] toEdgeLists(final Graph graph, final DataProvider hubNodesPredicate) {
    // Groups are collected in the order found: first the single-edge groups, then one group per
    // connected set of hub nodes.
    final List list = new YList();

    // Marks hub nodes already visited, so each connected set of hubs is walked once and yields
    // exactly one group.
    final NodeMap nodeCache = graph.createNodeMap();

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      // An edge with no hub at either end forms a group of its own; an edge touching a hub is
      // picked up by the walk below instead.
      if (!hubNodesPredicate.getBool(edge.source()) && !hubNodesPredicate.getBool(edge.target())) {
        EdgeList edgeList = new EdgeList();
        edgeList.add(edge);
        list.add(edgeList);
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // A walk starts only at an unvisited hub; every hub reached through hub-to-hub edges is
      // marked, so it never starts a second group.
      if (hubNodesPredicate.getBool(nc.node()) && !nodeCache.getBool(nc.node())) {
        EdgeList edgeGroup = new EdgeList();
        NodeList nodeList = new NodeList();
        nodeList.add(nc.node());
        // Breadth-first walk: popNode takes from the front while neighbours go to the back. A hub
        // can be queued twice before it is popped, so the visited check after popping skips the
        // repeat.
        while (!nodeList.isEmpty()) {
          Node currentNode = nodeList.popNode();
          if (!nodeCache.getBool(currentNode)) {
            nodeCache.setBool(currentNode, true);
            for (EdgeCursor ec = currentNode.edges(); ec.ok(); ec.next()) {
              Node opposite = ec.edge().opposite(currentNode);
              // Edges to non-hub nodes always join the group; a hub-to-hub edge joins only from
              // the side processed first, so it is added once. Example: hubs A and B with one
              // edge; processing A adds the edge and queues B, processing B finds A visited and
              // skips it.
              if (!hubNodesPredicate.getBool(opposite)) {
                edgeGroup.add(ec.edge());
              }
              else if (!nodeCache.getBool(opposite)) {
                nodeList.addLast(opposite);
                edgeGroup.add(ec.edge());
              }
            }
          }
        }
        // An isolated hub, or one whose only edges are self-loops, gives an empty group, which is
        // dropped.
        if (!edgeGroup.isEmpty()) {
          list.add(edgeGroup);
        }
      }
    }

    graph.disposeNodeMap(nodeCache);
    return (EdgeList[]) list.toArray(new EdgeList[list.size()]);
  }

  /**
   * Replaces the hub nodes by subgraphs for all edge groups.
   * See {@link #toEdgeLists(y.base.Graph,DataProvider) toEdgeLists} for more information
   * on edge groups.
   * @see #toEdgeLists(y.base.Graph,DataProvider)
   * @see #replaceHubsBySubgraph(y.layout.LayoutGraph, y.base.EdgeList[], DataProvider, DataProvider, DataAcceptor)
   * @return The edges of the newly built subgraph.
   */
  public static EdgeList replaceHubsBySubgraph(final LayoutGraph layoutGraph,
                                               final DataProvider hubNodesPredicate,
                                               final DataAcceptor busDescriptorAcceptor) {
    // No edge counts as directed here, so every BusDescriptor created by this overload gets a
    // false directed flag.
    EdgeList[] edgeGroups = toEdgeLists(layoutGraph, hubNodesPredicate);
    return replaceHubsBySubgraph(
        layoutGraph, edgeGroups, hubNodesPredicate, DataProviders.createConstantDataProvider(Boolean.FALSE), busDescriptorAcceptor);
  }


  /**
   * Replaces the hub nodes by subgraphs for all edge groups specified.
   * @return The edges of the newly built subgraph.
   */
  public static EdgeList replaceHubsBySubgraph(final LayoutGraph layoutGraph,
                                               final EdgeList[] edgeGroups,
                                               final DataProvider hubNodesPredicate,
                                               final DataProvider directedEdgesPredicate,
                                               final DataAcceptor busDescriptorAcceptor) {
    // With no groups nothing changes and no events are fired.
    if (edgeGroups.length == 0) {
      return new EdgeList();
    }

    // The pre and post events bracket all changes; the finally block fires the post event even if
    // the insertion throws.
    layoutGraph.firePreEvent();
    try {
      return insertHubSubgraph(layoutGraph, edgeGroups, hubNodesPredicate, directedEdgesPredicate, busDescriptorAcceptor);
    } finally {
      layoutGraph.firePostEvent();
    }
  }

  /**
   * Works one group at a time with all other edges hidden, so node degrees and graph.nodes()
   * reflect only the current group. Result edges are either kept single edges or newly created
   * pair edges, each with a BusDescriptor. Hub nodes are only hidden inside the loop and removed
   * after it, which also removes the group edges attached to them.
   */
  private static EdgeList insertHubSubgraph(final LayoutGraph graph,
                                            final EdgeList[] edgeGroups,
                                            final DataProvider hubPredicate,
                                            final DataProvider directedDP,
                                            final DataAcceptor busDescriptorAcceptor) {
    EdgeList edgeList = new EdgeList();
    // Ids are copied onto new edges only when both id providers can also accept values; otherwise
    // both acceptors stay null and copying is skipped.
    DataProvider sourceIdDP = graph.getDataProvider(SOURCE_ID_DPKEY);
    DataProvider targetIdDP = graph.getDataProvider(TARGET_ID_DPKEY);
    final DataAcceptor sourceIdDA;
    final DataAcceptor targetIdDA;
    if (sourceIdDP instanceof DataAcceptor
        && targetIdDP instanceof DataAcceptor) {
      sourceIdDA = (DataAcceptor) sourceIdDP;
      targetIdDA = (DataAcceptor) targetIdDP;
    } else {
      sourceIdDA = null;
      targetIdDA = null;
    }
    // Map each new edge to the original attachment edges at its source and target; after the hub
    // graph is built they are redirected to the matching hub graph edges.
    final EdgeMap hubSource = graph.createEdgeMap();
    final EdgeMap hubTarget = graph.createEdgeMap();
    NodeList removableNodes = new NodeList();
    // The hider keeps every edge outside the current group hidden while that group is processed.
    GraphHider subgraphHubHider = new GraphHider(graph);
    subgraphHubHider.hideEdges();
    for (int groupIndex = 0; groupIndex < edgeGroups.length; groupIndex++) {
      EdgeList currentGroup = edgeGroups[groupIndex];
      // The bus id is the group index, so groups skipped below leave gaps in the ids.
      Integer busId = new Integer(groupIndex);

      // Unhidden before the empty check; an empty group unhides nothing.
      subgraphHubHider.unhideEdges(currentGroup);
      if (currentGroup.isEmpty()) {
        continue;
      }
      NodeList hubNodes = new NodeList();
      NodeList edgeSrcTargetNodes = new NodeList();
      for (NodeCursor hubNc = graph.nodes(); hubNc.ok(); hubNc.next()) {
        Node curHubNode = hubNc.node();
        // Nodes with degree zero touch no edge of this group, so they are neither hubs nor end
        // points for it.
        if (curHubNode.degree() == 0) {
          continue;
        }
        if (hubPredicate.getBool(curHubNode)) {
          hubNodes.add(curHubNode);
        }
        else {
          edgeSrcTargetNodes.add(curHubNode);
        }
      }
      //the hub nodes are removed at the end
      removableNodes.addAll(hubNodes);

      // With fewer than two non-hub end points there is no pair to connect; hiding the hubs also
      // hides the group edges attached to them, so they stay out of later groups.
      if (edgeSrcTargetNodes.size() < 2) {
        //fewer than two non-hub endpoints, just hide the hub
        subgraphHubHider.hide(hubNodes.nodes());
        continue;
      }
      // Reached only with at least two non-hub end points, so a single edge here joins two non-hub
      // nodes; it is kept as it is, with both edge indices zero.
      if (currentGroup.size() == 1) {
        //the group consists of just one edge, add it to the result
        Edge geh = currentGroup.firstEdge();
        edgeList.add(geh);
        busDescriptorAcceptor.set(geh, new BusDescriptor(busId, directedDP.getBool(geh), new Integer(0), new Integer(0)));
        subgraphHubHider.hide(geh);
        continue;
      }
      //connect each pair of non-hub endpoints by a new edge
      Node[] edgeSrcTargetNodesArray = edgeSrcTargetNodes.toNodeArray();
      // edgeCloneGroups[i] is a snapshot of the group edges at end point i taken before any new
      // edge is created there, so the loops below never iterate over their own new edges.
      EdgeList[] edgeCloneGroups = new EdgeList[edgeSrcTargetNodesArray.length];
      for (int i = 0; i < edgeSrcTargetNodesArray.length; i++) {
        //copy the edges of each endpoint
        edgeCloneGroups[i] = new EdgeList(edgeSrcTargetNodesArray[i].edges());
      }
      EdgeList clonedEdges = new EdgeList();

      // Every pair of end points i<j gets one new edge per pair of their attachment edges, so the
      // count is the sum of deg(i)*deg(j). Example: three end points with one hub edge each give 3
      // new edges; if one of them has two hub edges, 2+2+1 = 5.
      for (int i = 0; i < edgeSrcTargetNodesArray.length; i++) {
        Node sourceNode = edgeSrcTargetNodesArray[i];
        EdgeList originalSourceEdges = edgeCloneGroups[i];
        int sourceEdgeIndex = 0;
        for (EdgeCursor outEdges = originalSourceEdges.edges(); outEdges.ok(); outEdges.next(), sourceEdgeIndex++) {
          Edge originalSourceEdge = outEdges.edge();
          // Tells which end of the attachment edge lies at this end point, so the matching
          // relative port and id are read.
          boolean sourceSideSourceNode = sourceNode.equals(originalSourceEdge.source());
          YPoint sourcePointOnSourceNode = sourceSideSourceNode ? graph
              .getSourcePointRel(originalSourceEdge) : graph.getTargetPointRel(originalSourceEdge);
              for (int j = i + 1; j < edgeSrcTargetNodesArray.length; j++) {
                Node targetNode = edgeSrcTargetNodesArray[j];
                EdgeList originalTargetEdges = edgeCloneGroups[j];
                int targetEdgeIndex = 0;
                for (EdgeCursor inEdges = originalTargetEdges.edges(); inEdges.ok(); inEdges.next(), targetEdgeIndex++) {
                  Edge originalTargetEdge = inEdges.edge();
                  boolean targetSideTargetNode = targetNode.equals(originalTargetEdge.source());
                  YPoint targetPointOnTargetNode = targetSideTargetNode ? graph
                      .getSourcePointRel(originalTargetEdge) : graph.getTargetPointRel(originalTargetEdge);
                      //connect both endpoints directly
                      Edge clonedEdge = graph.createEdge(sourceNode, targetNode);
                      // The new edge keeps the relative ports that its two attachment edges had at
                      // their end points.
                      graph.setSourcePointRel(clonedEdge, sourcePointOnSourceNode);
                      graph.setTargetPointRel(clonedEdge, targetPointOnTargetNode);
                      // The new edge counts as directed only when both attachment edges are
                      // directed; the two indices are the positions of the attachment edges in the
                      // end points' snapshots.
                      busDescriptorAcceptor.set(clonedEdge, new BusDescriptor(busId, directedDP.getBool(originalSourceEdge)
                          && directedDP.getBool(originalTargetEdge), new Integer(sourceEdgeIndex), new Integer(targetEdgeIndex)));
                      // These point at original edges for now and are replaced by hub graph edges
                      // after buildHubGraph.
                      hubSource.set(clonedEdge, originalSourceEdge);
                      hubTarget.set(clonedEdge, originalTargetEdge);
                      clonedEdges.add(clonedEdge);
                      if (sourceIdDA != null) {
                        // The id comes from whichever id provider belongs to the end of the
                        // attachment edge that touches the end point.
                        Object sourceId = sourceSideSourceNode ? sourceIdDP.get(originalSourceEdge) : targetIdDP
                            .get(originalSourceEdge);
                        Object targetId = targetSideTargetNode ? sourceIdDP.get(originalTargetEdge) : targetIdDP
                            .get(originalTargetEdge);
                        sourceIdDA.set(clonedEdge, sourceId);
                        targetIdDA.set(clonedEdge, targetId);
                      }
                }
              }
        }
      }

      //add the cloned edges to the result
      edgeList.addAll(clonedEdges);
      //hide the new edges while the hub graph is built from the original group edges
      subgraphHubHider.hide(clonedEdges);
      {
        //build the hub graph and restore the paths of the new edges along it
        EdgeMap clonedOriginalEdges = graph.createEdgeMap();
        // The hub graph is built from what is visible now: this group's edges, its hubs and its
        // end points; the new edges were hidden just before so they do not enter it.
        LayoutGraph clonedGraph = buildHubGraph(graph, hubPredicate, clonedOriginalEdges);
        // The new edges are shown again before their paths are written.
        subgraphHubHider.unhideEdges(clonedEdges);
        //map the original edges to their counterparts in the hub graph
        for (EdgeCursor c = clonedEdges.edges(); c.ok(); c.next()) {
          Edge e = c.edge();
          // After this, hubSource and hubTarget give for each new edge the hub graph edge that
          // ends at its source or target end point, and PathRestorer reads the targets of these
          // edges as path ends.
          hubSource.set(e, clonedOriginalEdges.get(hubSource.get(e)));
          hubTarget.set(e, clonedOriginalEdges.get(hubTarget.get(e)));
        }

        PathRestorer restorer = new PathRestorer();
        // Disabled, so leftover hub graph edges are not spliced in and each path is only the
        // connection found through parent edges between its two ends.
        restorer.setEnabled(false);
        restorer.routeEdges(clonedEdges.edges(), clonedGraph, hubSource, hubTarget);
        graph.disposeEdgeMap(clonedOriginalEdges);

        //hide the hub nodes and all edges again
        subgraphHubHider.hide(hubNodes.nodes());
        subgraphHubHider.hideEdges();
      }
    }//next group

    // Restores every hidden node and edge, hubs included, so the hubs can be removed.
    subgraphHubHider.unhideAll();

    //now remove the hub nodes
    for (NodeCursor nc = removableNodes.nodes(); nc.ok(); nc.next()) {
      // Removing a hub also removes its attached edges, which drops the original group edges; kept
      // single edges and new pair edges join non-hub nodes and stay.
      graph.removeNode(nc.node());
    }
    graph.disposeEdgeMap(hubSource);
    graph.disposeEdgeMap(hubTarget);
    return edgeList;
  }

  /**
   * Only static members are offered; instances cannot be created.
   */
  private BusRepresentations() {
  }


  /**
   * Replaces subgraphs of edges by hubs for all groups of edges.
   */
  public static void replaceSubgraphByHubs(final LayoutGraph layoutGraph,
                                           final EdgeCursor edgesToConsider,
                                           final DataProvider edgeDirectednessDP,
                                           final DataAcceptor busDescriptorAcceptor) {
    // As in replaceHubsBySubgraph, the finally block fires the post event even when the conversion
    // throws.
    layoutGraph.firePreEvent();
    try {
      replaceSubgraphWithHubs(layoutGraph, edgesToConsider, edgeDirectednessDP, busDescriptorAcceptor);
    } finally {
      layoutGraph.firePostEvent();
    }
  }


  /**
   * For each bus, the paths of its edges are merged into a SegmentGraph and copied back as new
   * edges and nodes, and the original bus edges are removed only after every bus succeeded. Any
   * IllegalStateException undoes the additions and is rethrown. The acceptor gets the bus id
   * object itself, not a BusDescriptor.
   */
  private static void replaceSubgraphWithHubs(final LayoutGraph graph,
                                              final EdgeCursor inputEdges,
                                              final DataProvider directedDP,
                                              final DataAcceptor busDescriptorAcceptor) {
    DataProvider sourceIdDP = graph.getDataProvider(SOURCE_ID_DPKEY);
    DataProvider targetIdDP = graph.getDataProvider(TARGET_ID_DPKEY);
    // Maps polyline end points to ids; it exists only when both id providers also accept values,
    // and when null BusEdgeCopier writes no ids.
    Map sourceIdHashMap;
    if (sourceIdDP instanceof DataAcceptor
        && targetIdDP instanceof DataAcceptor) {
      sourceIdHashMap = new HashMap();
    } else {
      sourceIdHashMap = null;
    }

    BusRouter.Bus[] buses = BusRouter.groupEdgesIntoBuses(graph, inputEdges, directedDP);


    Map busToEdgesMap = new HashMap();
    //store nodes
    NodeMap origNodes = graph.createNodeMap();
    // Marks every node that exists before any change, so a rollback can delete exactly the nodes
    // added on the way.
    for (NodeCursor allNodes = graph.nodes(); allNodes.ok(); allNodes.next()) {
      origNodes.setBool(allNodes.node(), true);
    }
    GraphHider hubHider = new GraphHider(graph);
    try {
      try {
        for (int j = 0; j < buses.length; j++) {
          BusRouter.Bus bus = buses[j];

          // Maps the end positions of this bus's edges to their nodes, so BusEdgeCopier can
          // reattach the copied edges to the original nodes.
          Map endPointMap = mapEdgePointsToNodes(graph, bus.getAllEdges());

          //add all edges of bus
          SegmentGraph sg = new SegmentGraph();
          for (EdgeCursor edges = bus.getAllEdges(); edges.ok(); edges.next()) {
            Edge edge = edges.edge();
            // Each consecutive pair of path points becomes a segment; a non-orthogonal pair throws
            // IllegalStateException, which triggers the rollback below.
            YPoint[] polyline = BusRouter.roundPoints(graph.getPath(edge).toArray());
            sg.addPolyline(polyline);
            // End points become fixed points, so they are not merged away as degree-two nodes, not
            // pruned as dead ends and never chosen as root.
            sg.addFixedPoint(polyline[0]);
            sg.addFixedPoint(polyline[polyline.length - 1]);

            if (sourceIdHashMap != null) {
              // Ids are keyed by end position; if two edges end at the same point, the later put
              // wins.
              sourceIdHashMap.put(polyline[0], sourceIdDP.get(edge));
              sourceIdHashMap.put(polyline[polyline.length - 1], targetIdDP.get(edge));
            }
          }
          //hide the edges of the bus while the remaining buses are processed
          hubHider.hide(bus.getAllEdges());

          //build the set of edges in the bus
          sg.buildSegmentGraph();
          // The copy reuses original nodes at end points and creates nodes for bends and
          // junctions; the new edges are recorded before the next bus so a later failure can
          // remove them.
          EdgeList busEdges = new BusEdgeCopier().copyEdges(graph, sg.getGraph(), endPointMap, sourceIdHashMap);
          busToEdgesMap.put(bus.getId(), busEdges);
          if (busDescriptorAcceptor != null) {
            for (EdgeCursor busEi = busEdges.edges(); busEi.ok(); busEi.next()) {
              // The acceptor receives the bus id object directly.
              busDescriptorAcceptor.set(busEi.edge(), bus.getId());
            }
          }
        }
        // Shown again so that the original bus edges can be removed.
        hubHider.unhideAll();
        //remove all original bus edges
        for (int j = 0; j < buses.length; j++) {
          for (EdgeCursor edges = buses[j].getAllEdges(); edges.ok(); edges.next()) {
            graph.removeEdge(edges.edge());
          }
        }
      } catch (IllegalStateException e) {
        //roll back: remove the created bus edges
        for (Iterator iterator = busToEdgesMap.values().iterator(); iterator.hasNext(); ) {
          // Only buses that finished copying are in the map; their new edges are removed before
          // the added nodes.
          EdgeList busEdges = (EdgeList) iterator.next();
          for (EdgeCursor edges = busEdges.edges(); edges.ok(); edges.next()) {
            graph.removeEdge(edges.edge());
          }
        }
        //remove additional nodes
        for (NodeCursor allNodes = graph.nodes(); allNodes.ok(); allNodes.next()) {
          Node node = allNodes.node();
          // A node not marked before the changes was added during copying and is deleted.
          if (!origNodes.getBool(node)) {
            graph.removeNode(node);
          }
        }
        // Hidden original edges come back, then the exception goes on to the caller.
        hubHider.unhideAll();
        throw e;
      }
    } finally {
      graph.disposeNodeMap(origNodes);
    }
  }



  /**
   * Builds the segment graph of the given bus and restores the paths of its free edges along it.
   * @return The free edges whose end points could not be matched to the segment graph or whose paths could not be restored.
   */
  static EdgeList buildBusEdges(final BusRouter.Bus bus, final EdgeList reachableFromBoundsEdges, final Collection fixedSegments) {
    // The segment graph is built from the fixed segments and the paths of
    // reachableFromBoundsEdges, with the group locations of all free edges as fixed points; the
    // free edges are then routed along it.
    final LayoutGraph graph = bus.getGraph();

    SegmentGraph sg = new SegmentGraph();
    //now build the bus edges and insert tentative nodes
    if (fixedSegments != null) {
      for (Iterator it = fixedSegments.iterator(); it.hasNext(); ) {
        LineSegment fixed = (LineSegment) it.next();
        // Fixed segments flag their edges, which makes those edges cost zero in the spanning tree,
        // below every other edge.
        sg.addSegmentWithDirection(fixed.getFirstEndPoint(), fixed.getSecondEndPoint(), true);
      }
    }

    for (EdgeCursor ec = reachableFromBoundsEdges.edges(); ec.ok(); ec.next()) {
      final YPoint[] polyline = BusRouter.roundPoints(graph.getPath(ec.edge()).toArray());
      sg.addPolyline(polyline);
    }
    for (EdgeCursor ec = bus.getFreeEdges(); ec.ok(); ec.next()) {
      final Edge bEdge = ec.edge();
      // Group locations become fixed points, so these nodes are not pruned, not merged away and
      // never chosen as root.
      sg.addFixedPoint(bus.getSourceGroup(bEdge).getLocation());
      sg.addFixedPoint(bus.getTargetGroup(bEdge).getLocation());
    }
    sg.buildSegmentGraph();



    //use PathRestorer to match the bus edges to the newly created segments
    final EdgeMap sources = graph.createEdgeMap();
    final EdgeMap targets = graph.createEdgeMap();
    EdgeList failedEdges = new EdgeList();

    final EdgeList routableEdges = new EdgeList();

    for (EdgeCursor ec = bus.getFreeEdges(); ec.ok(); ec.next()) {
      final Edge busEdge = ec.edge();
      // The node is looked up by exact location through the nested class's nodeByPoint map.
      final Node src = (Node) sg.nodeByPoint.get(bus.getSourceGroup(busEdge).getLocation());
      final Node tgt = (Node) sg.nodeByPoint.get(bus.getTargetGroup(busEdge).getLocation());

      // A missing node or a node without an in-edge after orientation cannot be matched, so the
      // edge is reported as failed instead of routed.
      if (src == null || src.firstInEdge() == null || tgt == null || tgt.firstInEdge() == null) {
        failedEdges.add(busEdge);
      } else {
        routableEdges.add(busEdge);
        // The in-edge ending at each node is stored because PathRestorer takes the targets of
        // these edges as the path ends.
        sources.set(busEdge, src.firstInEdge());
        targets.set(busEdge, tgt.firstInEdge());
      }
    }

    PathRestorer restorer = new PathRestorer();
    // Leftover segment graph edges are spliced into the paths only when the bus has no fixed
    // edges.
    restorer.setEnabled(bus.getFixedEdges().size() == 0);
    restorer.routeEdges(routableEdges.edges(), sg.getGraph(), sources, targets);
    // Failures from the matching step and from path restoration are returned together.
    failedEdges.addAll(restorer.getFailedEdges());

    graph.disposeEdgeMap(sources);
    graph.disposeEdgeMap(targets);
    return failedEdges;
  }




  /**
   * Maps the rounded source and target points of the bus edges to the corresponding source or target nodes.
   */
  private static Map mapEdgePointsToNodes(final LayoutGraph graph, final EdgeCursor busEdges) {
    // BusEdgeCopier looks these keys up by segment node centers, so a key only matches when the
    // point returned by BusRouter.roundPoint equals such a center exactly.
    Map endPointMap = new HashMap();
    // toFirst rewinds the cursor, so a cursor that was already moved still yields all edges.
    for (busEdges.toFirst(); busEdges.ok(); busEdges.next()) {
      Edge edge = busEdges.edge();
      endPointMap.put(BusRouter.roundPoint(graph.getSourcePointAbs(edge)), edge.source());
      // A node shared by several edges is stored under each of its end points; two edges ending at
      // one point on different nodes keep the later node.
      endPointMap.put(BusRouter.roundPoint(graph.getTargetPointAbs(edge)), edge.target());
    }
    return endPointMap;
  }

  /**
   * Builds a graph that contains a copy of each hub node, a node for each non-hub end point
   * and a node for each bend of the visible edges.
   * For each edge that has a non-hub end point, the acceptor gets the new edge at that end point.
   */
  private static LayoutGraph buildHubGraph(final LayoutGraph graph,
                                           final DataProvider hubPredicate,
                                           final DataAcceptor originalToHubEdge) {
    // Only visible nodes and edges take part, so in insertHubSubgraph just the current group
    // enters. Non-hub ends are not shared: each edge end at a non-hub gets its own 10 by 10 node
    // at the end point and every bend its own node, so edges meet only at hub copies.
    LayoutGraph hubGraph = new DefaultLayoutGraph();
    NodeMap hubCopies = graph.createNodeMap();
    YDimension pointSize = new YDimension(10.0, 10.0);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (hubPredicate.getBool(node)) {
        Node copy = hubGraph.createNode();
        hubGraph.setSize(copy, graph.getSize(node));
        hubGraph.setLocation(copy, graph.getLocation(node));
        hubCopies.set(node, copy);
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      Node source;
      if (hubPredicate.getBool(edge.source())) {
        source = (Node) hubCopies.get(edge.source());
      } else {
        source = hubGraph.createNode();
        hubGraph.setSize(source, pointSize);
        hubGraph.setCenter(source, BusRouter.roundPoint(graph.getSourcePointAbs(edge)));
      }
      Node target;
      if (hubPredicate.getBool(edge.target())) {
        target = (Node) hubCopies.get(edge.target());
      } else {
        target = hubGraph.createNode();
        hubGraph.setSize(target, pointSize);
        hubGraph.setCenter(target, BusRouter.roundPoint(graph.getTargetPointAbs(edge)));
      }
      YPoint[] points = graph.getPath(edge).toArray();
      EdgeList path = new EdgeList();
      Node last = source;
      // Points 1 to length-2 are bends; the first and last points are represented by source and
      // target. Example: a path of 4 points gives 2 bend nodes and 3 chained edges.
      for (int i = 1; i < points.length - 1; i++) {
        Node bend = hubGraph.createNode();
        hubGraph.setSize(bend, pointSize);
        hubGraph.setCenter(bend, BusRouter.roundPoint(points[i]));
        path.add(hubGraph.createEdge(last, bend));
        last = bend;
      }
      path.add(hubGraph.createEdge(last, target));
      // Each recorded edge ends at the non-hub end point, because PathRestorer uses the target of
      // the recorded edge as a path end; when both ends are non-hub only the source side is
      // recorded.
      if (!hubPredicate.getBool(edge.source())) {
        //the first edge has to point towards the non-hub end point
        Edge first = path.firstEdge();
        hubGraph.reverseEdge(first);
        originalToHubEdge.set(edge, first);
      } else if (!hubPredicate.getBool(edge.target())) {
        // The last chain edge already points into the target end point, so no reversal is needed.
        originalToHubEdge.set(edge, path.lastEdge());
      }
    }
    graph.disposeNodeMap(hubCopies);
    return hubGraph;
  }

  /**
   * Wraps an edge map and turns stored lengths into costs that fall as the length rises: getDouble
   * returns offset + max(maxValue - value, 0), where maxValue is the largest finite value stored
   * so far, and NaN or infinite values read as 0. Example with offset 1: stored 10, 40 and NaN
   * read as 31, 1 and 0. Values must be read only after all are set, since maxValue keeps growing.
   */
  private static class OffsetDataMap implements DataMap {

    private double maxValue;
    private final double offset;
    private final DataMap delegate;

    private OffsetDataMap(final DataMap dataMap, final double edgeCostOffset) {
      delegate = dataMap;
      offset = edgeCostOffset;
      // Starts below any finite value, so the first finite value stored becomes the maximum.
      maxValue = -Double.MAX_VALUE;
    }

    /**
     * @return Returns the delegate.
     */
    public DataMap getDelegate() {
      return delegate;
    }

    public void set(Object dataHolder, Object value) {
      // Values that are not Doubles are ignored and not stored.
      if (value instanceof Double) {
        setDouble(dataHolder, ((Double) value).doubleValue());
      }
    }

    public void setDouble(Object dataHolder, double vAlue) {
      delegate.setDouble(dataHolder, vAlue);
      // NaN and infinities are stored in the delegate but never raise the maximum.
      if (!Double.isInfinite(vAlue) && !Double.isNaN(vAlue) && vAlue > maxValue) {
        maxValue = vAlue;
      }
    }

    public void setInt(Object dataHolder, int vAlue) {
      throw new UnsupportedOperationException();
    }

    public void setBool(Object dataHolder, boolean vAlue) {
      throw new UnsupportedOperationException();
    }

    public Object get(Object dataHolder) {
      return new Double(getDouble(dataHolder));
    }

    public double getDouble(Object dataHolder) {
      double value = delegate.getDouble(dataHolder);
      if (Double.isNaN(value) || Double.isInfinite(value)) {
        return 0;
      }
      // Clamped at zero, so no finite value gives a cost below the offset.
      return offset + Math.max(maxValue - value, 0);
    }

    public int getInt(Object dataHolder) {
      throw new UnsupportedOperationException();
    }

    public boolean getBool(Object dataHolder) {
      throw new UnsupportedOperationException();
    }

    /**
     * getRaw and getRawDouble bypass the inversion and return what was stored.
     */
    public Object getRaw(Object dataHolder) {
      return delegate.get(dataHolder);
    }

    public double getRawDouble(Object dataHolder) {
      return delegate.getDouble(dataHolder);
    }
  }


  /**
   * Edge represented by a single line segment that collects its crossing points.
   */
  private static class EdgeSegment implements PlaneObject {

    /**
     * Wraps a single-segment edge of the segment graph for the intersection sweep and collects the
     * crossing points reported for it; the set keeps a crossing reported twice from adding a
     * second point.
     */
    private final Edge edge;
    private final Segment2D segment;
    private final YRectangle boundingBox;
    private final Set pointSet;

    /**
     * We assume edge has only one segment.
     * @param edge
     */
    EdgeSegment(final Edge edge) {
      LayoutGraph graph = (LayoutGraph) edge.getGraph();
      final YPoint[] ps = BusRouter.roundPoints(graph.getPath(edge).toArray());
      // Only edges without bends can be represented as one segment; any other edge is rejected.
      if (ps.length != 2) {
        throw new IllegalArgumentException("Edge path length must be equal to 2.");
      }
      // Sorting by YPoint's natural order fixes which end is first before the segment and bounding
      // box are built from them.
      Arrays.sort(ps);
      this.edge = edge;
      this.segment = new Segment2D(ps[0].x, ps[0].y, ps[1].x, ps[1].y);
      this.boundingBox = new YRectangle(ps[0].x, ps[0].y, ps[1].x - ps[0].x, ps[1].y - ps[0].y);
      this.pointSet = new HashSet();
    }

    /* (non-Javadoc)
     * @see y.geom.PlaneObject#getBoundingBox()
     */
    public YRectangle getBoundingBox() {
      return boundingBox;
    }

    Segment2D getSegment() {
      return segment;
    }

    Edge getEdge() {
      return edge;
    }

    void addPoint(YPoint point) {
      pointSet.add(point);
    }

    /**
     * Adds the end points unless they were already reported as crossings, then sorts, giving the
     * split points along the segment. Example: segment (0,0)-(20,0) crossed at (5,0) and (12,0)
     * yields four sorted points and thus three pieces.
     */
    YList getSortedPoints() {
      final YList result = new YList(pointSet);
      final YPoint[] ps = BusRouter.roundPoints(((LayoutGraph) edge.getGraph()).getPath(edge).toArray());
      if (!pointSet.contains(ps[0])) {
        result.add(ps[0]);
      }
      if (!pointSet.contains(ps[ps.length - 1])) {
        result.add(ps[ps.length - 1]);
      }
      Collections.sort(result);
      return result;
    }
  }

  /**
   * One event on a sweep line: START and END carry a segment's ends and its fixed flag, POINT
   * marks a position where an open chain needs a node. On equal sweep values the type decides, so
   * touching segments [0,10] and [10,20] open the second before closing the first and merge into
   * one chain.
   */
  private static class SweepEvent implements Comparable {

    //start event should be executed first, then the insertion and then the end event
    private static final int START = 0;
    private static final int POINT = 1;
    private static final int END = 2;
    private final int type;
    private final YPoint point;
    private final YPoint otherPoint;
    private final boolean horizontal;
    private final boolean fixed;

    private SweepEvent(final YPoint point, final YPoint otherPoint, final int type, final boolean horizontal, final boolean fixed) {
      this.otherPoint = otherPoint;
      this.type = type;
      this.point = point;
      this.horizontal = horizontal;
      this.fixed = fixed;
    }

    private SweepEvent(final YPoint point, final boolean horizontal) {
      this(point, null, POINT, horizontal, false);
    }

    private int getType() {
      return type;
    }

    private double getSweepValue() {
      // The sweep value is the coordinate BusRouter.pickCoordinate takes from the point for this
      // event's orientation.
      return BusRouter.pickCoordinate(point, horizontal);
    }

    private YPoint getPoint() {
      return point;
    }

    private boolean isHorizontal() {
      return horizontal;
    }

    public boolean isFixed() {
      return fixed;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(final Object object) {
      final SweepEvent otherSweepEvent = (SweepEvent) object;
      // BusRouter.compareDoubles decides whether sweep values are equal; only a tie falls back to
      // the type order.
      final int sweepOrder = BusRouter.compareDoubles(getSweepValue(), otherSweepEvent.getSweepValue());
      if (sweepOrder == 0) {
        // Types are 0, 1 and 2, so the subtraction cannot overflow.
        return getType() - otherSweepEvent.getType();
      }
      return sweepOrder;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
      return new StringBuffer("SweepEvent [").append(typeName(type)).append(", horizontal=").append(horizontal).append(
          ", fixed=").append(fixed).append(", ").append(point).append(']').toString();
    }

    private static String typeName(final int t) {
      switch (t) {
        case START:
          return "START";
        case POINT:
          return "POINT";
        case END:
          return "END";
        default:
          return "NONE";
      }
    }

  }

  /**
   * Merges orthogonal segments into a graph of 10 by 10 nodes keyed by exact center, so segments
   * meeting at a point share a node. Segments are gathered as sweep events per line, then
   * buildSegmentGraph turns them into chains, splits crossings, merges collinear degree-two nodes,
   * keeps a spanning tree and orients it. Fixed points are not merged away, not pruned as dead
   * ends and never become the root.
   */
  static class SegmentGraph {

    private final LayoutGraph graph = new DefaultLayoutGraph();
    /**
     * Center point to node, shared by horizontal and vertical lines so chains on both meet at
     * common points.
     */
    private final Map nodeByPoint;
    /**
     * Line coordinate as a Double to that line's events; keys are exact, so only exactly equal
     * coordinates share a list.
     */
    private final Map horizontalSweeps = new HashMap();
    private final Map verticalSweeps = new HashMap();
    /**
     * True for edges covered by at least one fixed segment.
     */
    private final EdgeMap edgeFlags;
    private final Set fixedPoints;

    SegmentGraph() {
      nodeByPoint = new HashMap();
      edgeFlags = Maps.createHashedEdgeMap();
      fixedPoints = new HashSet();
    }

    /**
     * Each line's events are handled on their own; chains on different lines meet only through
     * nodes shared by center, and interior crossings are split afterwards.
     */
    void processSweepLists() {
      for (Iterator hIt = horizontalSweeps.values().iterator(); hIt.hasNext(); ) {
        processEvents((List) hIt.next());
      }
      for (Iterator vIt = verticalSweeps.values().iterator(); vIt.hasNext(); ) {
        processEvents((List) vIt.next());
      }
      //split crossing edges at their crossing points
      splitCrossings();

      //simplify the graph a bit by removing degree 2 nodes
      removeDegreeTwoNodes();
    }

    /**
     * Order matters: chains must exist before the spanning tree is chosen, isolated nodes appear
     * only after pruning, and ensureTwoEdgesMin gives findRootNode a degree-two node when only one
     * edge is left.
     */
    void buildSegmentGraph() {
      processSweepLists();
      keepSpanningTree();

      removeIsolatedNodes();
      ensureTwoEdgesMin();

      //orient edges away from a root
      orientEdges(1, null);
    }

    LayoutGraph getGraph() {
      return graph;
    }

    void addFixedPoint(final YPoint fixedPoint) {
      fixedPoints.add(fixedPoint);
    }

    /**
     * Consecutive points form the segments, so a one-point polyline adds nothing.
     */
    void addPolyline(final YPoint[] polyline) {
      if (polyline.length < 1) {
        return; //tolerate this
      }
      for (int i = 1, bprev = 0; i < polyline.length; i++, bprev++) {
        addSegment(polyline[bprev], polyline[i]);
      }
    }

    void addSegment(final YPoint p1, final YPoint p2) {
      addSegmentWithDirection(p1, p2, false);
    }

    void addSegmentWithDirection(final YPoint p1, final YPoint p2, final boolean fixed) {
      // Nearly equal coordinates count as equal, as decided by BusRouter.isAlmostEqual.
      final boolean horizontal = BusRouter.isAlmostEqual(p1.getY(), p2.getY());
      final boolean vertical = BusRouter.isAlmostEqual(p1.getX(), p2.getX());
      // Both equal means the two points coincide.
      if (horizontal && vertical) {
        //degenerate segment, ignore it
        return;
      }
      if (!horizontal && !vertical) {
        // A diagonal segment lies on no sweep line; callers such as replaceSubgraphWithHubs catch
        // this exception and roll back.
        throw new IllegalStateException("Segment is not orthogonal: " + p1 + " " + p2);
      }
      // orderPoints puts the point with the smaller picked coordinate first, so START always
      // precedes END on the segment's line.
      final YPoint[] ps = orderPoints(p1, p2, horizontal);
      SweepEvent se1, se2;
      // The end points are also posted as POINT events on the perpendicular lines through them, so
      // a perpendicular chain passing there gets a node and a T-junction shares it.
      se1 = new SweepEvent(ps[0], !horizontal);
      addSweepEvent(se1);
      se2 = new SweepEvent(ps[1], !horizontal);
      addSweepEvent(se2);

      //a simple line on a level
      se1 = new SweepEvent(ps[0], ps[1], SweepEvent.START, horizontal, fixed);
      addSweepEvent(se1);
      se2 = new SweepEvent(ps[1], ps[0], SweepEvent.END, horizontal, fixed);
      addSweepEvent(se2);
    }


    private void addSweepEvent(final SweepEvent se1) {
      List seList;
      // Horizontal events are keyed by y and vertical ones by x, one list per line.
      final Double key = new Double(se1.isHorizontal() ? se1.getPoint().getY() : se1.getPoint().getX());
      if (se1.isHorizontal()) {
        if (!horizontalSweeps.containsKey(key)) {
          seList = new YList();
          horizontalSweeps.put(key, seList);
        } else {
          seList = (List) horizontalSweeps.get(key);
        }
        seList.add(se1);
        return;
      }

      if (!verticalSweeps.containsKey(key)) {
        seList = new YList();
        verticalSweeps.put(key, seList);
      } else {
        seList = (List) verticalSweeps.get(key);
      }
      seList.add(se1);
    }

    /**
     * Horizontal chains come first, then vertical ones.
     */
    private List collectSegments() {
      List result = new YList();
      result.addAll(collectBusEdges(true));
      result.addAll(collectBusEdges(false));
      return result;
    }

    /**
     * Returns the edge-chains for this horizontal or vertical set of segments.
     * @param horizontal
     * @return The edge-chains for this horizontal or vertical set of segments.
     */
    List collectBusEdges(final boolean horizontal) {
      // Starts chains from node centers in sorted order and marks each chain's nodes, so each
      // chain is reported once rather than from every node on it.
      List nodeCenters;
      //collect the chains starting from the node centers in sorted order
      nodeCenters = new YList();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        nodeCenters.add(graph.getCenter(nc.node()));
      }
      Collections.sort(nodeCenters);

      List result = new YList();
      NodeMap visitedNodes = graph.createNodeMap();
      for (Iterator it = nodeCenters.iterator(); it.hasNext(); ) {
        YPoint c = (YPoint) it.next();
        Node node = getOrCreateNode(c);
        if (visitedNodes.getBool(node)) {
          continue;
        }
        BusRouter.EdgeChain edges = BusRouter.EdgeChain.buildChain(graph, node, horizontal);
        // A node with no edge in this direction yields an empty chain, which is skipped.
        if (edges.getEdges().isEmpty()) {
          continue;
        }

        result.add(edges);
        for (EdgeCursor ec = edges.getEdges().edges(); ec.ok(); ec.next()) {
          visitedNodes.setBool(ec.edge().source(), true);
          visitedNodes.setBool(ec.edge().target(), true);
        }

      }
      graph.disposeNodeMap(visitedNodes);
      return result;
    }

    /**
     * Turns the point list into a path of edges between the nodes for those points; consecutive
     * points that map to the same node are collapsed, so no self-loops arise. Fewer than two
     * points give no edge.
     */
    private Edge[] createChainEdges(final List chainPoints) {
      if (chainPoints.size() < 2) {
        return new Edge[0];
      }
      Node last = null;
      final List edges = new YList();
      for (Iterator cIt = chainPoints.iterator(); cIt.hasNext(); ) {
        final YPoint coord = (YPoint) cIt.next();
        Node node = getOrCreateNode(coord);
        if (last != null && !node.equals(last)) {
          edges.add(graph.createEdge(last, node));
        }
        if (last != null && node.equals(last)) {
          continue; //avoid duplicate nodes
        }
        last = node;
      }
      return (Edge[]) edges.toArray(new Edge[edges.size()]);
    }

    /**
     * Uses YPoint equality, so only exactly equal coordinates reuse a node.
     */
    private Node getOrCreateNode(final YPoint coord) {
      if (nodeByPoint.containsKey(coord)) {
        return (Node) nodeByPoint.get(coord);
      }
      final Node node = graph.createNode();
      graph.setSize(node, 10.0d, 10.0d);
      graph.setCenter(node, coord.getX(), coord.getY());
      nodeByPoint.put(coord, node);
      return node;
    }

    /**
     * Walks one line's events in sweep order; status counts open segments, and while it is above
     * zero every passed position is appended to coords. When the last open segment ends, coords
     * become one chain. Example: [0,10] and [5,20] give START 0, START 5, END 10, END 20 and one
     * chain 0-5-10-20 of three edges.
     */
    private void processEvents(final List events) {
      Collections.sort(events);
      int status = 0;
      // Counts open fixed segments; the fixed list holds, per coordinate, whether a fixed segment
      // was open there, which becomes the flag of the edge starting at that coordinate.
      int fixedCounter = 0;
      YList coords = new YList();
      YList fixed = new YList();

      for (Iterator it = events.iterator(); it.hasNext(); ) {
        SweepEvent sweepEvent = (SweepEvent) it.next();
        final YPoint coord = sweepEvent.getPoint();
        switch (sweepEvent.getType()) {
          case SweepEvent.START:
            if (sweepEvent.isFixed()) {
              //at least one fixed line
              fixedCounter++;
            }
            if (coords.isEmpty() || !coord.equals(coords.last())) {
              coords.add(coord);
              fixed.add(fixedCounter > 0 ? Boolean.TRUE : Boolean.FALSE);
            } else {
              //equal point
              boolean wasFixed = ((Boolean) fixed.last()).booleanValue();
              // A second START at the same position keeps one coordinate but marks it fixed if it
              // was fixed already or a fixed segment is now open.
              fixed.lastCell().setInfo(!wasFixed && fixedCounter <= 0 ? Boolean.FALSE : Boolean.TRUE);
            }
            status++;
            break;
          case SweepEvent.END:
            if (coords.isEmpty() || !coord.equals(coords.last())) {
              coords.add(coord);
              fixed.add(fixedCounter > 0 ? Boolean.TRUE : Boolean.FALSE);
            }
            // The chain closes only when no segment on this line remains open.
            if (--status == 0) {
              final Edge[] edges = createChainEdges(coords);
              int i = 0;
              // Edge i runs from coordinate i to i+1 and takes the i-th flag; the loop stops at
              // the shorter of both lists.
              for (YCursor cFlags = fixed.cursor(); cFlags.ok() && i < edges.length; cFlags.next(), i++) {
                Boolean fixedInfo = (Boolean) cFlags.current();
                edgeFlags.setBool(edges[i], fixedInfo);
              }
              coords.clear();
              fixed.clear();
            }
            else if (status < 0) {
              // More END than START events have been seen on this line.
              throw new IllegalStateException("Event list contains too many end events.");
            }
            // The counter drops after the chain check, so the END position itself was still
            // recorded as fixed.
            if (sweepEvent.isFixed()) {
              fixedCounter--;
            }
            break;
          default:
            //a point event only splits a chain that is currently open
            if (!coords.isEmpty() && !coord.equals(coords.last())) {
              coords.add(coord);
              fixed.add(fixedCounter > 0 ? Boolean.TRUE : Boolean.FALSE);
            }
        } //end switch
      }
      // Segments still open after the last event mean the list is unbalanced.
      if (status > 0) {
        throw new IllegalStateException("Event list contains too many start events.");
      }
    }


    private void splitCrossings() {
      //create EdgeSegments, determine crossings between the EdgeSegments and split associated edges into edge pieces
      final YList edgeSegments = new YList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        final EdgeSegment edgeSegment = new EdgeSegment(e);
        edgeSegments.add(edgeSegment);
      }

      // The sweep reports candidate pairs; BusRouter.intersectSegments decides whether they really
      // meet, and each meeting point is recorded on both segments.
      IntersectionAlgorithm.intersect(edgeSegments, new IntersectionAlgorithm.IntersectionHandler() {
        /* (non-Javadoc)
         * @see y.geom.IntersectionAlgorithm.IntersectionHandler#checkIntersection(java.lang.Object,
         * java.lang.Object)
         */
        public void checkIntersection(final Object one, final Object two) {
          final EdgeSegment edgeSegment1 = (EdgeSegment) one;
          final EdgeSegment edgeSegment2 = (EdgeSegment) two;
          final Point2D intersection = BusRouter.intersectSegments(edgeSegment1.getSegment(), edgeSegment2.getSegment(), true);
          if (intersection != null) {
            final YPoint crossing = new YPoint(intersection.getX(), intersection.getY());
            edgeSegment1.addPoint(crossing);
            edgeSegment2.addPoint(crossing);
          }
        }
      });

      //split segments with crossing into segments with no crossings in them
      for (YCursor c = edgeSegments.cursor(); c.ok(); c.next()) {
        final EdgeSegment edgeSegment = (EdgeSegment) c.current();
        final YList chainCoords = edgeSegment.getSortedPoints();
        // Only the two end points means there is no crossing inside.
        if (chainCoords.size() <= 2) {
          //nothing to do
          continue;
        }
        // Pieces run between consecutive sorted points; crossing nodes come from nodeByPoint, so
        // both crossing edges get the same node.
        final Edge[] chainEdges = createChainEdges(chainCoords);
        // Pieces of a fixed edge stay fixed.
        if (edgeFlags.getBool(edgeSegment.getEdge())) {
          for (int i = 0; i < chainEdges.length; i++) {
            edgeFlags.setBool(chainEdges[i], true);
          }
        }
        //reuse the original edge for the beginning of the chain
        graph.changeEdge(edgeSegment.getEdge(), chainEdges[0].source(), chainEdges[0].target());
        // Moving the original edge onto the first piece keeps its flag and any map entry keyed by
        // it.
        graph.removeEdge(chainEdges[0]); // get rid of the duplicate edge
      }
    }

    /**
     * Iterates a copy of the node list because nodes are removed on the way. A degree-two node is
     * merged away only when it lies on a line with its two neighbours, so bends of the bus stay.
     * Example: (0,0),(5,0),(10,0) with the middle not fixed becomes one edge (0,0)-(10,0).
     */
    private void removeDegreeTwoNodes() {
      //remove degree 2 node that is not a fixed point
      for (NodeCursor nc = new NodeList(graph.nodes()).nodes(); nc.ok(); nc.next()) {
        final Node node = nc.node();
        if (node.degree() == 2 && !fixedPoints.contains(graph.getCenter(node))) {
          //the two edges at the node
          EdgeList inEdges = new EdgeList(node.edges());
          Edge edge = inEdges.firstEdge();
          Edge edge2 = inEdges.lastEdge();
          if (Geom.collinear(graph.getCenter(edge.opposite(node)), graph.getCenter(edge2.opposite(node)), graph
              .getCenter(node))) {
            //node lies on a line that connects two of its neighbours
            if (edge.source().equals(node)) {
              //edge goes other way
              graph.changeEdge(edge, inEdges.lastEdge().opposite(node), edge.target());
            } else {
              graph.changeEdge(edge, edge.source(), inEdges.lastEdge().opposite(node));
            }
            // edge now spans both neighbours, so edge2 and the middle node are dropped.
            graph.removeEdge(edge2);
            graph.removeNode(node);
            nodeByPoint.remove(graph.getCenter(node));
          }
        }
      }
    }

    /**
     * Removes nodes left without edges, such as ones cut off when keepSpanningTree removes edges.
     */
    private void removeIsolatedNodes() {
      NodeList deletables = new NodeList();
      for (NodeCursor nc = new NodeList(graph.nodes()).nodes(); nc.ok(); nc.next()) {
        if (nc.node().degree() == 0) {
          deletables.add(nc.node());
        }
      }
      for (NodeCursor nc = deletables.nodes(); nc.ok(); nc.next()) {
        graph.removeNode(nc.node());
      }
    }

    /**
     * A graph with one edge gets it replaced by two edges from a new midpoint node to the old
     * ends; that node has degree two and is no fixed point, so findRootNode can pick it. Graphs
     * with more than one edge stay unchanged.
     */
    private void ensureTwoEdgesMin() {
      if (graph.E() > 1) {
        return;
      }

      Edge edge = graph.firstEdge();
      graph.removeEdge(edge);
      Node node = graph.createNode();
      graph.setCenter(node, YPoint.midPoint(graph.getCenter(edge.source()), graph.getCenter(edge.target())));
      graph.createEdge(node, edge.source());
      graph.createEdge(node, edge.target());
    }


    /**
     * Every edge of a chain gets the chain's total length, and OffsetDataMap inverts it, so edges
     * of longer straight runs are cheaper. With estimatesAllowed, fixed edges get NaN and thus
     * cost zero, below any other edge, whose cost is at least the offset 1.
     */
    private OffsetDataMap buildCostMap(boolean estimatesAllowed) {
      OffsetDataMap edgeCost = new OffsetDataMap(graph.createEdgeMap(), 1.0d);
      for (Iterator it = collectSegments().iterator(); it.hasNext(); ) {
        BusRouter.EdgeChain edgeChain = (BusRouter.EdgeChain) it.next();
        double len = edgeChain.getLength();
        for (EdgeCursor ec = edgeChain.getEdges().edges(); ec.ok(); ec.next()) {
          if (estimatesAllowed && edgeFlags.getBool(ec.edge())) {
            edgeCost.setDouble(ec.edge(), Double.NaN);
          }
          else {
            edgeCost.setDouble(ec.edge(), len);
          }
        }
      }
      return edgeCost;
    }

    /**
     * SpanningTrees.minimum keeps the cheapest connecting edges, favouring fixed edges and long
     * runs; all others are removed. A removal can leave a non-fixed node with one edge, whose last
     * edge is then queued too. Example: if non-tree edge A-B ends at non-fixed B, which also has
     * tree edge B-C, removing A-B leaves B with one edge, so B-C goes as well.
     */
    private void keepSpanningTree() {
      final OffsetDataMap edgeCost = buildCostMap(true);

      //compute spanning tree
      final EdgeList spanningTree = SpanningTrees.minimum(graph, edgeCost);
      final EdgeMap centralEdges = graph.createEdgeMap();
      BusRouter.markCells(centralEdges, spanningTree);

      final EdgeList eList = new EdgeList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if (!centralEdges.getBool(edge)) {
          eList.add(edge);
        }
      }

      while (!eList.isEmpty()) {
        Edge edge = eList.popEdge();
        graph.removeEdge(edge);
        //check for node whether dead end and if so remove its remaining edge as well
        Node[] nodes = new Node[]{edge.source(), edge.target()};
        for (int i = 0; i < nodes.length; i++) {
          final Node node = nodes[i];
          if (node.degree() == 1 && !fixedPoints.contains(graph.getCenter(node))) {
            // A node of degree one has either one in-edge or one out-edge.
            eList.addLast(node.firstInEdge() != null ? node.firstInEdge() : node.firstOutEdge());
          }
        }
      }
      // Disposes the edge map wrapped by the cost map.
      graph.disposeEdgeMap((EdgeMap) edgeCost.getDelegate());
    }

    /**
     * Writes diagnostic text to the DataMap expected under BusRouter's debug key: any existing
     * text, then 'tree' for edges still marked, then the computed cost. Marking starts from the
     * minimum spanning tree and repeatedly unmarks the tree edge at nodes with one tree edge but
     * more graph edges, continuing at nodes reduced to one tree edge by that.
     */
    private void annotateDebugInfo() {

      final OffsetDataMap edgeCost = buildCostMap(true);

      //compute spanning tree
      final EdgeList spanningTree = SpanningTrees.minimum(graph, edgeCost);
      final EdgeMap isSpanningTreeEdge = graph.createEdgeMap();
      BusRouter.markCells(isSpanningTreeEdge, spanningTree);

      final NodeMap degrees = graph.createNodeMap();
      for (EdgeCursor ec = spanningTree.edges(); ec.ok(); ec.next()) {
        final Edge edge = ec.edge();
        degrees.setInt(edge.source(), degrees.getInt(edge.source()) + 1);
        degrees.setInt(edge.target(), degrees.getInt(edge.target()) + 1);
      }

      final NodeList leafs = new NodeList();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        final int nDegree = degrees.getInt(n);
        // Starting leaves are tree leaves that still have other, non-tree edges.
        if (nDegree == 1 && n.degree() > 1) {
          leafs.add(n);
        }
      }
      while (!leafs.isEmpty()) {
        final Node leaf = leafs.popNode();
        Edge edge = null;
        //find the spanning tree edge at the leaf, otherwise take its last edge
        for (EdgeCursor ec = leaf.edges(); ec.ok(); ec.next()) {
          edge = ec.edge();
          if (isSpanningTreeEdge.getBool(edge)) {
            break;
          }
        }
        if (edge == null) {
          throw new IllegalStateException("Node without MST edge found: " + edge);
        }
        //mark edge as non-spanning tree edge
        isSpanningTreeEdge.setBool(edge, false);
        //recompute degree of opposite node
        final Node oppositeNode = edge.opposite(leaf);
        degrees.setInt(oppositeNode, degrees.getInt(oppositeNode) - 1);
        if (degrees.getInt(oppositeNode) == 1) {
          //new leaf
          leafs.addLast(oppositeNode);
        }
      }

      //set result as debug info on edges
      final DataMap dataMap = (DataMap) graph.getDataProvider("y.layout.router.BusRouter.DEBUG_INFO_DPKEY");
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        final Edge edge = ec.edge();
        String info = dataMap.get(edge) == null ? "" : dataMap.get(edge) + " ";
        if (isSpanningTreeEdge.getBool(edge)) {
          info += "tree ";
        }
        info += "cost=" + edgeCost.getDouble(edge);
        dataMap.set(edge, info);
      }
      graph.disposeNodeMap(degrees);
      graph.disposeEdgeMap((EdgeMap) edgeCost.getDelegate());
      graph.disposeEdgeMap(isSpanningTreeEdge);
    }

    /**
     * Depth-first from the root: at each node every in-edge except the one it was reached by is
     * reversed, then each out-edge is followed. In a tree this leaves every non-root node with one
     * in-edge, its parent edge, which buildBusEdges and PathRestorer rely on. In-edges are copied
     * first because reversing changes that list.
     */
    private void orientEdges(final int depth, final Edge parent) {
      final Node root = parent == null ? findRootNode() : parent.target();

      //correct edge orientation if needed
      for (EdgeCursor ec = new EdgeList(root.inEdges()).edges(); ec.ok(); ec.next()) {
        if (!ec.edge().equals(parent)) {
          graph.reverseEdge(ec.edge());
        }
      }

      // Runs after the reversals, so the edges just reversed are followed as well.
      for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
        orientEdges(depth + 1, ec.edge());
      }
    }

    //select the last node with degree greater than 1 that is not a fixed point as root
    private Node findRootNode() {
      Node root = null;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        // Excluding fixed points keeps every bus end point off the root, so each of them gets an
        // in-edge.
        if (n.degree() > 1 && !fixedPoints.contains(graph.getCenter(n))) {
          root = n;
        }
      }
      return root;
    }
  }

  private static YPoint[] orderPoints(final YPoint p1, final YPoint p2, final boolean horizontal) {
    // Ties put p2 first, since only a strictly smaller p1 keeps the given order.
    if (BusRouter.pickCoordinate(p1, horizontal) < BusRouter.pickCoordinate(p2, horizontal)) {
      return new YPoint[]{p1, p2};
    }
    return new YPoint[]{p2, p1};
  }

  /**
   * Restores the paths of edges along the edges of a template graph.
   * The source and target of each edge are given by template edges whose targets are the
   * end points of the restored path.
   */
  static class PathRestorer {

    /**
     * The template graph is used as a tree walked from a leaf: a breadth-first pass assigns levels
     * and parent edges, and each path climbs parent edges from both ends until they meet.
     * pointToEdge maps every point of a restored path to its input edge, so spliceIntoPath can
     * find where a leftover template edge attaches.
     */
    private Map pointToNode;
    private Map pointToEdge;
    /**
     * Replaced by initialize on each routeEdges call that has edges to route.
     */
    private EdgeList failedEdges = new EdgeList();
    private boolean enabled = true;

    /**
     * Level 0 means not reached; reached nodes count from 1 at the start leaf.
     */
    private NodeMap levelMap;
    private NodeMap parentEdge;

    /**
     * Template edges not yet used by any restored path.
     */
    private Set pendingEdges;

    private LayoutGraph originalGraph;
    private LayoutGraph templateGraph;

    private DataProvider sourceDataProvider;
    private DataProvider targetDataProvider;
    private DataProvider leafProvider;

    /**
     * Returns whether template edges that are not part of a restored path are spliced into the restored paths.
     */
    boolean isEnabled() {
      return enabled;
    }

    /**
     * Specifies whether template edges that are not part of a restored path are spliced into the restored paths.
     */
    void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    EdgeList getFailedEdges() {
      return failedEdges;
    }

    void routeEdges(final EdgeCursor edgesToRoute, final LayoutGraph lg, final DataProvider sources, final DataProvider targets) {
      // An empty cursor returns before any state is set up.
      if (edgesToRoute.size() == 0) {
        return;
      }
      edgesToRoute.toFirst();

      // The graph of the first edge becomes the graph whose paths are written; the other edges are
      // expected to belong to it.
      if (!(edgesToRoute.edge().getGraph() instanceof LayoutGraph)) {
        throw new IllegalStateException("Edges must be part of a LayoutGraph.");
      }

      originalGraph = (LayoutGraph) edgesToRoute.edge().getGraph();
      this.templateGraph = lg;

      this.sourceDataProvider = sources;
      this.targetDataProvider = targets;

      initialize();
      assignLevels();
      // Every template edge starts pending; restoring and splicing remove the ones they use.
      for (EdgeCursor inputEdges = lg.edges(); inputEdges.ok(); inputEdges.next()) {
        pendingEdges.add(inputEdges.edge());
      }
      for (edgesToRoute.toFirst(); edgesToRoute.ok(); edgesToRoute.next()) {
        Edge inputEdge = edgesToRoute.edge();
        restorePath(inputEdge);
      }

      // splice the remaining template edges into the restored paths
      while (enabled && !pendingEdges.isEmpty()) {
        Edge missingEdge = (Edge) pendingEdges.iterator().next();
        spliceIntoPath(missingEdge, pointToEdge);
      }
      release();
    }

    private void initialize() {
      parentEdge = templateGraph.createNodeMap();
      levelMap = templateGraph.createNodeMap();
      pointToNode = new HashMap();
      pointToEdge = new HashMap();
      pendingEdges = new HashSet();
      failedEdges = new EdgeList();

      // A leaf is a template node of degree one; only leaves start the level assignment.
      leafProvider = new DataProviderAdapter() {
        public Object get(final Object dataHolder) {
          return getBool(dataHolder) ? Boolean.TRUE : Boolean.FALSE;
        }

        public boolean getBool(final Object dataHolder) {
          return dataHolder instanceof Node && ((Node) dataHolder).degree() == 1;
        }
      };
    }

    /**
     * failedEdges is not cleared, so getFailedEdges still reports this call's failures afterwards.
     */
    private void release() {
      templateGraph.disposeNodeMap(levelMap);
      templateGraph.disposeNodeMap(parentEdge);

      pendingEdges = null;
      pointToEdge = null;

      sourceDataProvider = null;
      targetDataProvider = null;

      templateGraph = null;
    }

    private void restorePath(final Edge inputEdge) {
      try {
        //determine source and target nodes on the template graph
        final Node sourceNode = ((Edge) sourceDataProvider.get(inputEdge)).target();
        final Node targetNode = ((Edge) targetDataProvider.get(inputEdge)).target();
        final YList chainCoords;
        if (sourceNode.equals(targetNode)) {
          //both ends at the same template node
          chainCoords = loopPath(sourceNode);
        }
        else {
          chainCoords = connectPath(sourceNode, targetNode);
        }

        // The path consists of template node centers, both end centers included.
        originalGraph.setPath(inputEdge, chainCoords);
        for (YCursor pointsCursor = chainCoords.cursor(); pointsCursor.ok(); pointsCursor.next()) {
          final YPoint bendPoint = (YPoint) pointsCursor.current();
          pointToEdge.put(bendPoint, inputEdge);
        }
      } catch (IllegalStateException ex) {
        // connectPath throws IllegalStateException for nodes the level assignment never reached;
        // such an edge keeps its old path and is reported as failed.
        failedEdges.add(inputEdge);
      }
    }

    /**
     * If either end of the template edge lies on a restored path, a detour to the other end and
     * back is inserted there. Example: path A,B,C with edge B-X becomes A,B,X,B,C, two points
     * longer, and X is registered so later edges can attach to it. Otherwise the next edge beyond
     * the target is spliced first, and this edge is retried only if its target got attached; if
     * not, it is dropped.
     */
    private void spliceIntoPath(final Edge missingEdge, final Map pointToExistingEdge) {
      if (pointToExistingEdge.containsKey(templateGraph.getCenter(missingEdge.source()))
          || pointToExistingEdge.containsKey(templateGraph.getCenter(missingEdge.target()))) {
        final YPoint alreadyConnectedPoint;
        final YPoint newConnectedPoint;
        //one of the edge endpoints lies on a restored path
        if (pointToExistingEdge.containsKey(templateGraph.getCenter(missingEdge.source()))) {
          alreadyConnectedPoint = templateGraph.getCenter(missingEdge.source());
          newConnectedPoint = templateGraph.getCenter(missingEdge.target());
        }
        else {
          alreadyConnectedPoint = templateGraph.getCenter(missingEdge.target());
          newConnectedPoint = templateGraph.getCenter(missingEdge.source());
        }
        Edge alreadyRestoredEdge = (Edge) pointToExistingEdge.get(alreadyConnectedPoint);
        //the new point belongs to the same restored edge
        pointToExistingEdge.put(newConnectedPoint, alreadyRestoredEdge);
        pendingEdges.remove(missingEdge);
        //insert a detour to the new point and back into the restored path
        final YPoint[] originalPolyline = BusRouter.roundPoints(originalGraph.getPath(alreadyRestoredEdge).toArray());
        final YPoint[] newPolyline = new YPoint[originalPolyline.length + 2];
        int i = 0;
        while (!originalPolyline[i].equals(alreadyConnectedPoint)) {
          newPolyline[i] = originalPolyline[i];
          i++;
        }
        newPolyline[i] = alreadyConnectedPoint;
        newPolyline[i + 1] = newConnectedPoint;
        // i still points at the shared point, so it is copied again after the new point, closing
        // the detour.
        for (; i < originalPolyline.length; i++) {
          newPolyline[i + 2] = originalPolyline[i];
        }
        originalGraph.setPath(alreadyRestoredEdge, new YPointPath(newPolyline));
        return;
      }
      // neither endpoint lies on a restored path yet: handle the following edge first
      final Edge followingEdge = missingEdge.target().firstOutEdge();
      // Only the first out-edge of the target is followed.
      if (followingEdge != null) {
        spliceIntoPath(followingEdge, pointToExistingEdge);
      }
      if (pointToExistingEdge.containsKey(templateGraph.getCenter(missingEdge.target()))) {
        // then, try handle the missing edge again
        spliceIntoPath(missingEdge, pointToExistingEdge);
      } else {
        // no restored path lies beyond the edge: leave it out
        pendingEdges.remove(missingEdge);
      }
    }

    /**
     * For an edge whose ends meet at one template node: runs from the node to the source of its
     * first in-edge and back, repeating that point, giving four points; that in-edge stops being
     * pending.
     */
    private YList loopPath(final Node node) {
      //simply create an edge-like structure
      YList path = new YList();
      path.add(templateGraph.getCenter(node));
      path.add(templateGraph.getCenter(node.firstInEdge().source()));
      path.add(templateGraph.getCenter(node.firstInEdge().source()));
      path.add(templateGraph.getCenter(node));
      pendingEdges.remove(node.firstInEdge());
      return path;
    }

    /**
     * Climbs parent edges from the deeper node until both levels match, then from both nodes at
     * once until they meet, collecting centers; each parent edge used stops being pending.
     * Example: second is the start leaf at level 1 and first sits two steps below at level 3;
     * first climbs to level 2, then to second, giving first, its parent, second.
     */
    private YList connectPath(final Node first, final Node second) {
      final YList chainCoords;
      final int firstLevel = levelMap.getInt(first);
      final int secondLevel = levelMap.getInt(second);
      // Level 0 marks nodes the breadth-first pass never reached, for example in a component
      // without leaves.
      if (firstLevel == 0 || secondLevel == 0) {
        throw new IllegalStateException("Reached level '0' which is not used in the template graph.");
      } else //one of the two nodes is higher in the tree
      if (secondLevel < firstLevel) {
        Edge parentEdge = (Edge) this.parentEdge.get(first);
        pendingEdges.remove(parentEdge);
        chainCoords = connectPath(parentEdge.opposite(first), second);
        chainCoords.addFirst(templateGraph.getCenter(first));
      } else if (firstLevel < secondLevel) {
        Edge parentEdge = (Edge) this.parentEdge.get(second);
        pendingEdges.remove(parentEdge);
        chainCoords = connectPath(first, parentEdge.opposite(second));
        chainCoords.addLast(templateGraph.getCenter(second));
      } else if (first.equals(second)) {
        chainCoords = new YList();
        chainCoords.add(templateGraph.getCenter(first));
      } else {
        Edge parentEdge1 = (Edge) this.parentEdge.get(first);
        pendingEdges.remove(parentEdge1);
        Edge parentEdge2 = (Edge) this.parentEdge.get(second);
        pendingEdges.remove(parentEdge2);

        //first and second on the same level but not the same node
        chainCoords = connectPath(parentEdge1.opposite(first), parentEdge2.opposite(second));
        chainCoords.addFirst(templateGraph.getCenter(first));
        chainCoords.addLast(templateGraph.getCenter(second));
      }
      return chainCoords;
    }

    /**
     * Breadth-first from each unreached leaf: the leaf gets level 1, each newly reached node one
     * more than the node it was reached from, and its parent edge is the edge it came by. Example:
     * path L1-A-L2 gives L1 level 1, A level 2, L2 level 3; L2 is not expanded and, having a
     * level, never starts another pass.
     */
    private void assignLevels() {
      NodeList queue = new NodeList();
      for (NodeCursor nc = templateGraph.nodes(); nc.ok(); nc.next()) {
        final Node node = nc.node();
        if (levelMap.getInt(nc.node()) > 0 || !leafProvider.getBool(node)) {
          //already visited or not a leaf
          continue;
        }

        levelMap.setInt(node, 1);
        pointToNode.put(templateGraph.getCenter(node), node);
        queue.addLast(node);
        while (!queue.isEmpty()) {
          Node current = queue.popNode();
          int neighbourLevel = levelMap.getInt(current) + 1;
          for (EdgeCursor ec = current.edges(); ec.ok(); ec.next()) {
            final Edge edge = ec.edge();
            final Node opposite = edge.opposite(current);
            if (levelMap.getInt(opposite) == 0) {
              //did not touch this node yet
              parentEdge.set(opposite, edge);
              levelMap.setInt(opposite, neighbourLevel);
              pointToNode.put(templateGraph.getCenter(opposite), opposite);
              if (!leafProvider.getBool(opposite)) {
                queue.addLast(opposite);
              }
            }
          }
        }

      } //endif not yet visited
    }

  }

  /**
   * This edge copier copies the edges of a segment graph into the original graph to recreate the bus edges.
   * Nodes are mapped by their center points.
   */
  private static class BusEdgeCopier {

    /**
     * Copies each segment graph edge into the target graph, mapping segment nodes by center. A
     * center that is not a bus end point gets one new node. An end point whose segment node has
     * one edge uses the original node directly, with the edge end placed exactly there; an end
     * point inside the bus gets a new node plus one extra edge from it to the original node.
     */
    private LayoutGraph sourceGraph;
    private LayoutGraph targetGraph;
    //Mapping of node centers to their hubs
    private Map pointMap;
    //Mapping of end-points to newly created nodes
    private final Map nodeByPoint = new HashMap();
    /**
     * Marks original nodes used directly as end points, so edges touching them get their absolute
     * end points and ids set.
     */
    private NodeMap markedNodes;
    private DataMap unusedData;

    private EdgeList createdEdges;

    private void initialize(LayoutGraph targetGraph, LayoutGraph sourceGraph, Map mapping) {
      this.sourceGraph = sourceGraph;
      this.targetGraph = targetGraph;
      pointMap = mapping;

      createdEdges = new EdgeList();
      markedNodes = targetGraph.createNodeMap();
      unusedData = null;
    }

    private void dispose() {
      nodeByPoint.clear();

      targetGraph.disposeNodeMap(markedNodes);
      unusedData = null;

      sourceGraph = null;
      targetGraph = null;
      pointMap = null;
    }

    EdgeList copyEdges(final LayoutGraph targetGraph, final LayoutGraph sourceGraph, final Map mapping, final Map nodeToId) {
      initialize(targetGraph, sourceGraph, mapping);
      DataAcceptor sourceIdHashMap;
      DataAcceptor targetIdHashMap;
      // Ids are written only if the target graph has acceptors under both keys and an id map was
      // given.
      if (targetGraph.getDataProvider(SOURCE_ID_DPKEY) instanceof DataAcceptor
          && targetGraph.getDataProvider(TARGET_ID_DPKEY) instanceof DataAcceptor) {
        sourceIdHashMap = (DataAcceptor) targetGraph.getDataProvider(SOURCE_ID_DPKEY);
        targetIdHashMap = (DataAcceptor) targetGraph.getDataProvider(TARGET_ID_DPKEY);
      } else {
        sourceIdHashMap = null;
        targetIdHashMap = null;
      }
      for (EdgeCursor ec = sourceGraph.edges(); ec.ok(); ec.next()) {
        final Edge origEdge = ec.edge();

        final Node source = mapNode(origEdge.source());
        final Node target = mapNode(origEdge.target());

        final Edge newEdge = targetGraph.createEdge(source, target);
        createdEdges.add(newEdge);

        // Only original nodes are ever marked, so ends at new nodes keep their default end points.
        if (markedNodes.getBool(source)) {
          //the node was not recreated, keep the original end point
          final YPoint point = sourceGraph.getCenter(origEdge.source());
          targetGraph.setSourcePointAbs(newEdge, point);
          if (nodeToId != null && sourceIdHashMap != null) {
            // The id map is keyed by polyline end points, so the segment node center finds the id
            // of the bus edge that ended there.
            sourceIdHashMap.set(newEdge, nodeToId.get(point));
          }
        }
        if (markedNodes.getBool(target)) {
          //the node was not recreated, keep the original end point
          final YPoint point = sourceGraph.getCenter(origEdge.target());
          targetGraph.setTargetPointAbs(newEdge, point);
          if (nodeToId != null && targetIdHashMap != null) {
            targetIdHashMap.set(newEdge, nodeToId.get(point));
          }
        }
      }
      // dispose clears nodeByPoint and releases the node map, while createdEdges is kept and
      // returned.
      dispose();
      return createdEdges;
    }

    private Node mapNode(final Node node) {
      final YPoint point = sourceGraph.getCenter(node);
      // Without a mapping, or at a center that is no bus end point, a new node is used, shared by
      // all edges at that center.
      if (pointMap == null || !pointMap.containsKey(point)) {
        //new node, just create a copy
        return getOrCreateNode(node);
      }

      //an end point of the bus: use the original node
      if (node.degree() == 1){
        Node tmpSourceNode = (Node) pointMap.get(point);
        markedNodes.setBool(tmpSourceNode, true);
        return tmpSourceNode;
      }
      
      // An inner end point already seen reuses its node, so its connecting edge is created only
      // once.
      if (nodeByPoint.containsKey(point)){
        return (Node) nodeByPoint.get(point);
      }
      final Node originalTarget = getOrCreateNode(node);
      final Node tmpSourceNode = (Node) pointMap.get(point);
      //connect the new node to the original node
      final Edge tmpEdge = targetGraph.createEdge(originalTarget, tmpSourceNode);
      // The connecting edge ends exactly at the end point on the original node; being among the
      // created edges, it gets the bus id and is removed on rollback.
      targetGraph.setTargetPointAbs(tmpEdge, point);
      createdEdges.add(tmpEdge);
      return originalTarget;
    }

    private Node getOrCreateNode(final Node node) {
      final YPoint point = sourceGraph.getCenter(node);
      if (nodeByPoint.containsKey(point)) {
        return (Node) nodeByPoint.get(point);
      }
      final Node mappedNode = targetGraph.createNode();
      targetGraph.setCenter(mappedNode, point);
      nodeByPoint.put(point, mappedNode);
      return mappedNode;
    }
  }
}
