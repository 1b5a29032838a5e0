package y.layout.hierarchic;

import java.util.HashMap;

import y.algo.GraphChecker;
import y.algo.GraphConnectivity;
import y.algo.NodeOrders;
import y.algo.RankAssignments;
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
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.hierarchic.incremental.Layers;
import y.layout.hierarchic.incremental.LayoutDataProvider;
import y.layout.hierarchic.incremental.OldLayererWrapper;
import y.util.D;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.GraphPartitionManager;
import y.util.Maps;

/**
 * A layerer implementation that honors user defined constraint specifications that
 * describe the vertical location of nodes.
 */
public class ConstraintLayerer implements Layerer, y.layout.hierarchic.incremental.Layerer {
  private Node topNode, bottomNode;
  private NodeList auxNodes;
  private Layerer coreLayerer = new TopologicalLayerer();
  private DataProvider mementoProvider;
  private HashMap nodeIdMap;
  private LayoutGraph constraintGraph;
  private boolean noConstraints = true;
  private EdgeMap edgeWeights, edgeLengths;
  private NodeMap groupNodes;
  private NodeMap layers;
  private NodeMap originalToNew;

  /** Data provider key for integer edge weights. */
  public static final String EDGE_WEIGHTS_DPKEY = "y.layout.hierarchic.ConstraintLayerer.EDGE_WEIGHTS_DPKEY";
  private DataProvider edgeWeightProvider;
  private int maxWeight;
  private EdgeList crossComponentEdges;
  private EdgeList sameLayerEdges;
  private boolean allowSameLayerEdges;

  /**
   * Returns the core layerer that gets called to do the actual layering
   * work after the constraints have been evaluated.
   */
  public Layerer getCoreLayerer() {
    return coreLayerer;
  }

  /**
   * Sets the core layerer that gets called to do the actual layering
   * work after the constraints have been evaluated.
   */
  public void setCoreLayerer(final Layerer coreLayerer) {
    this.coreLayerer = coreLayerer;
  }

  /**
   * Creates a new layerer instance using the given layerer
   * as core layerer.
   */
  public ConstraintLayerer(final Layerer coreLayerer) {
    this.coreLayerer = coreLayerer;
  }

  /**
   * Creates a new layerer instance using the topological layerer
   * as core layerer.
   */
  public ConstraintLayerer() {
    this(new TopologicalLayerer());
    ((TopologicalLayerer)coreLayerer).setRankingPolicy((byte) 2);
  }

  public boolean isAllowSameLayerEdges() {
    return allowSameLayerEdges;
  }

  public void setAllowSameLayerEdges(boolean allowSameLayerEdges) {
    this.allowSameLayerEdges = allowSameLayerEdges;
  }

  public int assignNodeLayer(final LayoutGraph graph, final NodeMap layermap, final EdgeList edgeReversalList) {
    final boolean flag = AbstractDrawer.z;
    constraintGraph = new DefaultLayoutGraph();

    // extract user constraints
    final DataProvider constraints = graph.getDataProvider(ConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY);
    if (constraints != null) {
      // With the provider registered by ConstraintFactoryImpl, any key yields the memento.
      mementoProvider = (DataProvider) constraints.get(ConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY);
      mementoProvider = flag ? null : mementoProvider;
    } else {
      mementoProvider = null;
    }

    final DataProvider idp = graph.getDataProvider(Layouter.NODE_ID_DPKEY);

    // map node identifiers (or the nodes themselves) to the nodes of the input graph
    nodeIdMap = new HashMap();
    edgeWeightProvider = graph.getDataProvider(EDGE_WEIGHTS_DPKEY);
    originalToNew = graph.createNodeMap();
    groupNodes = constraintGraph.createNodeMap();
    maxWeight = 0;

    // Maps each node id to its node; with duplicate ids the later node wins. Constraint targets
    // are resolved here, so a target without a matching node becomes null and its constraint is
    // skipped.
    if (idp != null) {
      final NodeCursor cursor1 = graph.nodes();
      while (cursor1.ok()) {
        final Node node = cursor1.node();
        final Object ido = idp.get(node);
        nodeIdMap.put(ido, node);
        cursor1.next();

        if (flag) {
          break;
        }
      }
    } else {
      final NodeCursor cursor2 = graph.nodes();
      while (cursor2.ok()) {
        final Node node = cursor2.node();
        nodeIdMap.put(node, node);
        cursor2.next();

        if (flag) {
          break;
        }
      }
    }

    // parse user constraints and generate constraint graph
    buildConstraintGraph(graph);
    // Without constraints and edge weights the constraint graph adds nothing. Each connected
    // component is then layered by the core layerer alone.
    if (noConstraints && edgeWeightProvider == null) {
      graph.disposeNodeMap(originalToNew);
      return assignLayersPerComponent(graph, layermap, edgeReversalList);
    }
    // Throws IllegalArgumentException if the merged constraints form a cycle.
    checkConstraints();

    // use core layerer to compute an initial layering
    computeLayers(graph);

    // add placement constraints
    addConstraintEdges(graph);

    // get layers, reverse upward edges
    int result = layerComponents(graph, layermap);
    // Unless same-layer edges are allowed, the first layering turns each auxiliary construct into
    // fixed edges, and the graph is layered again.
    if (!allowSameLayerEdges) {
      addSameLayerConstraints(graph, layermap);
      result = layerComponents(graph, layermap);
    }
    // Input edges pointing upward in the final layering are reversed and appended to
    // edgeReversalList.
    reverseEdgesUpward(graph, layermap, edgeReversalList);

    graph.disposeNodeMap(originalToNew);
    nodeIdMap.clear();

    return result;
  }

  private void addSameLayerConstraints(final LayoutGraph graph, final NodeMap layermap) {
    final boolean flag = AbstractDrawer.z;

    // collect the endpoints of the auxiliary nodes
    final NodeList sameLayerNodes = new NodeList();
    int k = 0;
    final HashMap nodeSourceMap = new HashMap();
    final HashMap nodeTargetMap = new HashMap();
    // Endpoints are recorded before the auxiliary nodes are removed, because removal drops their
    // edges. Each auxiliary node has exactly the two edges made in createAuxiliaryNode.
    for (NodeCursor auxNodeCursor = auxNodes.nodes(); auxNodeCursor.ok(); ) {
      final Node node = auxNodeCursor.node();

      // the two neighbors of the auxiliary node
      final NodeCursor cursor1 = node.neighbors();

      final Node source = cursor1.node();
      cursor1.next();
      final Node target = cursor1.node();
      nodeSourceMap.put(node, source);
      nodeTargetMap.put(node, target);
      auxNodeCursor.next();

      if (flag) {
        break;
      }
    }

    for (NodeCursor auxNodeCursor = auxNodes.nodes(); auxNodeCursor.ok(); ) {
      final Node node = auxNodeCursor.node();
      constraintGraph.removeNode(node);
      auxNodeCursor.next();

      if (flag) {
        break;
      }
    }

    for (NodeCursor auxNodeCursor = auxNodes.nodes(); auxNodeCursor.ok(); ) {
      final Node node = auxNodeCursor.node();
      final Node source = (Node) nodeSourceMap.get(node);
      final Node target = (Node) nodeTargetMap.get(node);
      final NodeList sgroup = (NodeList) groupNodes.get(source);
      final NodeList tgroup = (NodeList) groupNodes.get(target);
      // All input nodes of a group share one layer after layerComponents, so the first one stands
      // for the group.
      final int depth1 = layermap.getInt(sgroup.firstNode());

      if (flag) {
        break;
      }

      final int depth2 = layermap.getInt(tgroup.firstNode());
      // Endpoints in different layers get a direct edge from the upper to the lower node. Its
      // length is the observed distance and its weight is 1, so the direction chosen by the first
      // layering is kept. Example: layers 1 and 4 give length 3. Existing edges are not
      // duplicated.
      if (source != target) {
        if (depth1 == depth2) {
          sameLayerNodes.add(node);
        } else if (depth1 < depth2) {
          if (source.getEdgeTo(target) == null) {
            final Edge edge1 = constraintGraph.createEdge(source, target);
            edgeLengths.setInt(edge1, depth2 - depth1);
            edgeWeights.setInt(edge1, 1);
            k++;
          }
        } else if (source.getEdgeFrom(target) == null) {
          final Edge edge1 = constraintGraph.createEdge(target, source);
          edgeLengths.setInt(edge1, depth1 - depth2);
          edgeWeights.setInt(edge1, 1);
          k++;
        }
      }

      auxNodeCursor.next();

      if (flag) {
        break;
      }
    }

    // The order is taken after the direct edges above are in, so the edges added below agree with
    // them.
    final NodeMap topologicalOrder = constraintGraph.createNodeMap();
    NodeOrders.toNodeMap(NodeOrders.topological(constraintGraph), topologicalOrder);

    // add layering edges
    for (NodeCursor cursor1 = sameLayerNodes.nodes(); cursor1.ok(); ) {
      final Node node = cursor1.node();

      // endpoints of the auxiliary node
      final Node source = (Node) nodeSourceMap.get(node);
      final int r1 = topologicalOrder.getInt(source);

      final Node target = (Node) nodeTargetMap.get(node);
      final int r2 = topologicalOrder.getInt(target);
      if (flag) {
        return;
      }

      if (r1 > r2) {
        if (source.getEdgeFrom(target) == null) {
          final Edge edge1 = constraintGraph.createEdge(target, source);
          edgeLengths.setInt(edge1, 1);
          edgeWeights.setInt(edge1, 100);
          k++;
        }
      } else {
        if (source.getEdgeTo(target) == null) {
          final Edge edge1 = constraintGraph.createEdge(source, target);
          edgeLengths.setInt(edge1, 1);
          edgeWeights.setInt(edge1, 100);
          k++;
        }
      }

      cursor1.next();

      if (flag) {
        break;
      }
    }

    constraintGraph.disposeNodeMap(topologicalOrder);
  }

  private void logLayering(final LayoutGraph graph, final NodeMap layering, final EdgeList reversedEdges) {
    final boolean flag = AbstractDrawer.z;
    for (NodeCursor cursor1 = graph.nodes(); cursor1.ok(); ) {
      final Node v = cursor1.node();
      D.bug(3, "Node: " + v + ": Layer " + layering.getInt(v));
      cursor1.next();

      if (flag) {
        break;
      }
    }
    D.bug(2, "Number of reversed edges: " + reversedEdges.size()
        + " <-> " + (reversedEdges.size() * 100) / graph.E() + "%");
    int fullLength = 0;

    for (EdgeCursor cursor1 = reversedEdges.edges(); cursor1.ok(); ) {
      final Edge e = cursor1.edge();
      fullLength += layering.getInt(e.target()) - layering.getInt(e.source());
      cursor1.next();

      if (flag) {
        return;
      }
    }

    D.bug(2, "Total length of reversed edges: " + fullLength + " Avg:  " + (double) fullLength / reversedEdges.size());
  }

  private void reverseEdgesUpward(final LayoutGraph graph, final NodeMap layerMap, final EdgeList reversedEdges) {
    reversedEdges.addAll(EdgeReverser.reverseUpwardEdges(graph, layerMap));
  }

  /**
   * Add constraint edges to the constraint graph.
   */
  private void addConstraintEdges(final LayoutGraph graph) {
    final boolean flag = AbstractDrawer.z;
    auxNodes = new NodeList();
    // maxWeight becomes the number of above/below constraints plus graph.E() + 10. Example: 3 such
    // constraints and 20 edges give 33.
    maxWeight += graph.E() + 10;

    // edges within one component of the constraint graph
    for (EdgeCursor cursor1 = sameLayerEdges.edges(); cursor1.ok(); ) {
      final Edge e = cursor1.edge();
      addEdgeConstraint((Node) originalToNew.get(e.source()),
          (Node) originalToNew.get(e.target()), e, false);
      cursor1.next();
      if (flag) {
        break;
      }
    }

    // edges connecting different components of the constraint graph
    for (EdgeCursor cursor1 = crossComponentEdges.edges(); cursor1.ok(); ) {
      final Edge e = cursor1.edge();
      addEdgeConstraint((Node) originalToNew.get(e.source()),
          (Node) originalToNew.get(e.target()), e, true);
      cursor1.next();

      if (flag) {
        break;
      }
    }
  }

  private void addEdgeConstraint(final Node s, final Node t, final Edge e, final boolean crossComponent) {
    final boolean flag = AbstractDrawer.z;
    final int sLayer = layers.getInt(s);
    final int tLayer = layers.getInt(t);
    Edge edge = s.getEdge(t);

    // An existing constraint edge between s and t is reused instead of adding an auxiliary node.
    // Its weight is raised to at least this edge's weight, which is 1 without an
    // EDGE_WEIGHTS_DPKEY provider.
    if (edge != null) {
      final int w = Math.max(edgeWeightProvider == null ? 1 : edgeWeightProvider.getInt(e),
                         edgeWeights.getInt(edge));
      edgeWeights.setInt(edge, w);
      return;
    } else {
      // An input edge inside one merged group needs no constraint.
      if (s == t) {
        return;
      }

      // The orientation comes from the initial layering: the upper node gets the heavy length-0
      // edge. Equal layers use the symmetric variant, which costs maxWeight per layer of distance
      // between s and t.
      if (sLayer < tLayer) {
        createAuxiliaryNode(s, t, e, false, false);

        if (!flag) {
          return;
        }
      }

      if (sLayer == tLayer) {
        createAuxiliaryNode(s, t, e, true, true);

        if (!flag) {
          return;
        }
      }

      // t lies above s here, so the roles are swapped.
      createAuxiliaryNode(t, s, e, false, true);
    }
  }

  /**
   *	Creates an auxiliary node with edges to s and t in the constraint graph.
   *	@param sameLayer true if s and t are in the same layer
   */
  private void createAuxiliaryNode(final Node s, final Node t, final Edge e, final boolean sameLayer, final boolean b2) {
    // Models an input edge without fixing its direction. Both edges leave the auxiliary node. The
    // edge to s has length 0 and the large weight maxWeight. The edge to t has length 1 and the
    // edge's own weight, or length 0 and maxWeight for sameLayer. Simplex therefore raises the
    // auxiliary node to min(s, t-1) and pays the edge weight per spanned layer. Example: s at 2
    // and t at 5 cost 3*weight. With s at 3 and t at 1, the auxiliary node drops to 0 and pays
    // 3*maxWeight, so flipping is expensive but not forbidden.
    final Node auxNode = constraintGraph.createNode();
    auxNodes.add(auxNode);

    final Edge edge1 = constraintGraph.createEdge(auxNode, s);
    final int weight = edgeWeightProvider == null ? 1 : edgeWeightProvider.getInt(e);

    edgeWeights.setInt(edge1, maxWeight);
    edgeLengths.setInt(edge1, 0);

    final Edge edge2 = constraintGraph.createEdge(auxNode, t);
    edgeWeights.setInt(edge2, sameLayer ? maxWeight : weight);
    edgeLengths.setInt(edge2, sameLayer ? 0 : 1);
  }

  /**
   * Calls the core layerer to compute a layering which is used
   * when the constraint edges are added.
   */
  private void computeLayers(final Graph graph) {
    final boolean flag = AbstractDrawer.z;
    layers = constraintGraph.createNodeMap();

    crossComponentEdges = new EdgeList();
    sameLayerEdges = new EdgeList();

    final EdgeList reversedEdges = new EdgeList();
    final EdgeList addedEdges = new EdgeList();
    // Top and bottom edges are hidden so they neither join every node into one component nor enter
    // the core layering.
    final GraphHider gh = new GraphHider(constraintGraph);
    if (topNode != null) {
      gh.hide(topNode.edges());
    }
    if (bottomNode != null) {
      gh.hide(bottomNode.edges());
    }
    final NodeMap connectivity = constraintGraph.createNodeMap();
    GraphConnectivity.connectedComponents(constraintGraph, connectivity);
    // Each input edge with distinct mapped endpoints is added temporarily, so the core layerer
    // sees the input structure. The edge is sorted by whether it joins different components of the
    // constraint edges.
    for (EdgeCursor cursor1 = graph.edges(); cursor1.ok(); ) {
      final Edge e = cursor1.edge();
      final Node s = (Node) originalToNew.get(e.source());
      final Node t = (Node) originalToNew.get(e.target());

      if (flag) {
        break;
      }

      if (s != t) {
        final int ss = connectivity.getInt(s);
        final int st = connectivity.getInt(t);
        addedEdges.add(constraintGraph.createEdge(s, t));
        if (ss != st) {
          crossComponentEdges.add(e);
          if (flag) {
            sameLayerEdges.add(e);
          }
        } else {
          sameLayerEdges.add(e);
        }
      }
      cursor1.next();

      if (flag) {
        break;
      }
    }

    // make the constraintGraph connected
    addedEdges.addAll(GraphConnectivity.makeConnected(constraintGraph));

    // call the core layerer.
    final int maxLayer = coreLayerer.assignNodeLayer(constraintGraph, layers, reversedEdges);
    // Every edge reported in reversedEdges is reversed again before the temporary edges are
    // removed.
    for (EdgeCursor cursor1 = reversedEdges.edges(); cursor1.ok(); ) {
      final Edge e = cursor1.edge();
      constraintGraph.reverseEdge(e);
      cursor1.next();

      if (flag) {
        break;
      }
    }

    for (EdgeCursor cursor1 = addedEdges.edges(); cursor1.ok(); ) {
      final Edge edge = cursor1.edge();
      constraintGraph.removeEdge(edge);
      cursor1.next();

      if (flag) {
        break;
      }
    }

    gh.unhideAll();

    // Values -1 and maxLayer+1 put the top and bottom nodes strictly above and below every layered
    // node.
    if (topNode != null) {
      layers.setInt(topNode, -1);
    }
    if (bottomNode != null) {
      layers.setInt(bottomNode, maxLayer + 1);
    }

    constraintGraph.disposeNodeMap(connectivity);
  }

  /**
   * Uses the simplex algorithm to assign layers to each component of the
   * constraint graph and writes the normalized layering to the given map.
   */
  private int layerComponents(final LayoutGraph graph, final NodeMap layermap) {
    final boolean flag = AbstractDrawer.z;
    final NodeMap layers = constraintGraph.createNodeMap();
    final NodeMap layers2 = graph.createNodeMap();
    final NodeMap componentID = constraintGraph.createNodeMap();
    final int nrcomp = GraphConnectivity.connectedComponents(constraintGraph, componentID);
    final GraphPartitionManager gpm =
        new GraphPartitionManager(constraintGraph, componentID);

    int maxLayer = 0;
    int i = 0;
    // Simplex runs once per component of the constraint graph. Auxiliary nodes have no group and
    // are skipped; each input node takes the rank of its group's constraint node.
    while (i < nrcomp) {
      gpm.displayPartition(new Integer(i));
      RankAssignments.simplex(constraintGraph, layers, edgeWeights, edgeLengths);
      for (NodeCursor cursor1 = constraintGraph.nodes(); cursor1.ok(); ) {
        final Node graphNode = cursor1.node();
        final int depth = layers.getInt(graphNode);

        if (flag) {
          break;
        }

        final NodeList nl = (NodeList) groupNodes.get(graphNode);
        if (nl != null) {
          for (NodeCursor cursor2 = nl.nodes(); cursor2.ok(); ) {
            final Node n = cursor2.node();
            layers2.setInt(n, depth);
            cursor2.next();

            if (flag) {
              break;
            }
          }
        }
        cursor1.next();

        if (flag) {
          break;
        }
      }
      i++;

      if (flag) {
        break;
      }
    }

    // The raw ranks are normalized into layermap, and normalize's result is returned.
    maxLayer = new GivenLayersLayerer().normalize(graph, layers2, layermap);
    graph.disposeNodeMap(layers2);
    constraintGraph.disposeNodeMap(layers);

    constraintGraph.disposeNodeMap(componentID);
    gpm.unhideAll();
    return maxLayer;
  }

  /**
   * Layers the components of the graph individually and returns
   * the number of layers in the whole graph.
   */
  private int assignLayersPerComponent(final LayoutGraph graph, final NodeMap layermap, final EdgeList edgeReversalList) {
    final boolean flag = AbstractDrawer.z;

    final NodeMap componentID = graph.createNodeMap();
    final int nrcomp = GraphConnectivity.connectedComponents(graph, componentID);
    final GraphPartitionManager gpm
        = new GraphPartitionManager(graph, componentID);
    int maxLayer = 0;
    // Only one component is visible at a time, and the core layerer writes into the shared
    // layermap. The result is the largest value it returns.
    for (int i = 0; i < nrcomp; i++) {
      gpm.displayPartition(new Integer(i));
      maxLayer = Math.max(maxLayer, coreLayerer.assignNodeLayer(graph, layermap, edgeReversalList));

      if (flag) {
        return maxLayer;
      }

    }
    gpm.unhideAll();
    graph.disposeNodeMap(componentID);
    return maxLayer;
  }

  /**
   * Checks that the constraint graph is acyclic.
   * @exception IllegalArgumentException iff the constraint graph is cyclic.
   */
  protected void checkConstraints() {
    // check if cycle exists
    if (!GraphChecker.isAcyclic(constraintGraph)) {
      throw new IllegalArgumentException("Circular constraints detected");
    }
  }

  /**
   * Parses the constraints of the graph and builds the constraintGraph object.
   * <ul>
   * <li> Put each top node to the top
   * <li> Put each bottom node to the bottom
   * </ul>
   */
  private void buildConstraintGraph(final LayoutGraph graph) {
    final boolean flag = AbstractDrawer.z;
    final EdgeMap createdEdges2 = constraintGraph.createEdgeMap();
    edgeWeights = constraintGraph.createEdgeMap();
    edgeLengths = constraintGraph.createEdgeMap();

    final DataProvider idp = graph.getDataProvider(Layouter.NODE_ID_DPKEY);
    final EdgeList createdEdges = new EdgeList();
    final NodeMap hasTopEdge = constraintGraph.createNodeMap();
    final NodeMap hasBottomEdge = constraintGraph.createNodeMap();
    final NodeMap hasConstraint = constraintGraph.createNodeMap();

    topNode = null;
    bottomNode = null;

    // For all nodes of the input graph
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node node = nc.node();

      // Step 1: process each node
      final Node constraintNode = getOrCreateNode(node);

      if (flag) {
        break;
      }

      do {
        if (mementoProvider != null) {
          // Get the constraint record of the node
          YList constraints = (YList) mementoProvider.get(idp != null ? idp.get(node) : node);
          if (constraints != null) { // if there is a constraint, continue working with this node
            noConstraints = false;
          } else {
            if (flag) {
              break;
            }
            continue;
          }

          // For all constraints that this node makes
          for (YCursor yc = constraints.cursor(); yc.ok(); ) { // for all constraints of this node
            final Object c = yc.current();

            if (flag) {
              break;
            }

            if (c instanceof Constraint) {
              final Constraint co = (Constraint) c;

              // resolve the target node of the constraint
              final Object target = co.getTarget();
              Node targetNode = getOrCreateNode((Node) nodeIdMap.get(target));

              switch (co.getType()) {
              // The first TOP node becomes topNode; each later one gets a created edge to it and
              // is merged into it below. All TOP nodes thus end in one group, and BOTTOM works the
              // same way.
              case Constraint.TYPE_TOP:
                if (constraintNode != null) {
                  if (topNode == null) {
                    topNode = constraintNode;
                    if (flag) {
                      final Edge edge2 = constraintGraph.createEdge(constraintNode, topNode);
                      createdEdges.add(edge2);
                      createdEdges2.setBool(edge2, true);
                    }
                  } else {
                    final Edge edge3 = constraintGraph.createEdge(constraintNode, topNode);
                    createdEdges.add(edge3);
                    createdEdges2.setBool(edge3, true);
                  }
                  hasTopEdge.setBool(constraintNode, true);
                }
                break;
              case Constraint.TYPE_BOTTOM:
                if (constraintNode != null) {
                  if (bottomNode == null) {
                    bottomNode = constraintNode;
                    if (flag) {
                      final Edge edge2 = constraintGraph.createEdge(constraintNode, bottomNode);
                      createdEdges.add(edge2);
                      createdEdges2.setBool(edge2, true);
                    }
                  } else {
                    final Edge edge3 = constraintGraph.createEdge(constraintNode, bottomNode);
                    createdEdges.add(edge3);
                    createdEdges2.setBool(edge3, true);
                  }
                  hasBottomEdge.setBool(constraintNode, true);
                }
                break;
              // The edge runs from the constraint's target to the node owning the record. Its
              // length is the distance and its weight is the constraint's weight, 0 unless given.
              case Constraint.TYPE_BELOW:
                if (constraintNode == null || targetNode == null) {
                  break;
                }

                final int distanceBelow = co.getDistance();
                final Edge edge = constraintGraph.createEdge(targetNode, constraintNode);
                edgeLengths.setInt(edge, distanceBelow);
                edgeWeights.setInt(edge, co.getWeight());

                // Counts weighted constraints; addConstraintEdges adds graph.E() + 10 to this.
                maxWeight++;
                break;
              case Constraint.TYPE_ABOVE:
                if (constraintNode == null || targetNode == null) {
                  break;
                }

                int distanceAbove = co.getDistance();
                final Edge edge4 = constraintGraph.createEdge(constraintNode, targetNode);
                edgeLengths.setInt(edge4, distanceAbove);
                edgeWeights.setInt(edge4, co.getWeight());

                maxWeight++;
                break;
              // A same-layer pair is not kept as an edge; the created edge is contracted below.
              case Constraint.TYPE_SAME_LAYER:
                if (constraintNode == null || targetNode == null) {
                  break;
                }
                final Edge edge1 = constraintGraph.createEdge(constraintNode, targetNode);
                createdEdges.add(edge1);
                createdEdges2.setBool(edge1, true);
              }
            }

            yc.next();

            if (flag) {
              break;
            }
          }
        }
      } while (false);
      if (flag) {
        break;
      }
    }



    do {
      // Every node not tied to topNode gets an edge from it with length 1 and weight 0, which
      // orders without pulling. hasTopEdge is set on every TOP node, topNode included, so no
      // self-loop arises.
      if (topNode != null) {
        NodeCursor nc = constraintGraph.nodes();

        while (nc.ok()) {
          final Node constraintNode = nc.node();
          boolean b1 = hasTopEdge.getBool(constraintNode);

          if (flag) {
            break;
          }

          if (b1 == false && hasConstraint.getBool(constraintNode) == false) {
            final Edge edge2 = constraintGraph.createEdge(topNode, constraintNode);
            // no factor
            edgeLengths.setInt(edge2, 1);
            edgeWeights.setInt(edge2, 0);
          }

          nc.next();

          if (flag) {
            break;
          }
        }
      }

      if (bottomNode == null) {
        break;
      }

      for (NodeCursor nc = constraintGraph.nodes(); nc.ok(); ) {
        final Node constraintNode = nc.node();
        boolean b1 = hasBottomEdge.getBool(constraintNode);

        if (flag != false) {
          return;
        }

        if (b1 == false && hasConstraint.getBool(constraintNode) == false) {
          final Edge edge2 = constraintGraph.createEdge(constraintNode, bottomNode);
          // no factor
          edgeLengths.setInt(edge2, 1);
          edgeWeights.setInt(edge2, 0);
        }
        nc.next();
      }
    } while (false);

    // Contracts each created edge by merging t into s. t's edges move to s via changeEdge, so
    // created edges still in the list follow earlier merges. Such an edge may become a self-loop,
    // and the s != t test skips it.
    for (EdgeCursor cursor1 = createdEdges.edges(); cursor1.ok(); ) {
      final Edge edge = cursor1.edge();
      final Node s = edge.source(),
          t = edge.target();
      constraintGraph.removeEdge(edge);

      if (flag) {
        return;
      }

      if (s != t || createdEdges2.getBool(edge) == false) {
        EdgeList outEdges = new EdgeList(t.outEdges());
        for (EdgeCursor cursor2 = outEdges.edges(); cursor2.ok(); ) {
          final Edge ee = cursor2.edge();
          // An edge from t to s is dropped when t is topNode or s is bottomNode; other edges are
          // re-anchored at s.
          if (ee.target() == s && (t == topNode || s == bottomNode)) constraintGraph.removeEdge(ee); else constraintGraph.changeEdge(ee, s, ee.target());
          cursor2.next();

          if (flag) {
            break;
          }

        }
        outEdges = new EdgeList(t.inEdges());
        for (EdgeCursor cursor2 = outEdges.edges(); cursor2.ok(); ) {
          final Edge ee = cursor2.edge();
          if (ee.source() == s && (s == topNode || t == bottomNode)) constraintGraph.removeEdge(ee); else constraintGraph.changeEdge(ee, ee.source(), s);
          cursor2.next();

          if (flag) {
            break;
          }

        }

        // s takes over t's input nodes, and originalToNew is updated so every input node maps to
        // the surviving node.
        NodeList targetGroup = (NodeList) groupNodes.get(t);
        NodeList sourceGroup = (NodeList) groupNodes.get(s);

        if (targetGroup != null) {
          for (NodeCursor cursor2 = targetGroup.nodes(); cursor2.ok(); ) {
            final Node mapping = cursor2.node();
            sourceGroup.add(mapping);
            originalToNew.set(mapping, s);
            cursor2.next();

            if (flag) {
              break;
            }
          }
        }
        // topNode and bottomNode follow the merge so they never refer to a removed node.
        if (t == bottomNode) {
          bottomNode = s;
        }

        if (t == topNode) {
          topNode = s;
        }

        constraintGraph.removeNode(t);
      }

      cursor1.next();

      if (flag) {
        break;
      }

    }

    constraintGraph.disposeEdgeMap(createdEdges2);
    constraintGraph.disposeNodeMap(hasTopEdge);
    constraintGraph.disposeNodeMap(hasConstraint);
    constraintGraph.disposeNodeMap(hasBottomEdge);

  }

  /**
   * Returns the constraint node for an input node, creating it with a one-element group on first
   * use. null maps to null.
   */
  private Node getOrCreateNode(final Node node) {
    if (node == null) {
      return null;
    }

    Node constraintNode;

    constraintNode = (Node) originalToNew.get(node);
    if (constraintNode == null) {
      constraintNode = constraintGraph.createNode();
      originalToNew.set(node, constraintNode);

      NodeList group = new NodeList();
      group.add(node);
      groupNodes.set(constraintNode, group);
    }

    return constraintNode;
  }

  /**
   * Adapts this layerer to the incremental Layerer interface.
   */
  public void assignLayers(final LayoutGraph graph, final Layers newLayerMap, final LayoutDataProvider ldp) {
    new OldLayererWrapper(this).assignLayers(graph, newLayerMap, ldp);
  }


  /**
   * A container for user defined constraints.
   */
  private static class Constraint {
    private Object target;
    private int distance;
    private byte type;
    private int weight = 0;
    /**
     * These codes are only compared in buildConstraintGraph's switch.
     */
    private static final byte TYPE_SAME_LAYER = 0;
    private static final byte TYPE_ABOVE = -1;
    private static final byte TYPE_BELOW = 1;
    private static final byte TYPE_TOP = 2;
    private static final byte TYPE_BOTTOM = -2;

    public int getWeight() {
      return weight;
    }

    public byte getType() {
      return type;
    }

    /**
     * The weight defaults to 0, so stretching such a constraint costs nothing beyond its distance.
     */
    public Constraint(final byte type, final Object target, final int distance) {
      this(type, target, distance, 0);
    }

    public Constraint(final byte type, final Object target, final int distance, final int weight) {
      this.target = target;
      this.distance = distance;
      this.type = type;
      this.weight = weight;
    }

    public Object getTarget() {
      return target;
    }

    public int getDistance() {
      return distance;
    }
  }

  /**
   * Creates a constraint factory for the given graph.
   * If the given graph is <code>null</code>, constraints cannot be accessed
   * from the graph object by the layout algorithm and must be handled manually.
   */
  public static ConstraintFactory createConstraintFactory(final Graph graph) {
    return new ConstraintFactoryImpl(graph);
  }

  /**
   * Stores layering constraints in a data map that is registered with the graph.
   */
  private static class ConstraintFactoryImpl implements ConstraintFactory {
    private Graph graph;
    private DataMap memento;

    public ConstraintFactoryImpl(final Graph graph) {
      this.graph = graph;
      memento = Maps.createHashedDataMap();

      if (graph != null) {
        graph.addDataProvider(LAYER_CONSTRAINTS_MEMENTO_DPKEY,
            DataProviders.createConstantDataProvider(memento));
      }
    }

    public Object getMemento() {
      return memento;
    }

    /**
     * After dispose the memento is dropped and the graph no longer offers it.
     */
    public void dispose() {
      if (graph != null) {
        graph.removeDataProvider(LAYER_CONSTRAINTS_MEMENTO_DPKEY);
        graph = null;
      }
      memento = null;
    }

    /**
     * The record is stored under belowThis with node as target, so buildConstraintGraph makes the
     * edge from node to belowThis.
     */
    public void addPlaceNodeBelowConstraint(final Object node, final Object belowThis) {
      addConstraint(belowThis, new ConstraintLayerer.Constraint(Constraint.TYPE_BELOW, node, 1));
    }

    public void addPlaceNodeBelowConstraint(final Object node, final Object belowThis, final int distance) {
      addConstraint(belowThis, new ConstraintLayerer.Constraint(Constraint.TYPE_BELOW, node, distance));
    }

    public void addPlaceNodeBelowConstraint(final Object node, final Object belowThis, final int distance, final int weight) {
      addConstraint(belowThis, new ConstraintLayerer.Constraint(Constraint.TYPE_BELOW, node, distance, weight));
    }

    /**
     * The record is stored under aboveThis with node as target, so the edge runs from aboveThis to
     * node.
     */
    public void addPlaceNodeAboveConstraint(final Object node, final Object aboveThis) {
      addConstraint(aboveThis, new ConstraintLayerer.Constraint(Constraint.TYPE_ABOVE, node, 1));
    }

    public void addPlaceNodeAboveConstraint(final Object node, final Object aboveThis, final int distance) {
      addConstraint(aboveThis, new ConstraintLayerer.Constraint(Constraint.TYPE_ABOVE, node, distance));
    }

    public void addPlaceNodeAboveConstraint(final Object node, final Object aboveThis, final int distance, final int weight) {
      addConstraint(aboveThis, new ConstraintLayerer.Constraint(Constraint.TYPE_ABOVE, node, distance, weight));
    }

    public void addPlaceNodeInSameLayerConstraint(final Object node, final Object thisNode) {
      addConstraint(thisNode, new ConstraintLayerer.Constraint(Constraint.TYPE_SAME_LAYER, node, 0));
    }

    public void addPlaceNodeAtTopConstraint(final Object node) {
      // TOP and BOTTOM carry no target and distance 0.
      addConstraint(node, new ConstraintLayerer.Constraint(Constraint.TYPE_TOP, null, 0));
    }

    public void addPlaceNodeAtBottomConstraint(final Object node) {
      addConstraint(node, new ConstraintLayerer.Constraint(Constraint.TYPE_BOTTOM, null, 0));
    }

    public void removeConstraints(final Object node) {
      memento.set(node, null);
    }

    /**
     * Constraints accumulate per key in a YList. removeConstraints stores null, which the layerer
     * treats as having no record.
     */
    private void addConstraint(final Object node, final Constraint constraint) {
      YList constraints = (YList) memento.get(node);
      if (constraints == null) {
        constraints = new YList();
        memento.set(node, constraints);
      }

      constraints.add(constraint);
    }
  }

  /**
   * Interface for management of layering constraints.
   */
  public interface ConstraintFactory {
    /** The data provider key under which the constraint memento is registered. */
    Object LAYER_CONSTRAINTS_MEMENTO_DPKEY = initLayerConstraintsMementoDpkey();

    static Object initLayerConstraintsMementoDpkey() {
      return "y.layout.hierarchic.ConstraintLayerer.ConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY";
    }

    Object getMemento();

    void dispose();

    void addPlaceNodeBelowConstraint(Object node, Object belowThis);

    void addPlaceNodeBelowConstraint(Object node, Object belowThis, int distance);

    void addPlaceNodeBelowConstraint(Object node, Object belowThis, int distance, int weight);

    void addPlaceNodeAboveConstraint(Object node, Object aboveThis);

    void addPlaceNodeAboveConstraint(Object node, Object aboveThis, int distance);

    void addPlaceNodeAboveConstraint(Object node, Object aboveThis, int distance, int weight);

    void addPlaceNodeInSameLayerConstraint(Object node, Object thisNode);

    void addPlaceNodeAtTopConstraint(Object node);

    void addPlaceNodeAtBottomConstraint(Object node);

    void removeConstraints(Object node);
  }
}
