/*
 * Queues five nodes with priorities 0 to 4. n0 is raised to 3.5, so it ranks after n3 (3) and
 * before n4 (4). n1 is raised to 10 and comes last. n2 is removed and must never come out, so the
 * order is n3, n0, n4, n1, and the queue is then empty.
 */
package y.util.pq;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;

public class BHeapDoubleNodePQTest {
  @Test
  public void increasedAndRemovedNodesLeaveInHeapOrder() {
    Graph g = new Graph();
    Node[] n = new Node[5];
    BHeapDoubleNodePQ pq = new BHeapDoubleNodePQ(g);
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      pq.add(n[i], i);
    }
    pq.increasePriority(n[0], 3.5);   // min moves below n[3]
    pq.increasePriority(n[1], 10);
    pq.remove(n[2]);
    assertSame(n[3], pq.removeMin());
    assertSame(n[0], pq.removeMin());
    assertSame(n[4], pq.removeMin());
    assertSame(n[1], pq.removeMin());
    assertTrue(pq.isEmpty());
  }
}
