package y.io.gml;

import y.view.LineType;

/**
 * GML encoding of edge realizer values.
 */
public class EdgeRealizerObjectEncoder {
  private EdgeRealizerObjectEncoder() {
  }

  /** Returns the GML name of a line style, the inverse of {@link EdgeGraphicsParser#decodeLineStyle(String)}. */
  public static String encodeLineStyle(byte style) {
    switch (style) {
      case LineType.LINE_STYLE_DASHED:
        return "dashed";
      case LineType.LINE_STYLE_DOTTED:
        return "dotted";
      case LineType.LINE_STYLE_DASHED_DOTTED:
        return "dashed_dotted";
      default:
        return "line";
    }
  }
}
