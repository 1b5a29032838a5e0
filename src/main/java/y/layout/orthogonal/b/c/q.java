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
public class q extends FaceGraph {
   // source connector
   private Node j;
   // sink connector
   private Node q;
   // temporary edges created for the current search
   private EdgeList m;
   private EdgeMap o_2;
   // edge kinds
   public static final int k = 0;
   public static final int p = 1;
   public static final int l = 2;
   public static final int r = 3;
   public static final int n = 4;

   public q(FaceGraphContext context) {
      super(context);
      this.o_2 = this.dualGraph.createEdgeMap();
      this.build();
      this.j = this.dualGraph.createNode();
      this.q = this.dualGraph.createNode();
      this.m = new EdgeList();
   }

   public void dispose() {
      this.d();
      this.dualGraph.removeNode(this.j);
      this.dualGraph.removeNode(this.q);
      this.dualGraph.disposeEdgeMap(this.o_2);
      super.dispose();
   }

   public EdgeList c(Node sourceVertex, Node targetVertex) {
      EdgeList result = null;
      this.d();
      this.b(sourceVertex, targetVertex);
      result = ShortestPaths.singleSourceSingleSink(this.dualGraph, this.j, this.q, true, ShortestPaths.uniformCost(this.dualGraph));
      return result;
   }

   public double b(Node v1, Node v2, EdgeList range, EdgeList resultPath) {
      boolean abort = FaceGraphContext.abort;
      this.d();
      this.b(v1, v2);
      double[] costs = ShortestPaths.uniformCost(this.dualGraph);
      EdgeCursor ec = range.edges();

      // edges of the given range may be used for free
      while(ec.ok()) {
         Edge rangeEdge = ec.edge();
         if (abort) {
            break;
         }

         costs[this.getDualEdge(rangeEdge).index()] = (double)0.0F;
         ec.next();
      }

      Edge[] pred = new Edge[this.dualGraph.N()];
      double cost = ShortestPaths.singleSourceSingleSink(this.dualGraph, this.j, this.q, true, costs, pred);
      EdgeList edgeList = ShortestPaths.constructEdgePath(this.j, this.q, pred);
      resultPath.addAll(edgeList);
      return cost;
   }

   public double b(Edge target, EdgeList resultPath) {
      boolean abort = FaceGraphContext.abort;
      EdgeList targetRange = this.context.getFreeEdges(target);
      this.d();
      this.b(target.source(), target.target());
      double[] costs = ShortestPaths.uniformCost(this.dualGraph);
      EdgeCursor ec = targetRange.edges();

      while(ec.ok()) {
         Edge rangeEdge = ec.edge();
         if (abort) {
            break;
         }

         costs[this.getDualEdge(rangeEdge).index()] = (double)0.0F;
         ec.next();
      }

      Edge[] pred = new Edge[this.dualGraph.N()];
      double cost = ShortestPaths.singleSourceSingleSink(this.dualGraph, this.j, this.q, true, costs, pred);
      EdgeList edgeList = ShortestPaths.constructEdgePath(this.j, this.q, pred);
      resultPath.addAll(edgeList);
      return cost;
   }

   private void b(Node sourceNode, Node targetNode) {
      boolean abort = FaceGraphContext.abort;
      EdgeCursor ec = this.context.outEdges(sourceNode).edges();

      while(true) {
         if (ec.ok()) {
            Edge faceEdge = ec.edge();
            Node node = this.getNode(this.context.faceOf(faceEdge));
            Edge edge = this.dualGraph.createEdge(this.j, node);
            this.b(edge, 0);
            this.g(edge);
            ec.next();
            if (abort) {
               break;
            }

            continue;
         }

         ec = this.context.outEdges(targetNode).edges();
         break;
      }

      while(ec.ok()) {
         Edge faceEdge = ec.edge();
         Node node = this.getNode(this.context.faceOf(faceEdge));
         Edge edge = this.dualGraph.createEdge(node, this.q);
         this.b(edge, 1);
         if (abort) {
            break;
         }

         this.g(edge);
         ec.next();
      }

      // walk up from both ends to their common ancestor
      TreeElement leftBound = this.blockTree.getLeaf(sourceNode);
      TreeElement rightBound = this.blockTree.getLeaf(targetNode);
      TreeElement base = TreeUtil.lowestCommonAncestor(leftBound, rightBound);
      TreeElement cur = leftBound.getParent();

      while(true) {
         if (cur != base) {
            this.b(((CutVertexElement)cur).getCutVertex(), 3);
            cur = cur.getParent();
            if (abort) {
               break;
            }

            continue;
         }

         rightBound = rightBound.getParent();
         break;
      }

      while(rightBound != base) {
         this.b(((CutVertexElement)rightBound).getCutVertex(), 4);
         rightBound = rightBound.getParent();
         if (abort) {
            break;
         }
      }

   }

   public void b(Node node, int forwardBackward) {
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
         if (forwardBackward == 3) {
            Edge e1 = this.dualGraph.createEdge(node1, node2);
            this.b(e1, node);
            this.b(e1, 3);
            this.g(e1);
         }

         if (forwardBackward != 3 || abort) {
            Edge e2 = this.dualGraph.createEdge(node2, node1);
            this.b(e2, node);
            this.b(e2, 4);
            this.g(e2);
         }

         ec.next();
         if (abort) {
            break;
         }
      }

   }

   private void d() {
      boolean abort = FaceGraphContext.abort;
      EdgeCursor ec = this.m.edges();

      while(ec.ok()) {
         if (abort) {
            break;
         }

         if (this.dualGraph.contains(ec.edge())) {
            this.dualGraph.removeEdge(ec.edge());
         }

         ec.next();
      }

      this.m.clear();
   }

   private void g(Edge e) {
      this.m.add(e);
   }

   public void b(Face oldFace, Face[] splitFaces) {
      boolean abort = FaceGraphContext.abort;
      Node n = this.getNode(oldFace);
      EdgeCursor ec = oldFace.edges();

      boolean removeHalf1;
      label75:
      while(true) {
         if (ec.ok()) {
            Edge e1 = ec.edge();
            Edge e2 = this.context.getReverse(e1);
            Edge h1 = this.getDualEdge(e1);
            Edge h2 = this.getDualEdge(e2);
            if (this.dualGraph.contains(h1)) {
               removeHalf1 = true;
               if (abort) {
                  break label75;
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
               break label75;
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

      boolean[] processed = new boolean[this.graph.E()];

      label53:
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
               break label53;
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

   public void b(Edge e, int kind) {
      this.e(e).b = kind;
   }

   public int f(Edge e) {
      return this.getOriginalEdge(e) != null ? 2 : this.e(e).b;
   }

   public void b(Edge e, Node node) {
      this.e(e).c = node;
   }

   public Node h(Edge e) {
      return this.e(e).c;
   }

   public Edge d(Edge e) {
      return this.getOriginalEdge(e);
   }

   private _b e(Edge e) {
      _b data = (_b)this.o_2.get(e);
      if (data == null) {
         data = this.e();
         this.o_2.set(e, data);
      }

      return data;
   }

   private _b e() {
      return new _b();
   }

   private static class _b {
      int b;
      Node c;
   }
}
