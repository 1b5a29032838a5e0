package y.io.graphml.output;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * An indenting {@link XmlWriter} that writes a whole document to a character stream. It gives each namespace one
 * prefix (and a second one for attributes if that is the empty default prefix) and declares all namespaces on the
 * root element, so the document text is sent when it is complete.
 */
public class DirectXmlWriter implements XmlWriter {
  private final Writer out;
  private final StringBuffer body = new StringBuffer();
  private final Map prefixByNamespace = new HashMap();
  private final Map namespaceByPrefix = new HashMap();
  private final LinkedList openElements = new LinkedList();
  /**
   * Index in body just after the root element's name, where the namespace declarations go at the
   * end; -1 until an element is written.
   */
  private int rootDeclarationIndex = -1;
  private boolean startTagOpen;
  private boolean textWritten;

  /** Creates a writer that sends the document to the stream. */
  public DirectXmlWriter(Writer out) {
    this.out = out;
  }

  /** Opens an element, giving its namespace the preferred prefix if it has none yet. */
  public void writeStartElement(String prefix, String localName, String namespaceURI) {
    closeStartTag();
    String p = prefixFor(namespaceURI, prefix);
    String qName = p.length() == 0 ? localName : p + ':' + localName;
    // No indentation after text, so the added whitespace does not become part of the element's
    // text content.
    if (!textWritten) {
      indent(openElements.size());
    }
    body.append('<').append(qName);
    if (openElements.isEmpty()) {
      rootDeclarationIndex = body.length();
    }
    openElements.addLast(qName);
    startTagOpen = true;
    textWritten = false;
  }

  /** Opens an element with the prefix of its namespace, or a new one. */
  public void writeStartElement(String localName, String namespaceURI) {
    writeStartElement(null, localName, namespaceURI);
  }

  /** Adds an attribute to the element just opened. */
  public void writeAttribute(String name, String value) {
    if (!startTagOpen) {
      throw new IllegalStateException("No start tag open for attribute " + name);
    }
    body.append(' ').append(name).append("=\"");
    escape(value, true);
    body.append('"');
  }

  /** Adds an attribute in the given namespace (unqualified if it is null) to the element just opened. */
  public void writeAttribute(String localName, String namespaceURI, String value) {
    if (namespaceURI == null || namespaceURI.length() == 0) {
      writeAttribute(localName, value);
    } else {
      String p = prefixFor(namespaceURI, "ns");
      if (p.length() == 0) {
        // an unprefixed attribute is in no namespace: the default namespace gets a prefix of its own as well
        int i = 1;
        // Reuses the first nsN prefix that is free or already bound to this namespace; it is
        // recorded only by prefix, so later calls find it again here.
        while (namespaceByPrefix.containsKey("ns" + i) && !namespaceURI.equals(namespaceByPrefix.get("ns" + i))) {
          i++;
        }
        p = "ns" + i;
        namespaceByPrefix.put(p, namespaceURI);
      }
      writeAttribute(p + ':' + localName, value);
    }
  }

  /** Adds a numeric attribute, without a fraction if it is whole. */
  public void writeAttribute(String name, double value) {
    // Whole values lose the fraction: 3.0 is written as 3, 2.5 stays 2.5, -0.0 becomes 0, and
    // values outside the long range keep the double form.
    writeAttribute(name, value == (long) value ? String.valueOf((long) value) : String.valueOf(value));
  }

  /** Writes escaped text into the open element. */
  public void writeText(String text) {
    closeStartTag();
    escape(text, false);
    textWritten = true;
  }

  /** Closes the innermost open element. */
  public void writeEndElement() {
    String qName = (String) openElements.removeLast();
    // An element without content ends as an empty tag.
    if (startTagOpen) {
      body.append("/>");
      startTagOpen = false;
    } else {
      if (!textWritten) {
        indent(openElements.size());
      }
      body.append("</").append(qName).append('>');
    }
    textWritten = false;
  }

  /** Declares the namespaces on the root element and sends the document to the stream. */
  public void writeEndDocument() throws IOException {
    if (!openElements.isEmpty()) {
      throw new IllegalStateException("Unclosed element " + openElements.getLast());
    }
    StringBuffer declarations = new StringBuffer();
    for (java.util.Iterator it = namespaceByPrefix.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      String p = (String) entry.getKey();
      declarations.append(p.length() == 0 ? " xmlns" : " xmlns:" + p).append("=\"").append(entry.getValue()).append('"');
    }
    // Requires that an element was written; otherwise the index is -1 and the insert fails.
    body.insert(rootDeclarationIndex, declarations.toString());
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.write(body.toString());
    out.write('\n');
    out.flush();
  }

  private String prefixFor(String namespaceURI, String preferred) {
    if (namespaceURI == null || namespaceURI.length() == 0) {
      return "";
    }
    String p = (String) prefixByNamespace.get(namespaceURI);
    if (p == null) {
      // A missing preferred prefix, or an empty one when the default namespace is taken, becomes a
      // numbered ns prefix; the bare "ns" is never used, so the first one is ns1.
      String base = preferred == null || (preferred.length() == 0 && namespaceByPrefix.containsKey("")) ? "ns" : preferred;
      p = base;
      for (int i = 1; namespaceByPrefix.containsKey(p) || p.equals("ns"); i++) {
        p = base + i;
      }
      prefixByNamespace.put(namespaceURI, p);
      namespaceByPrefix.put(p, namespaceURI);
    }
    return p;
  }

  private void closeStartTag() {
    if (startTagOpen) {
      body.append('>');
      startTagOpen = false;
    }
  }

  private void indent(int depth) {
    body.append('\n');
    for (int i = 0; i < depth; i++) {
      body.append("  ");
    }
  }

  private void escape(String s, boolean attribute) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': body.append("&amp;"); break;
        case '<': body.append("&lt;"); break;
        case '>': body.append("&gt;"); break;
        // Attributes keep quotes, line feeds and tabs as references because XML parsers turn raw
        // line feeds and tabs in attribute values into spaces; a carriage return is always a
        // reference, as line-end handling would drop it.
        case '"': body.append(attribute ? "&quot;" : "\""); break;
        case '\r': body.append("&#13;"); break;
        case '\n': body.append(attribute ? "&#10;" : "\n"); break;
        case '\t': body.append(attribute ? "&#9;" : "\t"); break;
        default: body.append(c);
      }
    }
  }
}
