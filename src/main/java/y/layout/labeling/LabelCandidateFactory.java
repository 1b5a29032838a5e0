/*
 * Builds lists of candidate label positions for the node and edge labels of a layout graph. A node
 * label gets rows of boxes of its own size along all four sides of its node, each at a fixed gap.
 * An edge label is handled one segment at a time along the path clipped on the end node boxes. For
 * each segment, the preferred placement bits choose the sides, getSampleRatios chooses where along
 * the segment, and the corner and side offsets move the box off the line. Each candidate's box is
 * turned into a parameter by the label's own model. Every helper is static and keeps no state, so
 * the calls need no set order.
 */
package y.layout.labeling;

import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;

/**
 * Factory methods for creating label candidates.
 */
class LabelCandidateFactory {

  /**
   * Side codes held in the arrays from getSideTypes. isAbove and isLeft turn LEFT and RIGHT into a
   * direction using the sign of the segment, and getSideOffset gives ON_EDGE a zero vector.
   */
  static final byte LEFT = 0;
  static final byte ON_EDGE = 1;
  static final byte RIGHT = 3;
  static final byte f = 4;
  
  /**
   * Largest gap allowed between an edge label candidate and the end node picked by the low
   * placement bits; candidates farther away are dropped.
   */
  private static final double MAX_END_NODE_DISTANCE = 100.0d;

  private LabelCandidateFactory() {
    //avoid instantiation
  }
  
  static YList createCandidates(final NodeLabelLayout label, final LayoutGraph graph) {
    // Uses a gap of 4 between the node and the label.
    return createCandidates(label, graph, 4d);
  }

  static YList createCandidates(final NodeLabelLayout label, final LayoutGraph graph, final double distance) {
    final YList result = new YList();
    
    OrientedRectangle rect = label.getOrientedBox();
    YDimension labelSize = label.getBox();
    
    NodeLabelModel labelModel = label.getLabelModel();
    Node realNode = graph.getFeature(label);
    NodeLayout realNodeLayout = graph.getNodeLayout(realNode);
    
    final YRectangle realNodeRect = graph.getRectangle(realNode);
    // Graphs with more than 100 nodes get at most 10 rows per side, smaller ones at most 15.
    final int limit = graph.nodeCount() > 100 ? 10 : graph.nodeCount() > 500 ? 5 : 15;
    
    // There is one row per label height that fits in the node height, at least 3 and at most the
    // limit. The step puts the first row flush with the node top and the last row flush with its
    // bottom. Example: a node height of 60 and a label height of 20 give 3 rows, with tops at y,
    // y+20 and y+40.
    final int intervalsX = Math.min((int)Math.max(3, (realNodeRect.height / labelSize.height)), limit);
    final double dyInterval = (realNodeRect.height - labelSize.height) / (intervalsX-1);
    
    // candidates to the left and to the right of the node
    for (double x = realNodeRect.getX() - distance - labelSize.width, y = realNodeRect.getY(), n = 0; n < intervalsX; n++, y += dyInterval) {
      // Each pass adds a left box, whose right edge lies distance units left of the node, then a
      // right box starting the same distance past the node's right edge, both with top y.
      YPoint cornerPos = new YPoint(x, y);
      OrientedRectangle modelRect = new OrientedRectangle(rect);
      // The copy keeps the label's orientation; it is only moved so its center is the corner plus
      // half the label size.
      modelRect.setCenter(cornerPos.getX() + labelSize.getWidth() * 0.5, cornerPos.getY() + labelSize.getHeight() * 0.5);
      // The label model turns the box into its own parameter relative to the node layout, and the
      // candidate keeps both.
      Object modelParam = labelModel.createModelParameter(modelRect, realNodeLayout);
      result.add(new NodeLabelCandidate(modelRect, modelParam, label, false));
      
      cornerPos = new YPoint(realNodeRect.getX() + realNodeRect.getWidth() + distance, y);
      modelRect = new OrientedRectangle(rect);
      modelRect.setCenter(cornerPos.getX() + labelSize.getWidth() * 0.5, cornerPos.getY() + labelSize.getHeight() * 0.5);
      modelParam = labelModel.createModelParameter(modelRect, realNodeLayout);
      result.add(new NodeLabelCandidate(modelRect, modelParam, label, false));
    }
    
    
    // There is one column per label width in the node width plus 2, between 3 and 15. The step
    // spans the node width plus one label width, so the first box ends at the node's left edge and
    // the last starts at its right edge. Example: a width of 60 and a label width of 30 give 4
    // columns, at x-30, x, x+30 and x+60.
    final int intervalsY = Math.min((int)Math.max(3, (realNodeRect.width / labelSize.width) + 2), 15);
    final double dxInterval = (realNodeRect.width + labelSize.width) / (intervalsY-1);

    // candidates above and below the node
    for (double x = realNodeRect.getX() - labelSize.width, y = realNodeRect.getY() - distance - labelSize.height, n = 0; n < (intervalsY); n++, x += dxInterval) {
      YPoint cornerPos = new YPoint(x, y);
      OrientedRectangle modelRect = new OrientedRectangle(rect);
      modelRect.setCenter(cornerPos.getX() + labelSize.getWidth() * 0.5, cornerPos.getY() + labelSize.getHeight() * 0.5);
      Object modelParam = labelModel.createModelParameter(modelRect, realNodeLayout);
      result.add(new NodeLabelCandidate(modelRect, modelParam, label, false));
      
      // The bottom box mirrors the top one: same x, at distance below the node's lower edge.
      cornerPos = new YPoint(x, realNodeRect.getY() + realNodeRect.getHeight() + distance);
      modelRect = new OrientedRectangle(rect);
      modelRect.setCenter(cornerPos.getX() + labelSize.getWidth() * 0.5, cornerPos.getY() + labelSize.getHeight() * 0.5);
      modelParam = labelModel.createModelParameter(modelRect, realNodeLayout);
      result.add(new NodeLabelCandidate(modelRect, modelParam, label, false));
    }

    return result;
  }

  /**
   * Maps the bits kept by getPlacement to ordered side codes: 8 means on the edge, 16 means LEFT
   * and 32 means RIGHT, and combinations join them. Any other value, such as none or all three,
   * gives all five. A side is listed twice so that getSideDeltas can give it a far row and a near
   * row.
   */
  private static byte[] getSideTypes(EdgeLabelLayout edgeLabel, byte position) {
    if (position == 8) {
      return new byte[]{ON_EDGE};
    }
    if (position == 32) {
      return new byte[]{RIGHT, RIGHT};
    }
    if (position == 16) {
      return new byte[]{LEFT, LEFT};
    }
    if (position == 40) {
      return new byte[]{ON_EDGE, RIGHT, RIGHT};
    }
    if (position == 48) {
      return new byte[]{LEFT, LEFT, RIGHT, RIGHT};
    }
    if (position == 24) {
      return new byte[]{ON_EDGE, LEFT, LEFT};
    }
    return new byte[]{LEFT, LEFT, ON_EDGE, RIGHT, RIGHT};
  }

  /**
   * Each entry gets weight 1 except the two outer entries of the five-entry layout, which get 2
   * and so, through getSampleRatios, about half as many samples.
   */
  private static double[] getSideWeights(byte[] sideTypes) {
    final double[] side = new double[sideTypes.length];
    for (int i = 0; i < sideTypes.length; i++) {
      side[i] = 1.0d;
    }

    if (sideTypes.length == 5) {
      side[0] = 2.0d;
      side[4] = 2.0d;
    }

    return side;
  }

  /**
   * Extra distance per entry, matched by position to getSideTypes: 1 for a near row and 40 for a
   * far row. The on-edge value has no effect because getSideOffset gives it a zero vector.
   */
  private static int[] getSideDeltas(byte[] sideTypes) {
    final int[] deltas = new int[sideTypes.length];

    if (sideTypes.length == 1) {
      deltas[0] = 1;
    } else if (sideTypes.length == 2) {
      deltas[0] = 40;
      deltas[1] = 1;
    } else if (sideTypes.length == 3) {
      deltas[0] = 1;
      deltas[1] = 1;
      deltas[2] = 40;
    } else if (sideTypes.length == 4) {
      deltas[0] = 40;
      deltas[1] = 1;
      deltas[2] = 1;
      deltas[3] = 40;
    } else if (sideTypes.length == 5) {
      deltas[0] = 40;
      deltas[1] = 1;
      deltas[2] = 1;
      deltas[3] = 1;
      deltas[4] = 40;
    }

    return deltas;
  }

  /**
   * Index 1 moves an entry's samples off both segment ends. Only the near left and near right rows
   * of the five-entry layout get it; every other entry keeps 0, so its samples include both ends.
   */
  private static int[] getSideIndices(byte[] sideTypes) {
    final int[] deltas = new int[sideTypes.length];

    for (int i = 0; i < sideTypes.length; i++) {
      deltas[i] = 0;
    }

    if (sideTypes.length == 5) {
      deltas[0] = 0;
      deltas[1] = 1;
      deltas[2] = 0;
      deltas[3] = 1;
      deltas[4] = 0;
    }

    return deltas;
  }

  /**
   * Keeps bits 8, 16 and 32 of the preferred placement. When the swap applies, 16 becomes 32 and
   * 32 becomes 16, while a value with both or neither of them stays the same.
   */
  private static byte getPlacement(EdgeLabelLayout edgeLabel, final YPoint sourcePoint, final YPoint targetPoint, final boolean reverse) {
    byte position  = (byte)(edgeLabel.getPreferredPlacement() & 0x38);
    
    // for reversed segments that do not point upwards, swap the two side bits
    if (reverse && sourcePoint.getY() <= targetPoint.getY()) {
      final boolean left = (position & 0x10) != 0;
      final boolean right = (position & 0x20) != 0;
      
      if (left) {
        position |= 0x20;
      } else if (right) {
        position ^= 0x20;
      }

      if (right) {
        position |= 0x10;
      } else if (left) {
        position ^= 0x10;
      }
    }
    
    return position;
  }
                                                
  static YList createCandidates(final EdgeLabelLayout edgeLabel, final LayoutGraph graph) {
    return createCandidates(edgeLabel, graph, false);
  }
  
  static YList createCandidates(final EdgeLabelLayout edgeLabel, final LayoutGraph graph, final boolean reverse) {
    final YList result = new YList();

    final YDimension box = edgeLabel.getBox();
    final double dx = box.getWidth();
    final double dy = box.getHeight();
    final Edge realEdge = graph.getFeature(edgeLabel);
    final Node source = realEdge.source();
    final Node target = realEdge.target();
    final EdgeLayout edgeLayout = graph.getEdgeLayout(realEdge);
    final NodeLayout sourceLayout = graph.getNodeLayout(realEdge.source());
    final NodeLayout targetLayout = graph.getNodeLayout(realEdge.target());
    // The path is clipped on the node boxes with no margin, so the segments run between the node
    // borders. A path with no points gives an empty list.
    YPointPath edgePath = LayoutTool.getEdgeClippedOnBB(edgeLayout, sourceLayout, targetLayout, 0.0d);
    final YPointCursor pCursor = edgePath.points();
    if (!pCursor.ok()) {
      return result;
    }
    // The sample budget is shared among the segments: with 4 points, 30 over 3 segments gives 10
    // each. More than 100 edges lowers the total to 15, and no segment gets fewer than 5.
    int requestedSamples = (int)Math.floor(30d / (edgePath.length() - 1));
    if (graph.edgeCount() > 100) {
      requestedSamples = (int)Math.floor(15d / (edgePath.length() - 1));
    } else if (graph.edgeCount() > 500) {
      requestedSamples = (int)Math.floor(10d / (edgePath.length() - 1));
    }
    requestedSamples = Math.max(requestedSamples, 5);
    
    YPoint p1 = pCursor.point();
    
    YPoint p2;
    int sourceNodeIndex;
    int placementIndex;

    // Each pass handles the segment from p1 to p2; p2 then becomes the next p1.
    for (pCursor.next(); pCursor.ok(); pCursor.next(), p1 = p2) {
      p2 = pCursor.point();

      final double px = p2.getX() - p1.getX();
      final double py = p2.getY() - p1.getY();

      // Placement is worked out per segment because the reverse swap depends on each segment's
      // direction.
      final byte placement = getPlacement(edgeLabel, p1, p2, reverse);

      final byte[] sideTypes = getSideTypes(edgeLabel, placement);
      final double[] sideWeights = getSideWeights(sideTypes);
      final int[] sideDeltas = getSideDeltas(sideTypes);
      final int[] sideIndices = getSideIndices(sideTypes);
      // When the low three placement bits equal 1, samples are measured against the source box,
      // and when they equal 2, against the target box. Any other value leaves the distance at 0,
      // so every sample is kept.
      sourceNodeIndex = 1;
      placementIndex = edgeLabel.getPreferredPlacement() & 7;

      for (int side = 0, sz = sideTypes.length; side < sz; side++) {
        final double[] samples = getSampleRatios(px, py, dx, dy, sideWeights[side], sideIndices[side], requestedSamples);
        
        // The getNormal result is scaled by 1 + delta, so a far row lies 41 times that vector's
        // length from the line and a near row twice that length.
        YVector sideOffset = YVector.getNormal(getSideOffset(px, py, dx, dy, sideTypes[side]));
        sideOffset.scale(1d + sideDeltas[side]);

        for (int n = 0; n < samples.length; n++) {
          final double r = samples[n];
          // Adding p1 turns the relative corner into an absolute top-left corner, and the box of
          // the label's size there is what gets tested.
          final YPoint offsetVector = YVector.add(getCornerOffset(r, p1, p2, box, sideTypes[side]), sideOffset);
          final YPoint newp = YPoint.add(offsetVector, p1);
          YRectangle pretendRect = new YRectangle(newp.getX(), newp.getY(), edgeLabel.getBox().getWidth(), edgeLabel.getBox().getHeight());
          double distance = 0.0d;

          // labels placed near an end node must stay close to that node
          if (sourceNodeIndex == placementIndex) {
            distance = RectangleDistance.distance(graph.getRectangle(source), pretendRect);
          }
          if (placementIndex == 2) {
            distance = RectangleDistance.distance(graph.getRectangle(target), pretendRect);
          }
          if (distance < MAX_END_NODE_DISTANCE) {
            // The new box keeps the label's orientation and is centered on the tested rectangle.
            OrientedRectangle newBox = new OrientedRectangle(edgeLabel.getOrientedBox());
            newBox.setCenter(pretendRect.getX() + pretendRect.getWidth() * 0.5d, pretendRect.getY() + pretendRect.getHeight() * 0.5d);
            Object modelParam = edgeLabel.getLabelModel().createModelParameter(newBox, edgeLayout, sourceLayout, targetLayout);
            result.add(new EdgeLabelCandidate(newBox, modelParam, edgeLabel, false));
          }
        }
      }
    }
    return result;
  }

  /**
   * Gives a vector pointing to the chosen side. A segment flatter than the label's height-to-width
   * ratio is pushed vertically, by half the height plus half the width times the slope. A steeper
   * one is pushed horizontally, by half the width plus half the height over the slope. A
   * zero-length segment gives 0/0, so the slope falls back to 1; a vertical one has an infinite
   * slope and a push of half the width.
   */
  private static YVector getSideOffset(final double len_x, final double len_y, final double dx, final double dy, final byte side) {
    if (side == ON_EDGE) {
      return new YVector(0.0d, 0.0d);
    }

    final double abs_len_x = Math.abs(len_x);
    final double abs_len_y = Math.abs(len_y);
    double k = len_y / len_x;
    if (Double.isNaN(k)) {
      k = 1.0d;
    }
    // Label sizes are floored at 0.01 so that l never divides by zero.
    final double mdx = Math.max(0.01d, dx);
    final double mdy = Math.max(0.01d, dy);
    final double l = mdy / mdx;
    final double mdx2 = mdx * 0.5d;
    final double mdy2 = mdy * 0.5d;
    
    if (abs_len_y < abs_len_x * l) {
      final double d = mdy2 + Math.abs(mdx2 * k);
      if (isAbove(side, len_x, len_y)) {
        return new YVector(0d, -d);
      }
      else {
        return new YVector(0d, d);
      }
    } else {
      final double d = mdx2 + Math.abs(mdy2 / k);
      if (isLeft(side, len_x, len_y)) {
        return new YVector(-d, 0d);
      }
      else {
        return new YVector(d, 0d);
      }
    }
  }
  
  /**
   * Returns the top-left corner, relative to p1, of a label centered at ratio off between two
   * points inset from p1 and p2 by 1 plus half the label size along the main axis. Side rows are
   * shifted off the line. Example: segment (100, 0), a 40 by 20 label, LEFT, off 0.5: sx is 21 and
   * tx is 79, both y values shift to -10, and the result is (30, -20), a box whose bottom lies on
   * the line.
   */
  private static YPoint getCornerOffset(final double off, final YPoint p1, final YPoint p2, final YDimension labelDim, final byte side) {
    final double len_x = p2.getX() - p1.getX();
    final double len_y = p2.getY() - p1.getY();

    // Lengths are floored so the axis test compares nonzero values.
    final double abs_len_x = Math.max(0.0000001D, Math.abs(len_x));
    final double abs_len_y = Math.max(0.0000001D, Math.abs(len_y));

    double k = len_y / len_x;
    if (Double.isNaN(k)) {
      k = 1.0d;
    }
    final double mdx = Math.max(0.01d, labelDim.getWidth());
    final double mdy = Math.max(0.01d, labelDim.getHeight());
    final double l = mdy / mdx;
    final double mdx2 = mdx * 0.5d;
    final double mdy2 = mdy * 0.5d;
    
    double sx, sy, tx, ty;

    if (abs_len_y < abs_len_x * l) {
      if (len_x > 0) {
        sx = 1.0d + mdx2;
      } else {
        sx = -1.0d - mdx2;
      }

      tx = len_x - sx;

      sy = k * sx;
      ty = len_y - sy;

      if (side != ON_EDGE) {
        final double mdd = mdy2 + Math.abs(mdx2 * k);
        if (isAbove(side, len_x, len_y)) {
          sy -= mdd;
          ty -= mdd;
        } else {
          sy += mdd;
          ty += mdd;
        }
      }

    } else {
      // For a vertical segment k is infinite, so sx = sy / k is 0 and the inset runs only along y.
      final double invK = 1.0d / k;
      if (len_y > 0) {
        sy = 1.0d + mdy2;
      } else {
        sy = -1.0d - mdy2;
      }

      ty = len_y - sy;

      sx = sy / k;
      tx = len_x - sx;

      if (side != ON_EDGE) {
        final double mdd = mdx2 + Math.abs(mdy2 * invK);
        if (isLeft(side, len_x, len_y)) {
          sx -= mdd;
          tx -= mdd;
        } else {
          sx += mdd;
          tx += mdd;
        }
      }
    }
    final double lx = tx - sx;
    final double ly = ty - sy;

    // fall back to the middle of the usable range if it is reversed
    if (lx * len_x < 0d || ly * len_y < 0d) {
      return new YPoint(((sx + tx) * 0.5d - mdx2), ((sy + ty) * 0.5d - mdy2));
    } else {
      return new YPoint(sx + lx * off - mdx2, sy + ly * off - mdy2);
    }
  }
  
  /**
   * LEFT is above, toward negative y, for a segment running toward positive x, and RIGHT for one
   * running toward negative x. ON_EDGE and a segment with no x extent never count as above.
   */
  private static boolean isAbove(final byte side, final double len_x, final double len_y) {
    if (len_x > 0 && side == LEFT) {
      return true;
    }
    if (len_x < 0 && side == RIGHT) {
      return true;
    }
    
    return false;
  }

  /**
   * RIGHT is left for a segment running toward positive y, and LEFT for one running toward
   * negative y. Every other case pushes toward positive x.
   */
  private static boolean isLeft(final byte side, final double len_x, final double len_y) {
    if (len_y > 0 && side == RIGHT) {
      return true;
    }
    if (len_y < 0 && side == LEFT) {
      return true;
    }
    
    return false;
  }
  
  /**
   * The count is how many label lengths, times the weight, fit along the main axis, kept between 2
   * and requestedSamples. Index 0 gives even ratios from 0 to 1, and the last is set to exactly
   * 1.0. Index 1 gives j/(n+1) for j from 1 to n. Example: a horizontal length of 200 and a label
   * width of 40 give n 5, so ratios 0 to 1 in steps of 0.25, or 1/6 to 5/6 with index 1.
   */
  private static double[] getSampleRatios(final double len_x, final double len_y, final double dx, final double dy, final double sideWeight, final int sideIndex, final int requestedSamples) {
    final double abs_len_x = Math.abs(len_x);
    final double abs_len_y = Math.abs(len_y);

    final double mdx = Math.max(0.01d, dx);
    int n = 0;
    if (abs_len_y < abs_len_x * dy / mdx) {
      n = Math.max(2, (int)Math.floor(abs_len_x / (mdx * sideWeight)));
    } else {
      n = Math.max(2, (int)Math.floor(abs_len_y / (dy * sideWeight)));
    }

    n = Math.min(n, requestedSamples);
    final double q = 1.0d / (n - 1 + 2 * sideIndex);
    final double[] result = new double[n];
    for (int i = 0, j = sideIndex; j < n + sideIndex; j++, i++) {
      result[i] = q * j;
    }
    if (sideIndex == 0) {
      result[n - 1] = 1.0d;
    }
    return result;
  }

}
