/*
 * Queues six nodes with priorities 0, 10, ..., 50, then changes two of them. n5 goes to -1, ahead
 * of everything, and n0 goes to 25, between n2 (20) and n3 (30). The resulting order is 5, 1, 2,
 * 0, 3, 4.
 */
package y.util.pq;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;

public class BHeapIntNodePQTest {
  @Test
  public void changedPrioritiesReorderTheQueue() {
    Graph g = new Graph();
    Node[] n = new Node[6];
    IntNodePQ pq = new BHeapIntNodePQ(g);
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      pq.add(n[i], 10 * i);
    }
    pq.changePriority(n[5], -1);      // last becomes first
    pq.changePriority(n[0], 25);  // old first moves between n[2] and n[3]
    int[] expected = {5, 1, 2, 0, 3, 4};
    // At each step getMin must return the same node that removeMin then takes out.
    for (int i = 0; i < expected.length; i++) {
      assertSame(n[expected[i]], pq.getMin());
      assertSame(n[expected[i]], pq.removeMin());
    }
    assertTrue(pq.isEmpty());
  }
}
