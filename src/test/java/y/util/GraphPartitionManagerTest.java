/*
 * displayPartition keeps only the nodes whose map value equals the given key, plus the edges that
 * run between them. Switching keys replaces the shown partition, and c must be reindexed to 0 when
 * it is shown alone. unhideAll restores all three nodes and both edges.
 */
package y.util;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

public class GraphPartitionManagerTest {
  @Test
  public void displayPartitionShowsOnlyThatPartitionAndItsInnerEdges() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge(a, b);
    g.createEdge(b, c);
    NodeMap part = g.createNodeMap();
    part.setInt(a, 0);
    part.setInt(b, 0);
    part.setInt(c, 1);
    GraphPartitionManager gpm = new GraphPartitionManager(g, part);

    // a and b are in partition 0, so ab stays. bc crosses to partition 1 and is hidden.
    gpm.displayPartition(new Integer(0));
    assertEquals(2, g.N());
    assertEquals(1, g.E());
    assertTrue(g.contains(ab));

    gpm.displayPartition(new Integer(1));
    assertEquals(1, g.N());
    assertEquals(0, c.index());
    assertEquals(0, g.E());

    gpm.unhideAll();
    assertEquals(3, g.N());
    assertEquals(2, g.E());
  }
}
