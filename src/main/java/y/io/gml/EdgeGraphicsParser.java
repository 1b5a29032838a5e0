/*
 * Builds an edge realizer from a GML edge graphics scope. A nested Line child parser supplies the
 * edge's points through childFinished, a styleproperties scope gets its own EdgeStyleParser that
 * collects named values, and every "arrow" attribute is gathered along the way. begin resets all
 * of this per-edge state. end then picks the realizer class from "type" or "customconfiguration"
 * and applies color, arrows, line type, interior bends and arc settings. getItem and
 * getEdgeRealizer hand back that realizer, which begin sets to null until end runs.
 */
package y.io.gml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.io.GMLIOHandler;
import y.util.D;
import y.util.ObjectStringConversion;
import y.view.ArcEdgeRealizer;
import y.view.Arrow;
import y.view.BezierEdgeRealizer;
import y.view.EdgeRealizer;
import y.view.GenericEdgeRealizer;
import y.view.LineType;
import y.view.PolyLineEdgeRealizer;
import y.view.QuadCurveEdgeRealizer;
import y.view.SplineEdgeRealizer;

public class EdgeGraphicsParser extends ItemParser {
  private YList pointList;
  private EdgeRealizer er;
  private LineParser lineParser;
  /**
   * Keeps every "arrow" value of the current scope, since it may repeat; cleared in begin and read
   * in end only when no sourceArrow or targetArrow key is present.
   */
  private Collection arrowValues = new ArrayList();
  private EdgeStyleParser styleParser;
  
  /**
   * Lookup table for decodeArrow; HashMap keys are exact, so a differently cased name such as
   * "Delta" misses here and goes on to the custom arrow lookup.
   */
  static final Map arrowsByName = new HashMap();
  static {
    arrowsByName.put("delta", Arrow.DELTA);
    arrowsByName.put("standard", Arrow.STANDARD);
    arrowsByName.put("diamond", Arrow.DIAMOND);
    arrowsByName.put("short", Arrow.SHORT);
    arrowsByName.put("white_delta", Arrow.WHITE_DELTA);
    arrowsByName.put("white_diamond", Arrow.WHITE_DIAMOND);
    arrowsByName.put("none", Arrow.NONE);
    arrowsByName.put("", Arrow.NONE);
    arrowsByName.put("plain", Arrow.PLAIN);
    arrowsByName.put("concave", Arrow.CONCAVE);
    arrowsByName.put("convex", Arrow.CONVEX);
    arrowsByName.put("circle", Arrow.CIRCLE);
    arrowsByName.put("transparent_circle", Arrow.TRANSPARENT_CIRCLE);
    arrowsByName.put("dash", Arrow.DASH);
    arrowsByName.put("skewed_dash", Arrow.SKEWED_DASH);
    arrowsByName.put("t_shape", Arrow.T_SHAPE);
  }
  
  public EdgeGraphicsParser() {
    lineParser = new LineParser();
    // The Line child is registered once and reused for every edge; childFinished recognises it by
    // identity.
    addChild("Line", lineParser);
  }

  public void attribute(String key, String value) {
    super.attribute(key, value);
    if("arrow".equals(key)) {
      // The base class handles the attribute first; arrow values are also appended here so that
      // repeated arrow entries all reach end.
      arrowValues.add(value);
    }
  }
  
  public void beginScope(String name) {
    if("styleproperties".equals(name)) {
      // A fresh collector is created and registered under this scope name before the base class
      // handles the scope; a later styleproperties scope replaces the reference.
      styleParser = new EdgeStyleParser();
      addChild(name, styleParser);
    }
    super.beginScope(name);
  }
  

  public void begin() {
    super.begin();
    // Clears the previous edge's realizer, style collector, points and arrow values so a reused
    // parser starts each edge empty.
    er = null;
    styleParser = null;
    pointList = null;
    arrowValues.clear();
  }

  public void childFinished(ItemParser parser) {
    if (parser == lineParser) {
      // Points are taken once the Line child has finished; finished children of any other kind are
      // ignored.
      pointList = lineParser.getPointList();
    }
  }

  public void end() {
    // An explicit type wins over customconfiguration; a type not listed here, or neither key at
    // all, gives a PolyLineEdgeRealizer.
    if (attributes.containsKey("type")) {
      String type = getString("type");
      if (type.equals("arc")) {
        er = new ArcEdgeRealizer();
      } else if (type.equals("spline")) {
        er = new SplineEdgeRealizer();
      } else if (type.equals("bezier")) {
        er = new BezierEdgeRealizer();
      } else if (type.equals("quadCurve")) {
        er = new QuadCurveEdgeRealizer();
      } else {
        er = new PolyLineEdgeRealizer();
      }
    } else if(attributes.containsKey("customconfiguration")) {
      String config = getString("customconfiguration");
      GenericEdgeRealizer ger = new GenericEdgeRealizer();
      ger.setConfiguration(config);
      // User data is restored only when both value and class are given; any exception or linkage
      // error during conversion is reported through D.bug and the realizer keeps no user data.
      if(attributes.containsKey("userdata") && attributes.containsKey("userdataclass")) {
        String userData = getString("userdata");
        String userDataClass = getString("userdataclass");
        try {
          Object o = ObjectStringConversion.getInstance().convertToObject(userData, BinaryObjectConversion.valueClass(userDataClass));
          ger.setUserData(o);
        } catch (Exception e) {
          D.bug("Could not parse userdata " + userData +" [" + userDataClass + "] " + e);
        } catch (LinkageError e) {
          D.bug("Could not parse userdata " + userData +" [" + userDataClass + "] " + e);
        }
      }
      // Applying the style properties empties the collector's map, and the reference is dropped
      // afterwards.
      if(styleParser != null){
        styleParser.applyStyleProperties(ger);
        styleParser = null;
      } 
      er = ger;
    } else {
      er = new PolyLineEdgeRealizer();
    }
    if (er instanceof PolyLineEdgeRealizer) {
      PolyLineEdgeRealizer plr = (PolyLineEdgeRealizer) er;
      // smoothBends is honoured only when the chosen realizer is a PolyLineEdgeRealizer.
      if (getBoolean("smoothBends")) {
        plr.setSmoothedBends(true);
      }
    }
    // If both spellings are present, the misspelled key is used because it is checked first.
    if (attributes.containsKey("quadCurveStraigtness")
     && er instanceof QuadCurveEdgeRealizer
    ) {
      ((QuadCurveEdgeRealizer)er).setStraightness(getDouble("quadCurveStraigtness"));
    } else if (attributes.containsKey("quadCurveStraightness")
     && er instanceof QuadCurveEdgeRealizer
    ) {
      //correctly spelled variant of the key above
      ((QuadCurveEdgeRealizer)er).setStraightness(getDouble("quadCurveStraightness"));
    }
    
    if (attributes.containsKey("fill")) {
      String color = getString("fill");
      // For an edge, the GML fill color becomes the line color.
      er.setLineColor(GMLIOHandler.decodeColor(color));
    }

    
    // An explicit sourceArrow name wins; otherwise arrow "first" or "both" gives a standard arrow,
    // and with neither the realizer keeps its own default. Example: sourceArrow "diamond" with
    // arrow "both" gives a diamond.
    if (attributes.containsKey("sourceArrow")) {
      String arrow = getString("sourceArrow");
      er.setSourceArrow(decodeArrow(arrow));
    } else if (arrowValues.contains("first") 
                || arrowValues.contains("both")
    ) {
      er.setSourceArrow(Arrow.STANDARD);
    }
    
    if (attributes.containsKey("targetArrow")) {
      String arrow = getString("targetArrow");
      er.setTargetArrow(decodeArrow(arrow));
    } else if (arrowValues.contains("last")
                || arrowValues.contains("both")
    ) {
      er.setTargetArrow(Arrow.STANDARD);
    }    
    
    // Either spelling switches reversed path rendering on; absence of both leaves the realizer's
    // setting untouched.
    if(getBoolean("reversedPathRendering")  
        || getBoolean("reversePathRendering")
    ) {
        er.setReversedPathRenderingEnabled(true);
    }
    
    // Width falls back to 1, and the style text passes through decodeLineStyle, so an unknown
    // style name gives a plain line.
    er.setLineType(LineType.getLineType(getInt("width", 1),
        decodeLineStyle(getString("style"))
    ));

    // The first and last points are skipped, so only interior points become bends; two or fewer
    // points add none. Example: 4 points give i = 2, and points 2 and 3 are appended.
    if (pointList != null && pointList.size() > 2) {
      YCursor cursor = pointList.cursor();
      int i = pointList.size()-2;
      cursor.next(); //skip first and last point
      while( i>0 ) {
        YPoint p = (YPoint) cursor.current();
        cursor.next();
        er.appendBend(p.getX(), p.getY());
        --i;
      }
    }

    if (er instanceof ArcEdgeRealizer) {
      ArcEdgeRealizer aer = (ArcEdgeRealizer) er;
      // Any arcType other than "fixedHeight" gives fixed ratio; missing arcRatio or arcHeight keep
      // the realizer's current values.
      aer.setArcType(decodeArcType(getString("arcType")));
      aer.setRatio((float) getDouble("arcRatio", aer.getRatio()));
      aer.setHeight((float) getDouble("arcHeight", aer.getHeight()));
    }
  }

  public static byte decodeArcType(String arcType) {
    if ("fixedHeight".equals(arcType))
      return ArcEdgeRealizer.FIXED_HEIGHT;
    else
      return ArcEdgeRealizer.FIXED_RATIO;
  }
  
  public static byte decodeLineStyle(String style) {
    // "line", null and unknown names all give the plain style.
    if ("line".equals(style))
      return LineType.LINE_STYLE_PLAIN;
    else if ("dashed".equals(style))
      return LineType.LINE_STYLE_DASHED;
    else if ("dotted".equals(style))
      return LineType.LINE_STYLE_DOTTED;
    else if ("dashed_dotted".equals(style))
      return LineType.LINE_STYLE_DASHED_DOTTED;
    else
      return LineType.LINE_STYLE_PLAIN;
  }

  public EdgeRealizer getEdgeRealizer() {
    return er;
  }

  public Object getItem() {
    return er;
  }
  
  /**
   * Collects style property entries, each a nested scope with a name plus either binaryValue or
   * valueClass and value, into a map later copied onto a generic realizer.
   */
  private static class EdgeStyleParser extends ItemParser {
    private Map properties = new HashMap();
    /* (non-Javadoc)
     * @see y.io.gml.ItemParser#beginScope(java.lang.String)
     */
    public void beginScope(String name) {
      // Each nested entry scope gets a fresh plain ItemParser so its attributes can be read in
      // childFinished.
      super.addChild(name, new ItemParser());
      super.beginScope(name);
    }
    
    public void childFinished(ItemParser parser) {
      super.childFinished(parser);
      final String key = parser.getString("name");
      String serializedValue = parser.getString("binaryValue");
      // binaryValue takes precedence; otherwise value is converted to valueClass. Without a class
      // name the key is stored with null, and an unknown class prints a stack trace and skips the
      // key.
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
    
    public void applyStyleProperties(GenericEdgeRealizer ger) {
      // Every collected entry is set on the realizer, then the map is cleared, so a second call
      // applies nothing.
      for( Iterator it = properties.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry)it.next();
        ger.setStyleProperty((String)entry.getKey(), entry.getValue() );
      }
      properties.clear();
    }
  }

  public static Arrow decodeArrow(String arrow) {
    // Built-in names are tried first, then a custom arrow of that name, then STANDARD, so the
    // result is never null.
    Arrow a = (Arrow) arrowsByName.get(arrow);
    if (a == null)
      a = Arrow.getCustomArrow(arrow);
    if (a == null)
      a = Arrow.STANDARD;
    return a;
  }

}
