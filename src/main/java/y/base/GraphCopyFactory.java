package y.base;

import java.util.Map;

import y.util.GraphCopier;

/**
 * Copy factory for plain graphs: copies only the structure.
 */
public class GraphCopyFactory implements GraphCopier.CopyFactory {

  /** Creates the factory. */
  public GraphCopyFactory() {
  }

  /** Creates a new node in the target graph. */
  public Node copyNode(Graph target, Node original) {
    return target.createNode();
  }

  /** Creates a new edge between the given nodes of the target graph. */
  public Edge copyEdge(Graph target, Node newSource, Node newTarget, Edge original) {
    return target.createEdge(newSource, newTarget);
  }

  /** Creates a new empty graph. */
  public Graph createGraph() {
    return new Graph();
  }

  /** Plain graphs carry no graph data; nothing to prepare. */
  public void preCopyGraphData(Graph source, Graph target) {
  }

  /** Plain graphs carry no graph data; nothing to finish. */
  public void postCopyGraphData(Graph source, Graph target, Map originalToCopy, Map copyToOriginal) {
  }
}
