package y.io.graphml.output;

import java.util.Collection;

import y.base.Edge;
import y.base.Node;

/**
 * Tells the writer the ports of each node and the ports each edge is attached to.
 */
public interface PortProvider {
  /** Returns the ports of the node (empty if none). */
  Collection getPorts(Node node, GraphMLWriteContext ctx);

  /** Returns the port the edge starts at, or <code>null</code>. */
  Object getSourcePort(Edge edge, GraphMLWriteContext ctx);

  /** Returns the port the edge ends at, or <code>null</code>. */
  Object getTargetPort(Edge edge, GraphMLWriteContext ctx);
}
