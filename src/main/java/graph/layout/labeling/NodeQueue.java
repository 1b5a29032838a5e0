package graph.layout.labeling;

import y.base.Node;
import y.base.NodeList;

/**
 * Queue of conflict graph nodes ordered by their current profit, highest first.
 */
interface NodeQueue {
  /** Inserts all nodes of the list. */
  void addAllNodes(NodeList nodes);

  /** Inserts the node with its current profit. */
  void insert(Node n);

  /** Removes the node from the queue. */
  void remove(Node n);

  /** Returns whether the queue holds no node. */
  boolean isEmpty();

  /** Removes and returns the node with the highest profit. */
  Node poll();

  /** Sets a new profit for a node in the queue. */
  void updateProfit(Node n, double profit);
}
