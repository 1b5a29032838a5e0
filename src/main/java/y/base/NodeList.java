package y.base;

import java.util.Collection;

/**
 * A list of nodes.
 */
public class NodeList extends YList {
  /** Creates an empty list. */
  public NodeList() {
  }

  /** Creates a list holding one node. */
  public NodeList(Node n) {
    addLast(n);
  }

  /** Creates a list holding the nodes of the array. */
  public NodeList(Node[] nodes) {
    super(nodes);
  }

  /** Creates a list holding the nodes of the cursor. */
  public NodeList(NodeCursor c) {
    super(c);
  }

  /** Creates a list holding the nodes of the collection. */
  public NodeList(Collection c) {
    super(c);
  }

  /** Returns a cursor over the nodes. */
  public NodeCursor nodes() {
    return new ListCursor(this);
  }

  /** Returns the first node. */
  public Node firstNode() {
    return (Node) first();
  }

  /** Removes and returns the first node. */
  public Node popNode() {
    return (Node) pop();
  }

  /** Returns the nodes as an array. */
  public Node[] toNodeArray() {
    return (Node[]) toArray(new Node[size()]);
  }
}
