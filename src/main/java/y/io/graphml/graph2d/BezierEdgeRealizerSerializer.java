package y.io.graphml.graph2d;

import y.io.graphml.input.GraphMLParseContext;
import y.view.BezierEdgeRealizer;
import y.view.EdgeRealizer;

/**
 * Writes a {@link BezierEdgeRealizer} as a BezierEdge element with the common edge graphics; its bends are the
 * curve's control points.
 */
public class BezierEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /** Returns "BezierEdge". */
  public String getName() {
    return "BezierEdge";
  }

  /** Returns BezierEdgeRealizer. */
  public Class getRealizerClass() {
    return BezierEdgeRealizer.class;
  }

  /** Returns a new BezierEdgeRealizer. */
  public EdgeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new BezierEdgeRealizer();
  }
}
