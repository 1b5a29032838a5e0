package y.layout.hierarchic;

import y.algo.RankAssignments;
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
import y.layout.LayoutGraph;
import y.util.Maps;

/**
 * Drawer stage of a hierarchical layout.
 * <p>
 * The drawer uses a simplex algorithm for optimizing the node positions of each
 * layer.
 * </p>
 */
public class SimplexDrawer extends AbstractDrawer {
  private long maximalDuration = Long.MAX_VALUE;

  private int straighteningFactor = 32000;

  private int edgeWeight = 40;

  private static final int coordinateScale = 2520;

  private boolean simplexOnly = false;

  /**
   * Empty default constructor.
   */
  public SimplexDrawer() {
    //nop
  }

  public int getStraighteningFactor() {
    return straighteningFactor;
  }

  public void setStraighteningFactor(int straighteningFactor) {
    this.straighteningFactor = straighteningFactor;
  }

  /**
   * Get the maximal duration for the simplex algorithm.
   *
   * @return long
   */
  public long getMaximalDuration() {
    return maximalDuration;
  }

  /**
   * Set the maximal duration for the simplex algorithm.
   *
   * @param maximalDuration long
   */
  public void setMaximalDuration(long maximalDuration) {
    this.maximalDuration = maximalDuration;
  }

  protected void assignCoordinates(NodeList[] rows, DataProvider conflictDP) {
    assignYCoords(this.graph, rows);
    int[] xindex = new int[this.graph.N()];
    for(int i = 0; i < rows.length; i++) {
      int j = 0;
      for(NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
        xindex[nc.node().index()] = j++;
      }
    }

    EdgeList dummyEdges = new EdgeList();
    // Holds one edge per consecutive row pair; needs at least one row.
    Edge virtualEdges[] = new Edge[rows.length - 1];

    // make sure that between every consecutive pair of layers
    // there is a connecting edge visible (if necessary, introduce a dummy edge)
    for(int i = 0; i < rows.length - 1; i++) {
      boolean found = false;
      for(NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        if(n.outDegree() > 0) {
          found = true;
          virtualEdges[i] = n.firstOutEdge();
        }
      }
      if(!found) {
        //add dummy edge to make sure that the edges-array is complete
        virtualEdges[i] = this.graph.createEdge(rows[i].firstNode(), rows[i + 1].firstNode());
        dummyEdges.add(virtualEdges[i]);
      }
    }

    // mark the conflicting edges
    EdgeMap conflictMap = Maps
        .createIndexEdgeMap(new boolean[this.graph.E()]);
    MedianLinearSegmentDrawer.markConflicts(rows, conflictMap, dummyMap, xindex);

    //Initialize the information for the simplex optimizer
    Graph aux = new Graph();
    NodeMap ranks = aux.createNodeMap();
    EdgeMap weights = aux.createEdgeMap();
    EdgeMap simplexMinDist = aux.createEdgeMap();
    EdgeMap simplexTight = aux.createEdgeMap();
    // Indexed by edge index; holds the helper node of edges with positive cost, else null.
    Node[] last = new Node[graph.E()];
    Node[] result = new Node[graph.N()];

    // compute minimal distances along with duplicated nodes
    // and create edges with equality constraints
    for(int i = 0; i < rows.length; i++) {
      Node lastNode = null;
      Node lastReal = null;
      int xpos = 0;
      for(NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        int in = n.index();

        // Only in simplexOnly mode, a non-conflicting dummy between two dummies reuses its
        // predecessor's aux node, so the whole chain gets one x. The predecessor is in an earlier
        // row, which was already processed.
        boolean duplicate = simplexOnly;
        if(duplicate && isDummy(graph, n)
            && isDummy(graph, n.firstInEdge().source())
            && isDummy(graph, n.firstOutEdge().target())
            && !conflictMap.getBool(n.firstInEdge())) {
          result[in] = result[n.firstInEdge().source().index()];
        } else {
          result[in] = aux.createNode();
        }
        if(lastNode != null) {
          Edge e = aux.createEdge(lastNode, result[in]);
          simplexTight.setBool(e, true);
          weights.setInt(e, 0);
          // Scaled minimum gap between centers. With spacing 20 and widths 30 and 10, this is (20
          // + 20) * 2520 = 100800.
          int dist =
              (int) (coordinateScale * (getDistanceToNextNode(lastReal) + (graph
                  .getWidth(lastReal) + graph.getWidth(n)) * 0.5));
          simplexMinDist.setInt(e, dist);

          // Accumulating the gaps gives a feasible starting rank for every node.
          xpos += dist;
        }
        ranks.setInt(result[in], xpos);
        lastNode = result[in];
        lastReal = n;
      }
    }

    // straighten major edges in that layers are shifted (but order is kept)
    // such that the edges in the virtual edges array obtain minimal bends
    // this is some kind of approximation...
    if(!simplexOnly) {
      // Rows are shifted in ascending order, so each shift builds on the already shifted row
      // above. Adding the same len to a whole row keeps its order and spacing.
      for(int i = 0; i < rows.length - 1; i++) {
        Edge e0 = virtualEdges[i];
        double sx = graph.getSourcePointRel(e0).getX();
        double tx = graph.getTargetPointRel(e0).getX();
        int len =
            ranks.getInt(result[e0.source().index()]) - ranks.getInt(result[e0.target()
            .index()]) + (int) (coordinateScale * (sx - tx));
        for(NodeCursor vnc = rows[i + 1].nodes(); vnc.ok(); vnc.next()) {
          addOffset(result[vnc.node().index()], ranks, len);
        }
      }
    }

    int cost[] = new int[this.graph.E()];
    //set edge costs for the simplex (out-edges)
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      boolean hasStartEndEdge = (n.outDegree() & 1) == 1;
      // For odd degree d, u0 runs from -(d/2) and reaches 0 at the middle edge. With degree 3 it
      // runs -1, 0, 1, so the second edge gets 4 * edgeWeight more. Even degrees get no bonus.
      int u0 = -n.outDegree() / 2;
      for(EdgeCursor ec = n.outEdges(); ec.ok(); ec.next(), u0++) {
        Edge e = ec.edge();
        int i = e.index();
        Node s = result[e.source().index()];
        Node t = result[e.target().index()];
        // Edges whose ends share an aux node keep cost 0 and get no helper.
        if(s != t) {
          int c = edgeWeight;

          if(!conflictMap.getBool(e)) {
            boolean sourceDummy = isDummy(graph, e.source());
            boolean targetDummy = isDummy(graph, e.target());
            if(sourceDummy && targetDummy) {
              // This replaces the base weight rather than adding to it.
              c = straighteningFactor;
            }
          }

          if(hasStartEndEdge && u0 == 0) {
            c += edgeWeight * 4;
          }
          cost[i] = c;

        }
      }
    }
    //set edge costs for the simplex (in-edges)
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      boolean hasStartEndEdge = (n.inDegree() & 1) == 1;
      int u0 = -n.inDegree() / 2;
      for(EdgeCursor ec = n.inEdges(); ec.ok(); ec.next(), u0++) {
        Edge e = ec.edge();
        Node s = result[e.source().index()];
        Node t = result[e.target().index()];
        if(s != t) {
          if(hasStartEndEdge && u0 == 0) {
            cost[e.index()] += edgeWeight * 4;
          }
        }
      }
    }
    //decrease the cost of edges by the degrees of their end nodes and for conflicting edges
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int i = e.index();
      // Each end-node edge beyond the edge itself lowers the cost by a tenth, capped at eight
      // tenths. Source out-degree 3 and target in-degree 2 give 1 - 0.3 = 0.7, so 40 becomes 28.
      // The compound assignment truncates back to int.
      cost[i] *= (1 - 0.1 * Math.min(8, e.source().outDegree() + e.target().inDegree() - 2));
      if(conflictMap.getBool(e)) {
        cost[i] *= 0.5;
      }
    }

    // for each edge with positive cost add an auxiliary node
    // that is connected to both end nodes

    for(NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      for(EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        int i = e.index();
        int c = cost[i];

        // The helper node pulls both end nodes with weight c. Its minimum lengths carry the port
        // offsets, so the cost grows with the horizontal gap between the two port points.
        if(c > 0) { //create dummy node
          Node s = result[e.source().index()];
          Node t = result[e.target().index()];

          Node h = aux.createNode();

          last[i] = h;

          Edge es = aux.createEdge(h, s);
          Edge eh = aux.createEdge(h, t);

          weights.setInt(es, c);
          weights.setInt(eh, c);

          double sx = coordinateScale * graph.getSourcePointRel(e).getX();
          double tx = coordinateScale * graph.getTargetPointRel(e).getX();
          if(sx > tx) {
            int len = (int) Math.rint(sx - tx);

            simplexMinDist.setInt(es, 0);
            simplexMinDist.setInt(eh, len);

            // Starts the helper low enough that both of its edges meet their minimum lengths; one
            // of them is then exactly at its minimum.
            ranks.setInt(h, Math.min(ranks.getInt(s), ranks.getInt(t) - len));
          } else {
            int len = (int) Math.rint(tx - sx);

            simplexMinDist.setInt(es, len);
            simplexMinDist.setInt(eh, 0);

            ranks.setInt(h, Math.min(ranks.getInt(s) - len, ranks.getInt(t)));
          }
          if(ranks.getInt(s) - ranks.getInt(h) == simplexMinDist.getInt(es)) {
            simplexTight.setBool(es, true);
          } else {
            simplexTight.setBool(eh, true);
          }
        }
      }
    }

    // enforce tight constraints on edges connecting to virtual edges
    if(!simplexOnly) {
      for(int i = 0; i < rows.length - 1; i++) {
        Edge e = virtualEdges[i];
        // Both helper edges of each virtual edge are marked tight.
        for(EdgeCursor ec = last[e.index()].outEdges(); ec.ok(); ec.next()) {
          simplexTight.setBool(ec.edge(), true);
        }
      }
    }

    //run simplex algorithm
    if(simplexOnly) {
      //solve without tight-edge constraints
      RankAssignments.simplex(aux, ranks, weights, simplexMinDist, maximalDuration);
    } else {
      //use the tight-edge constraints
      RankAssignments.simplex(aux, ranks, weights, simplexMinDist, simplexTight,
        null, true, maximalDuration);
    }

    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      graph.setCenter(n, ranks.getInt(result[n.index()]) / (double) coordinateScale, graph
          .getCenterY(n));
    }
    
    //remove dummy edges
    for(EdgeCursor ec = dummyEdges.edges(); ec.ok(); ec.next()) {
      graph.removeEdge(ec.edge());
    }

  }

  /**
   * Sums weight times slack over all edges; zero when every edge sits at its minimum length.
   */
  protected int getCost(Graph g, NodeMap ranks, EdgeMap weights, EdgeMap minDists) {
    int cost = 0;

    for(EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      cost += (ranks.getInt(e.target()) - ranks.getInt(e.source()) - minDists
              .getInt(e))
              * weights.getInt(e);
    }

    return cost;
  }

  private static void addOffset(Node node, NodeMap dataMap, int offset) {
    dataMap.setInt(node, dataMap.getInt(node) + offset);
  }

  /**
   * A dummy is at most 1 wide, with exactly one in-edge and one out-edge.
   */
  protected static boolean isDummy(LayoutGraph layout, Node n) {
    if(layout.getWidth(n) > 1) {
      return false;
    }
    if(n.inDegree() == 1 && n.outDegree() == 1) {
      return true;
    }
    return false;
  }

}
