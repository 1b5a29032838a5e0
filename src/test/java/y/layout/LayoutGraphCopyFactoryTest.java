/*
 * Copies a grouped layout graph with the hierarchic copy factory and compares the copy with the
 * original: node boxes, the edge path, the edge label box and the grouping data. It also checks
 * that a CopiedLayoutGraph maps its edges back to the original ones.
 */
package y.layout;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.layout.grouping.GroupingKeys;
import y.util.GraphCopier;

public class LayoutGraphCopyFactoryTest {
  @Test
  public void copyHasSameBoxesPathsLabelsAndGroupingIds() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node group = g.createNode();
    Node a = g.createNode();
    Node b = g.createNode();
    g.setSize(group, 100, 80);
    g.setLocation(a, 10, 20);
    g.setLocation(b, 200, 20);
    Edge e = g.createEdge(a, b);
    // The source port sits 15 below the centre of a, so the compared path has an off-centre first
    // point and one bend at (100, 100).
    g.setSourcePointRel(e, new YPoint(0, 15));
    g.getLayout(e).addPoint(100, 100);
    EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
    label.setEdgeLabelModel(new FreeEdgeLabelModel());
    label.setOrientedBox(new OrientedRectangle(90, 110, 20, 10));
    g.setLabelLayout(e, new EdgeLabelLayout[]{label});
    NodeMap isGroup = g.createNodeMap();
    NodeMap ids = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    isGroup.setBool(group, true);
    ids.set(group, "g");
    ids.set(a, "a");
    ids.set(b, "b");
    parents.set(a, "g");
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);

    LayoutGraph copy = (LayoutGraph) new GraphCopier(new LayoutGraphCopyFactory.HierarchicGraphCopyFactory()).copy(g);

    // Indexing the copy's node array by creation order assumes that the copier keeps node order:
    // n[0] is the group, n[1] is a, n[2] is b.
    Node[] n = copy.getNodeArray();
    assertEquals(g.getRectangle(group), copy.getRectangle(n[0]));
    assertEquals(g.getRectangle(a), copy.getRectangle(n[1]));
    Edge ce = copy.firstEdge();
    assertArrayEquals(g.getPath(e).toArray(), copy.getPath(ce).toArray());
    assertEquals(label.getOrientedBox(), copy.getLabelLayout(ce)[0].getOrientedBox());
    // The copied label must be registered with the copied edge, not the original one.
    assertSame(ce, copy.getFeature(copy.getLabelLayout(ce)[0]));
    assertTrue(copy.getDataProvider(GroupingKeys.GROUP_DPKEY).getBool(n[0]));
    // The copy keeps the link between a and its group: a's parent id equals the group's id.
    assertEquals(copy.getDataProvider(GroupingKeys.NODE_ID_DPKEY).get(n[0]),
        copy.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY).get(n[1]));
    // b was given no parent, so its entry stays null.
    assertNull(copy.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY).get(n[2]));
    CopiedLayoutGraph clg = new CopiedLayoutGraph(g);
    assertSame(e, clg.getOriginalEdge(clg.firstEdge()));
  }
}
