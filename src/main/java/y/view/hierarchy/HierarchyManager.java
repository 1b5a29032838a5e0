package y.view.hierarchy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.util.DataProviders;

/**
 * The nesting of the nodes of a graph: group nodes and their children. Nodes without a parent are at the top
 * level. A manager created for a graph is registered as a data provider of the graph and found again with
 * {@link #getInstance(Graph)}.
 */
public class HierarchyManager {
  private static final Object KEY = HierarchyManager.class;

  private final Graph graph;
  private final Map parents = new HashMap();
  private final Set groups = new HashSet();
  private final Set folders = new HashSet();
  private final Map interEdgeData = new HashMap();

  /** Creates the hierarchy manager of the graph; all nodes start at the top level. */
  public HierarchyManager(Graph graph) {
    this.graph = graph;
    graph.addDataProvider(KEY, DataProviders.createConstantDataProvider(this));
  }

  /** Returns the hierarchy manager of the graph, or null. */
  public static HierarchyManager getInstance(Graph graph) {
    DataProvider dp = graph.getDataProvider(KEY);
    return dp == null ? null : (HierarchyManager) dp.get(graph);
  }

  /** Returns whether the node is a group node. */
  public boolean isGroupNode(Node v) {
    return groups.contains(v);
  }

  /** Makes the node a group node or a normal one. */
  public void setGroupNode(Node v, boolean group) {
    if (group) {
      groups.add(v);
    } else {
      groups.remove(v);
    }
  }

  /** Returns whether the node is a folder node (a closed group; folders hold no inner graph here). */
  public boolean isFolderNode(Node v) {
    return folders.contains(v);
  }

  /** Makes the node a folder node or a normal one. */
  public void setFolderNode(Node v, boolean folder) {
    if (folder) {
      folders.add(v);
    } else {
      folders.remove(v);
    }
  }

  /**
   * Returns whether the edge stands for edges to nodes inside a folder node. Folder nodes hold no inner graph
   * here, so no edge does.
   */
  public boolean isInterEdge(Edge e) {
    return false;
  }

  /** Returns the node the edge really starts at: its source, as there are no inter-edges. */
  public Node getRealSource(Edge e) {
    return e.source();
  }

  /** Returns the node the edge really ends at: its target, as there are no inter-edges. */
  public Node getRealTarget(Edge e) {
    return e.target();
  }

  /** Returns the map of data kept for the (inter-)edge, created on first use. */
  public Map getInterEdgeData(Edge e) {
    Map data = (Map) interEdgeData.get(e);
    if (data == null) {
      interEdgeData.put(e, data = new HashMap());
    }
    return data;
  }

  /** Returns the parent group of the node, or null at the top level. */
  public Node getParentNode(Node v) {
    return (Node) parents.get(v);
  }

  /** Moves the node into the given group node (null: top level); the parent becomes a group node. */
  public void setParentNode(Node v, Node parent) {
    if (parent == null) {
      parents.remove(v);
    } else {
      setGroupNode(parent, true);
      parents.put(v, parent);
    }
  }

  /** Returns the children of the group node in graph order; null gives the top-level nodes. */
  public NodeCursor getChildren(Node group) {
    NodeList list = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (parents.get(nc.node()) == group) {
        list.add(nc.node());
      }
    }
    return list.nodes();
  }
}
