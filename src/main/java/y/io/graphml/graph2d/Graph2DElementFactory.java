package y.io.graphml.graph2d;

import y.base.Edge;
import y.base.Node;
import y.io.graphml.input.GraphElementFactory;
import y.io.graphml.input.GraphMLParseContext;
import y.view.Graph2D;

/**
 * Creates the nodes and edges read on the context's Graph2D, with its default realizers.
 */
public class Graph2DElementFactory implements GraphElementFactory {
  /** Creates a node on the Graph2D. */
  public Node createNode(GraphMLParseContext ctx) {
    return ((Graph2D) ctx.getGraph()).createNode();
  }

  /** Creates an edge on the Graph2D. */
  public Edge createEdge(GraphMLParseContext ctx, Node source, Node target) {
    return ((Graph2D) ctx.getGraph()).createEdge(source, target);
  }
}
