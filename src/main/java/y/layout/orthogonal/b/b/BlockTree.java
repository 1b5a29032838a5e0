package y.layout.orthogonal.b.b;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.layout.orthogonal.b.c.Block;

/**
 * The block tree of a graph (edge directions ignored, self-loops left out). Each block hangs below the block
 * holding its cut vertex nearer the root of its component, and each node has a leaf below the block nearest the
 * root that holds it. Edges hidden after construction stay in their block.
 */
public class BlockTree {
  /**
   * Node to its leaf element.
   */
  private final Map leaves = new HashMap();
  private final YList blocks = new YList();
  private final EdgeList stack = new EdgeList();
  // per block found, in the order found: its edges and the node it was split off at
  private final YList found = new YList();
  private final YList at = new YList();
  /**
   * DFS number per node index; 0 means unvisited, so counter starts numbering at 1.
   */
  private int[] num;
  /**
   * Smallest DFS number reachable from the node's subtree by one back edge.
   */
  private int[] low;
  /**
   * Edge by which the DFS first reached each node; null for roots of the search.
   */
  private Edge[] treeEdge;
  private int counter;

  /**
   * Computes the block tree of the graph.
   */
  public BlockTree(Graph graph) {
    num = new int[graph.N()];
    low = new int[graph.N()];
    treeEdge = new Edge[graph.N()];
    Map blockOf = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node r = nc.node();
      if (num[r.index()] != 0) {
        continue;
      }
      // dfs records each block after all blocks below it, so walking backward from the end creates
      // every parent before its children.
      int first = found.size();
      dfs(r, null);
      Block root = null;
      for (int k = found.size() - 1; k >= first; k--) {
        Node v = (Node) at.get(k);
        // The first block made is the root; one split at r hangs below it, any other below the
        // block holding the tree edge into its cut vertex.
        Block parent = root == null ? null : v == r ? root : (Block) blockOf.get(treeEdge[v.index()]);
        Block block = new Block(parent, root == null ? null : v, (EdgeList) found.get(k));
        if (root == null) {
          root = block;
        }
        blocks.add(block);
        for (EdgeCursor ec = ((EdgeList) found.get(k)).edges(); ec.ok(); ec.next()) {
          blockOf.put(ec.edge(), block);
        }
      }
      // A node without edges gets a leaf with no parent.
      leaves.put(r, new TreeElement(root));
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Edge t = treeEdge[nc.node().index()];
      if (t != null) {
        // The block of the reaching tree edge is the one nearest the root that holds this node.
        leaves.put(nc.node(), new TreeElement((TreeElement) blockOf.get(t)));
      }
    }
  }

  /**
   * Returns the leaf element of a node.
   */
  public TreeElement getLeaf(Node v) {
    return (TreeElement) leaves.get(v);
  }

  /**
   * Returns the blocks, each after its parent.
   */
  public YList getBlocks() {
    return blocks;
  }

  private void dfs(Node v, Edge in) {
    int vi = v.index();
    num[vi] = low[vi] = ++counter;
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int wi = e.opposite(v).index();
      // Only the arrival edge is skipped, so a parallel edge back to the parent counts as a back
      // edge.
      if (e == in || e.isSelfLoop()) {
        continue;
      }
      if (num[wi] == 0) {
        stack.add(e);
        treeEdge[wi] = e;
        dfs(e.opposite(v), e);
        low[vi] = Math.min(low[vi], low[wi]);
        if (low[wi] >= num[vi]) {
          EdgeList block = new EdgeList();
          Edge x;
          do {
            x = (Edge) stack.popLast();
            block.add(x);
          } while (x != e);
          found.add(block);
          at.add(v);
        }
      } else if (num[wi] < num[vi]) {
        stack.add(e);
        low[vi] = Math.min(low[vi], num[wi]);
      }
    }
  }
}
