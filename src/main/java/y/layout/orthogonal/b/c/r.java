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
public class r {
   protected b f;
   protected Graph i;
   protected BlockTree c;
   protected Graph d;
   // face graph edge -> face edge
   private EdgeMap b_3;
   // face edge -> face graph edge
   private EdgeMap e;
   private Map h;
   private NodeMap g;

   public r(b context) {
      this.f = context;
      this.i = this.f.b();
      this.c = this.f.c();
      this.d = new Graph();
      this.b_3 = this.d.createEdgeMap();
      this.e = Maps.createHashedEdgeMap();
      this.h = new HashMap();
      this.g = this.d.createNodeMap();
   }

   public void b() {
      this.d.disposeEdgeMap(this.b_3);
      this.i.disposeEdgeMap(this.e);
      this.h.clear();
      this.d.disposeNodeMap(this.g);
      this.d.clear();
   }

   public Edge c(Edge e) {
      return (Edge)this.b_3.get(e);
   }

   public Edge b(Edge e) {
      return (Edge)this.e.get(e);
   }

   public Node b(Face f) {
      return (Node)this.h.get(f);
   }

   public Face b(Node node) {
      return (Face)this.g.get(node);
   }

   protected void b(Edge original, Edge copy) {
      this.b_3.set(copy, original);
      this.e.set(original, copy);
   }

   protected void b(Face face, Node node) {
      this.h.put(face, node);
      this.g.set(node, face);
   }

   public void c() {
      boolean abort = b.g;
      this.d.clear();
      this.h.clear();
      this.f.l();
      FaceCursor fc = this.f.f();

      while(true) {
         if (fc.ok()) {
            Face face = fc.face();
            this.b(face, this.d.createNode());
            fc.next();
            if (abort) {
               break;
            }

            continue;
         }

         fc = this.f.f();
         break;
      }

      while(fc.ok()) {
         Face face = fc.face();
         Node node = this.b(face);
         EdgeCursor ec = face.edges();

         while(ec.ok()) {
            Edge pe = ec.edge();
            Edge pc = this.f.y(pe);
            Node neighbor = this.b(this.f.s(pc));
            Edge e = this.d.createEdge(node, neighbor);
            this.b(pe, e);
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
