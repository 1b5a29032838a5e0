package y.layout.grouping;

import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.LayoutGraph;

/**
 * The group hierarchy of a graph, read from the {@link GroupingKeys} data providers.
 * A node's parent is the node whose id equals the node's parent id.
 */
public class Grouping {
  private LayoutGraph graph;
  private DataProvider groupDP;
  private Map parents = new HashMap();
  private Map children = new HashMap();

  /** Reads the group hierarchy of the graph. */
  public Grouping(LayoutGraph graph) {
    this.graph = graph;
    groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    DataProvider idDP = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    DataProvider parentDP = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    if (idDP == null || parentDP == null) {
      return;
    }
    Map byId = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      byId.put(idDP.get(nc.node()), nc.node());
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Object pid = parentDP.get(v);
      Node p = pid == null ? null : (Node) byId.get(pid);
      if (p != null && p != v) {
        parents.put(v, p);
        NodeList l = (NodeList) children.get(p);
        if (l == null) {
          l = new NodeList();
          children.put(p, l);
        }
        l.add(v);
      }
    }
  }

  /** Returns whether the graph has the group, node id and parent id data providers. */
  public static boolean isGrouped(Graph graph) {
    return graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null
        && graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY) != null
        && graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY) != null;
  }

  /** Returns whether the node is marked as group node. */
  public boolean isGroupNode(Node v) {
    return groupDP != null && groupDP.getBool(v);
  }

  /** Returns the direct children of the group node (a new list). */
  public NodeList getChildren(Node group) {
    NodeList l = (NodeList) children.get(group);
    NodeList result = new NodeList();
    if (l != null) {
      result.addAll(l);
    }
    return result;
  }

  /** Returns the edges from outside the group to a node inside it. */
  public EdgeList getEdgesGoingIn(Node group) {
    return crossingEdges(group, true);
  }

  /** Returns the edges from a node inside the group to outside it. */
  public EdgeList getEdgesGoingOut(Node group) {
    return crossingEdges(group, false);
  }

  private EdgeList crossingEdges(Node group, boolean in) {
    EdgeList result = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (isInside(in ? e.target() : e.source(), group) && !isInside(in ? e.source() : e.target(), group)) {
        result.add(e);
      }
    }
    return result;
  }

  private boolean isInside(Node v, Node group) {
    for (Node p = (Node) parents.get(v); p != null; p = (Node) parents.get(p)) {
      if (p == group) {
        return true;
      }
    }
    return false;
  }

  /** Releases the hierarchy. */
  public void dispose() {
    parents = null;
    children = null;
    graph = null;
  }
}
