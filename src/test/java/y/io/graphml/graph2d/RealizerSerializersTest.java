/*
 * Builds one Graph2D with many realizer kinds (image, generic, table group, shape with ports,
 * proxy, and arc, Bezier, spline, quad-curve and generic edges), writes it through
 * Graph2DGraphMLHandler into memory, reads it into a second graph and compares class, bounds and
 * kind-specific settings element by element. It also checks that one image used by two nodes is
 * stored as a single resource, that a generic configuration unknown before reading appears in the
 * factory afterwards, that ports stay bound to their edge, and that an image given by URL keeps
 * its URL.
 */
package y.io.graphml.graph2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.view.ArcEdgeRealizer;
import y.view.AutoRotationSliderEdgeLabelModel;
import y.view.BezierEdgeRealizer;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.GenericEdgeRealizer;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.ImageNodeRealizer;
import y.view.LineType;
import y.view.NodeLabel;
import y.view.NodePort;
import y.view.NodeRealizer;
import y.view.NodeScaledPortLocationModel;
import y.view.PortLabelModel;
import y.view.ProxyShapeNodeRealizer;
import y.view.QuadCurveEdgeRealizer;
import y.view.ShapeNodeRealizer;
import y.view.SplineEdgeRealizer;
import y.view.hierarchy.GroupNodeRealizer;
import y.view.tabular.TableGroupNodeRealizer;
import y.view.tabular.TableStyle;

public class RealizerSerializersTest {
  /**
   * The frame comes from the node index, e.g. index 3 gets (300, 30), 40 by 30, so every node box
   * differs.
   */
  private static Node node(Graph2D g, NodeRealizer r) {
    Node v = g.createNode();
    r.setFrame(v.index() * 100, 10 * v.index(), 40, 30);
    g.setRealizer(v, r);
    return v;
  }

  /**
   * Adds one bend at x source index * 100 + 50, y 200, so every edge leaves the straight line; r
   * is returned so callers can cast it back.
   */
  private static EdgeRealizer edge(Graph2D g, Node s, Node t, EdgeRealizer r) {
    g.setRealizer(g.createEdge(s, t), r);
    r.appendBend(s.index() * 100 + 50, 200);
    return r;
  }

  /**
   * Stores each edge at its index so written and read edges can be paired.
   */
  private static Edge[] edges(Graph2D g) {
    Edge[] es = new Edge[g.edgeCount()];
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      es[ec.edge().index()] = ec.edge();
    }
    return es;
  }

  @Test
  public void realizersPortsAndSharedImageRoundTrip() throws Exception {
    Graph2D g = new Graph2D();
    BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
    // One known pixel lets the read image be checked by value, not only by size.
    img.setRGB(1, 1, 0xff123456);
    ImageNodeRealizer ir = new ImageNodeRealizer();
    ir.setImage(img);
    ir.setAlphaImageUsed(true);
    Node i1 = node(g, ir);
    // i2 is built from ir, and the resource count below expects their image to be written once.
    Node i2 = node(g, new ImageNodeRealizer(ir));
    GenericNodeRealizer gr = new GenericNodeRealizer();
    // This configuration name is not set up beforehand; after reading, the factory is expected to
    // list it.
    gr.setConfiguration("NotRegisteredYet");
    gr.setStyleProperty("shade", Color.red);
    gr.setUserData(new Integer(7));
    NodeLabel nl = new NodeLabel();
    nl.setText("port label");
    gr.addLabel(nl);
    // The read label is later checked for this model class and for its x position.
    nl.setLabelModel(new PortLabelModel(4));
    nl.setModelParameter(new NodeScaledPortLocationModel(0.5, 0.25));
    Node gn = node(g, gr);
    TableGroupNodeRealizer tr = new TableGroupNodeRealizer();
    // The read style is later checked for the gray border fill and for the same border line type
    // instance.
    tr.setTableStyle(new TableStyle.SimpleStyle(LineType.getLineType(2, LineType.LINE_STYLE_DASHED), Color.blue,
        Color.gray, LineType.LINE_1, Color.red, Color.white));
    Node t = node(g, tr);
    // The read table is expected to have two rows, row 1 being 40 high, and column 0 60 wide.
    tr.getTable().addRow(1).setHeight(40);
    tr.getTable().addColumn(0).setWidth(60);
    NodeLabel rowLabel = new NodeLabel();
    rowLabel.setText("row");
    tr.addLabel(rowLabel);
    // Binds the label to row 1, so the read table must still find exactly one label for that row.
    tr.configureRowLabel(rowLabel, tr.getTable().getRow(1), true, 0);
    NodeRealizer pr = new ShapeNodeRealizer();
    NodePort p0 = new NodePort();
    // Ratios scale with the node size, measured from its centre; the worked example is at the
    // target point check below.
    p0.setLocationModel(new NodeScaledPortLocationModel(-0.5, 0));
    p0.setConfiguration("PortStyle");
    p0.setUserData("first");
    NodePort p1 = new NodePort();
    p1.setLocationModel(new NodeScaledPortLocationModel(0.5, 0.25));
    pr.addPort(p0);
    pr.addPort(p1);
    Node p = node(g, pr);
    ProxyShapeNodeRealizer proxy = new ProxyShapeNodeRealizer();
    // After reading, the delegate is expected to be the second stored realizer, after the group
    // realizer.
    proxy.addRealizer(new GroupNodeRealizer());
    proxy.setRealizerDelegate(new ShapeNodeRealizer());
    node(g, proxy);
    ArcEdgeRealizer arc = new ArcEdgeRealizer();
    arc.setArcType(ArcEdgeRealizer.FIXED_HEIGHT);
    arc.setHeight(33);
    edge(g, i1, i2, arc);
    edge(g, i2, gn, new BezierEdgeRealizer());
    edge(g, gn, t, new SplineEdgeRealizer());
    QuadCurveEdgeRealizer quad = new QuadCurveEdgeRealizer();
    quad.setStraightness(0.3);
    edge(g, t, p, quad);
    EdgeLabel el = new EdgeLabel();
    el.setText("rotated");
    quad.addLabel(el);
    el.setLabelModel(new AutoRotationSliderEdgeLabelModel());
    el.setModelParameter(new Double(0.25));
    // A self-loop on p whose ends are bound to the two ports below.
    GenericEdgeRealizer ger = (GenericEdgeRealizer) edge(g, p, p, new GenericEdgeRealizer());
    p0.bindSourcePort(ger);
    p1.bindTargetPort(ger);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new Graph2DGraphMLHandler().write(g, out);
    Graph2D h = new Graph2D();
    new Graph2DGraphMLHandler().read(h, new ByteArrayInputStream(out.toByteArray()));

    String xml = out.toString("UTF-8");
    // Splitting gives one more piece than there are matches, so 2 means exactly one resource
    // entry.
    assertEquals(2, xml.split("Resource id=").length); // the image of both nodes is stored once
    Node[] vs = g.getNodeArray();
    Node[] ws = h.getNodeArray();
    // Nodes are paired by position, which expects the read graph to keep the written order: i1,
    // i2, gn, t, p, proxy.
    for (int i = 0; i < vs.length; i++) {
      assertSame(g.getRealizer(vs[i]).getClass(), h.getRealizer(ws[i]).getClass());
      assertEquals(g.getRealizer(vs[i]).getBoundingBox(), h.getRealizer(ws[i]).getBoundingBox());
    }
    ImageNodeRealizer ir2 = (ImageNodeRealizer) h.getRealizer(ws[1]);
    assertEquals(0xff123456, ir2.getImage().getRGB(1, 1));
    assertTrue(ir2.isAlphaImageUsed());
    GenericNodeRealizer gr2 = (GenericNodeRealizer) h.getRealizer(ws[2]);
    assertEquals("NotRegisteredYet", gr2.getConfiguration());
    assertTrue(GenericNodeRealizer.getFactory().getAvailableConfigurations().contains("NotRegisteredYet"));
    assertEquals(Color.red, gr2.getStyleProperty("shade"));
    assertEquals(new Integer(7), gr2.getUserData());
    assertSame(PortLabelModel.class, gr2.getLabel(0).getLabelModel().getClass());
    assertEquals(nl.getBox().x, gr2.getLabel(0).getBox().x, 1e-9);
    TableGroupNodeRealizer tr2 = (TableGroupNodeRealizer) h.getRealizer(ws[3]);
    assertEquals(2, tr2.getTable().rowCount());
    assertEquals(40, tr2.getTable().getRow(1).getHeight(), 0);
    assertEquals(1, TableGroupNodeRealizer.RowNodeLabelModel.findLabels(tr2.getTable().getRow(1)).size());
    assertEquals(60, tr2.getTable().getColumn(0).getWidth(), 0);
    assertEquals(Color.gray, tr2.getTableStyle().getBorderFillColor(tr2));
    assertSame(tr.getTableStyle().getBorderLineType(tr), tr2.getTableStyle().getBorderLineType(tr2));
    NodeRealizer pr2 = h.getRealizer(ws[4]);
    assertEquals(2, pr2.portCount());
    assertEquals(0.25, pr2.getPort(1).getLocationModel().getRatioY(), 0);
    assertEquals("PortStyle", pr2.getPort(0).getConfiguration());
    assertEquals("first", pr2.getPort(0).getUserData());
    ProxyShapeNodeRealizer proxy2 = (ProxyShapeNodeRealizer) h.getRealizer(ws[5]);
    assertSame(GroupNodeRealizer.class, proxy2.getRealizer(0).getClass());
    assertSame(proxy2.getRealizer(1), proxy2.getRealizerDelegate());

    Edge[] es = edges(g);
    Edge[] fs = edges(h);
    for (int i = 0; i < es.length; i++) {
      assertSame(g.getRealizer(es[i]).getClass(), h.getRealizer(fs[i]).getClass());
      assertEquals(g.getRealizer(es[i]).getPath().getBounds2D(), h.getRealizer(fs[i]).getPath().getBounds2D());
    }
    // Edges follow creation order: 0 arc, 1 Bezier, 2 spline, 3 quad curve, 4 generic self-loop.
    assertEquals(33, ((ArcEdgeRealizer) h.getRealizer(fs[0])).getHeight(), 0);
    QuadCurveEdgeRealizer quad2 = (QuadCurveEdgeRealizer) h.getRealizer(fs[3]);
    assertEquals(0.3, quad2.getStraightness(), 0);
    assertEquals(el.getOrientedBox(), quad2.getLabel(0).getOrientedBox());
    EdgeRealizer ger2 = h.getRealizer(fs[4]);
    // The read edge must still be bound to the read ports, looked up through the node realizer.
    assertSame(pr2.getPort(0), NodePort.getSourcePort(pr2, ger2));
    assertSame(pr2.getPort(1), NodePort.getTargetPort(pr2, ger2));
    // p has index 4 and is 40 by 30; ratios (0.5, 0.25) give 0.5 * 40 = 20 and 0.25 * 30 = 7.5
    // from the centre.
    assertEquals(new YPoint(20, 7.5), ger2.getTargetPoint());
  }

  @Test
  public void imageUrlSurvivesRoundTrip() throws Exception {
    // A real file, so the image is referenced by URL; deleteOnExit removes it when the JVM ends.
    File png = File.createTempFile("image", ".png");
    png.deleteOnExit();
    BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
    img.setRGB(0, 1, 0xff654321);
    ImageIO.write(img, "png", png);
    Graph2D g = new Graph2D();
    ImageNodeRealizer ir = new ImageNodeRealizer();
    ir.setImageURL(png.toURI().toURL());
    node(g, ir);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new Graph2DGraphMLHandler().write(g, out);
    Graph2D h = new Graph2D();
    new Graph2DGraphMLHandler().read(h, new ByteArrayInputStream(out.toByteArray()));
    ImageNodeRealizer ir2 = (ImageNodeRealizer) h.getRealizer(h.firstNode());
    assertEquals(ir.getImageURL(), ir2.getImageURL());
    assertEquals(0xff654321, ir2.getImage().getRGB(0, 1));
  }
}
