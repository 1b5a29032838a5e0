/*
 * Writes a small GML file and a PNG side by side into a temporary directory, reads the file into a
 * Graph2D and checks how graphics keys map to realizers: shapes, colours with alpha, line styles,
 * an image found relative to the file, unknown keys and types, a polyline with bends and arrows,
 * and an arc.
 */
package y.io;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import y.base.Node;
import y.base.NodeCursor;
import y.view.ArcEdgeRealizer;
import y.view.Arrow;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.ImageNodeRealizer;
import y.view.LineType;
import y.view.NodeRealizer;
import y.view.PolyLineEdgeRealizer;
import y.view.ShapeNodeRealizer;

public class GMLIOHandlerTest {
  /** Reads shapes, colours, an image node (relative to the GML file), a polyline with arrows and an arc. */
  @Test
  public void readsNodesAndEdgesWithGraphics() throws Exception {
    // The unique temp file name is deleted and recreated as a directory, so the image and the GML
    // file sit together.
    File dir = File.createTempFile("gml", "");
    dir.delete();
    dir.mkdir();
    ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "icon.png"));
    // The text holds a Creator line with a # comment, nested unknown lists and the unknown type
    // "blob", which the checks below expect to be skipped or replaced by defaults.
    String gml = "Creator \"test\" # comment\ngraph [ directed 1\n"
        + " node [ id 1 graphics [ x 50 y 40 w 60 h 30 type \"rectangle\" fill \"#FF0000\" outline \"#0000FF80\" ] ]\n"
        + " node [ id 2 graphics [ x 250.5 y 40 w 40 h 40 type \"ellipse\" outlineStyle \"dashed\" width 2 ] ]\n"
        + " node [ id 3 graphics [ x 150 y 200 image \"icon.png\" ] ]\n"
        + " node [ id 4 extra [ a [ b 1 ] ] graphics [ type \"blob\" hasFill 0 unknown [ w 5 ] ] ]\n"
        + " edge [ source 1 target 3 graphics [ arrow \"last\" style \"dotted\" fill \"#00FF00\""
        + "  Line [ point [ x 50 y 40 ] point [ x 50 y 200 ] point [ x 100 y 210 ] point [ x 150 y 200 ] ] ] ]\n"
        + " edge [ source 1 target 2 graphics [ type \"arc\" arcType \"fixedHeight\" arcHeight 40 sourceArrow \"diamond\" ] ]\n"
        + "]\n";
    File f = new File(dir, "g.gml");
    FileOutputStream out = new FileOutputStream(f);
    out.write(gml.getBytes("UTF-8"));
    out.close();

    Graph2D g = new Graph2D();
    new GMLIOHandler().read(g, f.toURI().toURL());
    assertEquals(4, g.nodeCount());
    assertEquals(2, g.edgeCount());
    Node[] v = new Node[4];
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      // Nodes are stored by index, so v[0] to v[3] are expected to be ids 1 to 4.
      v[nc.node().index()] = nc.node();
    }
    ShapeNodeRealizer r1 = (ShapeNodeRealizer) g.getRealizer(v[0]);
    assertEquals(ShapeNodeRealizer.RECT, r1.getShapeType());
    // GML x and y give the centre: 50 minus half the width 60 gives 20.
    assertEquals(20, r1.getX(), 0);
    assertEquals(30, r1.getHeight(), 0);
    assertEquals(Color.red, r1.getFillColor());
    // The eight-digit "#0000FF80" carries alpha 0x80, that is 128.
    assertEquals(new Color(0, 0, 255, 128), r1.getLineColor());
    ShapeNodeRealizer r2 = (ShapeNodeRealizer) g.getRealizer(v[1]);
    assertEquals(ShapeNodeRealizer.ELLIPSE, r2.getShapeType());
    assertEquals(250.5, r2.getCenterX(), 0);
    assertSame(LineType.getLineType(2, LineType.LINE_STYLE_DASHED), r2.getLineType());
    ImageNodeRealizer r3 = (ImageNodeRealizer) g.getRealizer(v[2]);
    assertNotNull(r3.getImage());
    assertEquals(24, r3.getWidth(), 0);
    // No w or h is given, so the node takes the 24 by 16 image size: centre y 200 minus 8 gives
    // 192.
    assertEquals(192, r3.getY(), 0);
    NodeRealizer r4 = g.getRealizer(v[3]);
    assertEquals(ShapeNodeRealizer.ELLIPSE, ((ShapeNodeRealizer) r4).getShapeType());
    assertNull(r4.getFillColor());
    assertEquals(30, r4.getWidth(), 0);

    EdgeRealizer e1 = g.getRealizer(g.firstEdge());
    assertTrue(e1 instanceof PolyLineEdgeRealizer);
    // The first and last Line points are the node centres, so only (50, 200) and (100, 210) remain
    // as bends.
    assertEquals(2, e1.bendCount());
    assertEquals(100, e1.getBend(1).getX(), 0);
    assertEquals(210, e1.getBend(1).getY(), 0);
    assertSame(Arrow.STANDARD, e1.getTargetArrow());
    assertSame(Arrow.NONE, e1.getSourceArrow());
    assertEquals(LineType.LINE_STYLE_DOTTED, e1.getLineType().getLineStyle());
    assertEquals(Color.green, e1.getLineColor());
    ArcEdgeRealizer e2 = (ArcEdgeRealizer) g.getRealizer(g.firstEdge().source().lastOutEdge());
    assertEquals(ArcEdgeRealizer.FIXED_HEIGHT, e2.getArcType());
    assertSame(Arrow.DIAMOND, e2.getSourceArrow());
    GeneralPath arc = e2.getPath();
    // Both centres are at y 40, so a fixed height of 40 puts the top of the arc near y 0: the
    // strip around y 0 is hit, the one ending at y -2 is not.
    assertTrue(arc.intersects(100, -1, 120, 2));
    assertFalse(arc.intersects(100, -4, 120, 2));
  }
}
