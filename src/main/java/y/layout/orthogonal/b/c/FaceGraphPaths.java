/*
 * Finds shortest routes through a directed dual graph whose nodes stand for faces and whose mapped
 * edges cross original edges. Each search first deletes the previous search's temporary edges. It
 * then links a fixed source connector to the faces around the start vertex and the faces around
 * the end vertex to a fixed sink connector, and adds bypass edges at cut vertices on the
 * block-tree path between the two vertices. ShortestPaths then runs from connector to connector at
 * unit cost per edge, except that edges of a free range cost zero. updateSplitFace keeps the dual
 * graph in step when a face splits, and per-edge data records each temporary edge's kind and, for
 * bypasses, its cut vertex.
 */
package y.layout.orthogonal.b.c;

import y.algo.ShortestPaths;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.layout.orthogonal.b.b.CutVertexElement;
import y.layout.orthogonal.b.b.TreeElement;
import y.layout.orthogonal.b.b.TreeUtil;
import y.layout.planar.Face;

/**
 * Searches shortest paths through the face graph. Two extra nodes serve as
 * source and sink connectors; the edges linking them are removed again
 * before each new search.
 */
public class FaceGraphPaths extends FaceGraph {
   // source connector
   private Node sourceConnector;
   // sink connector
   private Node sinkConnector;
   // temporary edges created for the current search
   private EdgeList temporaryEdges;
   /**
    * Filled lazily, one EdgeData per dual edge; temporary edges get an entry when their kind is
    * set, while mapped dual edges are recognised through their original edge instead.
    */
   private EdgeMap edgeData;
   // edge kinds
   public static final int SOURCE_LINK = 0;
   public static final int SINK_LINK = 1;
   /**
    * In this class setKind is never called with DUAL_EDGE; getKind derives it for any edge that
    * has an original edge.
    */
   public static final int DUAL_EDGE = 2;
   public static final int FORWARD_BYPASS = 3;
   public static final int BACKWARD_BYPASS = 4;

   /**
    * The two connector nodes are created once and reused by every search; only the edges attached
    * to them are rebuilt per search.
    */
   public FaceGraphPaths(FaceGraphContext context) {
      super(context);
      this.edgeData = this.dualGraph.createEdgeMap();
      this.build();
      this.sourceConnector = this.dualGraph.createNode();
      this.sinkConnector = this.dualGraph.createNode();
      this.temporaryEdges = new EdgeList();
   }

   /**
    * Temporary edges go first, then the connectors and the edge map, before the superclass
    * releases the rest.
    */
   public void dispose() {
      this.removeTemporaryEdges();
      this.dualGraph.removeNode(this.sourceConnector);
      this.dualGraph.removeNode(this.sinkConnector);
      this.dualGraph.disposeEdgeMap(this.edgeData);
      super.dispose();
   }

   /**
    * Every edge costs 1 and the search follows edge directions, so the returned path runs from
    * source connector to sink connector and starts with a SOURCE_LINK and ends with a SINK_LINK.
    */
   public EdgeList shortestPath(Node sourceVertex, Node targetVertex) {
      this.removeTemporaryEdges();
      this.linkEnds(sourceVertex, targetVertex);
      return ShortestPaths.singleSourceSingleSink(this.dualGraph, this.sourceConnector, this.sinkConnector, true, ShortestPaths.uniformCost(this.dualGraph));
   }

   /**
    * Every dual edge crossing an edge of range costs 0, the path is appended to resultPath, and
    * the total cost is returned. Example: source link, one free crossing, sink link costs 1 + 0 +
    * 1 = 2.
    */
   public double shortestPath(Node v1, Node v2, EdgeList range, EdgeList resultPath) {
      // The abort flag is read once on entry, so a change during the call does not stop its loops.
      boolean abort = FaceGraphContext.abort;
      this.removeTemporaryEdges();
      this.linkEnds(v1, v2);
      double[] costs = ShortestPaths.uniformCost(this.dualGraph);
      EdgeCursor ec = range.edges();

      // edges of the given range may be used for free
      while(ec.ok()) {
         Edge rangeEdge = ec.edge();
         if (abort) {
            break;
         }

         // Costs are indexed by dual edge index; uniformCost runs after linkEnds so that the array
         // also has slots for the temporary edges.
         costs[this.getDualEdge(rangeEdge).index()] = 0.0;
         ec.next();
      }

      // pred holds one slot per dual node, connectors included, so constructEdgePath can walk back
      // from the sink connector.
      Edge[] pred = new Edge[this.dualGraph.N()];
      double cost = ShortestPaths.singleSourceSingleSink(this.dualGraph, this.sourceConnector, this.sinkConnector, true, costs, pred);
      resultPath.addAll(ShortestPaths.constructEdgePath(this.sourceConnector, this.sinkConnector, pred));
      return cost;
   }

   /**
    * Searches between the end vertices of target; the edges the context reports as free for target
    * cost 0, and the rest works as in the range version.
    */
   public double shortestPath(Edge target, EdgeList resultPath) {
      boolean abort = FaceGraphContext.abort;
      EdgeList targetRange = this.context.getFreeEdges(target);
      this.removeTemporaryEdges();
      this.linkEnds(target.source(), target.target());
      double[] costs = ShortestPaths.uniformCost(this.dualGraph);
      EdgeCursor ec = targetRange.edges();

      while(ec.ok()) {
         Edge rangeEdge = ec.edge();
         if (abort) {
            break;
         }

         costs[this.getDualEdge(rangeEdge).index()] = 0.0;
         ec.next();
      }

      Edge[] pred = new Edge[this.dualGraph.N()];
      double cost = ShortestPaths.singleSourceSingleSink(this.dualGraph, this.sourceConnector, this.sinkConnector, true, costs, pred);
      resultPath.addAll(ShortestPaths.constructEdgePath(this.sourceConnector, this.sinkConnector, pred));
      return cost;
   }

   /**
    * Edges point away from the source connector and into the sink connector, so the directed
    * search must start and end at them. A ClassCastException follows if any block-tree element
    * strictly between a leaf and the common ancestor is not a CutVertexElement.
    */
   private void linkEnds(Node sourceNode, Node targetNode) {
      boolean abort = FaceGraphContext.abort;
      EdgeCursor ec = this.context.outEdges(sourceNode).edges();

      while(true) {
         if (ec.ok()) {
            Edge faceEdge = ec.edge();
            // Each out edge contributes one link to the face it lies in, so a vertex on three
            // faces gets three source links.
            Node node = this.getNode(this.context.faceOf(faceEdge));
            Edge edge = this.dualGraph.createEdge(this.sourceConnector, node);
            this.setKind(edge, SOURCE_LINK);
            this.addTemporaryEdge(edge);
            ec.next();
            if (abort) {
               break;
            }

            continue;
         }

         // The cursor is reused for the target vertex's out edges in the sink loop.
         ec = this.context.outEdges(targetNode).edges();
         break;
      }

      while(ec.ok()) {
         Edge faceEdge = ec.edge();
         Node node = this.getNode(this.context.faceOf(faceEdge));
         Edge edge = this.dualGraph.createEdge(node, this.sinkConnector);
         this.setKind(edge, SINK_LINK);
         if (abort) {
            break;
         }

         this.addTemporaryEdge(edge);
         ec.next();
      }

      // walk up from both ends to their common ancestor
      TreeElement leftBound = this.blockTree.getLeaf(sourceNode);
      TreeElement rightBound = this.blockTree.getLeaf(targetNode);
      TreeElement base = TreeUtil.lowestCommonAncestor(leftBound, rightBound);
      // The loops stop on reaching the common ancestor, so it gets no bypass; source-side cut
      // vertices get forward bypasses, and target-side ones get backward bypasses.
      TreeElement cur = leftBound.getParent();

      while(true) {
         if (cur != base) {
            this.addBypass(((CutVertexElement)cur).getCutVertex(), FORWARD_BYPASS);
            cur = cur.getParent();
            if (abort) {
               break;
            }

            continue;
         }

         // The target side also starts one level above its leaf, like cur on the source side.
         rightBound = rightBound.getParent();
         break;
      }

      while(rightBound != base) {
         this.addBypass(((CutVertexElement)rightBound).getCutVertex(), BACKWARD_BYPASS);
         rightBound = rightBound.getParent();
         if (abort) {
            break;
         }
      }

   }

   /**
    * For each in edge pe, node1 is pe's face. The edge after pe in that face is taken, replaced by
    * its reverse if it leaves node, and its face becomes node2. FORWARD_BYPASS adds an edge from
    * node1 to node2, any other value one from node2 to node1. Each bypass records node as its cut
    * vertex and is removed at the next search.
    */
   public void addBypass(Node node, int forwardBackward) {
      boolean abort = FaceGraphContext.abort;
      EdgeCursor ec = this.context.inEdges(node).edges();

      while(ec.ok()) {
         Edge pe = ec.edge();
         Node node1 = this.getNode(this.context.faceOf(pe));
         Edge nextCycleEdge = this.context.nextInFace(pe);
         if (nextCycleEdge.source() == node) {
            nextCycleEdge = this.context.getReverse(nextCycleEdge);
         }

         Node node2 = this.getNode(this.context.faceOf(nextCycleEdge));
         if (forwardBackward == FORWARD_BYPASS) {
            Edge e1 = this.dualGraph.createEdge(node1, node2);
            this.setCutVertex(e1, node);
            this.setKind(e1, FORWARD_BYPASS);
            this.addTemporaryEdge(e1);
         }

         if (forwardBackward != FORWARD_BYPASS || abort) {
            Edge e2 = this.dualGraph.createEdge(node2, node1);
            this.setCutVertex(e2, node);
            this.setKind(e2, BACKWARD_BYPASS);
            this.addTemporaryEdge(e2);
         }

         ec.next();
         if (abort) {
            break;
         }
      }

   }

   /**
    * The contains check skips edges already gone, such as links attached to a face node that
    * updateSplitFace removed.
    */
   private void removeTemporaryEdges() {
      boolean abort = FaceGraphContext.abort;
      EdgeCursor ec = this.temporaryEdges.edges();

      while(ec.ok()) {
         if (abort) {
            break;
         }

         if (this.dualGraph.contains(ec.edge())) {
            this.dualGraph.removeEdge(ec.edge());
         }

         ec.next();
      }

      this.temporaryEdges.clear();
   }

   private void addTemporaryEdge(Edge e) {
      this.temporaryEdges.add(e);
   }

   /**
    * Both dual edges of each oldFace edge are removed where still present, and then the old node.
    * Each split face gets a new node before any edges are created, because getNode must resolve
    * the faces on both sides.
    */
   public void updateSplitFace(Face oldFace, Face[] splitFaces) {
      boolean abort = FaceGraphContext.abort;
      Node n = this.getNode(oldFace);
      EdgeCursor ec = oldFace.edges();

      boolean removeHalf1;
      removeOldEdges:
      while(true) {
         if (ec.ok()) {
            Edge e1 = ec.edge();
            Edge e2 = this.context.getReverse(e1);
            Edge h1 = this.getDualEdge(e1);
            Edge h2 = this.getDualEdge(e2);
            if (this.dualGraph.contains(h1)) {
               removeHalf1 = true;
               if (abort) {
                  break removeOldEdges;
               }

               if (removeHalf1) {
                  this.dualGraph.removeEdge(h1);
               }

               if (this.dualGraph.contains(h2)) {
                  this.dualGraph.removeEdge(h2);
               }

               ec.next();
               if (abort) {
                  break;
               }

               continue;
            }

            removeHalf1 = false;
            if (abort) {
               break removeOldEdges;
            }

            if (removeHalf1) {
               this.dualGraph.removeEdge(h1);
            }

            if (this.dualGraph.contains(h2)) {
               this.dualGraph.removeEdge(h2);
            }

            ec.next();
            if (abort) {
               break;
            }

            continue;
         }

         // Removing the node also drops any edges still attached to it, such as temporary links.
         this.dualGraph.removeNode(n);
         removeHalf1 = false;
         break;
      }

      for(int i = removeHalf1 ? 1 : 0; i < splitFaces.length; ++i) {
         Face face = splitFaces[i];
         Node node = this.dualGraph.createNode();
         if (abort) {
            break;
         }

         this.mapFace(face, node);
      }

      // Indexed by original edge index. Meeting pe creates both the dual edge from pe's face to
      // the face across it and the opposite one for its reverse, so an edge whose reverse lies in
      // another split face yields exactly one pair of dual edges.
      boolean[] processed = new boolean[this.graph.E()];

      addNewEdges:
      for(int fi = 0; fi < splitFaces.length; ++fi) {
         Face face = splitFaces[fi];
         Node n1 = this.getNode(face);
         EdgeCursor faceCursor = face.edges();

         while(faceCursor.ok()) {
            Edge pe = faceCursor.edge();
            Edge pc = this.context.getReverse(pe);
            Node n2 = this.getNode(this.context.faceOf(pc));
            removeHalf1 = processed[pe.index()];
            if (abort) {
               break addNewEdges;
            }

            if (!removeHalf1) {
               this.mapEdge(pe, this.dualGraph.createEdge(n1, n2));
               processed[pe.index()] = true;
               this.mapEdge(pc, this.dualGraph.createEdge(n2, n1));
               processed[pc.index()] = true;
            }

            faceCursor.next();
         }
      }

   }

   public void setKind(Edge e, int kind) {
      this.getData(e).kind = kind;
   }

   /**
    * An edge with no stored kind reads 0 (SOURCE_LINK), and the lookup creates an entry for it.
    */
   public int getKind(Edge e) {
      return this.getOriginalEdge(e) != null ? DUAL_EDGE : this.getData(e).kind;
   }

   public void setCutVertex(Edge e, Node node) {
      this.getData(e).cutVertex = node;
   }

   /**
    * Null unless a cut vertex was recorded; in this class only bypass edges get one.
    */
   public Node getCutVertex(Edge e) {
      return this.getData(e).cutVertex;
   }

   /**
    * getKind treats a null result here as marking a temporary edge.
    */
   public Edge getCrossedEdge(Edge e) {
      return this.getOriginalEdge(e);
   }

   /**
    * An empty EdgeData is stored on first access, so callers never see null.
    */
   private EdgeData getData(Edge e) {
      EdgeData data = (EdgeData)this.edgeData.get(e);
      if (data == null) {
         data = this.createData();
         this.edgeData.set(e, data);
      }

      return data;
   }

   private EdgeData createData() {
      return new EdgeData();
   }

   /**
    * kind holds one of the constants above; cutVertex holds the node whose neighbouring faces a
    * bypass joins.
    */
   private static class EdgeData {
      int kind;
      Node cutVertex;
   }
}
