package y.layout.orthogonal.b.c;

import java.util.HashSet;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.orthogonal.b.b.CutVertexElement;
import y.layout.orthogonal.b.b.TreeElement;
import y.util.GraphHider;

/**
 * A block of a {@link y.layout.orthogonal.b.b.BlockTree}: its edges, hidden ones included, and the cut vertex by which it
 * hangs from its parent block. It can show itself alone in the graph.
 */
public class Block extends CutVertexElement {
  private final EdgeList edges;
  /**
   * Set by hideOthers; unhideOthers before it throws NullPointerException.
   */
  private GraphHider hider;

  /**
   * Creates a block below the given parent block, attached to it at the cut vertex.
   */
  public Block(TreeElement parent, Node cut, EdgeList edges) {
    super(parent, cut);
    this.edges = edges;
  }

  /**
   * Returns whether all edges of the block are visible, so that it is still biconnected and needs no work.
   */
  public boolean isIntact() {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      // A hidden edge belongs to no graph, so one hidden edge makes the block not intact.
      if (ec.edge().getGraph() == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Hides every node of the graph that is not an end of an edge of the block.
   */
  public void hideOthers(Graph graph) {
    // A cut vertex stays visible with every block it belongs to.
    Set own = new HashSet();
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      own.add(ec.edge().source());
      own.add(ec.edge().target());
    }
    NodeList others = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!own.contains(nc.node())) {
        others.add(nc.node());
      }
    }
    // A new hider each call, so each hideOthers needs its unhideOthers before the next.
    hider = new GraphHider(graph);
    hider.hide(others);
  }

  /**
   * Adds an edge to the block.
   */
  public void addEdge(Edge e) {
    // From now on isIntact and hideOthers treat the edge as the block's own.
    edges.add(e);
  }

  /**
   * Unhides what {@link #hideOthers(Graph)} hid.
   */
  public void unhideOthers(Graph graph) {
    hider.unhideAll();
  }
}
