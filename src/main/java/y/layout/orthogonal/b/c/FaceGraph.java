/*
 * Builds the dual of a planar embedding: one node per face and, for each dart, an edge from its
 * face's node to the node of the face holding the dart's reverse. build() recomputes the faces
 * through the context. It then makes all face nodes in one pass and all edges in a second, so
 * every neighbor face already has a node when its edge is made. Two pairs of maps link faces to
 * nodes and darts to dual edges in both directions for later lookups.
 */
package y.layout.orthogonal.b.c;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.layout.orthogonal.b.b.BlockTree;
import y.layout.planar.Face;
import y.layout.planar.FaceCursor;
import y.util.Maps;

/**
 * Graph with one node per face and one edge per face edge, linking the face
 * to the face on the other side of that edge.
 */
public class FaceGraph {
   protected FaceGraphContext context;
   protected Graph graph;
   protected BlockTree blockTree;
   protected Graph dualGraph;
   // face graph edge -> face edge
   private EdgeMap originalEdges;
   // face edge -> face graph edge
   private EdgeMap dualEdges;
   private Map faceToNode;
   private NodeMap nodeToFace;

   public FaceGraph(FaceGraphContext context) {
      this.context = context;
      this.graph = this.context.getGraph();
      this.blockTree = this.context.getBlockTree();
      this.dualGraph = new Graph();
      this.originalEdges = this.dualGraph.createEdgeMap();
      // Keyed by darts of the embedded graph, while originalEdges is keyed by edges of dualGraph.
      this.dualEdges = Maps.createHashedEdgeMap();
      this.faceToNode = new HashMap();
      this.nodeToFace = this.dualGraph.createNodeMap();
   }

   public void dispose() {
      this.dualGraph.disposeEdgeMap(this.originalEdges);
      this.graph.disposeEdgeMap(this.dualEdges);
      this.faceToNode.clear();
      this.dualGraph.disposeNodeMap(this.nodeToFace);
      this.dualGraph.clear();
   }

   public Edge getOriginalEdge(Edge e) {
      return (Edge)this.originalEdges.get(e);
   }

   public Edge getDualEdge(Edge e) {
      return (Edge)this.dualEdges.get(e);
   }

   public Node getNode(Face f) {
      return (Node)this.faceToNode.get(f);
   }

   public Face getFace(Node node) {
      return (Face)this.nodeToFace.get(node);
   }

   protected void mapEdge(Edge original, Edge copy) {
      this.originalEdges.set(copy, original);
      this.dualEdges.set(original, copy);
   }

   protected void mapFace(Face face, Node node) {
      this.faceToNode.put(face, node);
      this.nodeToFace.set(node, face);
   }

   public void build() {
      boolean abort = FaceGraphContext.abort;
      this.dualGraph.clear();
      this.faceToNode.clear();
      this.context.calcFaces();
      FaceCursor fc = this.context.faces();

      while(true) {
         if (fc.ok()) {
            Face face = fc.face();
            this.mapFace(face, this.dualGraph.createNode());
            fc.next();
            if (abort) {
               break;
            }

            continue;
         }

         // The first cursor is spent, so a new one walks the same faces again to create the edges.
         fc = this.context.faces();
         break;
      }

      while(fc.ok()) {
         Face face = fc.face();
         Node node = this.getNode(face);
         EdgeCursor ec = face.edges();

         while(ec.ok()) {
            Edge pe = ec.edge();
            Edge pc = this.context.getReverse(pe);
            Node neighbor = this.getNode(this.context.faceOf(pc));
            // A dart and its reverse give two dual edges in opposite directions, and a dart whose
            // reverse lies on its own face gives a self-loop. For a triangle, six darts on an
            // inner and an outer face give two nodes and six edges, three each way.
            Edge e = this.dualGraph.createEdge(node, neighbor);
            this.mapEdge(pe, e);
            ec.next();
            if (abort) {
               return;
            }
         }

         fc.next();
         if (abort) {
            break;
         }
      }

   }
}
