/*
 * Lays out genealogy graphs with FamilyTreeLayouter and checks the geometry of the result. Persons
 * carry a sex string and family nodes carry the family type, both in a node map registered as the
 * family type provider. Each family node has edges from its one or two partners and edges to its
 * children. The helpers build such graphs and test rectangle relations, and the tests cover row
 * order, vertical alignment, sibling sorting and rejection of an edge joining two persons.
 */
package y.layout.genealogy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.base.YCursor;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutMultiplexer;
import y.layout.grouping.GroupingKeys;

public class FamilyTreeLayouterTest {
  private final DefaultLayoutGraph g = new DefaultLayoutGraph();
  private final NodeMap type = g.createNodeMap();

  {
    // Registered in an instance initializer, so each test instance has the type provider before
    // any node is made.
    g.addDataProvider(FamilyTreeLayouter.DP_KEY_FAMILY_TYPE, type);
  }

  /**
   * Height is two thirds of the width: persons become 60 x 40 and family nodes 18 x 12.
   */
  private Node node(String t, double size) {
    Node v = g.createNode();
    g.setSize(v, size, size * 2 / 3);
    type.set(v, t);
    return v;
  }

  private Node person(String sex) {
    return node(sex, 60);
  }

  /** A family node with its partners (the second may be null) and children. */
  private Node family(Node a, Node b, Node[] children) {
    Node f = node(FamilyTreeLayouter.TYPE_FAMILY, 18);
    g.createEdge(a, f);
    if (b != null) {
      g.createEdge(b, f);
    }
    for (int i = 0; i < children.length; i++) {
      g.createEdge(f, children[i]);
    }
    return f;
  }

  private YRectangle r(Node v) {
    return g.getRectangle(v);
  }

  /** The family node stands between its partners, in their row. */
  private void assertBetween(Node f, Node a, Node b) {
    double x = g.getCenterX(f);
    assertTrue(Math.min(g.getCenterX(a), g.getCenterX(b)) < x && x < Math.max(g.getCenterX(a), g.getCenterX(b)));
    assertTrue(r(f).y < r(a).y + r(a).height && r(a).y < r(f).y + r(f).height);
  }

  /** Every node of the upper generation ends above every node of the lower one. */
  private void assertAbove(Node[] upper, Node[] lower) {
    for (int i = 0; i < upper.length; i++) {
      for (int j = 0; j < lower.length; j++) {
        assertTrue(r(upper[i]).y + r(upper[i]).height < r(lower[j]).y);
      }
    }
  }

  @Test
  public void laysOutThreeGenerations() {
    Node w1 = person("FEMALE"), h1 = person("MALE"), h2 = person("MALE"), w2 = person("FEMALE");
    Node d1 = person("FEMALE"), s1 = person("MALE"), d2 = person("FEMALE"), s2 = person("MALE");
    Node c1 = person("MALE"), c2 = person("FEMALE"), c3 = person("FEMALE"), c4 = person("MALE");
    Node f1 = family(w1, h1, new Node[]{d1, s1});
    Node f2 = family(h2, w2, new Node[]{d2, s2});
    Node f3 = family(s1, d2, new Node[]{c1, c2});
    Node f4 = family(d1, null, new Node[]{c3, c4});
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    layouter.setSortFamilyMembers(FamilyTreeLayouter.MALE_FIRST);
    layouter.doLayout(g);

    // Twelve persons and four family nodes: the layout must leave no extra nodes in the graph.
    assertEquals(16, g.nodeCount());
    assertBetween(f1, w1, h1);
    assertBetween(f2, h2, w2);
    assertBetween(f3, s1, d2);
    // the single parent's family stands below her
    assertEquals(g.getCenterX(d1), g.getCenterX(f4), 1e-6);
    assertAbove(new Node[]{d1}, new Node[]{f4});
    assertAbove(new Node[]{w1, h1, h2, w2, f1, f2}, new Node[]{d1, s1, d2, s2});
    assertAbove(new Node[]{d1, s1, d2, s2, f3, f4}, new Node[]{c1, c2, c3, c4});
    // husbands left of their wives, sons left of their sisters
    assertTrue(g.getCenterX(h1) < g.getCenterX(w1));
    assertTrue(g.getCenterX(h2) < g.getCenterX(w2));
    assertTrue(g.getCenterX(s1) < g.getCenterX(d2));
    assertTrue(g.getCenterX(c4) < g.getCenterX(c3));
    // Every pair of node rectangles is tested for overlap with strict inequalities, so rectangles
    // that only share a border pass.
    Node[] nodes = g.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      for (int j = i + 1; j < nodes.length; j++) {
        YRectangle a = r(nodes[i]), b = r(nodes[j]);
        assertFalse(a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height);
      }
    }
    // Each consecutive pair of path points must share x or y within 1e-6, so every edge segment is
    // horizontal or vertical.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YPoint p = null;
      for (YCursor c = g.getPathList(ec.edge()).cursor(); c.ok(); c.next()) {
        YPoint q = (YPoint) c.current();
        assertTrue(p == null || Math.abs(p.x - q.x) < 1e-6 || Math.abs(p.y - q.y) < 1e-6);
        p = q;
      }
    }
  }

  /**
   * Grandparents with the children father (married, one child), aunt (single mother of one child) and uncle;
   * returns {father, aunt, uncle}.
   */
  private Node[] siblings() {
    // Eight persons and three family nodes: the grandparents with three children, the father's
    // family with his wife and son, and the aunt's one-parent family with her daughter.
    Node father = person("MALE"), aunt = person("FEMALE"), uncle = person("MALE");
    family(person("MALE"), person("FEMALE"), new Node[]{father, aunt, uncle});
    family(father, person("FEMALE"), new Node[]{person("MALE")});
    family(aunt, null, new Node[]{person("FEMALE")});
    return new Node[]{father, aunt, uncle};
  }

  @Test
  public void personsOfAGenerationShareTheirCentreOrBottomLine() {
    Node[] s = siblings();
    // Making the aunt lower than her brothers (30 instead of 40) tells centre alignment and bottom
    // alignment apart.
    g.setSize(s[1], 60, 30);
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    for (int bottom = 0; bottom < 2; bottom++) {
      layouter.setAlignment(bottom == 0 ? FamilyTreeLayouter.ALIGN_CENTER : FamilyTreeLayouter.ALIGN_BOTTOM);
      layouter.doLayout(g);
      for (int i = 1; i < s.length; i++) {
        // The factor (bottom + 1) / 2 is 1/2 on the first pass, comparing centres y + h/2, and 1
        // on the second, comparing bottoms y + h.
        assertEquals(r(s[0]).y + r(s[0]).height * (bottom + 1) / 2, r(s[i]).y + r(s[i]).height * (bottom + 1) / 2, 1e-6);
      }
    }
  }

  @Test
  public void siblingsAreSortedBySexAlsoWhenOneIsMarried() {
    Node[] s = siblings();
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    layouter.setSortFamilyMembers(FamilyTreeLayouter.MALE_FIRST);
    layouter.doLayout(g);
    // The married father and the single uncle both stand left of their sister under MALE_FIRST and
    // right of her under FEMALE_FIRST.
    assertTrue(g.getCenterX(s[0]) < g.getCenterX(s[1]) && g.getCenterX(s[2]) < g.getCenterX(s[1]));
    layouter.setSortFamilyMembers(FamilyTreeLayouter.FEMALE_FIRST);
    layouter.doLayout(g);
    assertTrue(g.getCenterX(s[1]) < g.getCenterX(s[0]) && g.getCenterX(s[1]) < g.getCenterX(s[2]));
  }

  @Test
  public void rejectsEdgeBetweenPersonsAndLeavesTheGroupedGraphAsItWas() {
    family(person("MALE"), person("FEMALE"), new Node[]{person("MALE")});
    Node a = person("MALE"), b = person("FEMALE");
    family(a, b, new Node[]{person("MALE")});
    // This edge joins two persons directly, which the family structure does not allow.
    g.createEdge(a, b);
    Node group = g.createNode();
    NodeMap isGroup = g.createNodeMap(), id = g.createNodeMap(), parent = g.createNodeMap();
    isGroup.setBool(group, true);
    // Every node, the group included, gets an id, so a and b can name the group as their parent.
    for (int i = 0; i < g.nodeCount(); i++) {
      id.set(g.getNodeArray()[i], "n" + i);
    }
    parent.set(a, id.get(group));
    parent.set(b, id.get(group));
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, id);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);
    int nodes = g.nodeCount();
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    assertFalse(layouter.canLayout(g));
    try {
      layouter.doLayout(g);
      fail();
    } catch (WrongGraphStructure expected) {
    }
    // After the failed layout, the node count and all three grouping providers must be as before,
    // and no layouter provider may be left on the graph.
    assertEquals(nodes, g.nodeCount());
    assertSame(isGroup, g.getDataProvider(GroupingKeys.GROUP_DPKEY));
    assertSame(id, g.getDataProvider(GroupingKeys.NODE_ID_DPKEY));
    assertSame(parent, g.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY));
    assertNull(g.getDataProvider(LayoutMultiplexer.LAYOUTER_DPKEY));
  }
}
