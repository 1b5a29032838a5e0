package y.io.gml;

import y.base.YList;
import y.geom.YPoint;

/**
 * Parses a GML <code>Line [ point [ x .. y .. ] ... ]</code> list into its points.
 */
public class LineParser extends ItemParser {
  private YList points = new YList();

  /** Creates a line parser. */
  public LineParser() {
    addChild("point", new ItemParser());
  }

  /** Starts a new, empty point list. */
  public void begin() {
    super.begin();
    points = new YList();
  }

  /** Appends the finished point. */
  public void childFinished(ItemParser child) {
    points.add(new YPoint(child.getDouble("x"), child.getDouble("y")));
  }

  /** Returns the points of the last line, in order, as YPoints. */
  public YList getPointList() {
    return points;
  }
}
