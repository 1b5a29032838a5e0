package y.layout.orthogonal.b.c;

import y.algo.GraphConnectivity;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.layout.orthogonal.b.b.BlockTree;
import y.layout.orthogonal.b.b.ElementVisitor;
import y.layout.orthogonal.b.b.Traversal;
import y.layout.orthogonal.b.b.TreeElement;

public class s {
   private Graph g;
   private BlockTree b_3;
   private BlockWalk e;
   // edges added while augmenting
   private EdgeList d;
   // 0: make connected, 1: make biconnected
   private int c;
   private static final int f = 0;
   private static final int h = 1;

   public s(Graph graph, BlockTree orthoRep) {
      this.g = graph;
      this.b_3 = orthoRep;
      this.e = new BlockWalk(this.g, this.b_3);
      this.d = new EdgeList();
   }

   public void h() {
      this.e.dispose();
   }

   public EdgeList e() {
      return this.d;
   }

   public static EdgeList c(Graph graph, BlockTree orthoRep) {
      s aug = new s(graph, orthoRep);
      aug.b();
      aug.h();
      return aug.e();
   }

   public static EdgeList d(Graph graph, BlockTree orthoRep) {
      s aug = new s(graph, orthoRep);
      aug.g();
      aug.h();
      return aug.e();
   }

   public static boolean b(Graph graph, BlockTree orthoRep) {
      s aug = new s(graph, orthoRep);
      boolean connected = aug.d();
      aug.h();
      return connected;
   }

   private void g() {
      this.c = 1;
      this.c();
   }

   private void b() {
      this.c = 0;
      this.c();
   }

   private void c() {
      this.d.clear();
      this.e.takeBlocks();
      this.e.hideSelfLoops();
      this.f();
      this.e.unhideSelfLoops();
   }

   private void f() {
      this.e.start();
      Traversal.visitAll(new _c(), this.e);
      this.e.end();
   }

   private boolean d() {
      this.e.takeBlocks();
      this.e.hideSelfLoops();
      this.e.start();
      _b checker = new _b();
      Traversal.visitAll(checker, this.e);
      this.e.end();
      this.e.unhideSelfLoops();
      return checker.g;
   }

   private class _c implements ElementVisitor {
      Block h;
      EdgeList i;

      public void visit(TreeElement element) {
         boolean abort = FaceGraphContext.abort;
         this.h = (Block)element;
         if (!this.h.isIntact()) {
            this.h.hideOthers(s.this.g);
            if (s.this.c == 0) {
               this.i = GraphConnectivity.makeConnected(s.this.g);
               if (!abort) {
                  EdgeCursor ec = this.i.edges();

                  while(ec.ok()) {
                     s.this.d.add(ec.edge());
                     this.h.addEdge(ec.edge());
                     ec.next();
                     if (abort) {
                        return;
                     }
                  }

                  this.h.unhideOthers(s.this.g);
                  return;
               }
            }

            if (s.this.c == 1) {
               this.i = GraphConnectivity.makeBiconnected(s.this.g);
               if (!abort) {
                  EdgeCursor ec = this.i.edges();

                  while(ec.ok()) {
                     s.this.d.add(ec.edge());
                     this.h.addEdge(ec.edge());
                     ec.next();
                     if (abort) {
                        return;
                     }
                  }

                  this.h.unhideOthers(s.this.g);
                  return;
               }
            }

            throw new RuntimeException("Bad connection mode!");
         }
      }
   }

   private class _b implements ElementVisitor {
      Block f;
      boolean g = true;

      public void visit(TreeElement element) {
         this.f = (Block)element;
         if (!this.f.isIntact()) {
            this.f.hideOthers(s.this.g);
            if (!GraphConnectivity.isConnected(s.this.g)) {
               this.g = false;
            }

            this.f.unhideOthers(s.this.g);
         }
      }
   }
}
