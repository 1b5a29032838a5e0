/*
 * Round-trips a Graph2D with a group hierarchy through the GraphML handler into a fresh graph and
 * compares node and edge realizers field by field, pairing elements of the two graphs by index.
 * The written bytes are also parsed as namespace-aware XML to check the root element and the order
 * of key declarations. Further checks expect malformed input and edges to unknown nodes to raise
 * GraphMLParseException, a DOCTYPE naming graphml.dtd to be read, and the direct XML writer to
 * keep an attribute in its element's namespace.
 */
package y.io.graphml.graph2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.io.graphml.GraphMLHandler;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.DirectXmlWriter;
import y.layout.FreeNodeLabelModel;
import y.view.Arrow;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.LineType;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;
import y.view.hierarchy.HierarchyManager;

public class Graph2DGraphMLHandlerTest {
  /**
   * The GraphML namespace URI that the written root element and key elements are expected to
   * carry.
   */
  private static final String NS = "http://graphml.graphdrawing.org/xmlns";

  /**
   * Each call makes a new handler, so the write and the read in a test use separate instances.
   */
  private static GraphMLHandler handler() {
    return new Graph2DGraphMLHandler();
  }

  /**
   * The frame comes from the node index so every box differs, e.g. index 2 gets x 140, y 40, width
   * 42, height 30; a label is added only for non-null text.
   */
  private Node node(Graph2D g, byte shape, Color fill, String text) {
    Node v = g.createNode();
    ShapeNodeRealizer r = (ShapeNodeRealizer) g.getRealizer(v);
    r.setShapeType(shape);
    r.setFillColor(fill);
    r.setFrame(v.index() * 70, v.index() * 20, 40 + v.index(), 30);
    if (text != null) {
      NodeLabel l = new NodeLabel();
      l.setText(text);
      r.addLabel(l);
    }
    return v;
  }

  /**
   * A label is added to the edge realizer only for non-null text.
   */
  private Edge edge(Graph2D g, Node s, Node t, String text) {
    Edge e = g.createEdge(s, t);
    if (text != null) {
      EdgeLabel l = new EdgeLabel();
      l.setText(text);
      g.getRealizer(e).addLabel(l);
    }
    return e;
  }

  @Test
  public void graph2DRoundTrip() throws Exception {
    Graph2D g = new Graph2D();
    // Each graph gets its own hierarchy manager; hm2 is queried after reading for the parents and
    // group flags read back.
    HierarchyManager hm = new HierarchyManager(g);
    Node a = node(g, ShapeNodeRealizer.ELLIPSE, Color.red, "A");
    // The text with & and < has to be escaped on writing and come back unchanged, and the
    // semi-transparent fill checks that alpha survives.
    Node b = node(g, ShapeNodeRealizer.DIAMOND, new Color(10, 200, 30, 128), "B & <b>");
    NodeRealizer rb = g.getRealizer(b);
    rb.setFillColor2(Color.white);
    rb.setLineColor(Color.blue);
    rb.setLineType(LineType.getLineType(2, LineType.LINE_STYLE_DASHED));
    // A free label model placed 50 right of and 5 above the node's corner checks that a custom
    // label position is written and read back.
    rb.getLabel(0).setLabelModel(new FreeNodeLabelModel());
    rb.getLabel(0).setModelParameter(rb.getLabel(0).getLabelModel().createModelParameter(
        new y.geom.OrientedRectangle(rb.getX() + 50, rb.getY() - 5, rb.getLabel(0).getWidth(), rb.getLabel(0).getHeight()), rb));
    Node group = node(g, ShapeNodeRealizer.RECT, null, "group");
    Node c1 = node(g, ShapeNodeRealizer.HEXAGON, Color.yellow, null);
    Node c2 = node(g, ShapeNodeRealizer.ROUND_RECT, Color.cyan, "c2");
    // c1 and c2 become children of group; the node loop compares parent indices and group flags.
    hm.setParentNode(c1, group);
    hm.setParentNode(c2, group);
    EdgeRealizer er = g.getRealizer(edge(g, a, b, "ab"));
    er.appendBend(20, 100);
    er.appendBend(90, 100);
    // A source point away from the default and two bends check that edge geometry beyond the plain
    // end points survives.
    er.setSourcePoint(new YPoint(3, -4));
    er.setSourceArrow(Arrow.DIAMOND);
    er.setTargetArrow(Arrow.STANDARD);
    er.setLineColor(Color.magenta);
    edge(g, c1, c2, "inner");
    // An unlabelled edge covers the zero-label case.
    edge(g, b, c1, null);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    handler().write(g, out);
    Graph2D h = new Graph2D();
    HierarchyManager hm2 = new HierarchyManager(h);
    handler().read(h, new ByteArrayInputStream(out.toByteArray()));

    // well-formed, with the graphml root and a key per realizer kind
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
    assertEquals(NS, root.getNamespaceURI());
    assertEquals("graphml", root.getLocalName());
    NodeList keys = root.getElementsByTagNameNS(NS, "key");
    String types = "";
    for (int i = 0; i < keys.getLength(); i++) {
      Element k = (Element) keys.item(i);
      types += k.getAttribute("for") + ":" + k.getAttribute("yfiles.type") + " ";
    }
    // Each key adds "for:type " with a trailing space, so the list must begin with the node and
    // edge graphics keys and end with the resources key; the collected text is the failure
    // message.
    assertTrue(types, types.startsWith("node:nodegraphics edge:edgegraphics ") && types.endsWith(" graphml:resources "));

    assertEquals(g.nodeCount(), h.nodeCount());
    Node[] vs = g.getNodeArray();
    Node[] ws = h.getNodeArray();
    // Nodes are paired by array position, which expects the reader to create nodes in the written
    // order.
    for (int i = 0; i < vs.length; i++) {
      ShapeNodeRealizer r = (ShapeNodeRealizer) g.getRealizer(vs[i]);
      ShapeNodeRealizer s = (ShapeNodeRealizer) h.getRealizer(ws[i]);
      assertEquals(r.getBoundingBox(), s.getBoundingBox());
      assertEquals(r.getShapeType(), s.getShapeType());
      assertEquals(r.getFillColor(), s.getFillColor());
      assertEquals(r.getFillColor2(), s.getFillColor2());
      assertEquals(r.getLineColor(), s.getLineColor());
      // assertSame expects the read line type to be the very instance held for that width and
      // style.
      assertSame(r.getLineType(), s.getLineType());
      assertEquals(r.labelCount(), s.labelCount());
      for (int j = 0; j < r.labelCount(); j++) {
        assertEquals(r.getLabel(j).getText(), s.getLabel(j).getText());
        assertSame(r.getLabel(j).getLabelModel().getClass(), s.getLabel(j).getLabelModel().getClass());
        assertBox(r.getLabel(j).getBox(), s.getLabel(j).getBox());
      }
      Node p = hm.getParentNode(vs[i]);
      Node q = hm2.getParentNode(ws[i]);
      // Parents are compared by index, with -1 for no parent, since nodes of different graphs
      // cannot be compared directly.
      assertEquals(p == null ? -1 : p.index(), q == null ? -1 : q.index());
      assertEquals(hm.isGroupNode(vs[i]), hm2.isGroupNode(ws[i]));
    }
    // Node a was never given a parent.
    assertNull(hm2.getParentNode(ws[0]));
    assertEquals(g.edgeCount(), h.edgeCount());
    Edge[] es = edges(g);
    Edge[] fs = edges(h);
    for (int i = 0; i < es.length; i++) {
      EdgeRealizer r = g.getRealizer(es[i]);
      EdgeRealizer s = h.getRealizer(fs[i]);
      assertEquals(es[i].source().index(), fs[i].source().index());
      assertEquals(es[i].target().index(), fs[i].target().index());
      // The path bounds cover the whole drawn route, bends and end points included, without
      // comparing points one by one.
      assertEquals(r.getPath().getBounds2D(), s.getPath().getBounds2D());
      assertEquals(r.bendCount(), s.bendCount());
      assertEquals(r.getSourcePoint(), s.getSourcePoint());
      assertSame(r.getSourceArrow(), s.getSourceArrow());
      assertSame(r.getTargetArrow(), s.getTargetArrow());
      assertEquals(r.getLineColor(), s.getLineColor());
      assertEquals(r.labelCount(), s.labelCount());
      for (int j = 0; j < r.labelCount(); j++) {
        assertEquals(r.getLabel(j).getText(), s.getLabel(j).getText());
        assertBox(r.getLabel(j).getBox(), s.getLabel(j).getBox());
      }
    }
  }

  /**
   * Stores each edge at its index so edges of two graphs can be paired; an index at or beyond
   * edgeCount would throw.
   */
  private static Edge[] edges(Graph2D g) {
    Edge[] es = new Edge[g.edgeCount()];
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      es[ec.edge().index()] = ec.edge();
    }
    return es;
  }

  /**
   * Label box position and width may differ by up to 1e-6 after writing and parsing numbers.
   */
  private static void assertBox(YRectangle expected, YRectangle actual) {
    assertEquals(expected.x, actual.x, 1e-6);
    assertEquals(expected.y, actual.y, 1e-6);
    assertEquals(expected.width, actual.width, 1e-6);
  }

  @Test
  public void malformedOrInvalidGraphMLFails() throws Exception {
    // The first document leaves the node element unclosed, so it is not well-formed XML; the
    // second is well-formed but its edge names a node b that does not exist.
    String[] docs = {
      "<graphml xmlns='" + NS + "'><graph><node id='a'></graph></graphml>",
      "<graphml xmlns='" + NS + "'><graph><node id='a'/><edge source='a' target='b'/></graph></graphml>"};
    for (int i = 0; i < docs.length; i++) {
      try {
        handler().read(new Graph2D(), new ByteArrayInputStream(docs[i].getBytes("UTF-8")));
        // Reached only if read returns normally, naming the document; other exception types
        // propagate and also fail.
        fail(docs[i]);
      } catch (GraphMLParseException expected) {
      }
    }
  }

  @Test
  public void doctypeNamingTheGraphMLDtdIsRead() throws Exception {
    // The DOCTYPE names graphml.dtd by a relative system id; reading is expected to succeed and
    // give the single node.
    String doc = "<!DOCTYPE graphml SYSTEM 'graphml.dtd'><graphml xmlns='" + NS + "'><graph><node id='a'/></graph></graphml>";
    Graph2D g = new Graph2D();
    handler().read(g, new ByteArrayInputStream(doc.getBytes("UTF-8")));
    assertEquals(1, g.nodeCount());
  }

  @Test
  public void attributeInTheDefaultNamespaceKeepsItsNamespace() throws Exception {
    StringWriter out = new StringWriter();
    DirectXmlWriter xml = new DirectXmlWriter(out);
    xml.writeStartElement("", "graphml", NS);
    // Unprefixed XML attributes belong to no namespace, so an attribute in the element's own
    // namespace needs a prefix; the parse checks that getAttributeNS still finds it under NS.
    xml.writeAttribute("a", NS, "v");
    xml.writeEndElement();
    xml.writeEndDocument();
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(out.toString().getBytes("UTF-8"))).getDocumentElement();
    assertEquals(NS, root.getNamespaceURI());
    assertEquals("v", root.getAttributeNS(NS, "a"));
  }
}
