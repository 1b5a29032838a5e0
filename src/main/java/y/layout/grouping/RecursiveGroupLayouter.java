package y.layout.grouping;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;
import y.geom.YInsets;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.util.GraphHider;

/**
 * Lays out a grouped graph level by level with its core layouter, innermost groups first. The core sees
 * only the direct children of one group at a time; the group is then sized to their bounding box plus
 * its insets ({@link GroupingKeys#GROUP_NODE_INSETS_DPKEY}). On the level above, the group is an
 * ordinary node: edges crossing its border are attached to it with their ports kept in place, and after
 * the core has run, its content is moved along and the edges get their own ends back.
 */
public class RecursiveGroupLayouter extends AbstractLayoutStage {
  private Map parents;
  private Map children;
  private DataProvider insets;

  /** Creates a stage that lays out each level with the given layouter. */
  public RecursiveGroupLayouter(Layouter core) {
    super(core);
  }

  /** Returns whether the core layouter can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Lays out the graph level by level. */
  public void doLayout(LayoutGraph graph) {
    parents = new HashMap();
    children = new HashMap();
    insets = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    Grouping grouping = new Grouping(graph);
    NodeList top = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      NodeList c = grouping.isGroupNode(v) ? grouping.getChildren(v) : new NodeList();
      if (!c.isEmpty()) {
        children.put(v, c);
        for (NodeCursor cc = c.nodes(); cc.ok(); cc.next()) {
          parents.put(cc.node(), v);
        }
      }
    }
    grouping.dispose();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!parents.containsKey(nc.node())) {
        top.add(nc.node());
      }
    }
    try {
      layoutLevel(graph, null, top);
    } finally {
      parents = null;
      children = null;
      insets = null;
    }
  }

  /** Lays out the direct children of the group (the top level for null), then sizes the group. */
  private void layoutLevel(LayoutGraph graph, Node group, NodeList level) {
    for (NodeCursor nc = level.nodes(); nc.ok(); nc.next()) {
      if (children.containsKey(nc.node())) {
        layoutLevel(graph, nc.node(), (NodeList) children.get(nc.node()));
      }
    }
    // hide what is outside this level, attach edges that cross a child group's border to that group
    GraphHider hider = new GraphHider(graph);
    EdgeList hidden = new EdgeList();
    EdgeList redirected = new EdgeList();
    ArrayList ends = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node s = representative(e.source(), group);
      Node t = representative(e.target(), group);
      boolean direct = s == e.source() && t == e.target();
      if (s == null || t == null || (s == t && !direct)) {
        hidden.add(e);
      } else if (!direct) {
        redirected.add(e);
        ends.add(new Object[]{e.source(), e.target(), graph.getSourcePointRel(e), graph.getTargetPointRel(e)});
        YPoint sp = graph.getSourcePointAbs(e);
        YPoint tp = graph.getTargetPointAbs(e);
        graph.changeEdge(e, s, t);
        graph.setSourcePointAbs(e, sp);
        graph.setTargetPointAbs(e, tp);
      }
    }
    hider.hide(hidden);
    Set inLevel = new HashSet(level);
    NodeList outside = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!inLevel.contains(nc.node())) {
        outside.add(nc.node());
      }
    }
    hider.hide(outside);
    Map before = new HashMap();
    for (NodeCursor nc = level.nodes(); nc.ok(); nc.next()) {
      if (children.containsKey(nc.node())) {
        before.put(nc.node(), graph.getCenter(nc.node()));
      }
    }
    // the core sees the groups of this level as ordinary nodes
    DataProvider groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
    try {
      doLayoutCore(graph);
    } finally {
      if (groupDP != null) {
        graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groupDP);
      }
      hider.unhideAll();
    }
    for (NodeCursor nc = level.nodes(); nc.ok(); nc.next()) {
      YPoint old = (YPoint) before.get(nc.node());
      if (old != null) {
        YPoint now = graph.getCenter(nc.node());
        NodeList inside = new NodeList();
        collect(nc.node(), inside);
        LayoutTool.moveSubgraph(graph, inside.nodes(), now.x - old.x, now.y - old.y);
      }
    }
    for (int i = 0; i < redirected.size(); i++) {
      restoreEnds(graph, (Edge) redirected.get(i), (Object[]) ends.get(i));
    }
    if (group != null) {
      fitGroup(graph, group, level);
    }
  }

  /** Returns the node of the level below the group that is or contains v; null if v is not in the group. */
  private Node representative(Node v, Node group) {
    for (Node u = v; u != null; u = (Node) parents.get(u)) {
      if (parents.get(u) == group) {
        return u;
      }
    }
    return null;
  }

  /** Collects all nodes inside the group. */
  private void collect(Node group, NodeList inside) {
    NodeList c = (NodeList) children.get(group);
    for (NodeCursor nc = c.nodes(); nc.ok(); nc.next()) {
      inside.add(nc.node());
      if (children.containsKey(nc.node())) {
        collect(nc.node(), inside);
      }
    }
  }

  /**
   * Gives a redirected edge its own ends and ports back; where the port the core used on a group differs
   * from the edge's own port, the path passes through it.
   */
  private void restoreEnds(LayoutGraph graph, Edge e, Object[] end) {
    YPoint sp = graph.getSourcePointAbs(e);
    YPoint tp = graph.getTargetPointAbs(e);
    YList bends = graph.getPointList(e);
    graph.changeEdge(e, (Node) end[0], (Node) end[1]);
    graph.setSourcePointRel(e, (YPoint) end[2]);
    graph.setTargetPointRel(e, (YPoint) end[3]);
    if (!sp.equals(graph.getSourcePointAbs(e))) {
      bends.addFirst(sp);
    }
    if (!tp.equals(graph.getTargetPointAbs(e))) {
      bends.addLast(tp);
    }
    graph.setPoints(e, bends);
  }

  /** Sets the group's box to the bounding box of the nodes plus the group's insets. */
  private void fitGroup(LayoutGraph graph, Node group, NodeList level) {
    Rectangle2D box = LayoutTool.getBoundingBox(graph, level.nodes());
    YInsets in = insets == null ? null : YInsets.asYInsets(insets.get(group));
    if (in == null) {
      in = new YInsets(0, 0, 0, 0);
    }
    NodeLayout gl = graph.getNodeLayout(group);
    gl.setSize(box.getWidth() + in.left + in.right, box.getHeight() + in.top + in.bottom);
    gl.setLocation(box.getX() - in.left, box.getY() - in.top);
  }
}
