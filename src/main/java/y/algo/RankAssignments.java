package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Rank assignment by the network simplex method: finds integer ranks with
 * rank(target) - rank(source) &gt;= minLength(e) for every edge that minimise the sum of
 * weight(e) * (rank(target) - rank(source)). Each connected component is solved on its own and
 * shifted so that its smallest rank is 0.
 */
public class RankAssignments {
  private final int n, m;
  private final Node[] nodes;
  private final Edge[] edges;
  private final int[] src, tgt, len, wgt, rank, bal;
  private final int[] adjStart, adj;
  private final boolean[] inTree;
  private final int[] parentEdge, low, lim, comp;
  private final long[] sum;

  private RankAssignments(Graph graph, DataProvider weight, DataProvider minLength) {
    n = graph.N();
    m = graph.E();
    nodes = new Node[n];
    edges = new Edge[m];
    src = new int[m];
    tgt = new int[m];
    len = new int[m];
    wgt = new int[m];
    rank = new int[n];
    bal = new int[n];
    adjStart = new int[n + 1];
    adj = new int[2 * m];
    inTree = new boolean[m];
    parentEdge = new int[n];
    low = new int[n];
    lim = new int[n];
    comp = new int[n];
    sum = new long[n];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      nodes[nc.node().index()] = nc.node();
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int i = e.index();
      edges[i] = e;
      src[i] = e.source().index();
      tgt[i] = e.target().index();
      len[i] = minLength.getInt(e);
      wgt[i] = weight.getInt(e);
      bal[src[i]] += wgt[i];
      bal[tgt[i]] -= wgt[i];
      adjStart[src[i] + 1]++;
      adjStart[tgt[i] + 1]++;
    }
    for (int v = 0; v < n; v++) {
      adjStart[v + 1] += adjStart[v];
    }
    int[] fill = new int[n];
    for (int e = 0; e < m; e++) {
      adj[adjStart[src[e]] + fill[src[e]]++] = e;
      adj[adjStart[tgt[e]] + fill[tgt[e]]++] = e;
    }
  }

  /**
   * Computes an optimal ranking without time limit and writes it to <code>rank</code>.
   * @return the sum of weight times length over all edges
   */
  public static long simplex(Graph graph, NodeMap rank, DataProvider weight, DataProvider minLength) {
    return simplex(graph, rank, weight, minLength, null, null, false, Long.MAX_VALUE);
  }

  /**
   * Like {@link #simplex(Graph, NodeMap, DataProvider, DataProvider)}, but stops improving after
   * <code>maximalDuration</code> milliseconds; the ranking written is then feasible, not necessarily optimal.
   */
  public static long simplex(Graph graph, NodeMap rank, DataProvider weight, DataProvider minLength,
                            long maximalDuration) {
    return simplex(graph, rank, weight, minLength, null, null, false, maximalDuration);
  }

  /**
   * Computes a ranking with the network simplex method.
   * @param tightTree edges (getBool) preferred for the initial tight spanning tree, or null
   * @param root node the initial tree grows from, or null
   * @param validRanking whether <code>rank</code> already holds a feasible ranking to start from
   * @param maximalDuration time limit in milliseconds for the improvement phase
   * @return the sum of weight times length over all edges
   */
  public static long simplex(Graph graph, NodeMap rank, DataProvider weight, DataProvider minLength,
                            DataProvider tightTree, Node root, boolean validRanking, long maximalDuration) {
    RankAssignments ra = new RankAssignments(graph, weight, minLength);
    if (validRanking) {
      for (int v = 0; v < ra.n; v++) {
        ra.rank[v] = rank.getInt(ra.nodes[v]);
      }
    } else {
      ra.initRank();
    }
    ra.feasibleTree(tightTree, root);
    ra.improve(maximalDuration);
    return ra.finish(rank);
  }

  /** Longest-path ranking from the sources (Kahn's order). */
  private void initRank() {
    int[] indeg = new int[n];
    int[] queue = new int[n];
    int tail = 0;
    for (int e = 0; e < m; e++) {
      indeg[tgt[e]]++;
    }
    for (int v = 0; v < n; v++) {
      if (indeg[v] == 0) {
        queue[tail++] = v;
      }
    }
    for (int head = 0; head < tail; head++) {
      int v = queue[head];
      for (int k = adjStart[v]; k < adjStart[v + 1]; k++) {
        int e = adj[k];
        if (src[e] == v) {
          int t = tgt[e];
          rank[t] = Math.max(rank[t], rank[v] + len[e]);
          if (--indeg[t] == 0) {
            queue[tail++] = t;
          }
        }
      }
    }
  }

  private int slack(int e) {
    return rank[tgt[e]] - rank[src[e]] - len[e];
  }

  /** Builds one tight spanning tree per component, shifting partial trees to make edges tight. */
  private void feasibleTree(DataProvider tightTree, Node root) {
    boolean[] treeNode = new boolean[n];
    int[] order = new int[n];
    int count = 0;
    int c = 0;
    for (int s = -1; s < n; s++) {
      int start = s < 0 ? (root == null ? -1 : root.index()) : s;
      if (start < 0 || treeNode[start]) {
        continue;
      }
      int first = count;
      treeNode[start] = true;
      order[count++] = start;
      while (true) {
        if (tightTree != null) {
          count = grow(order, first, count, treeNode, tightTree);
        }
        count = grow(order, first, count, treeNode, null);
        int best = -1;
        for (int e = 0; e < m; e++) {
          if (treeNode[src[e]] != treeNode[tgt[e]] && (best < 0 || slack(e) < slack(best))) {
            best = e;
          }
        }
        if (best < 0) {
          break;
        }
        int delta = treeNode[src[best]] ? slack(best) : -slack(best);
        for (int i = first; i < count; i++) {
          rank[order[i]] += delta;
        }
        int w = treeNode[src[best]] ? tgt[best] : src[best];
        inTree[best] = true;
        treeNode[w] = true;
        order[count++] = w;
      }
      for (int i = first; i < count; i++) {
        comp[order[i]] = c;
      }
      c++;
    }
  }

  /** Adds nodes reached by tight edges (only marked ones if <code>marked</code> is given). */
  private int grow(int[] order, int first, int count, boolean[] treeNode, DataProvider marked) {
    for (int i = first; i < count; i++) {
      int v = order[i];
      for (int k = adjStart[v]; k < adjStart[v + 1]; k++) {
        int e = adj[k];
        int w = src[e] == v ? tgt[e] : src[e];
        if (!treeNode[w] && slack(e) == 0 && (marked == null || marked.getBool(edges[e]))) {
          inTree[e] = true;
          treeNode[w] = true;
          order[count++] = w;
        }
      }
    }
    return count;
  }

  /**
   * Depth-first numbering of the tree forest: parent edges, postorder numbers <code>lim</code>,
   * smallest number in the subtree <code>low</code>, and per subtree the sum of out- minus in-weights,
   * from which the cut values follow.
   */
  private void numberTree() {
    int[] stack = new int[n];
    int[] pos = new int[n];
    boolean[] seen = new boolean[n];
    int counter = 0;
    for (int r = 0; r < n; r++) {
      if (seen[r]) {
        continue;
      }
      int sp = 0;
      stack[0] = r;
      seen[r] = true;
      parentEdge[r] = -1;
      pos[r] = adjStart[r];
      low[r] = counter;
      sum[r] = bal[r];
      while (sp >= 0) {
        int v = stack[sp];
        if (pos[v] < adjStart[v + 1]) {
          int e = adj[pos[v]++];
          int w = src[e] == v ? tgt[e] : src[e];
          if (inTree[e] && !seen[w]) {
            seen[w] = true;
            parentEdge[w] = e;
            pos[w] = adjStart[w];
            low[w] = counter;
            sum[w] = bal[w];
            stack[++sp] = w;
          }
        } else {
          lim[v] = counter++;
          if (--sp >= 0) {
            sum[stack[sp]] += sum[v];
          }
        }
      }
    }
  }

  /** Cut value of the parent edge of <code>v</code>. */
  private long cut(int v) {
    return src[parentEdge[v]] == v ? sum[v] : -sum[v];
  }

  private boolean inSubtree(int w, int v) {
    return low[v] <= lim[w] && lim[w] <= lim[v];
  }

  /** Exchanges tree edges with negative cut value until none is left or the time is up. */
  private void improve(long maximalDuration) {
    long startTime = System.currentTimeMillis();
    while (true) {
      AlgorithmAbortedException.check();
      numberTree();
      // leave by the tree edge with the most negative cut value
      int leave = -1;
      long mostNegative = 0;
      for (int v = 0; v < n; v++) {
        if (parentEdge[v] >= 0 && cut(v) < mostNegative) {
          leave = v;
          mostNegative = cut(v);
        }
      }
      if (leave < 0 || System.currentTimeMillis() - startTime > maximalDuration) {
        return;
      }
      // the subtree of 'leave' is the tail component if the leaving edge starts in it
      boolean subtreeIsTail = src[parentEdge[leave]] == leave;
      int enter = -1;
      for (int e = 0; e < m; e++) {
        if (!inTree[e] && inSubtree(tgt[e], leave) == subtreeIsTail && inSubtree(src[e], leave) != subtreeIsTail
            && (enter < 0 || slack(e) < slack(enter))) {
          enter = e;
        }
      }
      int delta = subtreeIsTail ? -slack(enter) : slack(enter);
      for (int v = 0; v < n; v++) {
        if (inSubtree(v, leave)) {
          rank[v] += delta;
        }
      }
      inTree[parentEdge[leave]] = false;
      inTree[enter] = true;
    }
  }

  /** Shifts each component to start at rank 0, writes the ranks and returns the weighted length. */
  private long finish(NodeMap rankMap) {
    int[] min = new int[n];
    java.util.Arrays.fill(min, Integer.MAX_VALUE);
    for (int v = 0; v < n; v++) {
      min[comp[v]] = Math.min(min[comp[v]], rank[v]);
    }
    for (int v = 0; v < n; v++) {
      rank[v] -= min[comp[v]];
      rankMap.setInt(nodes[v], rank[v]);
    }
    long cost = 0;
    for (int e = 0; e < m; e++) {
      cost += (long) wgt[e] * (rank[tgt[e]] - rank[src[e]]);
    }
    return cost;
  }
}
