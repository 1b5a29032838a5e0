package y.io.graphml.graph2d;

import java.util.ArrayList;
import java.util.Collection;

import y.base.Edge;
import y.base.Node;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.PortProvider;
import y.view.Graph2D;
import y.view.NodePort;
import y.view.NodeRealizer;

/**
 * Tells the writer the {@link NodePort}s of the node realizers of a Graph2D and the ports the edges are bound
 * to. Other graphs have no ports.
 */
public class NodePortProvider implements PortProvider {
  /** Returns the ports of the node's realizer. */
  public Collection getPorts(Node node, GraphMLWriteContext ctx) {
    Collection c = new ArrayList();
    if (ctx.getGraph() instanceof Graph2D) {
      NodeRealizer r = ((Graph2D) ctx.getGraph()).getRealizer(node);
      for (int i = 0; i < r.portCount(); i++) {
        c.add(r.getPort(i));
      }
    }
    return c;
  }

  /** Returns the port the edge's realizer was bound to as source, or null. */
  public Object getSourcePort(Edge edge, GraphMLWriteContext ctx) {
    if (!(ctx.getGraph() instanceof Graph2D)) {
      return null;
    }
    Graph2D g = (Graph2D) ctx.getGraph();
    return NodePort.getSourcePort(g.getRealizer(edge.source()), g.getRealizer(edge));
  }

  /** Returns the port the edge's realizer was bound to as target, or null. */
  public Object getTargetPort(Edge edge, GraphMLWriteContext ctx) {
    if (!(ctx.getGraph() instanceof Graph2D)) {
      return null;
    }
    Graph2D g = (Graph2D) ctx.getGraph();
    return NodePort.getTargetPort(g.getRealizer(edge.target()), g.getRealizer(edge));
  }
}
