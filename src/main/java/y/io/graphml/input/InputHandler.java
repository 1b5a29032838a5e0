package y.io.graphml.input;

/**
 * Reads the data of one GraphML key for each element of the key's scope.
 */
public interface InputHandler {
  /** Returns when the data are read. */
  ParsePrecedence getPrecedence();

  /** Reads a <code>data</code> element (or the key's <code>default</code> element) for the current object. */
  void parseData(GraphMLParseContext ctx, org.w3c.dom.Node dataNode) throws GraphMLParseException;

  /** Called for an element without data for the key, when the key has no default either. */
  void applyDefault(GraphMLParseContext ctx) throws GraphMLParseException;
}
