package y.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;

import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Base of the labels of the view: text, font and text colour. The label's box is its text plus a small inset;
 * its place comes from the subclass (a label model). The box may be rotated: its up vector gives the text's up.
 */
public abstract class YLabel {
  private static final double INSET = 2;
  private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

  private String text = "";
  private Font font = new Font("Dialog", Font.PLAIN, 12);
  private Color textColor = Color.black;
  private Object modelParameter;

  /** Creates an empty label. */
  protected YLabel() {
  }

  /** Creates a label with the text, font, colour and model parameter of the given one. */
  protected YLabel(YLabel l) {
    text = l.text;
    font = l.font;
    textColor = l.textColor;
    modelParameter = l.modelParameter;
  }

  /** Returns the text. */
  public String getText() {
    return text;
  }

  /** Sets the text; lines are separated by '\n'. */
  public void setText(String text) {
    this.text = text == null ? "" : text;
  }

  /** Returns the font. */
  public Font getFont() {
    return font;
  }

  /** Sets the font. */
  public void setFont(Font font) {
    this.font = font;
  }

  /** Returns the text colour. */
  public Color getTextColor() {
    return textColor;
  }

  /** Sets the text colour. */
  public void setTextColor(Color textColor) {
    this.textColor = textColor;
  }

  /** Returns the parameter of the label model that places this label. */
  public Object getModelParameter() {
    return modelParameter;
  }

  /** Sets the parameter of the label model that places this label. */
  public void setModelParameter(Object parameter) {
    this.modelParameter = parameter;
  }

  /** Returns the width of the label's box: its widest line plus insets. */
  public double getWidth() {
    String[] lines = text.split("\n");
    double w = 0;
    for (int i = 0; i < lines.length; i++) {
      w = Math.max(w, font.getStringBounds(lines[i], FRC).getWidth());
    }
    return w + 2 * INSET;
  }

  /** Returns the height of the label's box: its lines plus insets. */
  public double getHeight() {
    return text.split("\n").length * lineHeight() + 2 * INSET;
  }

  private double lineHeight() {
    LineMetrics lm = font.getLineMetrics("Ag", FRC);
    return lm.getAscent() + lm.getDescent();
  }

  /** Returns the world box of the label. */
  public abstract OrientedRectangle getOrientedBox();

  /** Returns the world bounding box of the label. */
  public YRectangle getBox() {
    return getOrientedBox().getBoundingBox();
  }

  /** Returns the box of the text inside the label, in label coordinates (origin at the label's upper-left). */
  public OrientedRectangle getTextBox() {
    double h = getHeight() - 2 * INSET;
    return new OrientedRectangle(INSET, INSET + h, getWidth() - 2 * INSET, h);
  }

  /** Transforms a box given in label coordinates into world coordinates. */
  public OrientedRectangle transformCTW(OrientedRectangle r) {
    AffineTransform t = labelToWorld();
    double[] p = {r.getAnchorX(), r.getAnchorY()};
    t.transform(p, 0, p, 0, 1);
    OrientedRectangle box = getOrientedBox();
    return new OrientedRectangle(p[0], p[1], r.getWidth(), r.getHeight(), box.getUpX(), box.getUpY());
  }

  private AffineTransform labelToWorld() {
    OrientedRectangle box = getOrientedBox();
    double ux = box.getUpX();
    double uy = box.getUpY();
    double h = box.getHeight();
    // columns: label x-axis = (-uy, ux), label y-axis (down) = (-ux, -uy), origin = upper-left corner
    return new AffineTransform(-uy, ux, -ux, -uy, box.getAnchorX() + ux * h, box.getAnchorY() + uy * h);
  }

  /** Returns whether the point lies in the label's box. */
  public boolean contains(double x, double y) {
    return OrientedRectangle.contains(getOrientedBox(), new YPoint(x, y), 0);
  }

  /** Paints the text, each line centred, in the label's box. */
  public void paint(Graphics2D g) {
    if (text.length() == 0) {
      return;
    }
    AffineTransform old = g.getTransform();
    g.transform(labelToWorld());
    g.setFont(font);
    g.setColor(textColor);
    String[] lines = text.split("\n");
    double w = getWidth() - 2 * INSET;
    double lh = lineHeight();
    double ascent = font.getLineMetrics("Ag", FRC).getAscent();
    for (int i = 0; i < lines.length; i++) {
      double lw = font.getStringBounds(lines[i], FRC).getWidth();
      g.drawString(lines[i], (float) (INSET + (w - lw) / 2), (float) (INSET + i * lh + ascent));
    }
    g.setTransform(old);
  }
}
