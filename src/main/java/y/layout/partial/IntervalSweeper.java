package y.layout.partial;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Sweeps a layer from left to right for the free space between placed nodes.
 */
class IntervalSweeper
{
  /**
   * Returns the gaps, within the x range of <code>band</code>, between those <code>otherNodes</code> that overlap
   * the component when its center lies at the height of the band's preferred point; gaps narrower than the
   * component are left out. Each segment lies at that height and spans the gap, or with <code>centers</code> the
   * x positions the component's center may take in it. Segments are ranked by their distance to
   * <code>mouse</code>, nearest first.
   */
  SortedSet findFreeSegments(final LayoutGraph graph, final NodeList otherNodes, final NodeList component, final Layerfinder.RectangleWithPreferredPoint band, final YPoint mouse, final boolean centers)
  {
    final Rectangle2D bb = LayoutTool.getBoundingBox(graph, component.nodes());
    final double w = bb.getWidth();
    final double y = band.getPrefferedPoint().getY();
    final ArrayList blocked = new ArrayList();
    for (NodeCursor nc = otherNodes.nodes(); nc.ok(); nc.next())
    {
      final Node v = nc.node();
      // Only nodes whose vertical span overlaps the component's height centred at y block the
      // band. Merely touching does not.
      if (graph.getY(v) < y + bb.getHeight() / 2 && graph.getY(v) + graph.getHeight(v) > y - bb.getHeight() / 2)
      {
        blocked.add(new double[]{graph.getX(v), graph.getX(v) + graph.getWidth(v)});
      }
    }
    Collections.sort(blocked, new Comparator()
    {
      public int compare(final Object o1, final Object o2)
      {
        return Double.compare(((double[])o1)[0], ((double[])o2)[0]);
      }
    });
    final double inset = centers ? w / 2 : 0;
    final ArrayList gaps = new ArrayList();
    // x is the right end of everything swept so far. Taking the max keeps it from moving back when
    // blocked spans overlap or nest.
    double x = band.getX();
    for (int i = 0; i <= blocked.size(); i++)
    {
      // A sentinel at the band's right end closes the last gap, and its right end of 0 never moves
      // x.
      final double[] next = i < blocked.size() ? (double[])blocked.get(i) : new double[]{band.getX() + band.getWidth(), 0};
      final double end = Math.min(next[0], band.getX() + band.getWidth());
      // For example, a band from 0 to 100, w 20 and one node from 30 to 50 give gaps 0 to 30 and
      // 50 to 100. With centers they become 10 to 20 and 60 to 90.
      if (end - x >= w)
      {
        gaps.add(new double[]{x + inset, end - inset});
      }
      x = Math.max(x, next[1]);
    }
    Collections.sort(gaps, new Comparator()
    {
      public int compare(final Object o1, final Object o2)
      {
        return Double.compare(distance((double[])o1), distance((double[])o2));
      }

      private double distance(final double[] gap)
      {
        // Zero when the mouse lies inside the gap. The stable sort keeps such ties in
        // left-to-right order.
        return Math.max(0, Math.max(gap[0] - mouse.getX(), mouse.getX() - gap[1]));
      }
    });
    final SortedSet result = new TreeSet();
    for (int i = 0; i < gaps.size(); i++)
    {
      final double[] gap = (double[])gaps.get(i);
      result.add(new LayerSegments.Segment(new YPoint(gap[0], y), new YPoint(gap[1], y), i));
    }
    return result;
  }
}
