package y.layout.planar;

import y.base.YCursor;
import y.base.YList;

/**
 * A cursor over faces.
 */
public class FaceCursor {
  private final YCursor c;

  FaceCursor(YList faces) {
    c = faces.cursor();
  }

  /**
   * Returns whether the cursor points to a face.
   */
  public boolean ok() {
    return c.ok();
  }

  /**
   * Moves to the next face.
   */
  public void next() {
    c.next();
  }

  /**
   * Returns the current face.
   */
  public Face face() {
    return (Face) c.current();
  }
}
