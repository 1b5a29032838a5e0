package y.io.graphml.graph2d;

import java.util.HashMap;

import y.io.graphml.output.GraphMLWriteContext;
import y.view.NodePort;

/**
 * Writes the user data of each {@link NodePort} that has some, as a UserData element with its class and value,
 * as data of a port key with <code>yfiles.type="portuserdata"</code>.
 */
public class NodePortUserDataWriter extends PortDataWriter {
  /** Creates the writer. */
  public NodePortUserDataWriter() {
    super("portuserdata");
  }

  /** Tells whether the current object is no port with user data. */
  public boolean isDefaultValue(GraphMLWriteContext ctx) {
    return super.isDefaultValue(ctx) || ((NodePort) ctx.getCurrentObject()).getUserData() == null;
  }

  /** Writes the UserData element. */
  public void writeValue(GraphMLWriteContext ctx) {
    GraphicsSerializationToolkit.writeGenericData(ctx.getWriter(), ctx, new HashMap(),
        ((NodePort) ctx.getCurrentObject()).getUserData());
  }
}
