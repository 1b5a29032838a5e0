package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Copies a graph into a new or an existing graph; a {@link CopyFactory} creates the copied elements.
 */
public class GraphCopier {
  private final CopyFactory factory;

  /** Creates a copier that uses the given factory. */
  public GraphCopier(CopyFactory factory) {
    this.factory = factory;
  }

  /** Copies the graph into a new graph made by the factory and returns it. */
  public Graph copy(Graph source) {
    Graph target = factory.createGraph();
    copy(source, target);
    return target;
  }

  /**
   * Adds a copy of every node of <code>source</code> and of every edge between copied nodes to
   * <code>target</code>.
   */
  public void copy(Graph source, Graph target) {
    Map originalToCopy = new HashMap();
    Map copyToOriginal = new HashMap();
    factory.preCopyGraphData(source, target);
    for (NodeCursor nc = source.nodes(); nc.ok(); nc.next()) {
      Node copy = factory.copyNode(target, nc.node());
      if (copy != null) {
        originalToCopy.put(nc.node(), copy);
        copyToOriginal.put(copy, nc.node());
      }
    }
    for (EdgeCursor ec = source.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node s = (Node) originalToCopy.get(e.source());
      Node t = (Node) originalToCopy.get(e.target());
      if (s != null && t != null) {
        Edge copy = factory.copyEdge(target, s, t, e);
        if (copy != null) {
          originalToCopy.put(e, copy);
          copyToOriginal.put(copy, e);
        }
      }
    }
    factory.postCopyGraphData(source, target, originalToCopy, copyToOriginal);
  }

  /**
   * Creates the target graph and the copies of nodes and edges.
   */
  public interface CopyFactory {
    /** Creates a copy of the node in the target graph. */
    Node copyNode(Graph target, Node original);

    /** Creates a copy of the edge between the given copied nodes. */
    Edge copyEdge(Graph target, Node newSource, Node newTarget, Edge original);

    /** Creates an empty target graph. */
    Graph createGraph();

    /** Called before any element is copied. */
    void preCopyGraphData(Graph source, Graph target);

    /** Called after copying, with the maps from originals to copies and back (nodes and edges). */
    void postCopyGraphData(Graph source, Graph target, Map originalToCopy, Map copyToOriginal);
  }

  /**
   * A factory that delegates the copying to another factory and offers hooks for copying
   * data that belongs to the graph and its nodes.
   */
  public static class GraphDataCopyFactory implements CopyFactory {
    private final CopyFactory delegate;

    /** Creates a factory around the given delegate. */
    public GraphDataCopyFactory(CopyFactory delegate) {
      this.delegate = delegate;
    }

    /** Copies the node through the delegate, then calls {@link #copyData(Node, Node)}. */
    public Node copyNode(Graph target, Node original) {
      Node copy = delegate.copyNode(target, original);
      if (copy != null) {
        copyData(original, copy);
      }
      return copy;
    }

    /** Copies the edge through the delegate. */
    public Edge copyEdge(Graph target, Node newSource, Node newTarget, Edge original) {
      return delegate.copyEdge(target, newSource, newTarget, original);
    }

    /** Creates the graph through the delegate. */
    public Graph createGraph() {
      return delegate.createGraph();
    }

    /** Calls the delegate, then {@link #preCopyData(Graph, Graph)}. */
    public void preCopyGraphData(Graph source, Graph target) {
      delegate.preCopyGraphData(source, target);
      preCopyData(source, target);
    }

    /** Calls {@link #postCopyData(Graph, Graph, Map, Map)}, then the delegate. */
    public void postCopyGraphData(Graph source, Graph target, Map originalToCopy, Map copyToOriginal) {
      postCopyData(source, target, originalToCopy, copyToOriginal);
      delegate.postCopyGraphData(source, target, originalToCopy, copyToOriginal);
    }

    /** Hook before copying; subclasses set up their data here. Does nothing by default. */
    protected void preCopyData(Graph source, Graph target) {
    }

    /** Hook after copying; subclasses finish their data here. Does nothing by default. */
    protected void postCopyData(Graph source, Graph target, Map originalToCopy, Map copyToOriginal) {
    }

    /** Hook for each copied node; subclasses copy node data here. Does nothing by default. */
    protected void copyData(Node original, Node copy) {
    }
  }
}
