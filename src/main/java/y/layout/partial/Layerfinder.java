/*
 * Finds vertical layer positions for nodes being inserted into an existing layout. computeLayers
 * groups placed nodes into horizontal bands by vertical overlap, stores each band's center y in
 * layerPositions, and maps each node to its band in layerIndex. computeLayerLines reads both
 * structures to choose candidate lines for a new layer from its placed neighbours, adding a band
 * at either end when no band fits. layoutLayers repeats this layer by layer, moving each layer
 * onto its first line. computeLayerRectangle turns edge constraints into a horizontal strip with a
 * preferred point, and findFreeIntervals passes that strip to the IntervalSweeper.
 */
package y.layout.partial;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YDimension;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.Maps;

class Layerfinder
{
  /**
   * Vertical gap used when a band is added beside fewer than two existing bands.
   */
  public static final double DEFAULT_LAYER_GAP = 30d;

  /**
   * Maps each placed node to the index of the band it falls in; computeLayers rebuilds it on every
   * call and addLayer shifts it.
   */
  private NodeMap layerIndex;

  /**
   * Center y of each band as Double, ordered by band index from top to bottom.
   */
  private ArrayList layerPositions;

  private static double defaultGap = DEFAULT_LAYER_GAP;

  /**
   * Vertical distance kept between a node and an adjacent layer in computeLayerRectangle.
   */
  private double layerSpacing = DEFAULT_LAYER_GAP;

  /**
   * Factor applied to node height (and width) in the getNode* methods before padding and clamping.
   */
  private double heightScale = 1.0;

  private double minSize = 0.0;
  private double maxSize = Double.MAX_VALUE;
  private double padding = 0.0;

  /**
   * Finds free horizontal segments in the strip returned by computeLayerRectangle when mouse x
   * correction is allowed.
   */
  IntervalSweeper sweeper;

  public Layerfinder()
  {
    this.sweeper = new IntervalSweeper();
  }


  public void setLayerSpacing(final double layerSpacing)
  {
    this.layerSpacing = layerSpacing;
  }

  public double getLayerSpacing()
  {
    return layerSpacing;
  }

  /**
   * Layers are handled in array order, and each one counts as placed for the next, so the order
   * decides which neighbours each layer sees. Returns a map from each layer list to its candidate
   * lines.
   */
  public Map layoutLayers(final LayoutGraph graph, final NodeList[] layers, final NodeList placedNodes)
  {
    final NodeList workList = new NodeList(placedNodes);
    final Map layerLines = new HashMap();
    for (int i = 0; i < layers.length; i++)
    {
      final NodeList layer = layers[i];
      final YList lines = computeLayerLines(graph, layer, workList);
      layerLines.put(layer, lines);
      // Vertical shift that moves the center of the layer's first node onto the first candidate
      // line; the whole layer moves by this amount.
      final double diffY = ((LineSegment)lines.first()).getFirstEndPoint().getY() - graph.getCenterY(layer.firstNode());
      LayoutTool.moveSubgraph(graph, layer.nodes(), 0, diffY);
      // Placed only after moving, so the next layer's bands include this layer at its new height.
      workList.addAll(layer);
    }
    return layerLines;
  }

  /**
   * Returns sorted free segments at the preferred height. Without mouse correction, it returns one
   * segment that spans the bounding box width plus that width again on each side.
   */
  public SortedSet findFreeIntervals(final LayoutGraph graph, final NodeList component, final NodeList otherNodes, final NodeMap nodeInLayer, final Map layerEdges, final YPoint mousePosition, final boolean allowMouseXCorrection, final LayerContext layerContext, final NodeMap translastion, final NodeMap fixedGroupSizes
  )
  {
    final Rectangle boundingBox = graph.getBoundingBox();
    final double minX = boundingBox.getMinX();
    final double maxX = boundingBox.getMaxX();
    // Looks up the constraint edges by the component list itself, so layerEdges must be keyed by
    // the same NodeList instance.
    final RectangleWithPreferredPoint rect = computeLayerRectangle(graph, component, nodeInLayer, (EdgeList)layerEdges.get(component), mousePosition, layerContext, translastion, fixedGroupSizes);
    SortedSet freeSpace = null;
    if (allowMouseXCorrection)
    {
      freeSpace = this.sweeper.findFreeSegments(graph, otherNodes, component, rect, mousePosition, true);
    }
    else
    {
      freeSpace = new TreeSet();
      freeSpace.add(new LayerSegments.Segment(new YPoint(minX - (maxX - minX), rect.getPrefferedPoint().getY()), new YPoint(maxX + (maxX - minX), rect.getPrefferedPoint().getY()), 0));
    }
    return freeSpace;
  }

  /**
   * Has two modes. If the component's first node is flagged in fixedNodesMap, it is treated as a
   * group: it is resized and centered between its entering and leaving neighbours. Otherwise, each
   * layer edge becomes a bound on the component's top y, and the bound value that satisfies the
   * most bounds is chosen. Either result spans three times the graph width horizontally.
   */
  public RectangleWithPreferredPoint computeLayerRectangle(final LayoutGraph graph, final NodeList component, final NodeMap nodeInLayer, final EdgeList edges, final YPoint mousePos, final LayerContext layerContext, final NodeMap fixedNodesMap, final NodeMap fixedGroupNewSize)
  {
    final Rectangle boundingBox = graph.getBoundingBox();
    final double minX = boundingBox.getMinX();
    final double maxX = boundingBox.getMaxX();
    final double minY = boundingBox.getMinY();
    final double maxY = boundingBox.getMaxY();
    final double height = maxY - minY;

    final Rectangle2D bb = LayoutTool.getBoundingBox(graph, component.nodes());
    final double yMin = bb.getMinY();
    // Group mode: only the first node of the component is examined, resized and placed.
    if (fixedNodesMap.getBool(component.firstNode()))
    {
      final Grouping groupHelper = new Grouping(graph);
      final Node g = component.firstNode();
      double newGroupSizeY;

      final EdgeList enterEdges = groupHelper.getEdgesGoingIn(g);
      final EdgeList leaveEdges = groupHelper.getEdgesGoingOut(g);
      groupHelper.dispose();

      // fall back to the node's own edges when the grouping reports none
      if ((enterEdges == null || enterEdges.size() == 0) && (leaveEdges == null || leaveEdges.size() == 0))
      {

        enterEdges.addAll(g.inEdges());
        leaveEdges.addAll(g.outEdges());

      }

      // Finds the largest center y among the sources of entering edges. Starting from the graph's
      // top means only sources below the top edge count.
      double minYEnterNodes = minY;
      boolean isMinYSetted = false;
      double y = 0;

      EdgeCursor ec = enterEdges.edges();
      while (ec.ok())
      {
        final Edge e = ec.edge();
        final double tempY = graph.getCenterY(e.source());
        if (tempY > minYEnterNodes)
        {
          minYEnterNodes = graph.getCenterY(e.source());
          isMinYSetted = true;
          y = bb.getCenterY() - graph.getCenterY(e.target());
        }
        ec.next();
      }

      // Finds the smallest center y among the targets of leaving edges, starting from the graph's
      // bottom.
      double maxYLeaveNodes = maxY;
      boolean isMaxYSetted = false;
      y = 0d;

      ec = leaveEdges.edges();
      while (ec.ok())
      {
        final Edge e = ec.edge();
        final double tempY = graph.getCenterY(e.target());
        if (tempY < maxYLeaveNodes)
        {
          maxYLeaveNodes = graph.getCenterY(e.target());
          isMaxYSetted = true;
          y = bb.getCenterY() - graph.getCenterY(e.source());
        }
        ec.next();
      }
      //set group node size

      final YDimension size = (YDimension)fixedGroupNewSize.get(g);
      final double origHeigth = size.getHeight();
      // With neighbours on both sides, the group grows to span from the lowest entering source to
      // the highest leaving target, but never shrinks below its stored height. Example: enter 100,
      // leave 300, stored 150 gives 200.
      newGroupSizeY = (isMinYSetted && isMaxYSetted) ? maxYLeaveNodes - minYEnterNodes : origHeigth;
      newGroupSizeY = (Math.max(origHeigth, newGroupSizeY));

      final YDimension newSize = new YDimension(size.getWidth(), newGroupSizeY);

      // The new size is written both to the shared size map and to the graph, so later calls see
      // the grown group.
      fixedGroupNewSize.set(g, newSize);
      graph.setSize(g, newSize);

      double newY = 0;
      final YInsets yInsets = YInsets.asYInsets(graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY).get(g));
      if (isMinYSetted && isMaxYSetted)
      {
        // Centered midway between the two neighbours, e.g. (100 + 300) / 2 = 200.
        newY = (maxYLeaveNodes + minYEnterNodes) / 2.0;
      }
      else
      {
        if (isMinYSetted)
        {
          // Only entering neighbours: the center is placed half the group height, the layer
          // spacing and the top inset below them. If neither side is found, newY stays 0.
          newY = minYEnterNodes + newSize.getHeight() / 2.0 + layerSpacing + yInsets.top;
        }
        else
        {
          if (isMaxYSetted)
          {
            newY = maxYLeaveNodes - newSize.getHeight() / 2.0 - layerSpacing - yInsets.bottom;
          }
        }
      }

      // The strip is centered on newY and is exactly the group height tall; the preferred point
      // keeps the mouse x.
      return new RectangleWithPreferredPoint(minX - (maxX - minX), newY - newGroupSizeY / 2, (maxX - minX) * 3, newGroupSizeY, new YPoint(mousePos.getX(), newY));

    }
    final NodeMap relYMap = graph.createNodeMap();
    NodeCursor nc = component.nodes();
    while (nc.ok())
    {
      final Node node = nc.node();
      // y offset of the node relative to the top of the component
      relYMap.setDouble(node, graph.getLocation(node).getY() - yMin);
      nc.next();
    }

    // Holds one slot per edge; an edge with neither end in a layer leaves its slot null, and later
    // loops skip null slots.
    final Constraint[] consttraints = new Constraint[edges.size()];
    int i = 0;
    final EdgeCursor ec = edges.edges();
    while (ec.ok())
    {
      final Edge edge = ec.edge();
      final boolean isSourceInLayer = nodeInLayer.getBool(edge.source());
      if (isSourceInLayer)
      {
        // Source already layered: the component top must be at least the source's bottom plus
        // spacing, minus the target's offset. Example: center 100, height 20, spacing 30, offset 0
        // gives LOWER 140.
        final double value = graph.getCenterY(edge.source()) + (graph.getHeight(edge.source()) / 2) + layerSpacing - relYMap.getDouble(edge.target());
        consttraints[i] = new Constraint(value, Constraint.LOWER);
      }
      if (nodeInLayer.getBool(edge.target()))
      {
        final double sourceHeight = graph.getHeight(edge.source());
        // Target already layered: the component top may be at most the target's top minus spacing,
        // source height and source offset. If both ends are in a layer, this UPPER bound is the
        // one left in the slot.
        final double value = graph.getCenterY(edge.target()) - (graph.getHeight(edge.target()) / 2) - layerSpacing - sourceHeight - relYMap.getDouble(edge.source());
        consttraints[i] = new Constraint(value, Constraint.UPPER);
      }
      i++;
      ec.next();
    }
    graph.disposeNodeMap(relYMap);

    // For each bound value, this counts the UPPER bounds at or above it and the LOWER bounds at or
    // below it, i.e. how many it satisfies, along with the nearest gap on each side. The strictly
    // highest count wins, so on a tie the earlier value wins. Example: LOWER 140 and UPPER 200
    // both score 2, and 140 wins with gaps 0 below and 60 above.
    int maxNearsConstraintsCount = 0;
    double bestY = 0;
    double actValue;
    double minUpperConstraintSpace;
    double minLowerConstraintSpace;
    double distance;
    int nearKonstraintsCount;
    double lastMinUpperConstraintSpace = height;
    double lastMinLowerConstraintSpace = height;
    for (int j = 0; j < consttraints.length; j++)
    {
      if (consttraints[j] == null)
      {
        continue;
      }
      actValue = consttraints[j].getValue();
      minUpperConstraintSpace = height;
      minLowerConstraintSpace = height;
      nearKonstraintsCount = 0;
      for (int k = 0; k < consttraints.length; k++)
      {
        if (consttraints[k] == null)
        {
          continue;
        }

        if (consttraints[k].getValue() >= actValue && consttraints[k].getKind() == Constraint.UPPER)
        {
          distance = consttraints[k].getValue() - actValue;
          if (distance < minUpperConstraintSpace)
          {
            minUpperConstraintSpace = distance;
          }
          nearKonstraintsCount++;
        }
        if (consttraints[k].getValue() <= actValue && consttraints[k].getKind() == Constraint.LOWER)
        {
          distance = actValue - consttraints[k].getValue();
          if (distance < minLowerConstraintSpace)
          {
            minLowerConstraintSpace = distance;
          }
          nearKonstraintsCount++;
        }
      }
      if (nearKonstraintsCount > maxNearsConstraintsCount)
      {
        maxNearsConstraintsCount = nearKonstraintsCount;
        bestY = actValue;
        lastMinLowerConstraintSpace = minLowerConstraintSpace;
        lastMinUpperConstraintSpace = minUpperConstraintSpace;
      }
    }

    // Converts the chosen top into a center. Example: component height 40 moves 140 to 160. With
    // no constraints, bestY is 0 plus half the height.
    bestY = bestY + (bb.getHeight() / 2);

    // The strip runs from the nearest LOWER gap below the center to the nearest UPPER gap above
    // it; unset gaps stay at the full graph height.
    return new RectangleWithPreferredPoint(minX - (maxX - minX), bestY - lastMinLowerConstraintSpace, (maxX - minX) * 3, lastMinLowerConstraintSpace + lastMinUpperConstraintSpace, new YPoint(mousePos.getX(), bestY));
  }

  /**
   * Candidate lines span from one bounding box width left of the graph's left edge to two widths
   * right of it. The lines lie at band centers between the highest band with a placed predecessor
   * and the lowest band with a placed successor.
   */
  private YList computeLayerLines(final LayoutGraph graph, final NodeList component, final NodeList workNodes)
  {
    final double defaultWidth = graph.getBoundingBox().getWidth();

    final double defaultHeight = graph.getBoundingBox().getHeight();

    final double layerMinX = graph.getBoundingBox().getMinX() - defaultWidth;
    final double layerMaxX = graph.getBoundingBox().getMinX() + 2 * defaultWidth;

    final double layerMinY = graph.getBoundingBox().getMinY() - defaultHeight;
    final double layerMaxY = graph.getBoundingBox().getMinY() + 2 * defaultHeight;

    LayoutTool.getBoundingBox(graph, component.nodes());

    final YList layerLines = new YList();
    int layerIndexStart = 0;
    // Rebuilds layerIndex and layerPositions from the nodes placed so far. With no placed
    // successor, the end index stays at the last band.
    int lastLayerIndex = computeLayers(graph, workNodes);
    int layerIndexEnd = lastLayerIndex;
    int predecessorsToLayer = 0;
    int successorsToLayer = 0;

    //for placed nodes compute the predecessors and successors layerlines and store the minimal and maximal layer
    NodeCursor layerNodes = component.nodes();
    NodeCursor relatedNodes;
    while (layerNodes.ok())
    {
      final Node node = layerNodes.node();
      relatedNodes = node.predecessors();
      while (relatedNodes.ok())
      {
        final Node related = relatedNodes.node();
        if (workNodes.contains(related)) // update the statistics if node has placed predecessors
        {
          predecessorsToLayer++;
          final int index = this.layerIndex.getInt(related);
          if (index > layerIndexStart)
          {
            layerIndexStart = index;
          }
        }
        relatedNodes.next();
      }
      relatedNodes = node.successors();
      while (relatedNodes.ok())
      {
        final Node related = relatedNodes.node();
        if (workNodes.contains(related)) // update the statistics if node has placed successors
        {
          successorsToLayer++;
          final int index = this.layerIndex.getInt(related);
          if (index < layerIndexEnd)
          {
            layerIndexEnd = index;
          }
        }
        relatedNodes.next();
      }
      layerNodes.next();
    }

    // A free band lies strictly between the two limits. Example: start 1 and end 4 give lines at
    // bands 2 and 3.
    if (layerIndexStart < layerIndexEnd - 1) //if there are some places to place ...
    {
      if (predecessorsToLayer == 0 && successorsToLayer == 0) // ...but no nodes placed put the "middle" place
      {
        // With no placed neighbours, only the topmost band is offered.
        final double layerMiddle = ((Double)layerPositions.get(0)).doubleValue();
        layerLines.add(new LineSegment(new YPoint(layerMinX, layerMiddle), new YPoint(layerMaxX, layerMiddle)));
        return layerLines;
      } //else for each "middle" place add layer line

      for (int i = layerIndexStart + 1; i < layerIndexEnd; i++)
      {
        final double y = ((Double)(layerPositions.get(i))).doubleValue();
        final LineSegment line = new LineSegment(new YPoint(layerMinX, y), new YPoint(layerMaxX, y));
        layerLines.add(line);
      }
      if (predecessorsToLayer == 0)
      {
        // Without predecessors, the band nearest the successors comes first, and layoutLayers uses
        // that first line.
        layerLines.reverse();
      }
      return layerLines;
    }
    // there is no place between placed nodes

    if (predecessorsToLayer >= successorsToLayer) // place the nodes under the predecessors
    {
      // The predecessor band is the last one, so a band is appended below it and index start + 1
      // becomes valid.
      if (layerIndexStart >= lastLayerIndex)
      {
        // add new layerPosition to the list
        this.addLayer(workNodes, false, component);
        lastLayerIndex++;
      }
      final double y = ((Double)layerPositions.get(layerIndexStart + 1)).doubleValue();
      final LineSegment line = new LineSegment(new YPoint(layerMinX, y), new YPoint(layerMaxX, y));
      layerLines.add(line);
    }
    else //otherwise place node above the successors ...
    {
      if (layerIndexEnd <= 0) //add a new layer at the top
      {
        // Prepending a band at index 0 shifts every placed node down one index, so the end index
        // is raised to keep end - 1 valid (0 after the shift).
        addLayer(workNodes, true, component);
        layerIndexEnd++;
      }
      final double y = ((Double)layerPositions.get(layerIndexEnd - 1)).doubleValue();
      final LineSegment line = new LineSegment(new YPoint(layerMinX, y), new YPoint(layerMaxX, y));
      layerLines.add(line);
    }
    return layerLines;
  }

  /**
   * Adds one band at the top when start is true, otherwise at the bottom. It repeats the spacing
   * of the two nearest bands, or uses defaultGap if fewer than two exist. Example: bands at 50 and
   * 120 with start true add a band at -20.
   */
  private void addLayer(final NodeList nodesInLayer, final boolean start, final NodeList workNodes)
  {
    double y;
    final double gap = defaultGap;
    if (start)
    {
      // Only the given nodes get their band index raised; other nodes in layerIndex keep their old
      // index.
      NodeCursor cursor = nodesInLayer.nodes(); //update the indexes of placed nodes...
      while (cursor.ok())
      {
        final Node node = cursor.node();
        final int index = this.layerIndex.getInt(node) + 1;
        this.layerIndex.setInt(node, index);
        cursor.next();
      }
      y = 0;
      if (this.layerPositions.size() > 0)
      {
        y = ((Double)this.layerPositions.get(0)).doubleValue();
      }
      double actGap = gap;
      if (this.layerPositions.size() > 1)
      {
        actGap = ((Double)this.layerPositions.get(1)).doubleValue() - y; //set the actual gap of the layers or default gap
      }
      final Double position = new Double(y - actGap);
      this.layerPositions.add(0, position);
    }
    else
    {
      y = 0;
      if (this.layerPositions.size() > 0)
      {
        y = ((Double)this.layerPositions.get(this.layerPositions.size() - 1)).doubleValue();
      }
      double actGap = gap;
      if (this.layerPositions.size() > 1)
      {
        actGap = y - ((Double)this.layerPositions.get(this.layerPositions.size() - 2)).doubleValue();
      }
      final Double position = new Double(y + actGap);
      this.layerPositions.add(position);
    }
  }

  /**
   * Sorts nodes by their scaled top. A node opens a new band when its top lies strictly below the
   * current band's bottom; otherwise it joins the band and may extend its bottom. Each band's
   * position is its midpoint. Returns the last band index, and 0 for an empty list, in which case
   * one band at y 0 is stored.
   */
  private int computeLayers(final LayoutGraph compGraph, final NodeList nodes)
  {
    int layerIndex = 0;
    this.layerIndex = Maps.createHashedNodeMap();
    this.layerPositions = new ArrayList();

    final Node[] nodeArray = nodes.toNodeArray();

    Arrays.sort(nodeArray, new Comparator()
    {
      @Override
      public int compare(final Object o1, final Object o2)
      {
        final double top1 = Layerfinder.this.getNodeTop(compGraph, (Node)o1);
        final double top2 = Layerfinder.this.getNodeTop(compGraph, (Node)o2);
        // Returns only the sign of the difference, so small fractional differences are not lost to
        // int truncation.
        final double result = top1 - top2;
        if (result > 0)
        {
          return 1;
        }
        else
        {
          if (result < 0)
          {
            return -1;
          }
        }
        return 0;
      }
    });

    if (nodeArray != null && nodeArray.length > 0)
    {
      // The first band starts from the node's raw y and height, not its scaled top and bottom; the
      // two match only with default scale, padding and size limits.
      double layerTop = compGraph.getY(nodeArray[0]);
      double layerBottom = layerTop + compGraph.getHeight(nodeArray[0]);
      this.layerIndex.setInt(nodeArray[0], layerIndex);

      for (int i = 1; i < nodeArray.length; i++)
      {
        final Node node = nodeArray[i];
        final double top = this.getNodeTop(compGraph, node);
        final double bottom = this.getNodeBottom(compGraph, node);

        // Touching counts as overlap. Example: a band spanning 0 to 20 and a node with top 20
        // share a band, while top 21 starts a new one.
        if (top > layerBottom)
        {
          this.layerPositions.add(layerIndex, new Double(layerTop + (layerBottom - layerTop) / 2));
          layerIndex++;
          layerTop = top;
          layerBottom = bottom;

        }
        else if (bottom > layerBottom)
        {
          layerBottom = bottom;
        }


        this.layerIndex.setInt(node, layerIndex);
      }

      this.layerPositions.add(layerIndex, new Double(layerTop + (layerBottom - layerTop) / 2));
    }
    else
    {
      this.layerPositions.add(layerIndex, new Double(0));
    }
    return layerIndex;

  }

  /**
   * Shrinks r by half the box size on each side, then moves a point outside the result to the
   * nearest point of its edge or corner. Example: r from 0 to 100, box width 20, x 5 becomes 10.
   */
  private YPoint clampToRectangle(double x, double y, final Rectangle2D bb, final YRectangle r)
  {
    final YRectangle xr = new YRectangle(r.getX() + bb.getWidth() / 2, r.getY() + bb.getHeight() / 2, r.getWidth() - bb.getWidth(), r.getHeight() - bb.getHeight());
    final double xrx = xr.getX();
    final double xry = xr.getY();
    final double xrw = xr.getWidth();
    final double xrh = xr.getHeight();

    if (!xr.contains(x, y))
    {
      if (x <= xrx)
      {
        if (y <= xry)
        {
          x = xrx;
          y = xry;
        }
        else if (y <= xry + xrh)
        {
          x = xrx;
        }
        else if (y > xry + xrh)
        {
          x = xrx;
          y = xry + xrh;
        }
      }
      else if (x <= xrx + xrw)
      {
        if (y <= xry)
        {
          y = xry;
        }
        else if (y > xry + xrh)
        {
          y = xry + xrh;
        }
      }
      else if (x > xrx + xrw)
      {
        if (y <= xry)
        {
          x = xrx + xrw;
          y = xry;
        }
        else if (y <= xry + xrh)
        {
          x = xrx + xrw;
        }
        else if (y > xry + xrh)
        {
          x = xrx + xrw;
          y = xry + xrh;
        }
      }

    }
    return new YPoint(x, y);
  }

  /**
   * A bound on a component's top y, either LOWER (at least value) or UPPER (at most value), used
   * by computeLayerRectangle.
   */
  static class Constraint
  {
    private double value;
    private byte kind;
    public static byte LOWER = 0;
    public static byte UPPER = 1;
    public static byte KIND_EXACT = 2;
    public static byte KIND_NONE = 3;

    Constraint(final double value, final byte kind)
    {
      super();
      this.kind = kind;
      this.value = value;
    }

    public byte getKind()
    {
      return this.kind;
    }
    public void setKind(final byte kind)
    {
      this.kind = kind;
    }

    public double getValue()
    {
      return this.value;
    }
    public void setValue(final double value)
    {
      this.value = value;
    }

  }

  /**
  * Returns the top of the node's height after scaling, padding and clamping,
  * keeping the node's center.
  */
  protected double getNodeTop(final LayoutGraph graph, final Node v)
  {
    final NodeLayout ln = graph.getNodeLayout(v);
    // Scaled height: twice the padding plus height times heightScale, clamped to between minSize
    // and maxSize, and kept around the node's center. Example: y 10, height 20, padding 5 gives h
    // 30 and top 5.
    final double h = Math.max(this.minSize, Math.min(this.maxSize, 2 * this.padding + ln.getHeight() * this.heightScale));
    return ln.getY() + 0.5 * (ln.getHeight() - h);
  }

  /**
  * Returns the bottom of the node's height after scaling, padding and clamping,
  * keeping the node's center.
  */
  protected double getNodeBottom(final LayoutGraph graph, final Node v)
  {
    final NodeLayout ln = graph.getNodeLayout(v);
    final double h = Math.max(this.minSize, Math.min(this.maxSize, 2 * this.padding + ln.getHeight() * this.heightScale));
    return ln.getY() + 0.5 * (ln.getHeight() + h);
  }

  /**
  * Returns the left side of the node's width after scaling, padding and clamping,
  * keeping the node's center.
  */
  protected double getNodeLeft(final LayoutGraph graph, final Node v)
  {
    final NodeLayout ln = graph.getNodeLayout(v);
    // The width is scaled with heightScale as well, clamped by the same limits.
    final double h = Math.max(this.minSize, Math.min(this.maxSize, 2 * this.padding + ln.getWidth() * this.heightScale));
    return ln.getX() + 0.5 * (ln.getWidth() - h);
  }

  /**
  * Returns the right side of the node's width after scaling, padding and clamping,
  * keeping the node's center.
  */
  protected double getNodeRight(final LayoutGraph graph, final Node v)
  {
    final NodeLayout ln = graph.getNodeLayout(v);
    final double h = Math.max(this.minSize, Math.min(this.maxSize, 2 * this.padding + ln.getWidth() * this.heightScale));
    return ln.getX() + 0.5 * (ln.getWidth() + h);
  }

  /**
   * A rectangle that also carries the point where the layer should preferably go.
   */
  public static class RectangleWithPreferredPoint extends YRectangle
  {
    private YPoint preferredPoint;

    public RectangleWithPreferredPoint(final double x, final double y, final double width, final double height, final YPoint preferredPoint)
    {
      super(x, y, width, height);
      this.preferredPoint = preferredPoint;
    }

    public YPoint getPrefferedPoint()
    {
      return this.preferredPoint;
    }

    public void setPrefferedPoint(final YPoint preferredPoint)
    {
      this.preferredPoint = preferredPoint;
    }

    /**
     * Intersects through Rectangle2D and keeps this rectangle's preferred point unchanged, even if
     * the point falls outside the intersection.
     */
    public RectangleWithPreferredPoint createIntersection(final YRectangle rectangle)
    {
      final Rectangle2D r = new Rectangle2D.Double(this.getX(), this.getY(), this.getWidth(), this.getHeight());
      final Rectangle2D intersection = r.createIntersection(new Rectangle2D.Double(rectangle.getX(), rectangle.getY(), rectangle.getWidth(), rectangle.getHeight()));
      return new RectangleWithPreferredPoint(intersection.getX(), intersection.getY(), intersection.getWidth(), intersection.getHeight(), this.getPrefferedPoint());
    }
  }

}
