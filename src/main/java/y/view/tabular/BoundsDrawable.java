/*
 * Supplies small Drawable helpers for table editing visuals: a base class that stores double
 * bounds and reports them as an int Rectangle, a holder that forwards painting and bounds to a
 * replaceable drawable, a highlight box with one divider line, and a box that can also paint as a
 * Swing Icon with an inner inset box. Callers set the bounds through setBounds before painting,
 * and the subclasses read the shared x, y, width and height fields and truncate them to ints when
 * drawing.
 */
package y.view.tabular;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.Icon;

import y.geom.YInsets;
import y.view.Drawable;
import y.view.LineType;

abstract class BoundsDrawable implements Drawable{
  protected double x, y, width, height;

  public BoundsDrawable(){}

  public void setBounds(final double x, final double y, final double width, final double height){
    this.x = x;
    this.y = y;
    // Width and height are rounded up, so a width of 10.2 is stored as 11 and the later int casts
    // in getBounds and paint do not shrink the box. x and y are not rounded, and getBounds
    // truncates them, so 3.7 becomes 3.
    this.width = Math.ceil(width);
    this.height = Math.ceil(height);
  }

  public Rectangle getBounds(){
    return new Rectangle((int)x, (int)y, (int)width, (int)height);
  }

  static class DrawableHolder implements Drawable{
    private Drawable drawable;

    public DrawableHolder(){
      super();
    }

    public Drawable getDrawable(){
      return drawable;
    }

    public void setDrawable(final Drawable drawable){
      this.drawable = drawable;
    }

    public void paint(final Graphics2D gfx){
      if (drawable != null){
        drawable.paint(gfx);
      }
    }

    public Rectangle getBounds(){
      // Returns an empty rectangle when no drawable is set, so callers always get a non-null
      // Rectangle.
      return drawable != null ? drawable.getBounds() : new Rectangle();
    }
  }


  static class HighlightBox extends BoundsDrawable{
    private double lineOffset;
    private boolean horizontal;
    private Color highlightColor;
    private Stroke highlightStroke;

    public HighlightBox() {
      this.highlightColor = new Color(0, 222, 0, 192);
      this.highlightStroke = new BasicStroke(2);
    }

    public void paint(final Graphics2D gfx){
      gfx.setColor(highlightColor);
      gfx.setStroke(highlightStroke);
      final int x = (int)this.x;
      final int y = (int)this.y;
      final int width = (int)this.width;
      final int height = (int)this.height;
      // The offset is measured from the box's top-left corner and truncated to an int before
      // drawing.
      final int offset = (int)getLineOffset();
      gfx.drawRect(x, y, width, height);
      // When horizontal is true the divider is a vertical line at x + offset. Otherwise it is a
      // horizontal line at y + offset.
      if (isHorizontal()){
        gfx.drawLine(x + offset, y, x + offset, y + height);
        return;
      }
      gfx.drawLine(x, y + offset, x + width, y + offset);
    }

    public double getLineOffset(){
      return lineOffset;
    }

    public void setLineOffset(final double lineOffset){
      this.lineOffset = lineOffset;
    }

    public boolean isHorizontal(){
      return horizontal;
    }

    public void setHorizontal(final boolean horizontal){
      this.horizontal = horizontal;
    }
  }

  static class InsetIcon extends BoundsDrawable implements Icon{
    private Stroke stroke;
    private Color borderColor;
    private Color fillColor;
    private YInsets insets;

    public InsetIcon(){
      stroke = LineType.LINE_1;
      borderColor = new Color(0, 128, 0);
      fillColor = new Color(0, 196, 0, 64);
      insets = new YInsets(0, 0, 0, 0);
    }

    public void paint(final Graphics2D gfx){
      if (stroke != null){
        gfx.setStroke(stroke);
      }
      // Passing a null component makes paintIcon use an offset of 0, so the box is drawn exactly
      // at the stored position.
      paintIcon(null, gfx, (int)this.x, (int)this.y);
    }

    public void paintIcon(final Component c, final Graphics g, final int x, final int y){
      // With a component, the icon is centered in the component width minus 2. For a component 50
      // wide and an icon 20 wide, compWidth is 48 and the offset is 14.
      final int compWidth = c != null ? c.getWidth() - 2 : 0;
      final int offset = compWidth > getIconWidth() ? (compWidth - getIconWidth()) / 2 : 0;
      if (fillColor != null){
        g.setColor(fillColor);
        g.fillRect(x + offset, y, (int)width, (int)height);
      }
      if (borderColor != null){
        g.setColor(borderColor);
        g.drawRect(x + offset, y, (int)width, (int)height);
      }
      // The inner box is drawn only when the insets leave positive room on both axes. A height of
      // 20 with top and bottom insets of 10 each skips it. The inner fill is painted over the
      // outer one, so a translucent fill looks stronger inside the insets.
      if (!(insets == null) && insets.top + insets.bottom < height && insets.left + insets.right < width){
        if (fillColor != null){
          g.setColor(fillColor);
          g.fillRect((int)(x + offset + insets.left), (int)(y + insets.top), (int)(width - insets.left - insets.right), (int)(height - insets.top - insets.bottom));
        }
        if (borderColor != null){
          g.setColor(borderColor);
          g.drawRect((int)(x + offset + insets.left), (int)(y + insets.top), (int)(width - insets.left - insets.right), (int)(height - insets.top - insets.bottom));
        }
      } // end of if (insets != null)
    }

    public int getIconWidth(){
      return (int)width;
    }

    public int getIconHeight(){
      return (int)height;
    }

    public Stroke getStroke(){
      return stroke;
    }

    public void setStroke(final Stroke stroke){
      this.stroke = stroke;
    }

    public Color getBorderColor(){
      return borderColor;
    }

    public void setBorderColor(final Color borderColor){
      this.borderColor = borderColor;
    }

    public Color getFillColor(){
      return fillColor;
    }

    public void setFillColor(final Color fillColor){
      this.fillColor = fillColor;
    }

    public YInsets getInsets(){
      return insets;
    }

    public void setInsets(final YInsets insets){
      this.insets = insets;
    }
  }
}
