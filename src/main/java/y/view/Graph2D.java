package y.view;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLayout;
import y.view.hierarchy.HierarchyManager;

/**
 * A layout graph whose node and edge layouts are realizers. New nodes get a copy of a rectangle
 * {@link ShapeNodeRealizer}, new edges a copy of a {@link PolyLineEdgeRealizer}. It keeps the selection (in the
 * realizers) and tells selection listeners about changes, and it repaints the views that show it.
 */
public class Graph2D extends LayoutGraph {
  /**
   * Realizers are keyed by the node or edge itself. Nodes and edges made through createNode and
   * createEdge always get an entry, so the getters below find one for them.
   */
  private final Map nodeRealizers = new HashMap();
  private final Map edgeRealizers = new HashMap();
  private final NodeRealizer defaultNodeRealizer = new ShapeNodeRealizer();
  private final EdgeRealizer defaultEdgeRealizer = new PolyLineEdgeRealizer();
  private final List selectionListeners = new ArrayList();
  private final List views = new ArrayList();

  /** Creates an empty graph. */
  public Graph2D() {
  }

  /** Creates a node with a copy of the default node realizer. */
  public Node createNode() {
    Node v = super.createNode();
    // Each node gets its own copy, so changing one node's realizer changes neither the default nor
    // other nodes.
    setRealizer(v, defaultNodeRealizer.createCopy());
    return v;
  }

  /** Creates an edge with a copy of the default edge realizer. */
  public Edge createEdge(Node v, Node w) {
    Edge e = super.createEdge(v, w);
    setRealizer(e, defaultEdgeRealizer.createCopy());
    return e;
  }

  /** Binds the realizer to the node. */
  public void setRealizer(Node v, NodeRealizer r) {
    // The realizer is bound to its node before it is stored, so it already knows its node when it
    // is first looked up.
    r.setNode(v);
    nodeRealizers.put(v, r);
  }

  /** Binds the realizer to the edge. */
  public void setRealizer(Edge e, EdgeRealizer r) {
    r.setEdge(e);
    edgeRealizers.put(e, r);
  }

  /** Returns the realizer of the node. */
  public NodeRealizer getRealizer(Node v) {
    return (NodeRealizer) nodeRealizers.get(v);
  }

  /** Returns the realizer of the edge. */
  public EdgeRealizer getRealizer(Edge e) {
    return (EdgeRealizer) edgeRealizers.get(e);
  }

  /** Returns the realizer of the node. */
  public NodeLayout getLayout(Node v) {
    return getRealizer(v);
  }

  /** Returns the realizer of the edge. */
  public EdgeLayout getLayout(Edge e) {
    return getRealizer(e);
  }

  /** Returns the labels of the node's realizer. */
  public NodeLabelLayout[] getLabelLayout(Node v) {
    NodeRealizer r = getRealizer(v);
    NodeLabelLayout[] a = new NodeLabelLayout[r.labelCount()];
    for (int i = 0; i < a.length; i++) {
      a[i] = r.getLabel(i);
    }
    return a;
  }

  /** Returns the labels of the edge's realizer. */
  public EdgeLabelLayout[] getLabelLayout(Edge e) {
    EdgeRealizer r = getRealizer(e);
    EdgeLabelLayout[] a = new EdgeLabelLayout[r.labelCount()];
    for (int i = 0; i < a.length; i++) {
      a[i] = r.getLabel(i);
    }
    return a;
  }

  /** Returns the node of the label. */
  public Node getFeature(NodeLabelLayout label) {
    return ((NodeLabel) label).getNode();
  }

  /** Returns the edge of the label. */
  public Edge getFeature(EdgeLabelLayout label) {
    return ((EdgeLabel) label).getEdge();
  }

  /** Returns the hierarchy manager of this graph, or null. */
  public HierarchyManager getHierarchyManager() {
    return HierarchyManager.getInstance(this);
  }

  /** Selects or unselects the node and tells the listeners if that changed it. */
  public void setSelected(Node v, boolean selected) {
    NodeRealizer r = getRealizer(v);
    // Listeners are told only about real changes. Setting the state a node already has fires no
    // event.
    if (r.isSelected() != selected) {
      r.setSelected(selected);
      fireSelection(v);
    }
  }

  /** Returns whether the node is selected. */
  public boolean isSelected(Node v) {
    return getRealizer(v).isSelected();
  }

  /** Selects or unselects the edge and tells the listeners if that changed it. */
  public void setSelected(Edge e, boolean selected) {
    EdgeRealizer r = getRealizer(e);
    if (r.isSelected() != selected) {
      r.setSelected(selected);
      fireSelection(e);
    }
  }

  /** Returns whether the edge is selected. */
  public boolean isSelected(Edge e) {
    return getRealizer(e).isSelected();
  }

  /** Selects or unselects the bend and tells the listeners if that changed it. */
  public void setSelected(Bend b, boolean selected) {
    if (b.isSelected() != selected) {
      b.setSelected(selected);
      fireSelection(b);
    }
  }

  /** Returns a cursor over the selected nodes. */
  public NodeCursor selectedNodes() {
    // The selected nodes are collected into a separate list first. This lets unselectAll change
    // the selection while it walks the cursor.
    NodeList list = new NodeList();
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      if (isSelected(nc.node())) {
        list.add(nc.node());
      }
    }
    return list.nodes();
  }

  /** Returns a cursor over the selected edges. */
  public EdgeCursor selectedEdges() {
    EdgeList list = new EdgeList();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      if (isSelected(ec.edge())) {
        list.add(ec.edge());
      }
    }
    return list.edges();
  }

  /** Returns a cursor over the selected bends. */
  public BendCursor selectedBends() {
    BendList list = new BendList();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      for (BendCursor bc = getRealizer(ec.edge()).bends(); bc.ok(); bc.next()) {
        if (bc.bend().isSelected()) {
          list.add(bc.bend());
        }
      }
    }
    return list.bends();
  }

  /** Returns whether no node, edge or bend is selected. */
  public boolean isSelectionEmpty() {
    // Each call builds all three lists over the whole graph, so the cost grows with the graph
    // size, not with the selection.
    return !selectedNodes().ok() && !selectedEdges().ok() && !selectedBends().ok();
  }

  /** Unselects all nodes, edges and bends. */
  public void unselectAll() {
    // This walks a snapshot, so unselecting a node does not disturb the cursor.
    for (NodeCursor nc = selectedNodes(); nc.ok(); nc.next()) {
      setSelected(nc.node(), false);
    }
    for (EdgeCursor ec = selectedEdges(); ec.ok(); ec.next()) {
      setSelected(ec.edge(), false);
    }
    for (BendCursor bc = selectedBends(); bc.ok(); bc.next()) {
      setSelected(bc.bend(), false);
    }
  }

  /** Registers a selection listener. */
  public void addGraph2DSelectionListener(Graph2DSelectionListener l) {
    selectionListeners.add(l);
  }

  private void fireSelection(Object subject) {
    Graph2DSelectionEvent e = new Graph2DSelectionEvent(this, subject);
    // The listeners are copied first, so a listener may add listeners while the event is being
    // handled. One added this way is not called for the current event.
    Object[] ls = selectionListeners.toArray();
    for (int i = 0; i < ls.length; i++) {
      ((Graph2DSelectionListener) ls[i]).onGraph2DSelectionEvent(e);
    }
  }

  /**
   * Hook for undo support, called before the realizers of the nodes are changed. This graph keeps no undo
   * history, so there is nothing to back up.
   */
  public void backupRealizers(NodeCursor nodes) {
  }

  /**
   * Hook for undo support, called before the realizers of the edges are changed. This graph keeps no undo
   * history, so there is nothing to back up.
   */
  public void backupRealizers(EdgeCursor edges) {
  }

  void registerView(Graph2DView view) {
    // Both the view's constructor and its addNotify register it. Without this check the view would
    // be stored twice and repainted twice by updateViews.
    if (!views.contains(view)) {
      views.add(view);
    }
  }

  void unregisterView(Graph2DView view) {
    views.remove(view);
  }

  /** Repaints all views that show this graph. */
  public void updateViews() {
    for (int i = 0; i < views.size(); i++) {
      ((Graph2DView) views.get(i)).updateView();
    }
  }

  /** Returns the integer rectangle enclosing all node realizers with their labels and all edge paths. */
  public Rectangle getBoundingBox() {
    // Starts with a negative width to mean no area yet. If the width is still negative after all
    // realizers, nothing was added, and the empty rectangle (0, 0, -1, -1) is returned.
    Rectangle2D r = new Rectangle2D.Double(0, 0, -1, -1);
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      getRealizer(nc.node()).calcUnionRect(r);
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      getRealizer(ec.edge()).calcUnionRect(r);
    }
    if (r.getWidth() < 0) {
      return new Rectangle(0, 0, -1, -1);
    }
    // The origin is floored and the far corner ceiled, so the integer rectangle encloses the real
    // one. For example, x from 1.5 to 10.2 gives x 1 and width 10.
    int x = (int) Math.floor(r.getX());
    int y = (int) Math.floor(r.getY());
    return new Rectangle(x, y, (int) Math.ceil(r.getMaxX()) - x, (int) Math.ceil(r.getMaxY()) - y);
  }
}
