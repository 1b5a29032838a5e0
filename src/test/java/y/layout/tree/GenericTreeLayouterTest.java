/*
 * Builds small trees in one shared layout graph, gives nodes their placers through a node map,
 * runs GenericTreeLayouter and checks where nodes and edge paths end up. Each test calls child to
 * create nodes, optionally sets sizes, then calls layout. layout publishes the placer map, runs
 * the layouter and then calls assertDrawing. So every test also checks that no boxes overlap and
 * that every edge runs from its source box to its target box. Some tests swap placers or options
 * between two layouts of the same graph and compare the results.
 */
package y.layout.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;

public class GenericTreeLayouterTest {
  private final DefaultLayoutGraph graph = new DefaultLayoutGraph();
  /**
   * Shared by child, which writes an entry for every new node, and by layout, which hands the
   * whole map to the layouter. Tests may overwrite entries between layouts, and a null placer is
   * stored as it is.
   */
  private final NodeMap placers = graph.createNodeMap();

  /**
   * A null parent makes a node without an in-edge, which is how each test creates its root.
   * Otherwise one edge from parent to the new node is added.
   */
  private Node child(Node parent, NodePlacer placer) {
    Node v = graph.createNode();
    placers.set(v, placer);
    if (parent != null) {
      graph.createEdge(parent, v);
    }
    return v;
  }

  private void layout() {
    // Registered on every run, so the layouter reads the map as it stands after any placer swaps
    // made since the last call.
    graph.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY, placers);
    new GenericTreeLayouter().doLayout(graph);
    assertDrawing(graph);
  }

  /** No two nodes overlap and every edge path starts in its source box and ends in its target box. */
  static void assertDrawing(LayoutGraph g) {
    // Checks every unordered pair once. The inequalities are strict, so boxes that only share a
    // border pass. For example, with a at x 0 and width 30 and b at x 30, b.x < a.x + a.width is
    // 30 < 30, which is false, so this is no overlap.
    Node[] nodes = g.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      for (int j = i + 1; j < nodes.length; j++) {
        YRectangle a = g.getRectangle(nodes[i]);
        YRectangle b = g.getRectangle(nodes[j]);
        assertFalse("overlap", a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height
            && b.y < a.y + a.height);
      }
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // The path list begins and ends with the edge's end points, so the first and last entries
      // are tested against the source and target boxes.
      YList path = g.getPathList(ec.edge());
      assertTrue(inside(g.getRectangle(ec.edge().source()), (YPoint) path.first()));
      assertTrue(inside(g.getRectangle(ec.edge().target()), (YPoint) path.last()));
    }
  }

  private static boolean inside(YRectangle r, YPoint p) {
    // Bounds are inclusive, so an end point lying on the box border counts as inside.
    return p.x >= r.x && p.x <= r.x + r.width && p.y >= r.y && p.y <= r.y + r.height;
  }

  @Test
  public void simplePlacerPutsChildrenInARowBelowTheAlignedParentWithABusWhenAsked() {
    SimpleNodePlacer placer = new SimpleNodePlacer(AbstractRotatableNodePlacer.Matrix.DEFAULT,
        AbstractRotatableNodePlacer.RootAlignment.MEDIAN);
    Node root = child(null, placer);
    Node a = child(root, placer);
    Node b = child(root, placer);
    Node c = child(root, placer);
    child(a, placer);
    // Runs the same checks twice, first without and then with a bus. The loop leaves the bus
    // switched on, so the bend check after it sees the bus drawing.
    for (int bus = 0; bus < 2; bus++) {
      placer.setCreateBus(bus == 1);
      layout();
      YRectangle r = graph.getRectangle(root);
      assertEquals(graph.getY(a), graph.getY(b), 0);
      assertEquals(graph.getY(a), graph.getY(c), 0);
      assertTrue(graph.getY(a) > r.y + r.height);
      // Each child's left edge must lie more than 30 to the right of the previous child's left
      // edge, so the three children form a left-to-right row in the order a, b, c.
      assertTrue(graph.getX(a) + 30 < graph.getX(b) && graph.getX(b) + 30 < graph.getX(c));
      // With MEDIAN alignment and three children, the root is centred over the middle child b.
      assertEquals(graph.getCenterX(b), graph.getCenterX(root), 0);
    }
    // the bus runs half way between the parent's bottom and the children's top
    for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      // The point list holds only the bends, so its first entry is the first bend after the edge
      // leaves the root.
      YPoint bend = (YPoint) graph.getPointList(e).first();
      assertEquals(graph.getY(root) + 40, bend.y, 0);
    }
  }

  @Test
  public void busKeepsEveryRootAlignment() {
    AbstractRotatableNodePlacer.RootAlignment[] all = AbstractRotatableNodePlacer.RootAlignment.ALL;
    Node root = child(null, null);
    Node first = child(root, null);
    // Makes the middle child 50 wide, so the three children differ in size and each alignment can
    // give a different root position.
    graph.setSize(child(root, null), 50, 30);
    child(root, null);
    // Runs once per alignment in ALL and one extra time with MEDIAN. Each round measures the
    // root's x offset from the first child without a bus, then again with a bus, and requires both
    // offsets to match within 1e-9.
    for (int i = 0; i <= all.length; i++) {
      SimpleNodePlacer placer = new SimpleNodePlacer(AbstractRotatableNodePlacer.Matrix.DEFAULT,
          i < all.length ? all[i] : AbstractRotatableNodePlacer.RootAlignment.MEDIAN);
      // A new placer each round starts with the bus off, so the first layout of the round is the
      // plain drawing.
      placers.set(root, placer);
      layout();
      double plain = graph.getX(root) - graph.getX(first);
      placer.setCreateBus(true);
      layout();
      assertEquals(plain, graph.getX(root) - graph.getX(first), 1e-9);
    }
  }

  @Test
  public void simplePlacerRowBarrierReachesPastALastChildBeyondTheRoot() {
    Node root = child(null, null);
    // a uses LEFT alignment and gets a tall first child a1 (60 high) and a short last child a2 (10
    // high). b uses a bus and is 55 high. This makes b1 reach up past the middle of a's row.
    Node a = child(root, new SimpleNodePlacer(AbstractRotatableNodePlacer.Matrix.DEFAULT,
        AbstractRotatableNodePlacer.RootAlignment.LEFT));
    Node a1 = child(a, null);
    graph.setSize(a1, 30, 60);
    Node a2 = child(a, null);
    graph.setSize(a2, 30, 10);
    SimpleNodePlacer bus = new SimpleNodePlacer();
    bus.setCreateBus(true);
    Node b = child(root, bus);
    graph.setSize(b, 30, 55);
    Node b1 = child(b, null);
    layout();
    // b1 crosses the line through a's row of children: it must lie right of a2, the row's last child
    assertTrue(graph.getY(b1) < graph.getCenterY(a1) && graph.getX(b1) > graph.getX(a2) + 30);
  }

  @Test
  public void simplePlacerKeepsEachChildOnceAndBoundsKeepAnEarlierWiderChild() {
    final int[] created = new int[1];
    // The subclass copies the size of createdChildren after each placeSubtree call. Only the root
    // gets this placer, so the captured value is the number of children created for the root,
    // which must be 2 and not a duplicate count.
    SimpleNodePlacer placer = new SimpleNodePlacer() {
      protected NodeShape placeSubtree(Node root, byte entry) {
        NodeShape shape = super.placeSubtree(root, entry);
        created[0] = createdChildren.size();
        return shape;
      }
    };
    Node root = child(null, placer);
    Node wide = child(root, null);
    Node narrow = child(root, null);
    layout();
    assertEquals(2, created[0]);
    // root alignment bounds of children given right to left: the first, larger one keeps the right and bottom edges
    graph.setLocation(wide, 0, 0);
    graph.setSize(wide, 100, 30);
    // wide covers x 0..100 and y 0..30. narrow covers x -50..10 and y -20..10. The expected union
    // is minX -50 from narrow, with maxX 100 and maxY 30 from wide, the first shape in the list.
    graph.setLocation(narrow, -50, -20);
    graph.setSize(narrow, 60, 30);
    List shapes = new ArrayList();
    for (int i = 0; i < 2; i++) {
      GenericTreeLayouter.SubtreeShape s = new GenericTreeLayouter.SubtreeShape(graph, i == 0 ? wide : narrow);
      s.anchored = true;
      shapes.add(new NodeShape(AbstractRotatableNodePlacer.Matrix.DEFAULT, s));
    }
    Rectangle2D bounds = AbstractRotatableNodePlacer.RootAlignment.getBounds(shapes);
    assertEquals(-50, bounds.getMinX(), 0);
    assertEquals(100, bounds.getMaxX(), 0);
    assertEquals(30, bounds.getMaxY(), 0);
  }

  /** The side (0 north, 1 east, 2 south, 3 west) across which the last segment of the edge enters its target. */
  private int entrySide(Edge e) {
    YList path = graph.getPathList(e);
    // p is the second-to-last path point and q is the end point. A vertical last segment gives 0
    // when p is above the box and 2 when p is below it. A horizontal one gives 1 when p is right
    // of the box and 3 when p is left of it. A diagonal segment, or a p inside the box's span,
    // gives -1. Example: p (10,-50), q (10,0) and a box with y from 0 to 30 give 0.
    YPoint p = (YPoint) path.get(path.size() - 2);
    YPoint q = (YPoint) path.last();
    YRectangle r = graph.getRectangle(e.target());
    if (p.x == q.x) {
      return p.y < r.y ? 0 : p.y > r.y + r.height ? 2 : -1;
    }
    return p.y != q.y ? -1 : p.x > r.x + r.width ? 1 : p.x < r.x ? 3 : -1;
  }

  @Test
  public void leftRightPlacerEntersEachChildAcrossTheSideItsConnectorNames() {
    LeftRightPlacer placer = new LeftRightPlacer();
    Node root = child(null, placer);
    Node left = child(root, placer);
    Node right = child(root, placer);
    Node bottom = child(root, placer);
    // bottom is the third child, made 50 wide. It must be centred under the root, while left must
    // be entered from the east and right and bottom from the north.
    graph.setSize(bottom, 50, 30);
    layout();
    assertEquals(graph.getCenterX(root), graph.getCenterX(bottom), 1e-9);
    assertEquals(1, entrySide(left.firstInEdge()));
    assertEquals(0, entrySide(right.firstInEdge()));
    assertEquals(0, entrySide(bottom.firstInEdge()));
  }

  @Test
  public void assistantPlacerPathsToTheOtherChildrenDoNotTurnBack() {
    Node root = child(null, new AssistantPlacer());
    NodeMap assistant = graph.createNodeMap();
    graph.addDataProvider(AssistantPlacer.ASSISTANT_DPKEY, assistant);
    // Only the first child is an assistant. The three children added next are ordinary, and only
    // their paths are checked.
    assistant.setBool(child(root, null), true);
    for (int i = 0; i < 3; i++) {
      child(root, null);
    }
    layout();
    for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      if (!assistant.getBool(e.target())) {
        YList path = graph.getPathList(e);
        double sx = 0;
        double sy = 0;
        // sx and sy keep the sign of the last non-zero step on each axis. A new step must not have
        // the opposite sign. For example, steps (0,20), (40,0), (0,30) pass, while (40,0) followed
        // by (-10,0) fails because -10*40 < 0. Zero steps never fail and never reset the saved
        // sign.
        for (int i = 0; i + 1 < path.size(); i++) {
          double dx = ((YPoint) path.get(i + 1)).x - ((YPoint) path.get(i)).x;
          double dy = ((YPoint) path.get(i + 1)).y - ((YPoint) path.get(i)).y;
          assertTrue(dx * sx >= 0 && dy * sy >= 0);
          sx = dx != 0 ? dx : sx;
          sy = dy != 0 ? dy : sy;
        }
      }
    }
  }

  @Test
  public void leftRightPlacerAlternatesChildrenBesideALineBelowTheParent() {
    Node root = child(null, new LeftRightPlacer());
    Node[] c = new Node[5];
    for (int i = 0; i < c.length; i++) {
      c[i] = child(root, null);
    }
    layout();
    double line = graph.getCenterX(root);
    for (int i = 0; i < 4; i++) {
      // Children 0 and 2 must end, counting their width as 30, left of the root's centre line.
      // Children 1 and 3 must start right of it. All four lie more than 30 below the root's top.
      assertTrue(i % 2 == 0 ? graph.getX(c[i]) + 30 < line : graph.getX(c[i]) > line);
      assertTrue(graph.getY(c[i]) > graph.getY(root) + 30);
      // The fifth child, with no partner, must lie more than 30 below each of the first four.
      assertTrue(graph.getY(c[4]) > graph.getY(c[i]) + 30);
    }
  }

  @Test
  public void assistantPlacerPutsAssistantsBesideAndTheOthersBelowThem() {
    Node root = child(null, new AssistantPlacer());
    NodeMap assistant = graph.createNodeMap();
    graph.addDataProvider(AssistantPlacer.ASSISTANT_DPKEY, assistant);
    Node[] c = new Node[5];
    for (int i = 0; i < c.length; i++) {
      c[i] = child(root, null);
      // Children 0 and 2 are assistants. Children 1, 3 and 4 are ordinary.
      assistant.setBool(c[i], i == 0 || i == 2);
    }
    layout();
    // The node count and the root's out-degree must be the same after layout as before: six nodes
    // and five out-edges.
    assertEquals(6, graph.nodeCount());
    assertEquals(5, root.outDegree());
    double line = graph.getCenterX(root);
    assertTrue(graph.getX(c[0]) + 30 < line && graph.getX(c[2]) > line);
    // The ordinary children must start more than 30 below the top of the lower of the two
    // assistants.
    double below = Math.max(graph.getY(c[0]), graph.getY(c[2])) + 30;
    assertTrue(graph.getY(c[1]) > below && graph.getY(c[3]) > below && graph.getY(c[4]) > below);
  }

  @Test
  public void rotatedPlacerGivesTheRotatedPicture() {
    SimpleNodePlacer plain = new SimpleNodePlacer();
    Node root = child(null, plain);
    Node a = child(root, plain);
    child(root, plain);
    child(a, plain);
    child(a, plain);
    layout();
    Node[] nodes = graph.getNodeArray();
    YPoint[] before = new YPoint[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      // Stores each node's centre offset from the root's centre in the unrotated drawing. Every
      // placer is then replaced by a ROT90 one for the second run.
      before[i] = new YPoint(graph.getCenterX(nodes[i]) - graph.getCenterX(root),
          graph.getCenterY(nodes[i]) - graph.getCenterY(root));
      placers.set(nodes[i], new SimpleNodePlacer(AbstractRotatableNodePlacer.Matrix.ROT90));
    }
    layout();
    for (int i = 0; i < nodes.length; i++) {
      // A rotated offset (x', y') must equal (old y, -old x). For example, an old offset of (40,
      // 60) must become (60, -40).
      assertEquals(before[i].y, graph.getCenterX(nodes[i]) - graph.getCenterX(root), 1e-9);
      assertEquals(-before[i].x, graph.getCenterY(nodes[i]) - graph.getCenterY(root), 1e-9);
    }
  }
}
