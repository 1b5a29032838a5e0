package y.util.pq;

import y.base.Node;

/**
 * Priority queue of nodes with integer priorities; the smallest priority comes first.
 */
public interface IntNodePQ {
  /** Adds a node that is not in the queue with the given priority. */
  void add(Node node, int priority);

  /** Returns the node with the smallest priority without removing it. */
  Node getMin();

  /** Removes and returns the node with the smallest priority. */
  Node removeMin();

  /** Sets a new priority for a node in the queue. */
  void changePriority(Node node, int priority);

  /** Returns whether the queue holds no node. */
  boolean isEmpty();

  /** Releases the resources of the queue; it must not be used afterwards. */
  void dispose();
}
