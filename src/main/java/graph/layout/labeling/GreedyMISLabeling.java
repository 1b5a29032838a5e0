package graph.layout.labeling;

import java.util.Comparator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LabelCandidate;
import y.util.pq.BHeapDoubleNodePQ;

/**
 * Implementation of an Algorithm that uses a greedy method to find an independent set
 * of a conflict graph as a solution of the labeling problem.
 */
public class GreedyMISLabeling extends MISLabelingAlgorithm {
  /** If profit of a node falls below this threshold, it will not be considered any more for selection. */
  private static final double PENALTY_THRESHOLD = -100d;

  /** Caches the profit of all nodes during selection of an independent set.
   * This profit is initialized with the original profit values, and updated during selection by applying
   * the penalty for edges to already selected nodes.
   */
  private NodeMap profits;

  NodeList selectIndependentSet(Selectable[] flags) {
    // Only strategy value 4 uses the single sorted pass. Every other value uses the penalty queue.
    if (getOptimizationStrategy() != 4) {
      return greedySelect(flags);
    }
    profits = assignProfit();
    NodeList nodes = new NodeList(conflictGraph.nodes());
    // sort nodes: selectable ones first, then by descending profit
    nodes.sort(new ConflictOrder(flags));
    NodeList result = new NodeList();
    boolean[] selected = new boolean[flags.length];
    // gone is indexed by node index and marks neighbors of chosen nodes. selected is indexed by
    // candidate ID.
    boolean[] gone = new boolean[conflictGraph.nodeCount()];

    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // Skipping neighbors of chosen nodes keeps the result independent. Selectable nodes come
      // first in the order, so they win these conflicts.
      if (gone[n.index()]) {
        continue;
      }
      if (!selected[nodesToID.getInt(n)]) {
        result.add(n);
        selected[nodesToID.getInt(n)] = true;
        for (NodeCursor kids = n.neighbors(); kids.ok(); kids.next()) {
          gone[kids.node().index()] = true;
        }
      }
    }

    return result;
  }

  /**
   * Selects an independent set from the conflict graph using a greedy-like strategy
   * based on profit values of the nodes.
   * The accumulated profit of a node is its original profit reduced by the costs of its
   * edges to already selected nodes, multiplied by the penalty factor.
   * Furthermore, all candidates with an accumulated profit less than
   * {@link #PENALTY_THRESHOLD} are not eligible for selection and will be removed.
   * @param flags flags of the label candidates, indexed by the node ids
   * @return an independent set
   */
  private NodeList greedySelect(Selectable[] flags) {
    // cache for accumulated profits of each label candidate
    profits = conflictGraph.createNodeMap();

    // The queue reads these profits when nodes are inserted, so this loop must run before
    // addAllNodes.
    for (NodeCursor nc = conflictGraph.nodes(); nc.ok(); nc.next()) {
      LabelCandidate c = (LabelCandidate) nodesToBoxes.get(nc.node());
      profits.setDouble(nc.node(), getProfit(c));
    }
    NodeList result = new NodeList();

    // already processed and selected nodes
    boolean[] selected = new boolean[flags.length];

    // priority queue for label candidates according the current accumulated profit
    NodeQueue candidates = new CandidateQueue();
    candidates.addAllNodes(new NodeList(conflictGraph.nodes()));

    // nodes that may not considered any more, as their profit is less than the PENALTY_THRESHOLD
    boolean[] hidden = new boolean[conflictGraph.nodeCount()];

    // Retrieve candidates sequentially from the queue (possibly updating their profit values on the fly)
    // and select them. The queue is sorted by profits.
    while(!candidates.isEmpty()) {
      Node c = candidates.poll();
      // selected is indexed by candidate ID, not by node, so a second node with an already
      // selected ID is skipped.
      if (selected[nodesToID.getInt(c)]) {
        hidden[c.index()] = true;
        continue;
      }

      // select this node
      result.add(c);
      selected[nodesToID.getInt(c)] = true;
      hidden[c.index()] = true;

      // adjust profit of all neighbors according to the edge weight
      for (EdgeCursor ec = c.edges(); ec.ok(); ec.next()) {
        // get adjacent edge and opposite node
        Edge e = ec.edge();
        Node neighbor = e.opposite(c);
        // do nothing for nodes that have been already selected or hidden
        if (hidden[neighbor.index()] || selected[nodesToID.getInt(neighbor)]) {
          continue;
        }

        // Accumulated profit after one more selected neighbor. For example, profit 10, edge cost 3
        // and penalty factor 50 give 10 - 150 = -140, which is below -100, so that neighbor is
        // dropped.
        double profit = profits.getDouble(neighbor) - edgeCosts.getDouble(e) * penaltyFactor();
        // hide the node if over-all profit is less than PENALTY_THRESHOLD
        if (profit < PENALTY_THRESHOLD) {
          // Taking the node out of the queue means it is never polled, so it can never be
          // selected.
          candidates.remove(neighbor);
          hidden[neighbor.index()] = true;
          continue;
        }
        // no conflict: adjust the priority of the neighbor in the queue
        candidates.updateProfit(neighbor, profit);
      }
    }
    // The queue is empty by now, so nothing reads profits after the map is disposed.
    conflictGraph.disposeNodeMap(profits);
    return result;
  }

  /**
   * This comparator imposes an order on a node sequence
   * descending with respect to their profits.
   */
  class ProfitOrder implements Comparator {
    public int compare(Object o, Object o1) {
      Node n1 = (Node) o;
      Node n2 = (Node) o1;
      double p1 = profits.getDouble(n1);
      double p2 = profits.getDouble(n2);
      if (p1 > p2) {
        return -1;
      }
      if (p1 < p2) {
        return 1;
      }
      return 0;
    }
  }

  /**
   * Priority queue for label candidates w.r.t. their over-all profits.
   * The candidates are keyed by
   * <code>PENALTY_THRESHOLD - over_all_profit</code>,
   * so that the candidate with the highest profit is retrieved first.
   */
  class CandidateQueue implements NodeQueue {
    /** The actual priority queue implementation */
    BHeapDoubleNodePQ queue;

    public CandidateQueue() {
      queue = new BHeapDoubleNodePQ(conflictGraph);
    }

    public void addAllNodes(NodeList candidates) {
      for (NodeCursor candidate1 = candidates.nodes(); candidate1.ok(); candidate1.next()) {
        insert(candidate1.node());
      }
    }

    public void insert(Node n) {
      // The key is PENALTY_THRESHOLD minus profit, so a profit of 5 gives -105 and a profit of 0
      // gives -100. The smallest key, and so the highest profit, is polled first.
      queue.add(n, PENALTY_THRESHOLD - profits.getDouble(n));
    }

    public void remove(Node n) {
      queue.remove(n);
    }

    public boolean isEmpty() {
      return queue.isEmpty();
    }

    public Node poll() {
      return queue.removeMin();
    }

    public void updateProfit(Node candidate, double profit) {
      profits.setDouble(candidate, profit);
      // A lower profit gives a larger key, so this call only moves the neighbor back in the queue
      // when edge cost times penalty factor is not negative.
      queue.increasePriority(candidate, PENALTY_THRESHOLD - profit);
    }
  }


  /**
   * This comparator imposes a general order on a node sequence w.r.t. their profits.
   * In opposite to {@link ProfitOrder} this comparator first considers nodes whose
   * flags are selectable. Within each class the nodes are sorted according to their profits descending.
   */
  class ConflictOrder implements Comparator {
    Selectable[] flags;

    ConflictOrder(Selectable[] flags) {
      this.flags = flags;
    }

    public int compare(Object o, Object o1) {
      Node n1 = (Node) o;
      Node n2 = (Node) o1;
      boolean a = flags[nodesToID.getInt(n1)].isSelectable();
      boolean b = flags[nodesToID.getInt(n2)].isSelectable();
      if (a && b) {
        return new ProfitOrder().compare(o, o1);
      }
      if (a) { // only a is selectable ==> a comes first
        return -1;
      }
      if (b) { // only b is selectable ==> b comes first
        return 1;
      }
      // Within the non-selectable nodes, the order is also by descending profit.
      if (profits.getDouble(n1) < profits.getDouble(n2)) {
        return 1;
      }
      if (profits.getDouble(n2) < profits.getDouble(n1)) {
        return -1;
      }
      return 0;
    }

    public boolean equals(Object o) {
      // Two orders are equal only if they share the same flags array instance.
      return (this == o) ||
              ((o instanceof ConflictOrder) && (this.flags == ((ConflictOrder)o).flags));
    }

    public int hashCode() {
      return flags != null ? flags.hashCode() : 0;
    }

  }
}
