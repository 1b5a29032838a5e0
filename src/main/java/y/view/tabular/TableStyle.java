package y.view.tabular;

import java.awt.Color;
import java.awt.Stroke;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.w3c.dom.Element;

import y.io.BadVersionException;
import y.io.gml.EdgeGraphicsParser;
import y.io.gml.EdgeRealizerObjectEncoder;
import y.io.graphml.graph2d.GraphicsSerializationToolkit;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.SerializationNotSupportedException;
import y.io.graphml.output.XmlWriter;
import y.view.Graph2D;
import y.view.LineType;
import y.view.NodeRealizer;

/**
 * Styling interface for rendering tables.
 */
public interface TableStyle {
  /**
   * Provides the border line type for a given <code>TableGroupNodeRealizer</code>.
   */
  public Stroke getBorderLineType(NodeRealizer r);

  /**
   * Provides the border line color for a given <code>TableGroupNodeRealizer</code>.
   */
  public Color getBorderLineColor(NodeRealizer r);

  /**
   * Provides the border fill color for a given <code>TableGroupNodeRealizer</code>.
   */
  public Color getBorderFillColor(NodeRealizer r);

  /**
   * Provides the line type for a given <code>TableGroupNodeRealizer</code>.
   */
  public Stroke getLineType(NodeRealizer r);

  /**
   * Provides the line color for a given <code>TableGroupNodeRealizer</code>.
   */
  public Color getLineColor(NodeRealizer r);

  /**
   * Provides the fill color for a given <code>TableGroupNodeRealizer</code>.
   */
  public Color getFillColor(NodeRealizer r);

  /**
   * Serialization handler implementation that writes SimpleStyle data.
   */
  static class SimpleStyleSerializer implements SerializationHandler{
    /**
     * Local name of the written element. The deserializer matches on the same constant, together
     * with the namespace.
     */
    private static final String SIMPLE_STYLE_TAG = "SimpleStyle";

    public SimpleStyleSerializer(){
      super();
    }

    public void onHandleSerialization(final SerializationEvent event) throws SerializationNotSupportedException{
      final Object item = event.getItem();
      if(item instanceof SimpleStyle){
        final SimpleStyle style = ((SimpleStyle)item);
        final XmlWriter wr = event.getWriter();
        // Expects the serialization context's current object to be a node of a Graph2D. Its
        // realizer is passed to every style getter.
        final y.base.Node node = (y.base.Node)event.getContext().getCurrentObject();
        final NodeRealizer r = ((Graph2D)event.getContext().getGraph()).getRealizer(node);
        wr.writeStartElement(SIMPLE_STYLE_TAG, "http://www.yworks.com/xml/graphml");
        // Style line types must be LineType instances, or this cast fails. Type and width are
        // written as a pair.
        LineType lt = (LineType)style.getBorderLineType(r);
        // A null line type or color omits its attributes. The deserializer reads a missing
        // attribute back as null.
        if(lt != null){
          wr.writeAttribute("borderLineType", EdgeRealizerObjectEncoder.encodeLineStyle(lt.getLineStyle()));
          wr.writeAttribute("borderLineWidth", lt.getLineWidth());
        }
        String col = GraphicsSerializationToolkit.valueOf(style.getBorderLineColor(r));
        if(col != null){
          wr.writeAttribute("borderLineColor", col);
        }
        col = GraphicsSerializationToolkit.valueOf(style.getBorderFillColor(r));
        if(col != null){
          wr.writeAttribute("borderFillColor", col);
        }
        lt = (LineType)style.getLineType(r);
        if(lt != null){
          wr.writeAttribute("lineType", EdgeRealizerObjectEncoder.encodeLineStyle(lt.getLineStyle()));
          wr.writeAttribute("lineWidth", lt.getLineWidth());
        }
        col = GraphicsSerializationToolkit.valueOf(style.getLineColor(r));
        if(col != null){
          wr.writeAttribute("lineColor", col);
        }
        col = GraphicsSerializationToolkit.valueOf(style.getFillColor(r));
        if(col != null){
          wr.writeAttribute("fillColor", col);
        }
        wr.writeEndElement();
        event.setHandled(true);
      }
    }
  }

  /**
   * Deserialization handler implementation that reads SimpleStyle data.
   */
  static class SimpleStyleDeserializer implements DeserializationHandler{
    public void onHandleDeserialization(final DeserializationEvent event){
      final org.w3c.dom.Node node = event.getXmlNode();
      // Only an element with this local name and namespace is handled. Any other node is left
      // without a result.
      if(SimpleStyleSerializer.SIMPLE_STYLE_TAG.equals(node.getLocalName()) && "http://www.yworks.com/xml/graphml".equals(node.getNamespaceURI()) && (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)){
        final Element n = (Element)node;
        LineType blt = null;
        String blts = n.getAttribute("borderLineType");
        String bltws = n.getAttribute("borderLineWidth");
        // DOM getAttribute returns "" for an absent attribute. Both type and width must be
        // present. The width is parsed as a double and truncated, so "1.5" gives 1.
        if(!"".equals(blts) && !"".equals(bltws)){
          double bltw = Double.parseDouble(bltws);
          blt = LineType.getLineType((int)bltw, EdgeGraphicsParser.decodeLineStyle(blts));
        }
        Color blc = null;
        blts = n.getAttribute("borderLineColor");
        if(!"".equals(blts)){
          blc = GraphicsSerializationToolkit.parseColor(blts);
        }
        Color bfc = null;
        blts = n.getAttribute("borderFillColor");
        if(!"".equals(blts)){
          bfc = GraphicsSerializationToolkit.parseColor(blts);
        }
        LineType lt = null;
        blts = n.getAttribute("lineType");
        bltws = n.getAttribute("lineWidth");
        if(!"".equals(blts) && !"".equals(bltws)){
          double bltw = Double.parseDouble(bltws);
          lt = LineType.getLineType((int)bltw, EdgeGraphicsParser.decodeLineStyle(blts));
        }
        Color lc = null;
        blts = n.getAttribute("lineColor");
        if(!"".equals(blts)){
          lc = GraphicsSerializationToolkit.parseColor(blts);
        }
        Color fc = null;
        blts = n.getAttribute("fillColor");
        if(!"".equals(blts)){
          fc = GraphicsSerializationToolkit.parseColor(blts);
        }
        event.setResult(new TableStyle.SimpleStyle(blt, blc, bfc, lt, lc, fc));
      }
    }
  }

  /**
   * Simple container type that implements the {@link y.view.tabular.TableStyle TableStyle}
   * interface for use with {@link y.view.tabular.TableGroupNodeRealizer TableGroupNodeRealizer}
   * instances.
   */
  public static class SimpleStyle implements Externalizable, TableStyle{
    /**
     * Any field may be null, meaning that part is not drawn or not written.
     */
    private LineType borderLineType;
    private Color borderLineColor;
    private Color borderFillColor;
    private LineType lineType;
    private Color lineColor;
    private Color fillColor;

    /**
     * Creates a new SimpleStyle instance.
     * All line types and colors are initialized to <code>null</code>.
     */
    public SimpleStyle(){
      this(null, null, null, null, null, null);
    }

    /**
     * Creates a new SimpleStyle instance with <code>null</code> values for
     * the border line type and the border colors.
     * @see #SimpleStyle(LineType, Color, Color, LineType, Color, Color)
     */
    public SimpleStyle(final LineType lineType, final Color lineColor, final Color fillColor){
      this(null, null, null, lineType, lineColor, fillColor);
    }

    /**
     * Creates a new SimpleStyle instance with given line types and colors.
     * Nonexistent things can be modeled with <code>null</code> objects.
     *
     * @param borderLineType line type of the table border
     * @param borderLineColor color of the table border
     * @param borderFillColor color of the table border background
     * @param lineType line type of the table's drawings
     * @param lineColor line color of the table's drawings
     * @param fillColor fill color of the table's drawings
     */
    public SimpleStyle(final LineType borderLineType, final Color borderLineColor,
                        final Color borderFillColor, final LineType lineType,
                        final Color lineColor, final Color fillColor){
      this.borderLineType = borderLineType;
      this.borderLineColor = borderLineColor;
      this.borderFillColor = borderFillColor;
      this.lineType = lineType;
      this.lineColor = lineColor;
      this.fillColor = fillColor;
    }

    /**
     * Returns the border line type of this style; the given realizer is ignored.
     */
    public Stroke getBorderLineType(final NodeRealizer node){
      return borderLineType;
    }

    /**
     * Returns the border line color of this style; the given realizer is ignored.
     */
    public Color getBorderLineColor(final NodeRealizer node){
      return borderLineColor;
    }

    /**
     * Returns the border fill color of this style; the given realizer is ignored.
     */
    public Color getBorderFillColor(final NodeRealizer node){
      return borderFillColor;
    }

    /**
     * Returns the line type of this style; the given realizer is ignored.
     */
    public Stroke getLineType(final NodeRealizer node){
      return lineType;
    }

    /**
     * Returns the line color of this style; the given realizer is ignored.
     */
    public Color getLineColor(final NodeRealizer node){
      return lineColor;
    }

    /**
     * Returns the fill color of this style; the given realizer is ignored.
     */
    public Color getFillColor(final NodeRealizer node){
      return fillColor;
    }

    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException{
      // The version byte comes first. Only version 0 is understood, and any other value throws
      // BadVersionException.
      switch(in.readByte()) {
        case 0:
          // version 0
          borderLineType = LineType.createLineType(in);
          borderLineColor = (Color)in.readObject();
          borderFillColor = (Color)in.readObject();
          lineType = LineType.createLineType(in);
          lineColor = (Color)in.readObject();
          fillColor = (Color)in.readObject();
          return;

      }
      throw new BadVersionException();
    }

    public void writeExternal(final ObjectOutput out) throws IOException{
      // The field order below must match readExternal exactly.
      final byte version = 0x00;
      out.writeByte(version);
      LineType.serializeLineType(out, borderLineType);
      out.writeObject(borderLineColor);
      out.writeObject(borderFillColor);
      LineType.serializeLineType(out, lineType);
      out.writeObject(lineColor);
      out.writeObject(fillColor);
    }
  }
}
