package y.io.graphml.output;

/**
 * Writes namespaced XML element by element. Namespaces are declared by the writer the first time they are used.
 */
public interface XmlWriter {
  /** Opens an element with the preferred prefix for its namespace. */
  void writeStartElement(String prefix, String localName, String namespaceURI);

  /** Opens an element, with the prefix already bound to its namespace or a new one. */
  void writeStartElement(String localName, String namespaceURI);

  /** Adds an attribute to the element just opened. */
  void writeAttribute(String name, String value);

  /** Adds a numeric attribute to the element just opened. */
  void writeAttribute(String name, double value);

  /** Writes text content into the open element. */
  void writeText(String text);

  /** Closes the innermost open element. */
  void writeEndElement();
}
