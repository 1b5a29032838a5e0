package y.view;

import java.util.EventObject;

import y.base.Node;

/**
 * Tells that the selection state of a node, edge or bend (the subject) of a Graph2D changed.
 */
public class Graph2DSelectionEvent extends EventObject {
  private final Object subject;

  /** Creates an event of the graph about the subject. */
  public Graph2DSelectionEvent(Graph2D graph, Object subject) {
    super(graph);
    this.subject = subject;
  }

  /** Returns the node, edge or bend whose selection changed. */
  public Object getSubject() {
    return subject;
  }

  /** Returns the graph. */
  public Graph2D getGraph2D() {
    return (Graph2D) getSource();
  }

  /** Returns whether the subject is a node. */
  public boolean isNodeSelection() {
    return subject instanceof Node;
  }
}
