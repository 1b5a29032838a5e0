package y.view;

import java.awt.BasicStroke;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * A stroke for node borders and edges, given by a width and a line style (plain, dashed, dotted,
 * dashed-dotted). Instances are shared: get them with {@link #getLineType(int, byte)}.
 */
public class LineType extends BasicStroke {
  /** Line style: solid line. */
  public static final byte LINE_STYLE_PLAIN = 0;
  /** Line style: dashes. */
  public static final byte LINE_STYLE_DASHED = 1;
  /** Line style: dots. */
  public static final byte LINE_STYLE_DOTTED = 2;
  /** Line style: dashes and dots. */
  public static final byte LINE_STYLE_DASHED_DOTTED = 3;

  private static final Map CACHE = new HashMap();

  /** Solid line of width 1. */
  public static final LineType LINE_1 = getLineType(1, LINE_STYLE_PLAIN);

  private final byte lineStyle;

  private LineType(int width, byte style, float[] dash) {
    super(width, CAP_BUTT, JOIN_MITER, 10f, dash, 0f);
    this.lineStyle = style;
  }

  /** Returns the line style, one of the LINE_STYLE_ constants. */
  public byte getLineStyle() {
    return lineStyle;
  }

  /** Returns the shared line type of the given width and style. */
  public static LineType getLineType(int width, byte style) {
    Integer key = new Integer(width * 4 + style);
    LineType lt = (LineType) CACHE.get(key);
    if (lt == null) {
      float w = width;
      float[] dash = null;
      if (style == LINE_STYLE_DASHED) {
        dash = new float[] {8 * w, 4 * w};
      } else if (style == LINE_STYLE_DOTTED) {
        dash = new float[] {w, 2 * w};
      } else if (style == LINE_STYLE_DASHED_DOTTED) {
        dash = new float[] {8 * w, 3 * w, w, 3 * w};
      }
      lt = new LineType(width, style, dash);
      CACHE.put(key, lt);
    }
    return lt;
  }

  /** Writes the line type (which may be null) as read back by {@link #createLineType(ObjectInput)}. */
  public static void serializeLineType(ObjectOutput out, LineType lt) throws IOException {
    out.writeByte(lt == null ? -1 : lt.lineStyle);
    if (lt != null) {
      out.writeInt((int) lt.getLineWidth());
    }
  }

  /** Reads a line type (or null) written by {@link #serializeLineType(ObjectOutput, LineType)}. */
  public static LineType createLineType(ObjectInput in) throws IOException {
    byte style = in.readByte();
    return style < 0 ? null : getLineType(in.readInt(), style);
  }
}
