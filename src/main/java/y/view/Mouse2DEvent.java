package y.view;

import java.util.EventObject;

/**
 * A mouse event in world coordinates. The modifiers are the extended AWT modifiers
 * (for example {@link java.awt.event.InputEvent#SHIFT_DOWN_MASK}).
 */
public class Mouse2DEvent extends EventObject {
  private final int id;
  private final int modifiers;
  private final double x;
  private final double y;
  private final int button;
  private final int clickCount;

  /** Creates an event; id is an AWT MouseEvent id, modifiers are extended modifiers. */
  public Mouse2DEvent(Object source, int id, int modifiers, double x, double y, int button,
                      int clickCount) {
    super(source);
    this.id = id;
    this.modifiers = modifiers;
    this.x = x;
    this.y = y;
    this.button = button;
    this.clickCount = clickCount;
  }

  /** Returns the AWT MouseEvent id (MOUSE_PRESSED, MOUSE_DRAGGED, ...). */
  public int getId() {
    return id;
  }

  /** Returns the extended modifiers. */
  public int getModifiers() {
    return modifiers;
  }

  /** Returns the world x-coordinate. */
  public double getX() {
    return x;
  }

  /** Returns the world y-coordinate. */
  public double getY() {
    return y;
  }

  /** Returns the button that changed state (MouseEvent.BUTTON1 ...), or MouseEvent.NOBUTTON. */
  public int getButton() {
    return button;
  }

  /** Returns the click count. */
  public int getClickCount() {
    return clickCount;
  }
}
