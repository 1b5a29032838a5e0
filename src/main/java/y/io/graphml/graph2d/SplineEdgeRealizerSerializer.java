package y.io.graphml.graph2d;

import y.io.graphml.input.GraphMLParseContext;
import y.view.SplineEdgeRealizer;
import y.view.EdgeRealizer;

/**
 * Writes a {@link SplineEdgeRealizer} as a SplineEdge element with the common edge graphics; its bends are the
 * curve's control points.
 */
public class SplineEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /** Returns "SplineEdge". */
  public String getName() {
    return "SplineEdge";
  }

  /** Returns SplineEdgeRealizer. */
  public Class getRealizerClass() {
    return SplineEdgeRealizer.class;
  }

  /** Returns a new SplineEdgeRealizer. */
  public EdgeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new SplineEdgeRealizer();
  }
}
