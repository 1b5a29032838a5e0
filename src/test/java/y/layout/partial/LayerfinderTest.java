/*
 * Tests how free room is found in a layer when a new component is inserted into a partly placed
 * drawing, how a fixed group is sized between its neighbours, and how free segments are swept
 * inside a band. Each test sets node boxes by hand. It then compares segment x ranges and
 * rectangle numbers against values worked out from those boxes.
 */
package y.layout.partial;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import y.base.EdgeList;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YDimension;
import y.geom.YInsets;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviders;

import org.junit.Test;

public class LayerfinderTest {
  @Test
  public void findsFreeIntervalsBesidePlacedNodes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // a placed predecessor above, three placed nodes in the layer below it, and the new node x
    double[][] at = {{100, 0}, {40, 60}, {90, 60}, {250, 60}, {100, 300}};
    Node[] v = new Node[at.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      // All nodes are 30 by 30, with their top-left corners at the coordinates given.
      g.setLocation(v[i], at[i][0], at[i][1]);
    }
    NodeList component = new NodeList();
    component.add(v[4]);
    NodeList others = new NodeList();
    others.add(v[1]);
    others.add(v[2]);
    others.add(v[3]);
    NodeMap placed = g.createNodeMap();
    placed.setBool(v[0], true);
    Map layerEdges = new HashMap();
    EdgeList edges = new EdgeList();
    edges.add(g.createEdge(v[0], v[4]));
    // The edges that join the component to placed nodes are passed per component through this map.
    layerEdges.put(component, edges);

    SortedSet free = new Layerfinder().findFreeIntervals(g, component, others, placed, layerEdges,
        new YPoint(100, 0), true, null, g.createNodeMap(), g.createNodeMap());

    // gaps for x's centre one layer spacing below the predecessor; the 20 wide gap between 70 and 90 is too small
    double[][] expected = {{135, 235}, {-185, 25}, {295, 505}};
    // The expected list follows the set's iteration order, which is not left to right: 135 comes
    // before -185.
    assertEquals(expected.length, free.size());
    Iterator it = free.iterator();
    for (int i = 0; i < expected.length; i++) {
      LayerSegments.Segment s = (LayerSegments.Segment) it.next();
      assertEquals(expected[i][0], s.from.getX(), 1e-9);
      assertEquals(expected[i][1], s.to.getX(), 1e-9);
      assertEquals(75, s.from.getY(), 1e-9);
    }
  }

  @Test
  public void centresFixedGroupBetweenItsNeighbours() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = new Node[3];
    for (int i = 0; i < 3; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      // All three nodes are at x 0 and y 100, 150 and 300, so v[1] sits between its predecessor
      // v[0] and its successor v[2].
      g.setLocation(v[i], 0, new double[]{100, 150, 300}[i]);
    }
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, DataProviders.createConstantDataProvider(new YInsets(5, 5, 5, 5)));
    NodeList group = new NodeList();
    group.add(v[1]);
    NodeMap fixed = g.createNodeMap();
    // v[1] is fixed, and its size is recorded as 30 by 30.
    fixed.setBool(v[1], true);
    NodeMap sizes = g.createNodeMap();
    sizes.set(v[1], new YDimension(30, 30));

    Layerfinder.RectangleWithPreferredPoint r = new Layerfinder().computeLayerRectangle(g, group, g.createNodeMap(),
        new EdgeList(), new YPoint(0, 0), null, fixed, sizes);

    // stretched from the predecessor's centre (115) to the successor's (315), centred between them
    assertEquals(200, g.getHeight(v[1]), 1e-9);
    // The preferred y of 215 is the middle of the band: 115 + 200 / 2.
    assertEquals(215, r.getPrefferedPoint().getY(), 1e-9);
    assertEquals(115, r.getY(), 1e-9);
    assertEquals(200, r.getHeight(), 1e-9);
  }

  @Test
  public void freeSegmentsStayInsideTheBand() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    NodeList component = new NodeList();
    component.add(g.createNode());
    Node beyond = g.createNode();
    // beyond lies at x 150, right of the band's end at 100.
    g.setLocation(beyond, 150, 0);
    NodeList others = new NodeList();
    others.add(beyond);

    SortedSet free = new IntervalSweeper().findFreeSegments(g, others, component,
        new Layerfinder.RectangleWithPreferredPoint(0, 0, 100, 30, new YPoint(50, 15)), new YPoint(50, 15), false);

    assertEquals(1, free.size());
    LayerSegments.Segment s = (LayerSegments.Segment) free.first();
    // The single free segment spans the whole band, from 0 to 100.
    assertEquals(0, s.from.getX(), 1e-9);
    assertEquals(100, s.to.getX(), 1e-9);
  }
}
