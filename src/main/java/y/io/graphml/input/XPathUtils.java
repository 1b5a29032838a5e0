package y.io.graphml.input;

import org.w3c.dom.Node;

/**
 * Helpers for finding nodes in a DOM tree.
 */
public final class XPathUtils {
  private XPathUtils() {
  }

  /** Returns the first child that is an element or a text with more than white space, or <code>null</code>. */
  public static Node selectFirstSignificantChild(Node parent) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE
          || ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
              && n.getNodeValue().trim().length() > 0)) {
        return n;
      }
    }
    return null;
  }
}
