package y.io.graphml.output;

import java.util.Collection;

/**
 * Writes the data of one GraphML key: its key definition and a <code>data</code> element per graph element.
 */
public interface OutputHandler {
  /** Returns where the data go in their element. */
  WritePrecedence getPrecedence();

  /** Returns the extra attributes ({@link GraphMLXmlAttribute}) of the key definition. */
  Collection getKeyDefinitionAttributes();

  /** Returns the extra attributes ({@link GraphMLXmlAttribute}) of each data element. */
  Collection getDataTagAttributes();

  /** Tells whether the current object has the default value, so no data element is written. */
  boolean isDefaultValue(GraphMLWriteContext ctx);

  /** Writes the content of the data element of the current object. */
  void writeValue(GraphMLWriteContext ctx) throws GraphMLWriteException;

  /** Writes content into the key definition. */
  void writeKeyDefinitionContent(GraphMLWriteContext ctx);
}
