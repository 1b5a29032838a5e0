package y.view;

import java.awt.Cursor;

import javax.swing.event.ChangeListener;

/**
 * An editor that takes over the mouse events of a {@link MouseInputMode} from the event that starts it until
 * it stops editing. It tells its change listeners when it stops.
 */
public interface MouseInputEditor {
  /** Returns whether this event starts an edit. */
  boolean startsEditing(Mouse2DEvent e);

  /** Handles an event of the edit, the starting one included. */
  void mouse2DEventHappened(Mouse2DEvent e);

  /** Returns the cursor to show while the mouse hovers at the event's place, or null for the default. */
  Cursor getCursor(Mouse2DEvent e);

  /** Registers a listener told when the editor stops editing. */
  void addChangeListener(ChangeListener l);

  /** Removes a listener added by {@link #addChangeListener(ChangeListener)}. */
  void removeChangeListener(ChangeListener l);
}
