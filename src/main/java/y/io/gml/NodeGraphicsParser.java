/*
 * Builds a node realizer from a GML node graphics scope. begin resets state and seeds a rectangle
 * type and a center of (100, 100) as defaults. end chooses an image realizer, a generic realizer
 * (optionally a group realizer) or a shape realizer, then applies fill and outline colors, the
 * outline line type, size and center. A styleproperties scope gets a NodeStyleParser whose
 * collected values are copied onto generic realizers. Relative image names are resolved against
 * the base URL given at construction.
 */
package y.io.gml;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.geom.YInsets;
import y.io.GMLIOHandler;
import y.util.D;
import y.util.ObjectStringConversion;
import y.view.GenericNodeRealizer;
import y.view.ImageNodeRealizer;
import y.view.LineType;
import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;
import y.view.hierarchy.GenericGroupNodeRealizer;

public class NodeGraphicsParser extends ItemParser {
  /**
   * When set, supplies the width and height of nodes that lack w or h; package-visible and never
   * assigned in this class.
   */
  Double defaultSize;
  private NodeRealizer nr;
  
  /**
   * Several names share one shape: ellipse, oval and circle all map to ELLIPSE.
   */
  private static Map shapeTypes = new HashMap();
  static {
    shapeTypes.put( "ellipse", new Byte(ShapeNodeRealizer.ELLIPSE) );
    shapeTypes.put( "oval", new Byte(ShapeNodeRealizer.ELLIPSE) );
    shapeTypes.put( "circle", new Byte(ShapeNodeRealizer.ELLIPSE) );
    shapeTypes.put( "rectangle", new Byte(ShapeNodeRealizer.RECT) );
    shapeTypes.put( "triangle", new Byte(ShapeNodeRealizer.TRIANGLE) );
    shapeTypes.put( "parallelogram", new Byte(ShapeNodeRealizer.PARALLELOGRAM) );
    shapeTypes.put( "hexagon", new Byte(ShapeNodeRealizer.HEXAGON) );
    shapeTypes.put( "diamond", new Byte(ShapeNodeRealizer.DIAMOND) );
    shapeTypes.put( "octagon", new Byte(ShapeNodeRealizer.OCTAGON) );
    shapeTypes.put( "roundrectangle", new Byte(ShapeNodeRealizer.ROUND_RECT) );
    shapeTypes.put( "rectangle3d", new Byte(ShapeNodeRealizer.RECT_3D) );
    shapeTypes.put( "trapezoid", new Byte(ShapeNodeRealizer.TRAPEZOID) );
    shapeTypes.put( "trapezoid2", new Byte(ShapeNodeRealizer.TRAPEZOID_2) );
  }

  private URL baseUrl;
  /**
   * Set only when a styleproperties scope opens, and reset in begin for each node.
   */
  private NodeStyleParser styleParser;


  public NodeGraphicsParser(URL baseUrl) {
    this.baseUrl = baseUrl;
  }
  
  public void beginScope(String name) {
    if("styleproperties".equals(name)) {
      styleParser = new NodeStyleParser();
      addChild(name, styleParser);
    }
    super.beginScope(name);
  }
  
  /* (non-Javadoc)
   * @see y.io.gml.ItemParser#begin()
   */
  public void begin() {
    super.begin();
    nr = null;
    styleParser = null;
    // Defaults seeded for every node: type rectangle and center (100, 100).
    this.addAttribute("type", "rectangle");
    this.addAttribute("x", new Double(100));
    this.addAttribute("y", new Double(100));
  }
  
  public void end() {
    //check for image node
    if (attributes.get("image") != null) {
      ImageNodeRealizer inr = new ImageNodeRealizer();
      inr.setImageURL(getURL(getString("image"), baseUrl));
      inr.setToImageSize();
      if(attributes.containsKey("alphaImage")) {
        inr.setAlphaImageUsed(getBoolean("alphaImage")); 
      }      
      nr = inr;
    } else if(attributes.containsKey("customconfiguration")) {
      String config = getString("customconfiguration");
      GenericNodeRealizer gnr;
      // Group nodes keep auto-resize off while the closed size and both inset sets are applied;
      // the autoResize attribute is applied only after them.
      if(getBoolean("group") && config != null) {
        GenericGroupNodeRealizer ggnr = new GenericGroupNodeRealizer();
        ggnr.setAutoResize(false);
        ggnr.setConfiguration(config);
        gnr = ggnr;
        ggnr.setGroupClosed(getBoolean("closed"));
        ggnr.setClosedHeight(getDouble("closedHeight"));
        ggnr.setClosedWidth(getDouble("closedWidth"));
        // YInsets takes its values in the order top, left, bottom, right.
        ggnr.setBorderInsets(new YInsets(
            getDouble("borderInsetTop"),
            getDouble("borderInsetLeft"),
            getDouble("borderInsetBottom"),
            getDouble("borderInsetRight")));
        ggnr.setMinimalInsets(new YInsets(
            getDouble("minimalInsetTop"),
            getDouble("minimalInsetLeft"),
            getDouble("minimalInsetBottom"),
            getDouble("minimalInsetRight")));
        ggnr.setAutoResize(getBoolean("autoResize"));
      } else {
        gnr = new GenericNodeRealizer();
        gnr.setConfiguration(config);
      }      
      // As for edges, user data needs both value and class, and conversion failures are only
      // reported through D.bug.
      if(attributes.containsKey("userdata") && attributes.containsKey("userdataclass")) {
        String userData = getString("userdata");
        String userDataClass = getString("userdataclass");
        try {
          Object o = ObjectStringConversion.getInstance().convertToObject(userData, BinaryObjectConversion.valueClass(userDataClass));
          gnr.setUserData(o);
        } catch (Exception e) {
          D.bug("Could not parse userdata " + userData +" [" + userDataClass + "] " + e);
        } catch (LinkageError e) {
          D.bug("Could not parse userdata " + userData +" [" + userDataClass + "] " + e);
        }
      }
      // Applying clears the collector's map, and the reference is then dropped.
      if(styleParser != null){
        styleParser.applyStyleProperties(gnr);
        styleParser = null;
      } 
      nr = gnr;
    } else {
      ShapeNodeRealizer snr = new ShapeNodeRealizer();
      String shape = getString("type");
      // An unrecognised type name falls back to ELLIPSE, not to the rectangle default seeded in
      // begin.
      Byte st = (Byte) shapeTypes.get(shape);
      if (st == null) {
        st = new Byte(ShapeNodeRealizer.ELLIPSE);
      }
      snr.setShapeType( st );
      
      //dropShadow
      String dspc = getString("dropShadowColor");
      // The drop shadow color is set only when the attribute text is non-empty.
      if(!"".equals(dspc)) {
        snr.setDropShadowColor(GMLIOHandler.decodeColor(dspc));
      }
      if(attributes.containsKey("dropShadowOffsetX")) {
        // Offsets are cast to byte, so values outside -128..127 wrap; for example 200 becomes -56.
        snr.setDropShadowOffsetX((byte)getInt("dropShadowOffsetX"));
      }
      if(attributes.containsKey("dropShadowOffsetY")) {
        snr.setDropShadowOffsetY((byte)getInt("dropShadowOffsetY"));
      }
      
      nr = snr;
    }
    
    
    if(nr != null){
      Color nodeColor = null;
      // fill, fill2 and outline are each applied only when their text is non-empty.
      String colorText = getString("fill");
      if (!"".equals(colorText)) {
        nodeColor = GMLIOHandler.decodeColor(colorText);
        nr.setFillColor(nodeColor);
      } 
      colorText = getString("fill2");
      if (!"".equals(colorText)) {
        nodeColor = GMLIOHandler.decodeColor(colorText);
        nr.setFillColor2(nodeColor);
      } 
      colorText = getString("outline");
      if (!"".equals(colorText)) {
        Color borderColor = GMLIOHandler.decodeColor(colorText);
        nr.setLineColor(borderColor);
      }
      // hasFill or hasOutline set to false clears the color even if one was set just above;
      // hasFill clears only the first fill color, not fill2.
      if(attributes.containsKey("hasFill") && ! getBoolean("hasFill")){
        nr.setFillColor(null);
      }
      if(attributes.containsKey("hasOutline") && ! getBoolean("hasOutline")){
        nr.setLineColor(null);
      }
    }
    
    // Width comes from "width", else "outlineWidth", else 1; the outline style name is decoded
    // with the edge parser's line style table.
    int width = 1; //set default standard line width
    if (attributes.containsKey("width")) {
      width = getInt("width");
    } else if(attributes.containsKey("outlineWidth")) {
      width = getInt("outlineWidth");
    }
    if(attributes.containsKey("outlineStyle")) {
      nr.setLineType(LineType.getLineType(
          width,
          EdgeGraphicsParser.decodeLineStyle(getString("outlineStyle"))
      ) ); 
    } else {
      nr.setLineType(LineType.getLineType(width, LineType.LINE_STYLE_PLAIN)); 
    }
    
    // An explicit w or h is used first, then defaultSize, otherwise the realizer keeps its own
    // size.
    if (attributes.get("w") != null)
      nr.setWidth(getDouble("w", 100.0));
    else if (defaultSize != null)
      nr.setWidth(defaultSize.doubleValue());

    if (attributes.get("h") != null)
      nr.setHeight(getDouble("h", 100.0));
    else if (defaultSize != null)
      nr.setHeight(defaultSize.doubleValue());
    
    // x and y give the node's center, not its corner.
    nr.setCenter(getDouble("x", 0.0), getDouble("y", 0.0));
  }


  protected URL getURL(String urlName, URL baseUrl) {
    // Tries the name as an absolute URL first, then relative to baseUrl; returns null when both
    // fail.
    URL url = null;
    try {
      //try if it is an absolute URL
      url = new URL( urlName ) ;
    }
    catch (MalformedURLException ex) {
      try {//also try it relative
        url = new URL( baseUrl, urlName );
      }
      catch (MalformedURLException ex2) {}
    }
    return url;
  }
  
  public NodeRealizer getNodeRealizer() {
    return nr;
  }
  
  public Object getItem() {
    return nr;
  }
  
  /**
   * The name must be a key of shapeTypes.
   */
  public static byte getShape(String shape) {
    return ((Byte)shapeTypes.get(shape)).byteValue();
  }


  /**
   * Same collector as the edge parser's, writing onto a generic node realizer.
   */
  private static class NodeStyleParser extends ItemParser {
    private Map properties = new HashMap();
    /* (non-Javadoc)
     * @see y.io.gml.ItemParser#beginScope(java.lang.String)
     */
    public void beginScope(String name) {
      super.addChild(name, new ItemParser());
      super.beginScope(name);
    }
    
    public void childFinished(ItemParser parser) {
      super.childFinished(parser);
      final String key = parser.getString("name");
      String serializedValue = parser.getString("binaryValue");
      // binaryValue takes precedence over value and valueClass; a missing class name stores null
      // and an unknown class skips the key.
      if(serializedValue.length() > 0) {
        Object value = BinaryObjectConversion.getInstance().convertToObject(serializedValue);
        properties.put(key, value);
      } else {
        final String valueClassName = parser.getString("valueClass");
        String stringValue = parser.getString("value");
        if(valueClassName.length() > 0) {
          try {
            Object value = ObjectStringConversion.getInstance().convertToObject(
                stringValue, BinaryObjectConversion.valueClass(valueClassName)
            );
            properties.put(key, value);
            return;
          } catch (ClassNotFoundException e) {
              e.printStackTrace(System.err);
              return;
          }          
        }
        properties.put(key, null);
      }
    }
    
    public void applyStyleProperties(GenericNodeRealizer gnr) {
      // Copies every entry onto the realizer, then clears the map so later calls apply nothing.
      for( Iterator it = properties.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry)it.next();
        gnr.setStyleProperty((String)entry.getKey(), entry.getValue() );
      }
      properties.clear();
    }
  }
  

}
