package y.util.pq;

import java.util.HashMap;
import java.util.Map;

import y.base.Graph;
import y.base.Node;

/**
 * Binary-heap priority queue of nodes with double priorities; the smallest priority comes first.
 */
public class BHeapDoubleNodePQ {
  private Entry[] heap;
  private int size;
  private Map entries;

  /**
   * Creates an empty queue for nodes of the given graph.
   */
  public BHeapDoubleNodePQ(Graph graph) {
    int n = Math.max(graph.N(), 4);
    heap = new Entry[n];
    entries = new HashMap(2 * n);
  }

  /**
   * Adds a node that is not in the queue with the given priority.
   */
  public void add(Node node, double priority) {
    if (size == heap.length) {
      Entry[] bigger = new Entry[2 * size];
      System.arraycopy(heap, 0, bigger, 0, size);
      heap = bigger;
    }
    Entry e = new Entry(node, priority);
    entries.put(node, e);
    heap[size] = e;
    e.pos = size++;
    up(e);
  }

  /**
   * Returns whether the queue holds no node.
   */
  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * Removes the node from the queue; does nothing if it is not in the queue.
   */
  public void remove(Node node) {
    Entry e = (Entry) entries.remove(node);
    if (e == null) {
      return;
    }
    Entry last = heap[--size];
    heap[size] = null;
    if (last != e) {
      heap[e.pos] = last;
      last.pos = e.pos;
      up(last);
      down(last);
    }
  }

  /**
   * Removes and returns the node with the smallest priority.
   */
  public Node removeMin() {
    Node min = heap[0].node;
    remove(min);
    return min;
  }

  /**
   * Sets a (larger) priority for a node in the queue and restores the heap order.
   */
  public void increasePriority(Node node, double priority) {
    changePriority(node, priority);
  }

  /** Returns the node with the smallest priority without removing it. */
  Node getMin() {
    return heap[0].node;
  }

  /** Sets any new priority for a node in the queue. */
  void changePriority(Node node, double priority) {
    Entry e = (Entry) entries.get(node);
    e.key = priority;
    up(e);
    down(e);
  }

  private void up(Entry e) {
    int i = e.pos;
    while (i > 0) {
      int parent = (i - 1) >> 1;
      if (heap[parent].key <= e.key) {
        break;
      }
      heap[i] = heap[parent];
      heap[i].pos = i;
      i = parent;
    }
    heap[i] = e;
    e.pos = i;
  }

  private void down(Entry e) {
    int i = e.pos;
    while (true) {
      int child = 2 * i + 1;
      if (child >= size) {
        break;
      }
      if (child + 1 < size && heap[child + 1].key < heap[child].key) {
        child++;
      }
      if (heap[child].key >= e.key) {
        break;
      }
      heap[i] = heap[child];
      heap[i].pos = i;
      i = child;
    }
    heap[i] = e;
    e.pos = i;
  }

  private static class Entry {
    final Node node;
    double key;
    int pos;

    Entry(Node node, double key) {
      this.node = node;
      this.key = key;
    }
  }
}
