/*
 * Restores connectivity or biconnectivity block by block, or only tests for it. Each static helper
 * builds an augmenter over one graph and block tree, runs one pass, disposes the walk and returns
 * the result. A pass takes the blocks and hides the self-loops, then lets a visitor handle each
 * block. Only blocks that are not intact are touched: each is handled with the rest of the graph
 * hidden, and the rest is restored afterwards. Each edge GraphConnectivity adds goes into the
 * shared addedEdges list and into its block.
 */
package y.layout.orthogonal.b.c;

import y.algo.GraphConnectivity;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.layout.orthogonal.b.b.BlockTree;
import y.layout.orthogonal.b.b.ElementVisitor;
import y.layout.orthogonal.b.b.Traversal;
import y.layout.orthogonal.b.b.TreeElement;

/**
 * Works block by block on a {@link BlockTree}: each block that lost edges is shown alone and made connected or
 * biconnected again (the added edges are collected), or tested for connectivity.
 */
public class BlockAugmenter {
   private Graph graph;
   private BlockTree blockTree;
   private BlockWalk walk;
   // edges added while augmenting
   private EdgeList addedEdges;
   // 0: make connected, 1: make biconnected
   private int mode;
   private static final int MAKE_CONNECTED = 0;
   private static final int MAKE_BICONNECTED = 1;

   public BlockAugmenter(Graph graph, BlockTree blockTree) {
      this.graph = graph;
      this.blockTree = blockTree;
      this.walk = new BlockWalk(this.graph, this.blockTree);
      this.addedEdges = new EdgeList();
   }

   public void dispose() {
      this.walk.dispose();
   }

   public EdgeList getAddedEdges() {
      return this.addedEdges;
   }

   public static EdgeList makeConnected(Graph graph, BlockTree blockTree) {
      BlockAugmenter aug = new BlockAugmenter(graph, blockTree);
      aug.connectBlocks();
      // dispose only drops the walk's references and leaves addedEdges alone, so the returned list
      // stays readable.
      aug.dispose();
      return aug.getAddedEdges();
   }

   public static EdgeList makeBiconnected(Graph graph, BlockTree blockTree) {
      BlockAugmenter aug = new BlockAugmenter(graph, blockTree);
      aug.biconnectBlocks();
      aug.dispose();
      return aug.getAddedEdges();
   }

   public static boolean isConnected(Graph graph, BlockTree blockTree) {
      BlockAugmenter aug = new BlockAugmenter(graph, blockTree);
      boolean connected = aug.checkBlocksConnected();
      aug.dispose();
      return connected;
   }

   private void biconnectBlocks() {
      this.mode = MAKE_BICONNECTED;
      this.augmentBlocks();
   }

   private void connectBlocks() {
      this.mode = MAKE_CONNECTED;
      this.augmentBlocks();
   }

   private void augmentBlocks() {
      // Cleared so that the list holds only the edges of this pass.
      this.addedEdges.clear();
      this.walk.takeBlocks();
      // Self-loops are hidden before any block is visited and shown again only after the last one,
      // so GraphConnectivity never sees them.
      this.walk.hideSelfLoops();
      this.visitBlocks();
      this.walk.unhideSelfLoops();
   }

   private void visitBlocks() {
      // start() must come after takeBlocks(), since it opens a cursor on the taken blocks. It must
      // also come before the traversal, because the walk's next() reads that cursor.
      this.walk.start();
      Traversal.visitAll(new AugmentingVisitor(), this.walk);
      this.walk.end();
   }

   private boolean checkBlocksConnected() {
      this.walk.takeBlocks();
      this.walk.hideSelfLoops();
      this.walk.start();
      ConnectivityChecker checker = new ConnectivityChecker();
      Traversal.visitAll(checker, this.walk);
      this.walk.end();
      this.walk.unhideSelfLoops();
      return checker.connected;
   }

   private class AugmentingVisitor implements ElementVisitor {
      Block block;
      EdgeList added;

      public void visit(TreeElement element) {
         // The flag is read once per block. While it is false, each branch records every new edge
         // and then shows the hidden part again.
         boolean abort = FaceGraphContext.abort;
         this.block = (Block)element;
         if (!this.block.isIntact()) {
            this.block.hideOthers(BlockAugmenter.this.graph);
            if (BlockAugmenter.this.mode == MAKE_CONNECTED) {
               // With the rest of the graph hidden, the edges created join only the nodes of this
               // block.
               this.added = GraphConnectivity.makeConnected(BlockAugmenter.this.graph);
               if (!abort) {
                  EdgeCursor ec = this.added.edges();

                  while(ec.ok()) {
                     BlockAugmenter.this.addedEdges.add(ec.edge());
                     // Each edge is recorded both in the result of the pass and in the block it
                     // was made for.
                     this.block.addEdge(ec.edge());
                     ec.next();
                     if (abort) {
                        return;
                     }
                  }

                  this.block.unhideOthers(BlockAugmenter.this.graph);
                  return;
               }
            }

            if (BlockAugmenter.this.mode == MAKE_BICONNECTED) {
               this.added = GraphConnectivity.makeBiconnected(BlockAugmenter.this.graph);
               if (!abort) {
                  EdgeCursor ec = this.added.edges();

                  while(ec.ok()) {
                     BlockAugmenter.this.addedEdges.add(ec.edge());
                     this.block.addEdge(ec.edge());
                     ec.next();
                     if (abort) {
                        return;
                     }
                  }

                  this.block.unhideOthers(BlockAugmenter.this.graph);
                  return;
               }
            }

            // Reached when neither branch returned, for instance when mode holds neither constant.
            throw new RuntimeException("Bad connection mode!");
         }
      }
   }

   private class ConnectivityChecker implements ElementVisitor {
      Block block;
      /**
       * Starts true and is only ever cleared. The visitor does not stop early, so every block that
       * is not intact is still checked and restored.
       */
      boolean connected = true;

      public void visit(TreeElement element) {
         this.block = (Block)element;
         if (!this.block.isIntact()) {
            this.block.hideOthers(BlockAugmenter.this.graph);
            if (!GraphConnectivity.isConnected(BlockAugmenter.this.graph)) {
               this.connected = false;
            }

            this.block.unhideOthers(BlockAugmenter.this.graph);
         }
      }
   }
}
