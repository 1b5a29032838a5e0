/*
 * Assigns each node of a layout graph an integer layer so that edges point downward and layers
 * stay near a preferred width. It does so by hiding group nodes, reversing edges that close cycles
 * (and appending them to the caller's list), and adding a temporary proxy source above all nodes
 * without in-edges. It then gives every node its own starting layer and pulls nodes upward toward
 * their predecessors while the target layer has room. Two strategies share this scheme: a
 * distribution pass that also pushes nodes down and then compacts gaps, and an iterative pass that
 * builds a spanning tree and repeats while the layer count drops. The layer NodeMap passed in is
 * changed in place throughout, and the proxy is removed and every layer shifted up by one before a
 * result is returned.
 */
package y.layout.hierarchic;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import y.algo.GraphConnectivity;
import y.algo.NodeOrders;
import y.algo.SpanningTrees;
import y.algo.Transitivity;
import y.algo.Trees;
import y.base.DataAcceptor;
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
import y.layout.LayoutGraph;
import y.layout.PortConstraintKeys;
import y.layout.hierarchic.incremental.GroupingSupport;
import y.layout.hierarchic.incremental.Layers;
import y.layout.hierarchic.incremental.LayoutDataProvider;
import y.layout.hierarchic.incremental.OldLayererWrapper;
import y.util.Comparators;
import y.util.GraphHider;
import y.util.Maps;

/**
 * Implements both the classic and the incremental layerer contracts; the incremental one is served
 * by wrapping this instance in assignLayers.
 */
public class LeanLayersLayerer implements Layerer, y.layout.hierarchic.incremental.Layerer
{
  /**
   * Chooses in assignNodeLayer between assignLayersWithDistribution (true) and
   * assignLayersIteratively (false).
   */
  private boolean useEnhancedDistribution = true;

  /**
   * Occupancy bound for a layer: a move stops at a layer whose count exceeds it, and at a count
   * exactly equal to it only when the node is mergeable.
   */
  int preferredLayerWidth = 5;
  /**
   * Read only by the distribution path, where it skips cycle breaking and takes the initial
   * layering from the sketch coordinates; the iterative path ignores it.
   */
  boolean startFromSketch;

  public boolean isUseEnhancedDistribution() {
    return useEnhancedDistribution;
  }

  public void setUseEnhancedDistribution(final boolean useEnhancedDistribution)
  {
    this.useEnhancedDistribution = useEnhancedDistribution;
  }

  public int getPreferredLayerWidth() {
    return preferredLayerWidth;
  }

  public void setPreferredLayerWidth(final int preferredLayerWidth) {
    this.preferredLayerWidth = preferredLayerWidth;
  }

  /**
   * Returns the number of layers after gaps are removed; nodeMap receives a layer for every node
   * that is visible while the method runs, and reversed edges are appended to selfLoops.
   */
  private int assignLayersWithDistribution(LayoutGraph hidingGraph, NodeMap nodeMap, EdgeList selfLoops) {
    // hide group nodes, this way they don't influence the outcome
    GraphHider gh = new GraphHider(hidingGraph);
    // The grouping support object is read from the graph-level data provider registered under this
    // key and is used only to decide which nodes to hide.
    GroupingSupport groupingSupport = (GroupingSupport) hidingGraph.getDataProvider("groupingSupport").get(hidingGraph);
    for(NodeCursor groupNodeCursor = hidingGraph.nodes(); groupNodeCursor.ok(); groupNodeCursor.next()) {
      Node groupNode = groupNodeCursor.node();
      if(groupingSupport.isGroupNode(groupNode)) {
        gh.hide(groupNode);
      }
    }

    // break the cycles unless the sketch is taken: reverse the edges that point backward in a depth-first order
    if(!startFromSketch) {
      NodeMap dfsOrder = Maps.createIndexNodeMap(new int[hidingGraph.N()]);
      // Nodes are numbered in topological order; edges that point to an earlier number close a
      // cycle and are reversed in the next step.
      NodeOrders.toNodeMap(NodeOrders.topological(hidingGraph), dfsOrder);
      selfLoops.addAll(EdgeReverser.reverseUpwardEdges(hidingGraph, dfsOrder));
    }

    // provide a virtual source node that is connected to all nodes without in-edges
    Node proxySource = hidingGraph.createNode();
    for(NodeCursor nc = hidingGraph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if(node != proxySource && node.inDegree() == 0) {
        hidingGraph.createEdge(proxySource, node);
      }
    }

    // determine initial layering
    int layerCount = 0;
    if(startFromSketch) {
      AsIsLayerer proxySourceAssigner = new AsIsLayerer();
      // Placing the proxy at the smallest possible y coordinate puts it above every other node for
      // the sketch-based layering.
      hidingGraph.setLocation(proxySource, 0.0, -Double.MAX_VALUE);
      layerCount = proxySourceAssigner.assignNodeLayer(hidingGraph, nodeMap, selfLoops);
    } else {
      // assignTopologicalOrder gives every node, the proxy included, a distinct value from 0 to
      // N-1, so N+1 safely bounds the per-layer arrays below.
      assignTopologicalOrder(hidingGraph, nodeMap, proxySource);
      layerCount = hidingGraph.N() + 1;
    }

    // determine maximum layer of successors for a node
    NodeMap maxTargetLayerMap = Maps.createIndexNodeMap(new int[hidingGraph.N()]);
    for(NodeCursor nc = hidingGraph.nodes(); nc.ok(); nc.next()) {
      propagateMaxTargetLayer(maxTargetLayerMap, nc.node(), nodeMap);
    }

    // determine nr of reachable nodes for a node
    NodeMap reachableNodeMap = Maps.createIndexNodeMap(new int[hidingGraph.N()]);
    for(NodeCursor nc = hidingGraph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      // Counts all nodes reachable along out-edges at any distance; it serves only as a
      // tie-breaker within a layer.
      reachableNodeMap.setInt(node,
          GraphConnectivity.getSuccessors(hidingGraph, new NodeList(node), Integer.MAX_VALUE).size());
    }

    // sort nodes by initially assigned layer, then by number of reachable nodes
    Comparator comp = new Comparator() {
      public int compare(Object o1, Object o2) {
        // first by layer
        int delta = nodeMap.getInt(o1) - nodeMap.getInt(o2);
        if(delta == 0) {
          // then by reachable nodes
          delta = reachableNodeMap.getInt(o1) - reachableNodeMap.getInt(o2);
        }
        return delta;
      }
    };
    NodeList orderedNodes = new NodeList(hidingGraph.getNodeArray());
    orderedNodes.sort(comp);

    // try to shift nodes upward
    {
      DataProvider in_dp = hidingGraph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
      DataProvider out_dp = hidingGraph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);

      while (!orderedNodes.isEmpty()) {
        // popNode takes the head of the sorted list, so nodes are handled from the top layer down.
        Node n = orderedNodes.popNode();
        int currentLayer = nodeMap.getInt(n);
        // Occupancy is rebuilt for every node because earlier moves have changed the layers; this
        // costs O(N·(N+E)) overall.
        int[] nodeCountInLayer = new int[layerCount];
        for (NodeCursor it = hidingGraph.nodes(); it.ok(); it.next()) {
          nodeCountInLayer[nodeMap.getInt(it.node())]++;
        }

        // layers crossed by edges (except proxy edges and edges within the same group) are occupied as well
        for(EdgeCursor ec = hidingGraph.edges(); ec.ok(); ec.next()) {
          Edge enc_edge = ec.edge();
          // An edge counts on its own when either group provider is missing or its source and
          // target group IDs differ; an edge from layer 2 to layer 5 adds one to layers 3 and 4.
          if(enc_edge.source() != proxySource && (in_dp == null || out_dp == null || in_dp.get(enc_edge) != out_dp.get(enc_edge)
                                                                                    && (in_dp.get(enc_edge) == null || !in_dp.get(enc_edge).equals(out_dp.get(enc_edge))))) {
            int enclayer_min = Math.min(nodeMap.getInt(enc_edge.source()), nodeMap.getInt(enc_edge.target()))+1;
            int enclayer_max = Math.max(nodeMap.getInt(enc_edge.source()), nodeMap.getInt(enc_edge.target()))-1;
            for(int i = enclayer_min; i <= enclayer_max; ++i) {
              nodeCountInLayer[i]++;
            }
          }
        }

        // grouped node's spanning segments are also occupied...
        Map groupMandatoryRangeMap = new HashMap();
        // A bundle of edges with equal non-null group IDs adds one per layer over its whole range,
        // instead of one per edge.
        collectGroupLayerRanges(hidingGraph, nodeMap, groupMandatoryRangeMap);
        for (Map.Entry mandatoryRangeEntry : (Set<Map.Entry>) groupMandatoryRangeMap.entrySet()) {
          int[] layerRangeArray = (int[])mandatoryRangeEntry.getValue();
          for(int k = layerRangeArray[0]; k <= layerRangeArray[1]; ++k) {
            nodeCountInLayer[k]++;
          }
        }

        // compute how far up the node could be moved
        int bound = getPreferredLayerWidth();
        // The node must stay strictly below its lowest-placed predecessor, that is, the one with
        // the largest layer value; -1 applies only to a node without in-edges.
        int overCommitLayerLimit = -1;
        for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
          overCommitLayerLimit = Math.max(nodeMap.getInt(e.source()), overCommitLayerLimit);
        }

        // The walk goes up one layer at a time and stops at the first full layer, so it never
        // jumps over one. Example: bound 5, node at 6, predecessors at 2, counts 3 in layer 5 and
        // 6 in layer 4: the node moves to 5 and stops there.
        for (int i = currentLayer - 1; i > overCommitLayerLimit; --i) {
          if (nodeCountInLayer[i] >= bound && (nodeCountInLayer[i] > bound || isMergeableUpward(n, nodeMap, proxySource))) {
            break;
          }
          nodeMap.setInt(n, i);
        }
      }
    }

    // The second pass mirrors the first, pushing nodes down toward their successors under the same
    // width bound.
    assignLayersGreedily(hidingGraph, nodeMap, layerCount, proxySource);

    // remove proxy source node and move all nodes one layer up
    int maxLayerUsed = 0;
    // Every remaining node has a predecessor and stays below it, so the layer the proxy held
    // becomes empty and subtracting one removes it.
    hidingGraph.removeNode(proxySource);
    for(NodeCursor nc = hidingGraph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      nodeMap.setInt(node, nodeMap.getInt(node) - 1);
    }
    for(NodeCursor nc = hidingGraph.nodes(); nc.ok(); nc.next()) {
      maxLayerUsed = Math.max(maxLayerUsed, nodeMap.getInt(nc.node()));
    }
    // Compaction removes empty layers and returns the final layer count, which becomes the return
    // value.
    maxLayerUsed = normalizeLayerValues(hidingGraph, nodeMap, nodeMap);
    // Group nodes come back without a layer value from this method.
    gh.unhideAll();
    return maxLayerUsed;
  }


  /**
   * Stores the larger of the node's own layer and the layers of its direct successors.
   */
  private void propagateMaxTargetLayer(NodeMap targetsLayerMap, Node node, DataProvider layerProvider) {
    int highestTargetLayer = layerProvider.getInt(node);
    for(EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      highestTargetLayer = Math.max(highestTargetLayer, layerProvider.getInt(ec.edge().target()));
    }
    targetsLayerMap.setInt(node, highestTargetLayer);
  }


  /**
   * True when the node has exactly one in-edge and either hangs from the proxy or its parent has
   * at least two children at this layer or below. Example: parent P with children A at 3 and B at
   * 4; for A at 3, both count, giving 2 > 1, so true.
   */
  private boolean isMergeableUpward(Node n, NodeMap nodeMap, Node proxySource) {
    // check for only one in edge
    if(n.inDegree() != 1) {
      return false;
    }

    Node parent = n.firstInEdge().source();
    // ignore the proxy
    if(parent == proxySource) {
      return true;
    } else {

      // check how many nodes share the parent
      int childrenToThisLayerOrLower = 0;
      int thisLayer = nodeMap.getInt(n);
      for(Edge edge = parent.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        if(nodeMap.getInt(edge.target()) >= thisLayer) {
          childrenToThisLayerOrLower++;
        }
      }

      return childrenToThisLayerOrLower > 1;
    }
  }

  /**
   * Mirror of isMergeableUpward: exactly one out-edge, and either it leads to the proxy or its
   * child has at least two parents at this layer or above. Example: child C with parents A at 5
   * and B at 2; for A at 5, both count, so true.
   */
  private boolean isMergeableDownward(Node n, NodeMap nodeMap, Node proxySource) {
    // check for only one out edge
    if(n.outDegree() != 1) {
      return false;
    }

    Node child = n.firstOutEdge().target();
    // ignore the proxy
    if(child == proxySource) {
      return true;
    } else {

      // check how many nodes have the child as target
      int parentsFromThisLayerOrHigher = 0;
      int thisLayer = nodeMap.getInt(n);
      for(Edge edge = child.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
        if(nodeMap.getInt(edge.source()) <= thisLayer) {
          parentsFromThisLayerOrHigher++;
        }
      }

      return parentsFromThisLayerOrHigher > 1;
    }
  }


  /**
   * Takes effect only on the distribution path.
   */
  public void setStartFromSketch(boolean startFromSketch) {
    this.startFromSketch = startFromSketch;
  }

  // hides all edges that are not part of a minimum spanning tree; edges of larger
  // source port groups get lower weights
  private void hideNonTreeEdges(LayoutGraph g, GraphHider gh) {
    DataProvider groupIdDP = g.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);

    // make the graph connected / remember connecting edges
    EdgeList fakeEdges = GraphConnectivity.makeConnected(g);

    // count group members
    Map groupMemberMap = new HashMap();
    // Counts how many edges share each source port group ID.
    for(EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if(groupIdDP != null) {
        Object groupId = groupIdDP.get(e);
        if(groupId != null) {
          Integer memberCount = (Integer)groupMemberMap.get(groupId);
          if(memberCount != null) {
            groupMemberMap.put(groupId, new Integer(memberCount.intValue() + 1));
          } else {
            groupMemberMap.put(groupId, new Integer(1));
          }
        }
      }
    }

    // compute edge weights
    EdgeMap weightMap = Maps.createHashedEdgeMap();
    // Each grouped edge gets weight 1/size of its group, so a group of 4 edges weighs 0.25 per
    // edge and is preferred by the minimum tree; edges without a group ID get no entry here.
    for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      if(groupIdDP != null) {
        for(EdgeCursor it = n.outEdges(); it.ok(); it.next()) {
          Edge e = it.edge();
          Object groupId = groupIdDP.get(e);
          if(groupId != null) {
            Integer memberCountI = (Integer)groupMemberMap.get(groupId);
            if(memberCountI != null) {
              weightMap.setDouble(e, 1.0/memberCountI.doubleValue());
            } else {
              weightMap.setDouble(e, 1.0);
            }
          }
        }
      }
    }

    // determine minimum spanning tree
    EdgeList tree = SpanningTrees.minimum(g, weightMap);

    // restore given graph
    while(!fakeEdges.isEmpty()) {
      g.removeEdge(fakeEdges.popEdge());
    }

    // drop removed connecting edges from the tree and hide all edges that are not in the tree
    for(EdgeCursor it = tree.edges(); it.ok(); it.next()) {
      // An edge removed above no longer belongs to a graph, which is how the connecting edges are
      // found in the tree list.
      if(it.edge().getGraph() == null) {
        tree.removeAt(it);
      }
    }
    // Every edge still in the graph that is not a tree edge gets hidden; the caller restores them
    // through the same hider.
    EdgeList toHide = new EdgeList(g.edges());
    toHide.removeAll(tree);

    gh.hide(toHide);
  }


  /**
   * For each group whose edges have equal non-null source and target IDs, records the layers
   * strictly between the endpoints, merged over all its edges. Example: edges 2→5 and 2→7 give
   * range [3,6]; a single edge 2→3 gives [3,2], which the caller's loop skips.
   */
  private void collectGroupLayerRanges( Graph g, DataProvider nodeMap, Map groupMandatoryRangeMap) {
    DataProvider srcGroupIdDP = g.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    DataProvider tgtGroupIdDP = g.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);

    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (srcGroupIdDP != null && tgtGroupIdDP != null && tgtGroupIdDP.get(e) != null &&
          tgtGroupIdDP.get(e).equals(srcGroupIdDP.get(e)))
      {
        Object groupId = tgtGroupIdDP.get(e);
        int[] groupLayerRange = (int[])groupMandatoryRangeMap.get(groupId);
        if (groupLayerRange == null) {
          // Starting at MAX and MIN makes the first edge's values replace both bounds.
          groupLayerRange = new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE };
          groupMandatoryRangeMap.put(groupId, groupLayerRange);
        }
        groupLayerRange[0] = Math.min(groupLayerRange[0], nodeMap.getInt(e.source()) + 1);
        groupLayerRange[0] = Math.min(groupLayerRange[0], nodeMap.getInt(e.target()) + 1);
        groupLayerRange[1] = Math.max(groupLayerRange[1], nodeMap.getInt(e.source()) - 1);
        groupLayerRange[1] = Math.max(groupLayerRange[1], nodeMap.getInt(e.target()) - 1);
      }
    }
  }


  /**
   * Starts at the root that Trees reports and counts along out-edges only, so only the currently
   * visible tree edges are followed.
   */
  private static void computeSubTreeSizes(Graph g, NodeMap nodeMap) {
    computeSubTreeSize(Trees.getRoot(g), nodeMap);
  }

  /**
   * Recursive post-order: a node's size is 1 plus its children's sizes, and a leaf gets 1;
   * recursion depth equals tree depth.
   */
  private static int computeSubTreeSize(Node n, NodeMap nodeMap) {
    int size = 1;
    for(Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      size += computeSubTreeSize(e.target(), nodeMap);
    }
    nodeMap.setInt(n, size);
    return size;
  }


  private static void countReachableNodes(Graph g, NodeMap nodeMap) {
    // temporary copy
    Graph tmp = new Graph();
    // mapping of original nodes to their copy
    NodeMap orgToCurrMap = g.createNodeMap();
    NodeMap orgToTmpMap = tmp.createNodeMap();
    for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node org_node = nc.node();
      Node tmp_node = tmp.createNode();
      orgToCurrMap.set(org_node, tmp_node);
      orgToTmpMap.set(org_node, tmp_node);
    }

    for(EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge org_edge = ec.edge();
      tmp.createEdge((Node)orgToCurrMap.get(org_edge.source()), (Node)orgToCurrMap.get(org_edge.target()));
    }

    // compute transitive closure
    // this will add another edge u->v for each node v being reachable from u
    Transitivity.transitiveClosure(tmp);

    // map to store the last node that marked a node
    NodeMap cycleMap = tmp.createNodeMap();
    for(NodeCursor nc = tmp.nodes(); nc.ok(); nc.next()) {
      cycleMap.setInt(nc.node(), -1);
    }

    for(NodeCursor nc = tmp.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      int node_number = node.index();

      int count = node.outDegree();

      // mark all successors
      for(Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        cycleMap.setInt(edge.target(), node.index());
      }

      for(Edge outEdge = node.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
        outEdge.target();
        for(Edge inEdge = node.firstInEdge(); inEdge != null; inEdge = inEdge.nextInEdge()) {
          Node pred = inEdge.source();
          // predecessor has not been marked by this node yet
          if(cycleMap.getInt(pred) != node_number) {
            cycleMap.setInt(pred, node_number);
            ++count;
          }
        }
      }

      nodeMap.setInt(orgToTmpMap.get(node), count);
    }
  }

  /**
   * Cost of choosing start next in the topological order. Nodes in checked are already ordered. It
   * adds the not-yet-counted descendants of start and its group siblings, then, for each visited
   * node, that node and its unknown ancestors, each counted at most once.
   */
  int countNodesReachableFrom(Graph g, Node start, boolean[] checked) {
    int count = 0;
    boolean[] visited = new boolean[g.N()];
    // The visited array is shared across siblings, so overlapping descendant sets are counted
    // once.
    for(NodeCursor nc = collectGroupSiblings(g, start, checked).nodes(); nc.ok(); nc.next()) {
      count += countDescendants(nc.node(), visited);
    }

    // Already ordered nodes are treated as visited, so their ancestors are also included in the
    // count below.
    for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node nodei = nc.node();
      if(checked[nodei.index()]) {
        visited[nodei.index()] = true;
      }
    }

    int n = g.N();
    boolean[] all = new boolean[n];
    for( int i = 0;i< visited.length;++i) {
      all[i] = checked[i] || visited[i];
    }
    boolean[] update = new boolean[g.N()];
    // add the ancestors of all visited nodes that are not yet known
    for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if(visited[node.index()]) {
        // update accumulates across iterations, so an ancestor reached from several visited nodes
        // is counted once.
        count += countAncestors(node, all, update);
        for(int i = 0;i < update.length; ++i) {
          all[i] = all[i] || update[i];
        }
      }
    }

    return count;
  }

  /**
   * Returns n plus the other targets of n's single predecessor whose edge carries the same source
   * group ID and that are not yet ordered; with no provider or an in-degree other than 1, it
   * returns n alone.
   */
  private NodeList collectGroupSiblings(Graph g, Node n, boolean[] checked) {
    NodeList result = new NodeList(n);
    DataProvider groupIdDP = g.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    if(groupIdDP != null && (n.inDegree() == 1)) {
      Edge ie = n.firstInEdge();
      Object groupId = groupIdDP.get(ie);
      for(Edge oe = ie.source().firstOutEdge(); oe != null; oe = oe.nextOutEdge()) {
        if(oe != ie && groupId != null && groupId.equals(groupIdDP.get(oe)) && !(checked[oe.target().index()])) {
          result.add(oe.target());
        }
      }
    }
    return result;
  }


  /**
   * Depth-first over out-edges, counting each node that was unmarked on entry and marking it;
   * recursion depth can reach the longest path length.
   */
  private int countDescendants(Node start, boolean[] checked) {
    int count = 0;
    int idx = start.index();
    if( !checked[idx] )
      count++;
    checked[idx] = true;


    for(Edge e = start.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      int successor_idx = e.target().index();
      // only nodes that hadn't been counted are added
      if(!checked[successor_idx]) {
        count += countDescendants(e.target(), checked);
      }
    }

    return count;
  }


  /**
   * Reverse depth-first over in-edges; nodes marked in checked are neither counted nor passed
   * through, and target collects every node reached, start included.
   */
  private int countAncestors(Node start, boolean[] checked, boolean[] target) {
    int count = 0;
    int idx = start.index();
    if(!(target[idx])) {
      count++;
    }
    target[idx] = true;

    for(Edge e = start.firstInEdge(); e != null; e = e.nextInEdge()) {
      Node source = e.source();
      if(checked[source.index()]) {
        continue;
      }
      // only nodes that haven't been counted are added
      if(!target[source.index()]) {
        count += countAncestors(source, checked, target);
      }
    }

    return count;
  }


  /**
   * Kahn-style topological numbering: among the nodes whose predecessors are all numbered, it
   * picks the one with the lowest cost from countNodesReachableFrom, biased toward nodes blocked
   * by other paths, and gives it the next number.
   */
  private void assignTopologicalOrder(Graph g, NodeMap orderMap, Node proxySource) {
    // compute topological order
    int[] inDegree = new int[g.nodeCount()];
    NodeList orderList = new NodeList();
    // Marks numbered nodes; it is shared with the cost functions so they skip what is already
    // placed.
    boolean[] dirtyFlags = new boolean[g.N()];
    int order = 0;

    for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      inDegree[node.index()] = node.inDegree();
      if( inDegree[node.index()] == 0) {
        orderList.add(node);
      }
    }
    while(!orderList.isEmpty()) {
      // find cheapest node
      ListCell actualRoot = null, fur = orderList.firstCell();
      int minSubLayegon = Integer.MAX_VALUE;
      while(fur != null) {
        Node v = (Node)fur.getInfo();
        // The cost is computed for every ready candidate in each round, so one round costs about
        // O(ready·(N+E)) and more when isBlockedByOtherPath runs.
        int l = countNodesReachableFrom(g, v, dirtyFlags);

        // nodes that are reachable from other pending paths are preferred
        boolean blockedByOtherPath = isBlockedByOtherPath(g, v, dirtyFlags, proxySource);
        if(blockedByOtherPath) {
          // Subtracting N pulls candidates that feed a pending target ahead of most others, since
          // an unblocked cost is at least 1.
          l -= g.N();
        }

        // A strict comparison keeps the earliest candidate in list order on ties.
        if(l < minSubLayegon) {
          minSubLayegon = l;
          actualRoot = fur;
        }

        fur = fur.succ();
      }


      Node actualRootNode = (Node)actualRoot.getInfo();
      orderList.removeCell(actualRoot);

      actualRootNode.index();

      // Each out-edge of the chosen node lowers its target's remaining in-degree; at zero the
      // target becomes ready.
      for(Edge edge = actualRootNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        int tgt = edge.target().index();
        --inDegree[tgt];
        if(inDegree[tgt] == 0) {
          orderList.add(edge.target());
        }
      }
      // The flag is set before the next round so that later costs treat this node as placed.
      dirtyFlags[actualRootNode.index()] = true;
      orderMap.setInt(actualRootNode, order++);
    }
  }

  /**
   * True if v is among the unplaced ancestors of any unplaced target of an already placed node
   * (the target itself included); edges from the proxy are ignored.
   */
  private boolean isBlockedByOtherPath(Graph g, Node v, boolean[] checked, Node proxySource) {
    for(EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge oe = ec.edge();
      if(oe.source() != proxySource && checked[oe.source().index()] && !(checked[oe.target().index()])) {
        Node foreignTarget = oe.target();
        boolean[] ta = new boolean[g.N()];
        countAncestors(foreignTarget, checked, ta);
        if(ta[v.index()]) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Pushes each node down toward its highest-placed successor, the one with the smallest layer
   * value, stopping at the first full layer, under the same occupancy rules as the upward pass.
   */
  private void assignLayersGreedily(Graph g, NodeMap nodeMap, int layerCount, Node proxySource) {
    // sort nodes by assigned layer, lowest layers first
    Comparator comp = new Comparator() {
      public int compare(Object o1, Object o2) {
        // by layer
        return nodeMap.getInt(o2) - nodeMap.getInt(o1);
      }
    };
    NodeList orderedNodes = new NodeList(g.getNodeArray());
    orderedNodes.sort(comp);

    // try to shift nodes downward
    {
      DataProvider in_dp = g.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
      DataProvider out_dp = g.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);

      while (!orderedNodes.isEmpty()) {
        Node n = orderedNodes.popNode();
        int currentLayer = nodeMap.getInt(n);
        int[] nodeCountInLayer = new int[layerCount];
        for (NodeCursor it = g.nodes(); it.ok(); it.next()) {
          nodeCountInLayer[nodeMap.getInt(it.node())]++;
        }

        // layers crossed by edges (except proxy edges and edges within the same group) are occupied as well
        for(EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
          Edge enc_edge = ec.edge();
          if(enc_edge.source() != proxySource && (in_dp == null || out_dp == null || in_dp.get(enc_edge) != out_dp.get(enc_edge)
                                                                                    && (in_dp.get(enc_edge) == null || !in_dp.get(enc_edge).equals(out_dp.get(enc_edge))))) {
            int enclayer_min = Math.min(nodeMap.getInt(enc_edge.source()), nodeMap.getInt(enc_edge.target()))+1;
            int enclayer_max = Math.max(nodeMap.getInt(enc_edge.source()), nodeMap.getInt(enc_edge.target()))-1;
            for(int i = enclayer_min; i <= enclayer_max; ++i) {
              nodeCountInLayer[i]++;
            }
          }
        }

        // grouped node's spanning segments are also occupied...
        Map groupMandatoryRangeMap = new HashMap();
        collectGroupLayerRanges(g, nodeMap, groupMandatoryRangeMap);
        for (Map.Entry mandatoryRangeEntry : (Set<Map.Entry>) groupMandatoryRangeMap.entrySet()) {
          int[] layerRangeArray = (int[])mandatoryRangeEntry.getValue();
          for(int k = layerRangeArray[0]; k <= layerRangeArray[1]; ++k) {
            nodeCountInLayer[k]++;
          }
        }

        // compute how far down the node could be moved
        int bound = getPreferredLayerWidth();
        int overCommitLayerLimit = Integer.MAX_VALUE;
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          overCommitLayerLimit = Math.min(nodeMap.getInt(e.target()), overCommitLayerLimit);
        }

        // A node without out-edges has no limit and is left where it is.
        if (overCommitLayerLimit < Integer.MAX_VALUE) {
          // The node stays strictly above its nearest successor. Example: node at 2 with
          // successors at 6 and 9: it can go to 3, 4 or 5.
          for (int i = currentLayer + 1; i < overCommitLayerLimit; ++i) {
            if (nodeCountInLayer[i] >= bound && (nodeCountInLayer[i] > bound || isMergeableDownward(n, nodeMap, proxySource))) {
              break;
            }
            nodeMap.setInt(n, i);
          }
        }
      }

    }
  }

  // removes gaps between used layer values; returns the number of layers
  private int normalizeLayerValues(Graph g, DataProvider layerProvider, DataAcceptor layerAcceptor) {
    if (g.isEmpty()) {
      return 0;
    }
    Node[] nodes = g.getNodeArray();
    // Nodes are sorted by layer so that each gap can be measured from the previous value.
    Arrays.sort(nodes, Comparators.createIntDataComparator(layerProvider));
    int firstLayer = layerProvider.getInt(nodes[0]);
    int previousLayer = firstLayer;
    int shift = firstLayer;
    // shift accumulates the total gap seen so far. Example: layers {2,2,5,6} start with shift 2,
    // giving 0,0; at 5 the gap of 3 adds 2, so 5 and 6 become 1 and 2.
    for (int i = 0; i < nodes.length; i++) {
      int layer = layerProvider.getInt(nodes[i]);
      if (layer - previousLayer > 1) {
        shift += layer - previousLayer - 1;
      }
      layerAcceptor.setInt(nodes[i], layer - shift);
      previousLayer = layer;
    }
    // The last node has the largest layer, so this is the highest compacted layer plus one, which
    // is 3 in the example.
    return previousLayer - shift + 1;
  }

  /**
   * Both strategies return the number of layers and fill layerMap for the visible nodes.
   */
  public int assignNodeLayer(LayoutGraph g, NodeMap layerMap, EdgeList reversedEdges) {
    if (useEnhancedDistribution) {
      return assignLayersWithDistribution(g, layerMap, reversedEdges);
    }
    return assignLayersIteratively(g, layerMap, reversedEdges);
  }

  // repeats the layering on the current result as long as the number of layers decreases
  private int assignLayersIteratively(LayoutGraph g, NodeMap layerMap, EdgeList reversedEdges) {
    // The first call builds a fresh layering and later calls refine it; the loop ends because the
    // count must drop strictly each round. Each call appends its reversed edges to reversedEdges
    // again.
    int previousCount = assignNodeLayer(g, layerMap, reversedEdges, false);
    int currentCount = assignNodeLayer(g, layerMap, reversedEdges, true);
    while (previousCount > currentCount) {
      previousCount = currentCount;
      currentCount = assignNodeLayer(g, layerMap, reversedEdges, true);
    }
    return currentCount;
  }

  /**
   * With fromCurrentLayering false it starts from a DFS-based layering, otherwise from the values
   * already in layerMap, which must hold a layer for every visible node. Returns the largest layer
   * plus one.
   */
  public int assignNodeLayer(LayoutGraph g, NodeMap layerMap, EdgeList reversedEdges, boolean fromCurrentLayering) {
    int layerCount = 0;
    // hide group nodes, this way they don't influence the outcome
    GraphHider gh = new GraphHider(g);
    GroupingSupport groupingSupport = (GroupingSupport) g.getDataProvider("groupingSupport").get(g);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node groupNode = nc.node();
      if (groupingSupport.isGroupNode(groupNode)) {
        gh.hide(groupNode);
      }
    }

    // break the cycles: reverse the edges that point backward in a depth-first order
    NodeMap cycleOrder = Maps.createIndexNodeMap(new int[g.N()]);
    NodeOrders.toNodeMap(NodeOrders.topological(g), cycleOrder);
    // Cycle breaking runs on every call, including refinement rounds.
    reversedEdges.addAll(EdgeReverser.reverseUpwardEdges(g, cycleOrder));

    // provide a virtual source node that is connected to all nodes without in-edges
    EdgeMap proxyEdgeMap = Maps.createHashedEdgeMap();
    Node proxySource = g.createNode();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (node != proxySource && node.inDegree() == 0) {
        proxyEdgeMap.setBool(g.createEdge(proxySource, node), true);
      }
    }
    // Only spanning-tree edges stay visible for the subtree sizes computed next.
    hideNonTreeEdges(g, gh);

    // order edges by the sub tree size of their targets
    NodeMap subTreeSizeMap = Maps.createIndexNodeMap(new int[g.N()]);
    computeSubTreeSizes(g, subTreeSizeMap);
    // Out-edges of each node are reordered by ascending subtree size of their targets; in-edges
    // keep their order.
    g.sortEdges(null, Comparators.createIntDataTargetComparator(subTreeSizeMap));
    // Only edges are restored here, so group nodes remain hidden until unhideAll.
    gh.unhideEdges();

    if (!fromCurrentLayering) {
      // initial layering from reversed dfs completion order
      NodeList dfsOrder = NodeOrders.dfsCompletion(g);
      dfsOrder.reverse();
      for (NodeCursor nc = dfsOrder.nodes(); nc.ok(); nc.next()) {
        layerMap.setInt(nc.node(), layerCount++);
      }
    } else {
      // shift the current layering by one, the proxy source gets layer 0
      layerMap.setInt(proxySource, -1);
      layerCount = 0;
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        layerMap.setInt(nc.node(), layerMap.getInt(nc.node()) + 1);
        layerCount = Math.max(layerCount, layerMap.getInt(nc.node()));
      }
      // The largest layer plus one is the array size needed for the occupancy counts.
      layerCount++;
    }

    // determine maximum layer of successors for a node
    NodeMap maxTargetLayerMap = Maps.createIndexNodeMap(new int[g.N()]);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      propagateMaxTargetLayer(maxTargetLayerMap, nc.node(), layerMap);
    }

    // sort nodes by layer, then by sub tree size
    Comparator comp = new Comparator() {
      public int compare(Object o1, Object o2) {
        int delta = layerMap.getInt(o1) - layerMap.getInt(o2);
        if (delta == 0) {
          delta = subTreeSizeMap.getInt(o1) - subTreeSizeMap.getInt(o2);
        }
        return delta;
      }
    };
    NodeList orderedNodes = new NodeList(g.getNodeArray());
    orderedNodes.sort(comp);

    // try to shift nodes upward
    {
      DataProvider in_dp = g.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
      DataProvider out_dp = g.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);

      while (!orderedNodes.isEmpty()) {
        // Nodes leave the list top layer first; within a layer, the smaller subtree goes first.
        Node n = orderedNodes.popNode();
        int currentLayer = layerMap.getInt(n);
        int[] nodeCountInLayer = new int[layerCount];
        for (NodeCursor it = g.nodes(); it.ok(); it.next()) {
          nodeCountInLayer[layerMap.getInt(it.node())]++;
        }

        // layers crossed by edges (except proxy edges and edges within the same group) are occupied as well
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
          Edge enc_edge = ec.edge();
          if (enc_edge.source() != proxySource && (in_dp == null || out_dp == null || in_dp.get(enc_edge) != out_dp.get(enc_edge)
                                                                                     && (in_dp.get(enc_edge) == null || !in_dp.get(enc_edge).equals(out_dp.get(enc_edge))))) {
            int enclayer_min = Math.min(layerMap.getInt(enc_edge.source()), layerMap.getInt(enc_edge.target()))+1;
            int enclayer_max = Math.max(layerMap.getInt(enc_edge.source()), layerMap.getInt(enc_edge.target()))-1;
            for (int i = enclayer_min; i <= enclayer_max; ++i) {
              nodeCountInLayer[i]++;
            }
          }
        }

        // grouped node's spanning segments are also occupied...
        Map groupMandatoryRangeMap = new HashMap();
        collectGroupLayerRanges(g, layerMap, groupMandatoryRangeMap);
        for (Map.Entry mandatoryRangeEntry : (Set<Map.Entry>) groupMandatoryRangeMap.entrySet()) {
          int[] layerRangeArray = (int[])mandatoryRangeEntry.getValue();
          for (int k = layerRangeArray[0]; k <= layerRangeArray[1]; ++k) {
            nodeCountInLayer[k]++;
          }
        }

        // compute how far up the node could be moved
        int bound = getPreferredLayerWidth();
        // The node must stay strictly below its lowest-placed predecessor; only the proxy has no
        // in-edges and keeps -1.
        int overCommitLayerLimit = -1;
        for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
          overCommitLayerLimit = Math.max(layerMap.getInt(e.source()), overCommitLayerLimit);
        }

        for (int i = currentLayer - 1; i > overCommitLayerLimit; --i) {
          if (nodeCountInLayer[i] >= bound && (nodeCountInLayer[i] > bound || isMergeableUpward(n, layerMap, proxySource))) {
            break;
          }
          layerMap.setInt(n, i);
        }
      }
    }

    // remove proxy source node and move all nodes one layer up
    layerCount = 0;
    g.removeNode(proxySource);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      // Each node had a predecessor below which it stayed, so the proxy's layer empties and this
      // shift removes it.
      layerMap.setInt(node, layerMap.getInt(node) - 1);
    }
    // Restores group nodes and any edges still hidden.
    gh.unhideAll();

    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      layerCount = Math.max(layerCount, layerMap.getInt(nc.node()));
    }
    // Gaps are not compacted on this path, so the count is the largest layer plus one.
    return layerCount + 1;
  }


	/**
	 * True when at least requiredCount nodes carry exactly the given layer value; a count of zero
	 * always passes.
	 */
	private boolean hasEnoughNodesInLayer(Graph g, DataProvider nodeMap, int layer, int requiredCount) {
		int count = 0;
		for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			if(nodeMap.getInt(nc.node()) == layer) {
				++count;
			}
		}
		return count >= requiredCount;
	}

	/**
	 * Assigns layers to the nodes of the specified graph by delegating to an {@link OldLayererWrapper}.
	 * @param g the graph to be layered
	 * @param layers an object to store the layering
	 */
	public void assignLayers(LayoutGraph g, Layers layers, LayoutDataProvider ldp)
	{
		new OldLayererWrapper(this).assignLayers(g, layers, ldp);

	}

}
