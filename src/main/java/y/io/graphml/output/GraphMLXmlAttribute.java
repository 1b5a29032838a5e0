package y.io.graphml.output;

/**
 * An XML attribute (name, namespace or <code>null</code>, value) to write on a key or data element.
 */
public class GraphMLXmlAttribute {
  private final String name;
  private final String namespaceURI;
  private final String value;

  /** Creates an attribute; the namespace may be <code>null</code>. */
  public GraphMLXmlAttribute(String name, String namespaceURI, String value) {
    this.name = name;
    this.namespaceURI = namespaceURI;
    this.value = value;
  }

  /** Returns the local name. */
  public String getName() {
    return name;
  }

  /** Returns the namespace, or <code>null</code>. */
  public String getNamespaceURI() {
    return namespaceURI;
  }

  /** Returns the value. */
  public String getValue() {
    return value;
  }
}
