package y.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Hides nodes and edges of a graph and remembers them, so that they can be unhidden later.
 * An edge is only unhidden while both its end nodes are visible.
 */
public class GraphHider {
  private final Graph graph;
  private final Set hiddenNodes = new LinkedHashSet();
  private final Set hiddenEdges = new LinkedHashSet();

  /**
   * Creates a hider for the given graph.
   */
  public GraphHider(Graph graph) {
    this.graph = graph;
  }

  /**
   * Hides a visible edge.
   */
  public void hide(Edge e) {
    if (graph.contains(e)) {
      graph.hide(e);
      hiddenEdges.add(e);
    }
  }

  /**
   * Hides a visible node together with its edges.
   */
  public void hide(Node v) {
    if (graph.contains(v)) {
      hide(v.edges());
      graph.hide(v);
      hiddenNodes.add(v);
    }
  }

  /**
   * Hides the edges of the cursor.
   */
  public void hide(EdgeCursor ec) {
    hide(new EdgeList(ec));
  }

  /**
   * Hides the nodes of the cursor together with their edges.
   */
  public void hide(NodeCursor nc) {
    hide(new NodeList(nc));
  }

  /**
   * Hides the edges of the list.
   */
  public void hide(EdgeList edges) {
    for (Iterator it = edges.iterator(); it.hasNext();) {
      hide((Edge) it.next());
    }
  }

  /**
   * Hides the nodes of the list together with their edges.
   */
  public void hide(NodeList nodes) {
    for (Iterator it = nodes.iterator(); it.hasNext();) {
      hide((Node) it.next());
    }
  }

  /**
   * Hides all edges of the graph.
   */
  public void hideEdges() {
    hide(graph.edges());
  }

  /**
   * Hides all self-loops of the graph.
   */
  public void hideSelfLoops() {
    EdgeList loops = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        loops.add(ec.edge());
      }
    }
    hide(loops);
  }

  /**
   * Returns a cursor over the nodes hidden by this hider, in the order they were hidden.
   */
  public NodeCursor hiddenNodes() {
    return new NodeList(hiddenNodes).nodes();
  }

  /**
   * Unhides all nodes hidden by this hider, then all its hidden edges.
   */
  public void unhideAll() {
    for (Iterator it = hiddenNodes.iterator(); it.hasNext();) {
      graph.unhide((Node) it.next());
    }
    hiddenNodes.clear();
    unhideEdges();
  }

  /**
   * Unhides all edges hidden by this hider whose end nodes are visible.
   */
  public void unhideEdges() {
    restore(new ArrayList(hiddenEdges));
  }

  /**
   * Unhides those edges of the list that this hider has hidden and whose end nodes are visible;
   * other edges are skipped.
   */
  public void unhideEdges(EdgeList edges) {
    restore(edges);
  }

  /**
   * Unhides a node hidden by this hider and, if <code>withEdges</code> is set, its hidden edges
   * whose opposite nodes are visible.
   */
  public void unhideNode(Node v, boolean withEdges) {
    if (hiddenNodes.remove(v)) {
      graph.unhide(v);
    }
    if (withEdges) {
      ArrayList adjacent = new ArrayList();
      for (Iterator it = hiddenEdges.iterator(); it.hasNext();) {
        Edge e = (Edge) it.next();
        if (e.source() == v || e.target() == v) {
          adjacent.add(e);
        }
      }
      restore(adjacent);
    }
  }

  private void restore(Collection edges) {
    for (Iterator it = edges.iterator(); it.hasNext();) {
      Edge e = (Edge) it.next();
      if (hiddenEdges.contains(e) && graph.contains(e.source()) && graph.contains(e.target())) {
        graph.unhide(e);
        hiddenEdges.remove(e);
      }
    }
  }
}
