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
   private f e;
   // edges added while augmenting
   private EdgeList d;
   // 0: make connected, 1: make biconnected
   private int c;
   private static final int f = 0;
   private static final int h = 1;

   public s(Graph graph, BlockTree orthoRep) {
      this.g = graph;
      this.b_3 = orthoRep;
      this.e = new f(this.g, this.b_3);
      this.d = new EdgeList();
   }

   public void h() {
      this.e.m();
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
      this.e.l();
      this.e.h();
      this.f();
      this.e.k();
   }

   private void f() {
      this.e.f();
      Traversal.visitAll(new _c(), this.e);
      this.e.g();
   }

   private boolean d() {
      this.e.l();
      this.e.h();
      this.e.f();
      _b checker = new _b();
      Traversal.visitAll(checker, this.e);
      this.e.g();
      this.e.k();
      return checker.g;
   }

   private class _c implements ElementVisitor {
      i h;
      EdgeList i;

      public void visit(TreeElement element) {
         boolean abort = b.g;
         this.h = (i)element;
         if (!this.h.e()) {
            this.h.b(s.this.g);
            if (s.this.c == 0) {
               this.i = GraphConnectivity.makeConnected(s.this.g);
               if (!abort) {
                  EdgeCursor ec = this.i.edges();

                  while(ec.ok()) {
                     s.this.d.add(ec.edge());
                     this.h.b(ec.edge());
                     ec.next();
                     if (abort) {
                        return;
                     }
                  }

                  this.h.c(s.this.g);
                  return;
               }
            }

            if (s.this.c == 1) {
               this.i = GraphConnectivity.makeBiconnected(s.this.g);
               if (!abort) {
                  EdgeCursor ec = this.i.edges();

                  while(ec.ok()) {
                     s.this.d.add(ec.edge());
                     this.h.b(ec.edge());
                     ec.next();
                     if (abort) {
                        return;
                     }
                  }

                  this.h.c(s.this.g);
                  return;
               }
            }

            throw new RuntimeException("Bad connection mode!");
         }
      }
   }

   private class _b implements ElementVisitor {
      i f;
      boolean g = true;

      public void visit(TreeElement element) {
         this.f = (i)element;
         if (!this.f.e()) {
            this.f.b(s.this.g);
            if (!GraphConnectivity.isConnected(s.this.g)) {
               this.g = false;
            }

            this.f.c(s.this.g);
         }
      }
   }
}
