package y.io.graphml.graph2d;

import y.io.graphml.input.GraphMLParseContext;
import y.view.NodeRealizer;
import y.view.hierarchy.ProxyAutoBoundsNodeRealizer;

/**
 * Writes a {@link ProxyAutoBoundsNodeRealizer} as a ProxyAutoBoundsNode element, holding its delegates like a
 * ProxyShapeNode.
 */
public class ProxyAutoBoundsNodeRealizerSerializer extends ProxyShapeNodeRealizerSerializer {
  /** Returns "ProxyAutoBoundsNode". */
  public String getName() {
    return "ProxyAutoBoundsNode";
  }

  /** Returns ProxyAutoBoundsNodeRealizer. */
  public Class getRealizerClass() {
    return ProxyAutoBoundsNodeRealizer.class;
  }

  /** Returns a new ProxyAutoBoundsNodeRealizer. */
  public NodeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new ProxyAutoBoundsNodeRealizer();
  }
}
