package y.io.graphml.graph2d;

import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.ImageNodeRealizer;
import y.view.NodeRealizer;

/**
 * Writes an {@link ImageNodeRealizer} as an ImageNode element: what a ShapeNode holds plus an Image element with
 * the alpha flag, the image URL and the id of the image, which is registered once as a Base64 PNG resource with
 * the looked-up {@link ResourceSerializationHandler}. On reading, the URL is set and the image loaded from it; the
 * resource image, if present, replaces the loaded one.
 */
public class ImageNodeRealizerSerializer extends ShapeNodeRealizerSerializer {
  /** Returns "ImageNode". */
  public String getName() {
    return "ImageNode";
  }

  /** Returns ImageNodeRealizer. */
  public Class getRealizerClass() {
    return ImageNodeRealizer.class;
  }

  /** Returns a new ImageNodeRealizer. */
  public NodeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new ImageNodeRealizer();
  }

  /** Writes the shape node data and the Image element, registering the image as a resource. */
  public void write(NodeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(realizer, writer, ctx);
    ImageNodeRealizer r = (ImageNodeRealizer) realizer;
    writer.writeStartElement(getNamespacePrefix(), "Image", getNamespaceURI());
    writer.writeAttribute("alphaImage", String.valueOf(r.isAlphaImageUsed()));
    if (r.getImageURL() != null) {
      writer.writeAttribute("url", r.getImageURL().toString());
    }
    ResourceSerializationHandler resources = (ResourceSerializationHandler) ctx.lookup(ResourceSerializationHandler.class);
    if (r.getImage() != null && resources != null) {
      writer.writeAttribute("refid", resources.registerResource(r.getImage(),
          Graph2DGraphMLHandler.ImageSerializationHandler.getInstance(), "java.awt.Image").getId());
    }
    writer.writeEndElement();
  }

  /** Reads the Image element, and the shape node elements. */
  protected void parseElement(NodeRealizer realizer, Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    if (!"Image".equals(e.getLocalName())) {
      super.parseElement(realizer, e, ctx);
      return;
    }
    ImageNodeRealizer r = (ImageNodeRealizer) realizer;
    r.setAlphaImageUsed(GraphicsSerializationToolkit.bool(e, "alphaImage", false));
    ResourceDeserializationHandler resources = (ResourceDeserializationHandler) ctx.lookup(ResourceDeserializationHandler.class);
    if (e.hasAttribute("url")) {
      try {
        r.setImageURL(new URL(e.getAttribute("url")));
      } catch (MalformedURLException ex) {
        throw new GraphMLParseException("Bad image URL " + e.getAttribute("url"), ex);
      }
    }
    if (e.hasAttribute("refid") && resources != null) {
      r.setImage((BufferedImage) resources.getResourceForID(e.getAttribute("refid"),
          Graph2DGraphMLHandler.ImageDeserializationHandler.getInstance(), java.awt.Image.class, ctx));
    }
  }
}
