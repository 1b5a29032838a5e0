package y.io.graphml.graph2d;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import y.io.graphml.NameMapper;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.SerializationNotSupportedException;
import y.view.Arrow;
import y.io.graphml.output.XmlWriter;
import y.view.LineType;
import y.util.ObjectStringConversion;
import y.view.YLabel;

/**
 * Helpers for writing and reading the graphics of a Graph2D: colours, line styles, arrows, and the boolean
 * serialization properties.
 */
public final class GraphicsSerializationToolkit {
  /** Namespace of the Graph2D graphics elements. */
  static final String NS = "http://www.yworks.com/xml/graphml";
  /** Preferred prefix of {@link #NS}. */
  static final String PREFIX = "y";

  /**
   * The index of a name is its line style byte: encode indexes by style and decode returns the
   * index.
   */
  private static final String[] LINE_STYLES = {"line", "dashed", "dotted", "dashed_dotted"};
  private static final String[] ARROW_NAMES = {"none", "delta", "standard", "diamond", "short", "white_delta",
      "white_diamond", "plain", "concave", "convex", "circle", "transparent_circle", "dash", "skewed_dash", "t_shape"};
  /**
   * Parallel to ARROW_NAMES: the same index gives an arrow and its name, so both arrays must keep
   * the same order and length.
   */
  private static final Arrow[] ARROWS = {Arrow.NONE, Arrow.DELTA, Arrow.STANDARD, Arrow.DIAMOND, Arrow.SHORT,
      Arrow.WHITE_DELTA, Arrow.WHITE_DIAMOND, Arrow.PLAIN, Arrow.CONCAVE, Arrow.CONVEX, Arrow.CIRCLE,
      Arrow.TRANSPARENT_CIRCLE, Arrow.DASH, Arrow.SKEWED_DASH, Arrow.T_SHAPE};
  /** The classes {@link #readValue} reads. */
  private static final List VALUE_CLASSES = Arrays.asList(new String[] {"java.lang.String", "java.lang.Boolean",
      "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
      "java.lang.Double", "java.awt.Color"});

  private GraphicsSerializationToolkit() {
  }

  /** Tells whether the deserialization property is <code>Boolean.TRUE</code> or "true". */
  public static boolean getBooleanDeserializationProperty(GraphMLParseContext ctx, String key) {
    return isTrue(ctx.getDeserializationProperty(key));
  }

  /** Tells whether the serialization property is <code>Boolean.TRUE</code> or "true". */
  public static boolean getBooleanSerializationProperty(GraphMLWriteContext ctx, String key) {
    return isTrue(ctx.getSerializationProperty(key));
  }

  private static boolean isTrue(Object value) {
    // Only Boolean.TRUE or exactly "true"; null, "TRUE" and anything else count as false.
    return Boolean.TRUE.equals(value) || "true".equals(value);
  }

  /** Returns the colour as "#RRGGBB", or "#RRGGBBAA" if it is not opaque; <code>null</code> for <code>null</code>. */
  public static String valueOf(Color c) {
    if (c == null) {
      return null;
    }
    // OR-ing in 0x1000000 keeps leading zeros: Color(1,2,3) gives "1010203", then "010203"; alpha
    // 5 gives 0x105, so "05" is appended.
    String s = Integer.toHexString(0x1000000 | (c.getRGB() & 0xffffff)).substring(1);
    if (c.getAlpha() != 255) {
      s += Integer.toHexString(0x100 | c.getAlpha()).substring(1);
    }
    return "#" + s.toUpperCase();
  }

  /** Parses a colour written by {@link #valueOf(Color)}. */
  public static Color parseColor(String s) {
    // Expects '#' and six hex digits, alpha only if at least nine characters: "#01020380" gives
    // rgb 0x010203 and alpha 128. Shorter text throws StringIndexOutOfBoundsException, and non-hex
    // digits throw NumberFormatException.
    int rgb = Integer.parseInt(s.substring(1, 7), 16);
    int alpha = s.length() >= 9 ? Integer.parseInt(s.substring(7, 9), 16) : 255;
    return new Color((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, alpha);
  }

  static String encodeLineStyle(byte style) {
    // The style must be in 0..3; any other value throws ArrayIndexOutOfBoundsException.
    return LINE_STYLES[style];
  }

  static byte decodeLineStyle(String name) {
    for (byte i = 0; i < LINE_STYLES.length; i++) {
      if (LINE_STYLES[i].equals(name)) {
        return i;
      }
    }
    // Unknown names are read as the plain style instead of failing.
    return LineType.LINE_STYLE_PLAIN;
  }

  static String encodeArrow(Arrow a) throws SerializationNotSupportedException {
    for (int i = 0; i < ARROWS.length; i++) {
      // Identity comparison: only the listed Arrow constants have names.
      if (ARROWS[i] == a) {
        return ARROW_NAMES[i];
      }
    }
    throw new SerializationNotSupportedException("Arrow without a name: " + a);
  }

  static Arrow decodeArrow(String name) {
    for (int i = 0; i < ARROWS.length; i++) {
      if (ARROW_NAMES[i].equals(name)) {
        return ARROWS[i];
      }
    }
    // Names not in the table are looked up as custom arrows; if none is found the arrow is NONE.
    Arrow a = Arrow.getCustomArrow(name);
    return a != null ? a : Arrow.NONE;
  }

  /** Returns the child elements of the node in the graphics namespace. */
  static List elements(Node parent) {
    List list = new ArrayList();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Text, comments and elements of other namespaces are skipped.
      if (n.getNodeType() == Node.ELEMENT_NODE && NS.equals(n.getNamespaceURI())) {
        list.add(n);
      }
    }
    return list;
  }

  /** Returns the number in the attribute, or the default if the attribute is missing. */
  static double number(Element e, String attribute, double defaultValue) throws GraphMLParseException {
    String s = e.getAttribute(attribute);
    try {
      // A missing attribute and an empty one both give the default; bad text becomes a
      // GraphMLParseException with the cause.
      return s.length() == 0 ? defaultValue : Double.parseDouble(s);
    } catch (NumberFormatException ex) {
      throw new GraphMLParseException("Bad number in " + e.getLocalName() + "." + attribute + ": " + s, ex);
    }
  }

  /** Returns the colour in the attribute, or <code>null</code> if it is missing. */
  static Color color(Element e, String attribute) throws GraphMLParseException {
    String s = e.getAttribute(attribute);
    try {
      return s.length() == 0 ? null : parseColor(s);
    } catch (RuntimeException ex) {
      throw new GraphMLParseException("Bad colour in " + e.getLocalName() + "." + attribute + ": " + s, ex);
    }
  }

  /** Writes the font and text colour attributes of a label. */
  static void writeLabelStyle(YLabel label, XmlWriter writer) {
    writer.writeAttribute("fontFamily", label.getFont().getName());
    writer.writeAttribute("fontSize", label.getFont().getSize());
    writer.writeAttribute("fontStyle", label.getFont().getStyle());
    writer.writeAttribute("textColor", valueOf(label.getTextColor()));
  }

  /** Reads the font, text colour and text of a label; the text follows the label element's last child element. */
  static void readLabel(YLabel label, Element e) throws GraphMLParseException {
    // Font takes style before size; a missing style gives 0 and a missing size 12.
    label.setFont(new Font(e.getAttribute("fontFamily"), (int) number(e, "fontStyle", 0), (int) number(e, "fontSize", 12)));
    // A missing textColor gives null.
    label.setTextColor(color(e, "textColor"));
    StringBuffer text = new StringBuffer();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        // Each element resets the buffer, so only text after the last child element counts; text
        // written ahead of a LabelModel child is dropped.
        text.setLength(0);
      } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        // Text and CDATA pieces are joined in order; other node types add nothing.
        text.append(n.getNodeValue());
      }
    }
    label.setText(text.toString());
  }

  /** Writes the value as <code>class</code> (through the looked-up NameMapper) and <code>value</code> attributes. */
  static void writeValue(XmlWriter writer, GraphMLWriteContext ctx, Object value) {
    String type = value.getClass().getName();
    NameMapper mapper = (NameMapper) ctx.lookup(NameMapper.class);
    // Without a NameMapper the plain Java class name is written.
    writer.writeAttribute("class", mapper != null ? mapper.encodeType(type, ctx) : type);
    // Colours use the "#RRGGBB[AA]" form that parseColor reads; other values use String.valueOf.
    writer.writeAttribute("value", value instanceof Color ? valueOf((Color) value) : String.valueOf(value));
  }

  /** Reads a value written by {@link #writeValue}; its class must be String, a primitive wrapper or Color. */
  static Object readValue(Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    String type = e.getAttribute("class");
    NameMapper mapper = (NameMapper) ctx.lookup(NameMapper.class);
    try {
      String name = mapper != null ? mapper.decodeType(type, ctx) : type;
      // The decoded name is checked before Class.forName, so no class outside the list is loaded
      // or initialised.
      if (!VALUE_CLASSES.contains(name)) {
        throw new ClassNotFoundException(name);
      }
      Class c = Class.forName(name);
      return ObjectStringConversion.getInstance().convertToObject(e.getAttribute("value"), c);
    } catch (ClassNotFoundException ex) {
      throw new GraphMLParseException("Unknown value class " + type, ex);
    } catch (IllegalArgumentException ex) {
      throw new GraphMLParseException(ex.getMessage(), ex);
    }
  }

  /** Writes the style properties (sorted by name) and the user data of a generic realizer or port. */
  static void writeGenericData(XmlWriter writer, GraphMLWriteContext ctx, Map styleProperties, Object userData) {
    if (!styleProperties.isEmpty()) {
      writer.writeStartElement(PREFIX, "StyleProperties", NS);
      // Copying into a TreeMap writes the properties sorted by name, so output order does not
      // depend on the map given; keys must be Strings, as the cast below requires.
      for (Iterator it = new TreeMap(styleProperties).entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        writer.writeStartElement(PREFIX, "Property", NS);
        writer.writeAttribute("name", (String) entry.getKey());
        writeValue(writer, ctx, entry.getValue());
        writer.writeEndElement();
      }
      writer.writeEndElement();
    }
    if (userData != null) {
      writer.writeStartElement(PREFIX, "UserData", NS);
      writeValue(writer, ctx, userData);
      writer.writeEndElement();
    }
  }

  /** Returns the attribute as boolean, or the default if it is missing. */
  static boolean bool(Element e, String attribute, boolean defaultValue) {
    String s = e.getAttribute(attribute);
    // Only "true" is true; any other non-empty value is false.
    return s.length() == 0 ? defaultValue : "true".equals(s);
  }

  /** Writes the insets as an element of the given name. */
  static void writeInsets(XmlWriter writer, String name, y.geom.YInsets insets) {
    writer.writeStartElement(PREFIX, name, NS);
    writer.writeAttribute("top", insets.top);
    writer.writeAttribute("left", insets.left);
    writer.writeAttribute("bottom", insets.bottom);
    writer.writeAttribute("right", insets.right);
    writer.writeEndElement();
  }

  /** Reads insets written by {@link #writeInsets}. */
  static y.geom.YInsets insets(Element e) throws GraphMLParseException {
    // The argument order top, left, bottom, right matches writeInsets; missing sides give 0.
    return new y.geom.YInsets(number(e, "top", 0), number(e, "left", 0), number(e, "bottom", 0), number(e, "right", 0));
  }
}
