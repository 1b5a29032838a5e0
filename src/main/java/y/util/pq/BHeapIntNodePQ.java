package y.util.pq;

import y.base.Graph;
import y.base.Node;

/**
 * Binary-heap implementation of {@link IntNodePQ}.
 */
public class BHeapIntNodePQ implements IntNodePQ {
  private BHeapDoubleNodePQ heap;

  /**
   * Creates an empty queue for nodes of the given graph.
   */
  public BHeapIntNodePQ(Graph graph) {
    heap = new BHeapDoubleNodePQ(graph);
  }

  /** {@inheritDoc} */
  public void add(Node node, int priority) {
    heap.add(node, priority);
  }

  /** {@inheritDoc} */
  public Node getMin() {
    return heap.getMin();
  }

  /** {@inheritDoc} */
  public Node removeMin() {
    return heap.removeMin();
  }

  /** {@inheritDoc} */
  public void changePriority(Node node, int priority) {
    heap.changePriority(node, priority);
  }

  /** {@inheritDoc} */
  public boolean isEmpty() {
    return heap.isEmpty();
  }

  /** {@inheritDoc} */
  public void dispose() {
    heap = null;
  }
}
