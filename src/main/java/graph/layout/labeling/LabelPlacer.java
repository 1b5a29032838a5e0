/*
 * Moves labels that use free label models to nearby spots where they overlap fewer nodes, edge
 * segments and other labels. placeLabels first wraps every non-group node, edge segment and label
 * in a LabelItem, counts pairwise overlaps with a plane sweep, and orders the movable labels by
 * conflict count, highest first. For each of these labels, tryPlace builds a search region,
 * rasterizes the nearby items into one OccupancyGrid and the label into another, then tries shifts
 * ring by ring until the label's cells no longer collide. The chosen shift is written back as a
 * new model parameter. Distances are in layout units; grid coordinates are in whole cells of
 * cellSize.
 */
package graph.layout.labeling;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.AffineLine;
import y.geom.IntersectionAlgorithm;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.PlaneObject;
import y.geom.YDimension;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;

/**
 * Moves labels with free label models to nearby spots on a cell grid where they
 * do not overlap nodes, edge segments or other labels.
 */
class LabelPlacer {
    /**
     * Graph being processed; set at the start of each placeLabels call and read by every geometry
     * helper and by LabelItem.getBoundingBox.
     */
    private LayoutGraph graph;
    /**
     * Every LabelItem of the current run, in the order createItems adds them; rebuilt on each
     * placeLabels call and scanned in full by findNeighbors.
     */
    private YList items;

    /**
     * Side length of one grid cell in layout units. All region, margin and radius values are
     * divided by it, so it must be positive.
     */
    private double cellSize = 15;
    /**
     * Half the width of the search region in layout units. Converted to cells, it is also the
     * exclusive upper bound on the ring radius: with the defaults, floor(60 / 15) = 4 gives rings
     * 0 to 3.
     */
    private double searchRadius = 60;
    /**
     * Converted to the ring step in tryPlace as ceil(margin / cellSize), with a minimum of 1; the
     * defaults give ceil(5 / 15) = 1.
     */
    private double margin = 5;
    /**
     * When true, every candidate shift is scored by its count of overlapping cells. If no shift is
     * fully free, the lowest-scoring nonzero shift is used instead of leaving the label where it
     * is.
     */
    private boolean strict = true;
    /**
     * When true, only labels whose conflict count is above zero are moved; when false, every
     * eligible label is retried.
     */
    private boolean avoidOverlaps = true;
    /**
     * When true, edge labels whose preferred placement is exactly the on-edge value stay where
     * they are, and lateral edge labels get a region that ends at the edge.
     */
    private boolean edgePlacementEnabled = true;
    /**
     * Non-null only during placeLabels, and only if the graph provides group data; group nodes and
     * their labels then get no items at all.
     */
    private Grouping grouping;

    public boolean isEdgePlacementEnabled() {
        return edgePlacementEnabled;
    }

    public void setEdgePlacementEnabled(boolean edgePlacementEnabled) {
        this.edgePlacementEnabled = edgePlacementEnabled;
    }

    public double getMargin() {
        return margin;
    }

    public void setMargin(double margin) {
        this.margin = margin;
    }

    public boolean isAvoidOverlaps() {
        return avoidOverlaps;
    }

    public void setAvoidOverlaps(boolean avoidOverlaps) {
        this.avoidOverlaps = avoidOverlaps;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public double getSearchRadius() {
        return searchRadius;
    }

    public void setSearchRadius(double searchRadius) {
        this.searchRadius = searchRadius;
    }

    public double getCellSize() {
        return cellSize;
    }

    public void setCellSize(double cellSize) {
        this.cellSize = cellSize;
    }

    /**
     * Passing a null selection makes every free-model label eligible.
     */
    public void placeLabels(LayoutGraph g) {
        placeLabels(g, null);
    }

    /**
     * When selectedLabel is non-null, only labels for which it returns true may move; other labels
     * still act as obstacles.
     */
    public void placeLabels(LayoutGraph g, DataProvider selectedLabel) {
        boolean flag = AbstractLabelingAlgorithm.z;
        graph = g;
        // The Grouping is built here and disposed at the end of this method, so it only lives for
        // one placement run.
        if (graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null) {
            grouping = new Grouping(graph);
        }
        // Must run before collectCandidates, which reads the items list and the eligibility flags
        // set here.
        createItems(selectedLabel);
        YList candidates = collectCandidates(avoidOverlaps);
        // labels with the most conflicts are handled first
        candidates.sort(new Comparator() {
            // Returns -1 when the first item has more conflicts, so the list is sorted in
            // descending order; equal counts compare as 0.
            public int compare(Object o1, Object o2) {
                LabelPlacer.LabelItem item1 = (LabelPlacer.LabelItem)o1;
                LabelPlacer.LabelItem item2 = (LabelPlacer.LabelItem)o2;
                if(item1.conflicts > item2.conflicts) {
                    return -1;
                } else {
                    return item1.conflicts < item2.conflicts ? 1 : 0;
                }
            }
        });
        YCursor cursor = candidates.cursor();

        // Each candidate is tried once, in sorted order. A label that finds no spot keeps its
        // position, and the boolean from tryPlace is not used here.
        while(cursor.ok()) {
            // Item boxes are read live from the label layouts, so every later candidate sees the
            // labels already moved as obstacles at their new places.
            tryPlace((LabelPlacer.LabelItem)cursor.current());
            cursor.next();
            if(flag) {
                return;
            }

            if(flag) {
                break;
            }
        }

        // Released and cleared so the next call starts without grouping unless the new graph has
        // group data.
        if(grouping != null) {
            grouping.dispose();
            grouping = null;
        }

    }

    private boolean isFreeNodeLabel(NodeLabelLayout ll) {
        return ll.getLabelModel() instanceof FreeNodeLabelModel;
    }

    private boolean isFreeEdgeLabel(EdgeLabelLayout ll) {
        return ll.getLabelModel() instanceof FreeEdgeLabelModel;
    }

    /**
     * The box comes from the label model at the label's current parameter. A label whose box lies
     * fully within its node's rectangle is not made eligible in createItems.
     */
    private boolean isLabelInside(Node v, NodeLabelLayout ll) {
        YRectangle box = this.getPlacementBox(ll, v);
        return this.graph.getRectangle(v).contains(box) && !(ll instanceof FreeNodeLabelModel);
    }

    /**
     * Adds, for each non-group node, one NODE item followed by one item per node label. Then, for
     * each edge, it adds one SEGMENT item per path segment followed by one item per edge label.
     * The placed flag passed to each label item marks it as eligible to move; it does not mean the
     * label has been moved.
     */
    private void createItems(DataProvider selectedLabel) {
        boolean flag = AbstractLabelingAlgorithm.z;
        this.items = new YList();
        NodeCursor cursor = this.graph.nodes();
        boolean placed;

        while(cursor.ok()) {
            Node v = cursor.node();
            if(flag) {
                break;
            }

            nodeLabels:
            {
                // A group node is skipped along with all its labels, so none of them become
                // obstacles or candidates.
                if(this.grouping == null || !this.grouping.isGroupNode(v)) {
                    this.items.add(new LabelPlacer.LabelItem(v, v, LabelPlacer.LabelItem.NODE, false));
                    NodeLabelLayout[] nodeLabelLayouts = this.graph.getNodeLabelLayout(v);

                    for(int index = 0; index < nodeLabelLayouts.length; index++) {
                        NodeLabelLayout ll = nodeLabelLayouts[index];
                        if(flag) {
                            break nodeLabels;
                        }
                        // Eligible only if selected, using a free node label model, and not lying
                        // inside its node.
                        placed = (selectedLabel == null || selectedLabel.getBool(ll)) && this.isFreeNodeLabel(ll) && !this.isLabelInside(v, ll);
                        this.items.add(new LabelPlacer.LabelItem(ll, v, LabelPlacer.LabelItem.NODE_LABEL, placed));
                    }
                }

                cursor.next();
            }

            if(flag) {
                break;
            }
        }

        EdgeCursor cursor1 = this.graph.edges();

        while(cursor1.ok()) {
            Edge edge = cursor1.edge();
            // Consecutive path points form the segments, so a path with n points yields n - 1
            // SEGMENT items.
            YPointCursor pointCursor = this.graph.getPath(edge).points();
            // The first point is read before the loop so that each iteration can pair the previous
            // point with the current one.
            YPoint previous = pointCursor.point();
            pointCursor.next();

            segments:
            {
                while(pointCursor.ok()) {
                    YPoint current = pointCursor.point();
                    // Segments use the path's own points, so a later change to the edge path is
                    // not seen by these items.
                    LineSegment segment = new LineSegment(previous, current);
                    this.items.add(new LabelPlacer.LabelItem(segment, edge, LabelPlacer.LabelItem.SEGMENT, false));
                    previous = current;
                    pointCursor.next();
                    if(flag) {
                        break segments;
                    }
                }

                EdgeLabelLayout[] edgeLabelLayouts = this.graph.getEdgeLabelLayout(edge);

                for(int index = 0; index < edgeLabelLayouts.length; index++) {
                    EdgeLabelLayout ll = edgeLabelLayouts[index];
                    if(flag) {
                        break;
                    }
                    // Edge labels have no inside test; selection and a free edge label model are
                    // enough.
                    placed = (selectedLabel == null || selectedLabel.getBool(ll)) && this.isFreeEdgeLabel(ll);
                    this.items.add(new LabelPlacer.LabelItem(ll, edge, LabelPlacer.LabelItem.EDGE_LABEL, placed));
                }

                cursor1.next();
                if(flag) {
                    return;
                }
            }
        }

    }

    /**
     * Half the diagonal of the item's box plus one cell. For a 30 by 40 box with cellSize 15, the
     * diagonal is 50 and the radius is 15 + 25 = 40.
     */
    private double getItemRadius(LabelPlacer.LabelItem item) {
        YDimension size = item.getBoundingBox();
        // Diagonal of the axis-aligned bounding box, so a rotated label gets the radius of its
        // box, not of its own rectangle.
        double r = Math.sqrt(size.getWidth() * size.getWidth() + size.getHeight() * size.getHeight());
        return this.cellSize + r * 0.5D;
    }

    /**
     * Collects every item except skip that comes within the skip item's radius of the search
     * region. This includes the owner node of a node label, so that node acts as an obstacle the
     * label is pushed away from.
     */
    private YList findNeighbors(OrientedRectangle box, LabelPlacer.LabelItem skip) {
        boolean flag = AbstractLabelingAlgorithm.z;
        YList neighbors = new YList();
        double radius = this.getItemRadius(skip);
        YCursor ci = this.items.cursor();

        while(ci.ok()) {
            LabelPlacer.LabelItem item = (LabelPlacer.LabelItem)ci.current();
            if(item != skip) {
                // Segments are tested against their exact line; all other kinds are tested by
                // their axis-aligned box.
                if(item.kind == LabelPlacer.LabelItem.SEGMENT) {
                    if(OrientedRectangle.intersects(box, (LineSegment)item.subject, radius)) {
                        neighbors.add(item);
                        if(flag && OrientedRectangle.intersects(box, item.getBoundingBox(), radius)) {
                            neighbors.add(item);
                        }
                    }
                } else if(OrientedRectangle.intersects(box, item.getBoundingBox(), radius)) {
                    neighbors.add(item);
                }
            }

            ci.next();
            if(flag) {
                break;
            }
        }

        return neighbors;
    }

    /**
     * Conflict counts start at zero because createItems has just built new items. The sweep then
     * adds one for each overlapping pair that ConflictCounter accepts.
     */
    private YList collectCandidates(boolean onlyReplace) {
        boolean flag = AbstractLabelingAlgorithm.z;
        // Reports candidate pairs of items to ConflictCounter, which increments both items'
        // conflicts for each pair it accepts.
        IntersectionAlgorithm.intersect(this.items, new LabelPlacer.ConflictCounter());
        YList candidates = new YList();
        YCursor ci = this.items.cursor();

        while (ci.ok()) {
            final LabelPlacer.LabelItem item = (LabelPlacer.LabelItem) ci.current();
            // Only label items that were marked eligible qualify. With onlyReplace set, a label
            // must also have at least one conflict.
            if (item.isLabelItem() && item.placed && (!onlyReplace || item.conflicts > 0)) {
                candidates.add(item);
            }

            ci.next();
            if (flag) {
                break;
            }
        }

        return candidates;
    }

    /**
     * For an edge label, the anchor is the point of the edge path nearest to the label's center.
     * For a node label, it is the node's center. Any other item kind uses its own box center.
     */
    private YPoint getAnchorPoint(LabelPlacer.LabelItem item) {
        YRectangle box = item.getBoundingBox();

        final YPoint anchor = new YPoint(box.getX() + box.getWidth() * 0.5D, box.getY() + box.getHeight() * 0.5D);
        if (item.kind == LabelPlacer.LabelItem.EDGE_LABEL) {
            final Edge e = (Edge) item.owner;
            YPointPath edgePath = this.graph.getPath(e);
            // info[0] and info[1] are the x and y of the nearest path point; the other entries are
            // not used here.
            double[] info = PathProjector.nearestPoint(edgePath, anchor);
            return new YPoint(info[0], info[1]);
        } else if (item.kind == LabelPlacer.LabelItem.NODE_LABEL) {
            Node v = (Node) item.owner;
            YPoint p = this.graph.getCenter(v);
            return p;
        } else {
            return anchor;
        }
    }

    /**
     * Builds the area, in layout units, within which the label's shifted center must stay. Returns
     * null for on-edge labels when edge placement is enabled, which makes tryPlace give up on that
     * label.
     */
    private OrientedRectangle createRegion(YPoint center, YPoint anchor, LabelLayout ll) {
        if (this.edgePlacementEnabled && this.isOnEdgePlacement(ll)) {
            return null;
        } else {
            OrientedRectangle exclude;
            // A label centered exactly on its anchor has no direction to lean toward, so it gets a
            // plain square instead.
            if (center.equals(anchor)) {
                // OrientedRectangle takes its lower-left corner with the default upward direction.
                // With searchRadius 60 and center (100, 100), the anchor is (40, 160) and the
                // square covers x and y from 40 to 160.
                exclude = new OrientedRectangle(center.getX() - this.searchRadius, center.getY() + this.searchRadius, 2.0D * this.searchRadius, 2.0D * this.searchRadius);
                if (!AbstractLabelingAlgorithm.z) {
                    return exclude;
                }
            }

            // The vector runs from the label center toward the anchor and becomes the region's up
            // direction, so the region extends from the center toward the anchor.
            YVector right = new YVector(anchor, center);
            double dist = right.length();
            // Extra depth behind the center when the anchor is closer than searchRadius. With
            // searchRadius 60 and distance 20, thirdDim is 40; once the distance reaches 60, it is
            // 0.
            double thirdDim = Math.max(this.searchRadius - dist, 0.0D);
            right.norm();
            YVector up = YVector.orthoNormal(right);
            // Moves the corner sideways by searchRadius so that the region's 2 * searchRadius
            // width straddles the center across the anchor direction.
            YPoint cornerStart = YVector.add(center, new YVector(-up.getX() * this.searchRadius, -up.getY() * this.searchRadius));
            if (thirdDim > 0.0D) {
                cornerStart = YVector.add(cornerStart, new YVector(-right.getX() * thirdDim, -right.getY() * thirdDim));
            }

            // Depth searchRadius + thirdDim along the anchor direction, starting thirdDim behind
            // the center. With distance 20, the region is 120 wide and 100 deep, reaching 60 past
            // the center toward the anchor.
            exclude = new OrientedRectangle(cornerStart, new YDimension(2.0D * this.searchRadius, this.searchRadius + thirdDim), right);
            // For lateral edge labels whose anchor lies inside the radius, the depth shrinks to
            // dist + thirdDim. With distance 20, the depth is 60, so the region ends at the anchor
            // instead of crossing the edge.
            if (this.edgePlacementEnabled && this.searchRadius > dist && this.isLateralPlacement(ll)) {
                exclude = new OrientedRectangle(cornerStart, new YDimension(2.0D * this.searchRadius, dist + thirdDim), right);
            }

            return exclude;
        }
    }

    /**
     * Looks only at the bits of value 8, 16 and 32 of the preferred placement. Only exactly 16 or
     * exactly 32 counts, so a placement of 48 (48 & 56 = 48) is not lateral.
     */
    private boolean isLateralPlacement(LabelLayout ll) {
        if (ll instanceof EdgeLabelLayout) {
            int placement = ((EdgeLabelLayout) ll).getPreferredPlacement();
            placement = placement & 56;
            return placement == 16 || placement == 32;
        } else {
            return false;
        }
    }

    /**
     * True only when the masked placement is exactly 8; a placement of 24 masks to 24 and is not
     * treated as on-edge.
     */
    private boolean isOnEdgePlacement(LabelLayout ll) {
        if (ll instanceof EdgeLabelLayout) {
            int placement = ((EdgeLabelLayout) ll).getPreferredPlacement();
            placement = placement & 56;
            return placement == 8;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the label was actually moved. It returns false for on-edge labels,
     * for labels already free at their own position, and when no acceptable shift exists within
     * the rings.
     */
    private boolean tryPlace(LabelPlacer.LabelItem item) {
        final LabelLayout ll = (LabelLayout) item.subject;
        final YRectangle box = item.getBoundingBox();
        final YPoint center = new YPoint(box.getX() + box.getWidth() * 0.5D, box.getY() + box.getHeight() * 0.5D);
        final YPoint anchor = this.getAnchorPoint(item);

        // Region, anchor and center are all in layout units here; they are converted to cells a
        // few lines below.
        final OrientedRectangle region = this.createRegion(center, anchor, ll);
        if (region == null) {
            return false;
        } else {
            // Only items near the region are rasterized, which keeps the obstacle grid small.
            final YList neighbors = this.findNeighbors(region, item);
            // The obstacle grid includes the label's owner node and other labels at their current
            // positions, but not the label itself, which findNeighbors skipped.
            LabelPlacer.OccupancyGrid regionGrid = gridForItems(neighbors);
            // The label's own cells at its current position; tryPlaceRegion shifts this grid over
            // the obstacle grid.
            LabelPlacer.OccupancyGrid itemGrid = gridOf(getPlacedRectangle(item), this.cellSize);
            // Same rectangle scaled into cell units with its direction kept, so tryCandidate can
            // test shifted cell centers against it directly.
            OrientedRectangle gridRegion = new OrientedRectangle(region.getAnchorX() / this.cellSize, region.getAnchorY() / this.cellSize, region.getWidth() / this.cellSize, region.getHeight() / this.cellSize, region.getUpX(), region.getUpY());
            // Cell containing the label center; the label grid is first re-centered on this cell.
            int cx = (int) Math.floor(center.x / this.cellSize);
            int cy = (int) Math.floor(center.y / this.cellSize);
            // The ring step in cells, never below 1, so the ring loop always advances.
            int tabuWidth = (int) Math.max(1.0D, Math.ceil(this.margin / this.cellSize));
            // Exclusive bound on the ring radius in cells. If searchRadius is below cellSize, this
            // is 0, no ring is tried, and only strict mode's initial fallback state is used.
            int radius = (int) Math.floor(this.searchRadius / this.cellSize);
            // On success, the label grid's shiftX and shiftY hold the total cell offset, including
            // the initial re-centering.
            boolean placed = itemGrid.tryPlaceRegion(regionGrid, cx, cy, tabuWidth, radius, gridRegion, this.strict);
            if (placed) {
                // The label moves by whole cells. A shift of (2, -1) with cellSize 15 moves the
                // center 30 units in x and -15 in y.
                this.applyPosition(ll, center.getX() + itemGrid.getShiftX() * this.cellSize, center.getY() + itemGrid.getShiftY() * this.cellSize, item.owner);
            }

            return placed;
        }
    }

    /**
     * Turns a target center back into a model parameter: it copies the label's current oriented
     * box, moves its center, and lets the label's own model build the parameter, so the model
     * decides how the position is stored.
     */
    private void applyPosition(LabelLayout ll, double x, double y, Object owner) {
        if (ll instanceof EdgeLabelLayout) {
            EdgeLabelLayout edgeLabel = (EdgeLabelLayout) ll;
            EdgeLabelModel model = edgeLabel.getLabelModel();
            Edge e = (Edge) owner;
            EdgeLayout edgeLayout = this.graph.getEdgeLayout(e);
            NodeLayout sourceLayout = this.graph.getNodeLayout(e.source());
            NodeLayout targetLayout = this.graph.getNodeLayout(e.target());
            // A copy is moved so the label's own box is not changed before the model parameter is
            // set.
            OrientedRectangle newPosition = new OrientedRectangle(ll.getOrientedBox());
            newPosition.setCenter(x, y);
            // Edge label models need the edge layout and both end node layouts to express a
            // position.
            Object modelParam = model.createModelParameter(newPosition, edgeLayout, sourceLayout, targetLayout);
            edgeLabel.setModelParameter(modelParam);
            if (!AbstractLabelingAlgorithm.z) {
                return;
            }
        }

        // Reached only for node labels, because edge labels return above.
        if (ll instanceof NodeLabelLayout) {
            NodeLabelLayout nodeLabel = (NodeLabelLayout) ll;
            OrientedRectangle newPosition = new OrientedRectangle(ll.getOrientedBox());
            newPosition.setCenter(x, y);
            nodeLabel.setModelParameter(nodeLabel.getLabelModel().createModelParameter(newPosition, this.graph.getNodeLayout(owner)));
        }

    }

    /**
     * Axis-aligned bounds of where the model currently places the label, computed from its size
     * and current parameter. Returns null for any other layout type.
     */
    private YRectangle getPlacementBox(LabelLayout ll, Object owner) {
        if (ll instanceof EdgeLabelLayout) {
            EdgeLabelLayout edgeLabel = (EdgeLabelLayout) ll;
            Edge e = (Edge) owner;
            return edgeLabel.getLabelModel().getLabelPlacement(edgeLabel.getOrientedBox().getSize(), this.graph.getEdgeLayout(e), this.graph.getNodeLayout(e.source()), this.graph.getNodeLayout(e.target()), edgeLabel.getModelParameter()).getBoundingBox();
        } else if (ll instanceof NodeLabelLayout) {
            NodeLabelLayout nodeLabel = (NodeLabelLayout) ll;
            Node v = (Node) owner;
            return nodeLabel.getLabelModel().getLabelPlacement(nodeLabel.getOrientedBox().getSize(), this.graph.getNodeLayout(v), nodeLabel.getModelParameter()).getBoundingBox();
        } else {
            return null;
        }
    }

    /**
     * Same placement as getPlacementBox but as the oriented rectangle, so rotated labels are
     * rasterized at their true shape. Returns null for node and segment items.
     */
    private OrientedRectangle getPlacedRectangle(LabelPlacer.LabelItem item) {
        if (!item.isLabelItem()) {
            return null;
        } else {
            if (item.subject instanceof EdgeLabelLayout) {
                EdgeLabelLayout edgeLabel = (EdgeLabelLayout) item.subject;
                Edge e = (Edge) item.owner;
                YDimension size = edgeLabel.getOrientedBox().getSize();
                return edgeLabel.getLabelModel().getLabelPlacement(size, this.graph.getEdgeLayout(e), this.graph.getNodeLayout(e.source()), this.graph.getNodeLayout(e.target()), edgeLabel.getModelParameter());
            } else if (item.subject instanceof NodeLabelLayout) {
                NodeLabelLayout nodeLabel = (NodeLabelLayout) item.subject;
                Node v = (Node) item.owner;
                YDimension size = nodeLabel.getOrientedBox().getSize();
                return nodeLabel.getLabelModel().getLabelPlacement(size, this.graph.getNodeLayout(v), nodeLabel.getModelParameter());
            } else {
                return null;
            }
        }
    }

    /**
     * Grid covering the box's cells plus two spare cells on each side, with the box's cells
     * filled. For x from 0 to 30 with cellSize 15, the columns run from -2 to 4 (width 6) and
     * columns 0 to 2 are filled.
     */
    private LabelPlacer.OccupancyGrid gridForBox(YRectangle box) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        double w = box.getWidth();
        double h = box.getHeight();
        double x = box.getX();
        double y = box.getY();
        int minX1 = Math.min((int) Math.floor(x / this.cellSize), minX);
        int minY1 = Math.min((int) Math.floor(y / this.cellSize), minY);
        int maxX1 = Math.max((int) Math.floor((x + w) / this.cellSize), maxX);
        int maxY1 = Math.max((int) Math.floor((y + h) / this.cellSize), maxY);
        minX1 -= 2;
        minY1 -= 2;
        maxX1 += 2;
        maxY1 += 2;
        // Width and height are the differences of cell indices, so the rightmost and bottom spare
        // column and row fall just outside the grid.
        LabelPlacer.OccupancyGrid grid = new LabelPlacer.OccupancyGrid(minX1, minY1, maxX1 - minX1, maxY1 - minY1);
        // fillRect ends are exclusive, hence the + 1 that includes the cell holding the box's far
        // edge.
        grid.fillRect((int) Math.floor(x / this.cellSize), (int) Math.floor(y / this.cellSize), 1 + (int) Math.floor((x + w) / this.cellSize), 1 + (int) Math.floor((y + h) / this.cellSize));
        return grid;
    }

    /**
     * Two passes: the first finds the cell bounds of all items' boxes and adds two spare cells;
     * the second rasterizes each item into a grid of that size.
     */
    private LabelPlacer.OccupancyGrid gridForItems(YList itemList) {
        boolean flag = AbstractLabelingAlgorithm.z;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        Rectangle2D.Double bounds = new Rectangle2D.Double();
        YCursor ci = itemList.cursor();

        while (true) {
            if (!ci.ok()) {
                // leave a margin of two cells around the covered area
                minX -= 2;
                minY -= 2;
                maxX += 2;
                maxY += 2;
                break;
            }
            // Bounds use each item's axis-aligned box, which also covers a rotated label's
            // rectangle and a segment's line.
            YRectangle box = ((LabelPlacer.LabelItem) ci.current()).getBoundingBox();
            bounds.setFrame(box.getX(), box.getY(), box.getWidth(), box.getHeight());
            minX = Math.min((int) Math.floor(bounds.x / this.cellSize), minX);
            minY = Math.min((int) Math.floor(bounds.y / this.cellSize), minY);
            maxX = Math.max((int) Math.floor((bounds.x + bounds.width) / this.cellSize), maxX);
            maxY = Math.max((int) Math.floor((bounds.y + bounds.height) / this.cellSize), maxY);
            ci.next();
            if (flag) {
                break;
            }
        }

        // Origin and size are in cells; a cell (x, y) of the layout maps to bit (y - originY) *
        // width + (x - originX).
        LabelPlacer.OccupancyGrid grid = new LabelPlacer.OccupancyGrid(minX, minY, maxX - minX, maxY - minY);
        ci = itemList.cursor();

        while (ci.ok()) {
            LabelPlacer.LabelItem item = (LabelPlacer.LabelItem) ci.current();
            mark:
            {
                // Segments mark only the cells the line crosses; nodes fill their whole box;
                // labels fill their oriented rectangle.
                if (item.kind == LabelPlacer.LabelItem.SEGMENT) {
                    markSegment(grid, (LineSegment) item.subject, this.cellSize);
                    if (!flag) {
                        break mark;
                    }
                }

                // Node items are filled as axis-aligned boxes because getPlacedRectangle returns
                // null for non-label items.
                if (item.kind == LabelPlacer.LabelItem.NODE) {
                    markBox(grid, item.getBoundingBox(), this.cellSize);
                    if (flag) {
                        markRectangle(grid, this.getPlacedRectangle(item), this.cellSize);
                    }
                } else {
                    // Labels go through an intermediate grid and mergeFrom, which grows this grid
                    // if a rectangle sticks out.
                    markRectangle(grid, this.getPlacedRectangle(item), this.cellSize);
                }
            }

            ci.next();
            if (flag) {
                break;
            }
        }

        return grid;
    }

    /**
     * Rasterizes the oriented rectangle into its own grid and ORs it into this grid, growing it if
     * needed.
     */
    static void markRectangle(LabelPlacer.OccupancyGrid grid, OrientedRectangle box, double cellSize) {
        grid.mergeFrom(gridOf(box, cellSize));
    }

    /**
     * Builds a grid around the rectangle's bounds with two spare cells per side. It marks the four
     * edges with markLine, then fills the interior with computeSpans, which relies on that spare
     * space.
     */
    static LabelPlacer.OccupancyGrid gridOf(OrientedRectangle box, double cellSize) {
        boolean flag = AbstractLabelingAlgorithm.z;
        YRectangle bounds = box.getBoundingBox();
        int minX = (int) (Math.floor(bounds.x / cellSize) - 2.0D);
        int minY = (int) (Math.floor(bounds.y / cellSize) - 2.0D);
        int maxX = (int) (Math.floor((bounds.x + bounds.width) / cellSize) + 2.0D);
        int maxY = (int) (Math.floor((bounds.y + bounds.height) / cellSize) + 2.0D);
        LabelPlacer.OccupancyGrid grid = new LabelPlacer.OccupancyGrid(minX, minY, maxX - minX, maxY - minY);
        // Corner points in order around the rectangle, so the four lines below trace its closed
        // outline.
        YPoint[] points = OrientedRectangle.calcPoints(box);
        markLine(grid, points[0], points[1], cellSize);
        markLine(grid, points[1], points[2], cellSize);
        markLine(grid, points[2], points[3], cellSize);
        markLine(grid, points[3], points[0], cellSize);
        // The outline must be complete before this call, since spans are derived from the marked
        // cells.
        grid.computeSpans();
        if (Graph.z != 0) {
            AbstractLabelingAlgorithm.z = !flag;
        }

        return grid;
    }

    /**
     * Fills every cell the axis-aligned box touches. For x = 10 and width 20 with cellSize 15,
     * columns floor(10 / 15) = 0 through floor(30 / 15) = 2 are filled.
     */
    static void markBox(LabelPlacer.OccupancyGrid grid, YRectangle box, double cellSize) {
        Rectangle2D.Double region = new Rectangle2D.Double();
        region.setFrame(box.getX(), box.getY(), box.getWidth(), box.getHeight());
        // A box ending exactly on a cell border also fills the cell beyond it, because floor of
        // the far edge lands in that cell.
        grid.fillRect((int) Math.floor(region.x / cellSize), (int) Math.floor(region.y / cellSize), 1 + (int) Math.floor((region.x + region.width) / cellSize), 1 + (int) Math.floor((region.y + region.height) / cellSize));
    }

    /**
     * Rasterizes the segment from its first to its second end point; the order does not matter,
     * since markLine walks in increasing cell order.
     */
    static void markSegment(LabelPlacer.OccupancyGrid grid, LineSegment segment, double cellSize) {
        YPoint startPoint = segment.getFirstEndPoint();
        YPoint endPoint = segment.getSecondEndPoint();
        markLine(grid, startPoint, endPoint, cellSize);
    }

    /**
     * Marks every grid cell that the line from startPoint to endPoint passes through.
     */
    static void markLine(LabelPlacer.OccupancyGrid grid, YPoint startPoint, YPoint endPoint, double cellSize) {
        boolean flag = AbstractLabelingAlgorithm.z;
        double ax = startPoint.x;
        double ay = startPoint.y;
        double bx = endPoint.x;
        double by = endPoint.y;
        // The signed deltas choose the case below: near-vertical, near-horizontal, x-major or
        // y-major.
        double deltaX = bx - ax;
        double deltaY = by - ay;
        // tolerances below which the line counts as vertical or horizontal
        double EPS_X = 1.0E-1D;

        epsilonX:
        {
            // Starts at 0.1 and divides by 10 once per decimal digit of 1 + rint(cellSize), then
            // caps the result at 1e-5. For cellSize 15, 16 has two digits, giving 0.001, and the
            // cap makes it 1e-5.
            if(cellSize > 1.0D) {
                for(int digits = 1 + (int)Math.rint(cellSize); digits > 0; digits /= 10) {
                    EPS_X /= 10.0D;
                    if(flag) {
                        break epsilonX;
                    }
                }
            }

            EPS_X = Math.min(EPS_X, 1.0E-5D);
        }

        double EPS_Y = 1.0E-1D;
        int ai;

        epsilonY:
        {
            if(cellSize > 1.0D) {
                ai = 1 + (int)Math.rint(cellSize);
                while(ai > 0) {
                    EPS_Y /= 10.0D;
                    ai /= 10;
                    if(flag) {
                        break epsilonY;
                    }
                }
            }

            EPS_Y = Math.min(EPS_Y, 1.0E-5D);
            // Cell column of the start point; aj, bi and bj below are the remaining start and end
            // cells.
            ai = (int)Math.floor(ax / cellSize);
        }

        int aj = (int)Math.floor(ay / cellSize);
        int bi = (int)Math.floor(bx / cellSize);
        int bj = (int)Math.floor(by / cellSize);
        // Cell-count differences; zero in either direction means the line stays in one column or
        // one row.
        int dai = bi - ai;
        int daj = bj - aj;
        // Same column or almost no x extent: fills the whole column between the two rows, with the
        // upper bound exclusive and hence the + 1.
        if(dai == 0 || Math.abs(deltaX) < EPS_X) {
            grid.fillRect(ai, Math.min(aj, bj), ai + 1, Math.max(aj, bj) + 1);
            if(!flag) {
                return;
            }
        }

        // Same row or almost no y extent: fills the row between the two columns.
        if(daj == 0 || Math.abs(deltaY) < EPS_Y) {
            grid.fillRect(Math.min(ai, bi), aj, Math.max(ai, bi) + 1, aj + 1);
            if(!flag) {
                return;
            }
        }

        // Mostly horizontal: walks one column at a time and marks the row where the line enters
        // the column and the row where it leaves it.
        if(Math.abs(deltaX) > Math.abs(deltaY)) {
            // When the start lies to the right, the walk begins at the end point so that columns
            // are always visited in increasing order.
            if(ai > bi) {
                double r = deltaY / deltaX;
                double currY = by;
                // y at the right border of the first column. For b = (5, 2), cellSize 10 and slope
                // 0.5, this gives (10 - 5) * 0.5 + 2 = 4.5.
                double ynext = ((bi + 1) * cellSize - bx) * r + by;
                double stepY = cellSize * r;
                int lastRow;
                int targetRow;

                walk:
                {
                    // Each pass marks the row at the column's left border and, if the line changes
                    // row inside the column, the row at its right border.
                    for(int col = bi; col < ai; ++col) {
                        int row = (int)Math.floor(currY / cellSize);
                        int nextRow = (int)Math.floor(ynext / cellSize);
                        grid.setCell(col, row, true);
                        if(flag) {
                            lastRow = row;
                            targetRow = nextRow;
                            break walk;
                        }

                        if(row != nextRow && col < ai) {
                            grid.setCell(col, nextRow, true);
                        }

                        currY = ynext;
                        ynext += stepY;
                    }

                    // The last column is not walked; its row comes from the y reached at its left
                    // border.
                    lastRow = (int)Math.floor(currY / cellSize);
                    grid.setCell(ai, lastRow, true);
                    targetRow = aj;
                }

                // If accumulated rounding leaves the walk in a different row than the true end
                // cell, that end cell is marked explicitly.
                if(lastRow == targetRow) {
                    return;
                }
                grid.setCell(ai, aj, true);
                if(!flag) {
                    return;
                }
            }

            // Left-to-right walk. For a = (2, 3), b = (35, 14) and cellSize 10, columns 0 and 1
            // mark row 0. Column 2 marks rows 0 and 1 as y passes 9 then 12.3, and the end cell
            // (3, 1) matches the row reached.
            double r = deltaY / deltaX;
            double currY = ay;
            double ynext = ((ai + 1) * cellSize - ax) * r + ay;
            double stepY = cellSize * r;
            int lastRow;
            int targetRow;

            walk:
            {
                for(int col = ai; col < bi; ++col) {
                    int row = (int)Math.floor(currY / cellSize);
                    int nextRow = (int)Math.floor(ynext / cellSize);
                    grid.setCell(col, row, true);
                    if(flag) {
                        lastRow = row;
                        targetRow = nextRow;
                        break walk;
                    }

                    if(row != nextRow) {
                        grid.setCell(col, nextRow, true);
                    }

                    currY = ynext;
                    ynext += stepY;
                }

                lastRow = (int)Math.floor(currY / cellSize);
                grid.setCell(bi, lastRow, true);
                targetRow = bj;
            }

            if(lastRow == targetRow) {
                return;
            }
            grid.setCell(bi, bj, true);
            if(!flag) {
                return;
            }
        }

        // Mostly vertical and running upward: the walk begins at the end point so that rows are
        // visited in increasing order, marking the column at each row's top and bottom border.
        if(aj > bj) {
            double r = deltaX / deltaY;
            double currX = bx;
            double xnext = ((bj + 1) * cellSize - by) * r + bx;
            double stepX = cellSize * r;
            int lastCol;
            int targetCol;

            walk:
            {
                for(int row = bj; row < aj; ++row) {
                    int col = (int)Math.floor(currX / cellSize);
                    int nextCol = (int)Math.floor(xnext / cellSize);
                    grid.setCell(col, row, true);
                    if(flag) {
                        lastCol = col;
                        targetCol = nextCol;
                        break walk;
                    }

                    if(col != nextCol) {
                        grid.setCell(nextCol, row, true);
                    }

                    currX = xnext;
                    xnext += stepX;
                }

                lastCol = (int)Math.floor(currX / cellSize);
                grid.setCell(lastCol, aj, true);
                targetCol = ai;
            }

            if(lastCol == targetCol) {
                return;
            }
            grid.setCell(ai, aj, true);
            if(!flag) {
                return;
            }
        }

        // Mostly vertical and running downward: walks rows from the start point's row to the end
        // point's row, with x stepping by cellSize times dx / dy per row.
        double r = deltaX / deltaY;
        double currX = ax;
        double xnext = ((aj + 1) * cellSize - ay) * r + ax;
        double stepX = cellSize * r;
        int lastCol;
        int targetCol;

        walk:
        {
            for(int row = aj; row < bj; ++row) {
                int col = (int)Math.floor(currX / cellSize);
                int nextCol = (int)Math.floor(xnext / cellSize);
                grid.setCell(col, row, true);
                if(flag) {
                    lastCol = col;
                    targetCol = nextCol;
                    break walk;
                }

                if(col != nextCol) {
                    grid.setCell(nextCol, row, true);
                }

                currX = xnext;
                xnext += stepX;
            }

            lastCol = (int)Math.floor(currX / cellSize);
            grid.setCell(lastCol, bj, true);
            targetCol = bi;
        }

        // If the walked column differs from the true end cell's column, the end cell is marked as
        // well.
        if(lastCol != targetCol) {
            grid.setCell(bi, bj, true);
        }

    }

    /**
     * Static helper with no state; only nearestPoint is provided.
     */
    static class PathProjector {
        private PathProjector() {
        }

        /**
         * Returns the point of the path nearest to the given point as
         * {x, y, distance, segment index, ratio on the segment, ratio on the whole path},
         * or null if the path has no segments.
         */
        static double[] nearestPoint(YPointPath path, YPoint point) {
            boolean flag = AbstractLabelingAlgorithm.z;
            double[] rc = new double[6];
            double edgeLength = 0.0D;
            YPoint currentPoint;
            YLineSegmentCursor currentLineSegment = path.lineSegments();
            if (!currentLineSegment.ok()) {
                return null;
            }

            // The best point so far starts as the path's first vertex, at ratio 0 on segment 0.
            currentPoint = currentLineSegment.lineSegment().getFirstEndPoint();
            double distance = YPoint.distance(point.getX(), point.getY(), currentPoint.getX(), currentPoint.getY());
            rc[0] = currentPoint.getX();
            rc[1] = currentPoint.getY();
            rc[2] = distance;
            rc[3] = 0.0D;
            rc[4] = 0.0D;
            rc[5] = 0.0D;
            int segmentIndex = 0;
            double currentLength = 0.0D;
            int sign;

            while (true) {
                if (currentLineSegment.ok()) {
                    LineSegment segment = currentLineSegment.lineSegment();
                    YPoint vertex1 = segment.getFirstEndPoint();
                    YPoint vertex2 = segment.getSecondEndPoint();
                    // Vector from the segment's first to its second point; its length is added to
                    // the running total before normalizing.
                    YVector dir = new YVector(vertex2, vertex1);
                    double l = dir.length();
                    edgeLength += l;
                    dir.norm();
                    // Foot of the perpendicular from the point onto the segment's infinite line.
                    YPoint intersection = AffineLine.getCrossing(new AffineLine(vertex1, dir), new AffineLine(point, YVector.orthoNormal(dir)));
                    YVector dir2 = new YVector(intersection, vertex1);
                    // Equals the segment length, because the segment vector is projected onto its
                    // own unit direction.
                    double projectionLength = YVector.scalarProduct(new YVector(vertex2, vertex1), dir);
                    // Signed distance of the foot along the segment from its first point; a
                    // negative value means the foot lies before the segment.
                    double projectionIntersection = YVector.scalarProduct(dir2, dir);
                    sign = projectionIntersection < 0.0D ? -1 : (projectionIntersection == 0.0D ? 0 : 1);
                    if (flag) {
                        break;
                    }

                    double testDistance;
                    YPoint testPoint;
                    double ratio;
                    region:
                    {
                        // A foot before the first vertex or on it is clamped to that vertex with
                        // ratio 0.
                        if (sign <= 0) {
                            testDistance = YPoint.distance(point, vertex1);
                            testPoint = vertex1;
                            ratio = 0.0D;
                            if (!flag) {
                                break region;
                            }
                        }

                        // A foot at or past the second vertex is clamped to it with ratio 1.
                        if (projectionIntersection >= projectionLength) {
                            testDistance = YPoint.distance(point, vertex2);
                            testPoint = vertex2;
                            ratio = 1.0D;
                            if (flag) {
                                testDistance = YPoint.distance(point, intersection);
                                testPoint = intersection;
                                ratio = projectionIntersection / projectionLength;
                            }
                        } else {
                            // A foot inside the segment is used directly. For path
                            // (0,0)-(10,0)-(10,10) and point (12,4), the second segment gives foot
                            // (10,4), distance 2 and ratio 0.4.
                            testDistance = YPoint.distance(point, intersection);
                            testPoint = intersection;
                            ratio = projectionIntersection / projectionLength;
                        }
                    }

                    // Strictly smaller wins, so on ties the earliest segment is kept.
                    if (testDistance < distance) {
                        distance = testDistance;
                        rc[0] = testPoint.getX();
                        rc[1] = testPoint.getY();
                        rc[2] = distance;
                        rc[3] = segmentIndex;
                        rc[4] = ratio;
                        // Path length up to the nearest point; in the example, 10 * 0.4 + 10 = 14,
                        // later divided by the total of 20 to give 0.7.
                        rc[5] = l * ratio + currentLength;
                    }

                    ++segmentIndex;
                    currentLength = edgeLength;
                    currentLineSegment.next();
                    if (!flag) {
                        continue;
                    }
                }

                // The variable is reused here to hold the sign of the total path length.
                sign = edgeLength > 0.0D ? 1 : (edgeLength == 0.0D ? 0 : -1);
                break;
            }

            // Converts the distance along the path into a fraction of the whole path; a path of
            // zero total length reports 0 instead.
            if (sign > 0) {
                rc[5] /= edgeLength;
                if (!flag) {
                    return rc;
                }
            }

            rc[5] = 0.0D;
            return rc;
        }
    }

    /**
     * Set of cells over the rectangle [originX, originX + width) by [originY, originY + height),
     * stored row-major from the origin. Moving the origin moves all marked cells with it, and
     * shiftX and shiftY record the total of such moves that have been applied.
     */
    final static class OccupancyGrid {
        /**
         * One bit per cell, at index (y - originY) * width + (x - originX).
         */
        private GridBitSet bits;
        /**
         * Total cell offset applied through shift and through successful tries; tryPlace turns it
         * into layout units.
         */
        int shiftX;
        int shiftY;
        /**
         * Absolute cell coordinates of the grid's first column and row; may be negative.
         */
        int originX;
        int originY;
        int width;
        int height;
        /**
         * Lowest overlap count seen during one tryPlaceRegion call in strict mode, with its offset
         * in bestDx and bestDy.
         */
        private int bestCost;
        private int bestDx;
        private int bestDy;

        /**
         * The grid starts unshifted and empty; width times height bits are allocated.
         */
        OccupancyGrid(int originX, int originY, int width, int height) {
            this.width = width;
            this.height = height;
            this.originX = originX;
            this.shiftX = 0;
            this.originY = originY;
            this.shiftY = 0;
            this.bits = new GridBitSet(width * height);
        }

        int getShiftX() {
            return this.shiftX;
        }

        int getShiftY() {
            return this.shiftY;
        }

        /**
         * Fills columns minX to maxX - 1 in rows minY to maxY - 1, in absolute cell coordinates.
         * maxX must still lie inside the grid, because setRowRange checks it.
         */
        void fillRect(int minX, int minY, int maxX, int maxY) {
            boolean flag = AbstractLabelingAlgorithm.z;

            for (int y = minY; y < maxY; ++y) {
                this.setRowRange(minX, maxX, y, true);
                if (flag) {
                    return;
                }
            }

        }

        /**
         * Fills the outline marked in this grid: in each row the cells between
         * marked columns whose vertical extent covers that row are set.
         */
        void computeSpans() {
            // Pass one records each row's first and last marked column and each column's first and
            // last marked row. Pass two fills, in every row, runs of columns whose marked rows
            // reach above and below that row. For the ring of a 3 by 3 block, column 1 is marked
            // in rows 0 and 2, so cell (1, 1) is filled.
            boolean flag = AbstractLabelingAlgorithm.z;
            int w_off = 0;
            int[] rowStartB = new int[this.height];
            int[] rowEndB = new int[this.height];
            int[] columnStartB = new int[this.width];
            int[] columnEndB = new int[this.width];

            int j;
            // Start at width and end at -1, so a row with no marked cell yields an empty column
            // loop.
            for (j = 0; j < rowStartB.length; ++j) {
                rowStartB[j] = this.width;
                rowEndB[j] = -1;
                if (flag) {
                    break;
                }
            }

            for (j = 0; j < columnStartB.length; ++j) {
                columnStartB[j] = this.height;
                columnEndB[j] = -1;
                if (flag) {
                    break;
                }
            }

            // Visits marked cells in index order; the index is split into column and row by the
            // grid width.
            for (j = this.bits.nextSetBit(0); j >= 0; j = this.bits.nextSetBit(j + 1)) {
                int x = j % this.width;
                int y = j / this.width;
                rowStartB[y] = Math.min(rowStartB[y], x);
                columnStartB[x] = Math.min(columnStartB[x], y);
                rowEndB[y] = Math.max(rowEndB[y], x);
                columnEndB[x] = Math.max(columnEndB[x], y);
                if (flag) {
                    break;
                }
            }

            // w_off is the bit index of row j's first cell.
            for (j = 0; j < this.height; ++j) {
                for (int i1 = rowStartB[j]; i1 < rowEndB[j]; ++i1) {
                    if (columnStartB[i1] <= j && columnEndB[i1] >= j) {
                        int endIndex = i1 + 1;
                        // A run grows while the next column also covers row j. It stops at the
                        // first column that does not, which the spare empty columns to the right
                        // guarantee exists before the array ends.
                        while (columnStartB[endIndex] <= j && columnEndB[endIndex] >= j) {
                            ++endIndex;
                        }

                        this.bits.set(w_off + i1, w_off + endIndex);
                    }
                }

                w_off += this.width;
                if (flag) {
                    return;
                }
            }

        }

        /**
         * Centers this grid on cell (cx, cy), then searches for a shift with no collision against
         * total. On success it merges itself into total, so total collects each grid placed this
         * way.
         */
        void moveToFreeSpot(LabelPlacer.OccupancyGrid total, int cx, int cy, double alpha, boolean strict) {
            boolean flag = AbstractLabelingAlgorithm.z;
            // Re-centering uses integer halving, so for an even width the center is the cell right
            // of the middle.
            this.shift(cx - (this.originX + this.width / 2), cy - (this.originY + this.height / 2));
            // Strict mode tries rings 0, 1, 2 and so on without limit, using the collision test,
            // until one fits.
            if (strict) {
                for (int r = 0; ; ++r) {
                    if (this.tryPlaceAtDistance(total, 0, 0, r)) {
                        total.mergeFrom(this);
                        return;
                    }

                    if (flag) {
                        return;
                    }
                }
            }

            // Number of columns and rows on each side of the center that the non-strict search has
            // covered so far.
            int cols = 0;
            int rows = 0;
            if (this.tryShiftTo(total, 0, 0)) {
                total.mergeFrom(this);
                return;
            }

            // grows the search area by a column or a row, whichever keeps its aspect ratio closer to alpha
            while (true) {
                // Each ratio is how far the search area's aspect would be from alpha after adding
                // a column or a row, folded to be at least 1. With cols = rows = 0, both come out
                // infinite, so a row is added first; with alpha 1 and one row, adding a column
                // gives exactly 1 and wins.
                double ratioX = (double) (cols + 1) / rows / alpha;
                double ratioY = (double) cols / (rows + 1) / alpha;
                if (ratioX < 1.0D) {
                    ratioX = 1.0D / ratioX;
                }

                if (ratioY < 1.0D) {
                    ratioY = 1.0D / ratioY;
                }

                // A new column pair is tried at the center row first, then outward over every row
                // already covered.
                if (ratioX < ratioY) {
                    ++cols;
                    if (this.tryShiftTo(total, -cols, 0) || this.tryShiftTo(total, cols, 0)) {
                        total.mergeFrom(this);
                        return;
                    }

                    for (int k = 1; k <= rows; ++k) {
                        if (this.tryShiftTo(total, -cols, -k) || this.tryShiftTo(total, -cols, k) || this.tryShiftTo(total, cols, -k) || this.tryShiftTo(total, cols, k)) {
                            total.mergeFrom(this);
                            return;
                        }
                    }
                } else {
                    ++rows;
                    if (this.tryShiftTo(total, 0, -rows) || this.tryShiftTo(total, 0, rows)) {
                        total.mergeFrom(this);
                        return;
                    }

                    for (int k = 1; k <= cols; ++k) {
                        if (this.tryShiftTo(total, k, -rows) || this.tryShiftTo(total, k, rows) || this.tryShiftTo(total, -k, -rows) || this.tryShiftTo(total, -k, rows)) {
                            total.mergeFrom(this);
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Centers this grid on cell (cx, cy) and tries rings 0, step, 2 * step and so on, below
         * limit, keeping only candidates whose center lies in region. The label is considered
         * moved only if the resulting shift, including the re-centering, is nonzero.
         */
        boolean tryPlaceRegion(LabelPlacer.OccupancyGrid total, int cx, int cy, int step, int limit, OrientedRectangle region, boolean strict) {
            boolean flag = AbstractLabelingAlgorithm.z;
            this.bestCost = Integer.MAX_VALUE;
            this.bestDx = 0;
            this.bestDy = 0;
            // The re-centering counts toward shiftX and shiftY, so the final shift is measured
            // from where gridOf put the label.
            this.shift(cx - (this.originX + this.width / 2), cy - (this.originY + this.height / 2));
            int r = 0;
            boolean found;

            while (true) {
                // Running out of rings counts as found in strict mode, so the best-scored offset
                // below is used; in non-strict mode it means failure.
                if (r >= limit) {
                    found = strict;
                    break;
                }

                // Rings are always tried around offset 0 from the re-centered position, not around
                // earlier candidates.
                found = this.tryPlaceAtDistance(total, 0, 0, r, region, strict);
                if (flag) {
                    break;
                }

                if (found) {
                    // A free spot at the starting position means the label needs no move, so this
                    // reports false.
                    return this.shiftX != 0 || this.shiftY != 0;
                }

                r += step;
            }

            // in strict mode falls back to the shift with the fewest overlapping cells
            if (found && (this.bestDx != 0 || this.bestDy != 0)) {
                // tryCandidate restored the origin after scoring this offset, so both origin and
                // shift are advanced here.
                this.originX += this.bestDx;
                this.originY += this.bestDy;
                this.shiftX += this.bestDx;
                this.shiftY += this.bestDy;
                return true;
            }

            return false;
        }

        /**
         * Non-strict, with no region limit.
         */
        boolean tryPlaceAtDistance(LabelPlacer.OccupancyGrid total, int dx, int dy, int r) {
            return this.tryPlaceAtDistance(total, dx, dy, r, false);
        }

        /**
         * No region limit; strict selects overlap scoring over the plain collision test.
         */
        boolean tryPlaceAtDistance(LabelPlacer.OccupancyGrid total, int dx, int dy, int r, boolean strict) {
            return this.tryPlaceAtDistance(total, dx, dy, r, null, strict);
        }

        /**
         * Tries the offsets on a circle of radius r around (dx, dy), walking one octant
         * and mirroring it to the others.
         */
        boolean tryPlaceAtDistance(LabelPlacer.OccupancyGrid total, int dx, int dy, int r, OrientedRectangle region, boolean strict) {
            boolean flag = AbstractLabelingAlgorithm.z;
            // Ring 0 is just the center offset itself.
            if (r == 0) {
                return this.tryCandidate(total, dx, dy, region, strict);
            }

            // Midpoint circle walk over one octant from (r, 0) toward the diagonal. Each step
            // tries all eight mirror offsets, and the first acceptable one ends the search.
            int x = r;
            int y = 0;
            int rSquared = r * r;
            int error = rSquared;

            while (x >= y) {
                // For r = 1, only the four axis neighbors are tried, each twice. For r = 2, the
                // axis offsets at 2 and then the four diagonals (±1, ±1) are tried.
                boolean found = this.tryCandidate(total, dx + x, dy + y, region, strict);
                if (flag) {
                    return found;
                }

                if (found) {
                    return true;
                }

                if (this.tryCandidate(total, dx + x, dy - y, region, strict)) {
                    return true;
                }

                if (this.tryCandidate(total, dx - x, dy + y, region, strict)) {
                    return true;
                }

                if (this.tryCandidate(total, dx - x, dy - y, region, strict)) {
                    return true;
                }

                if (this.tryCandidate(total, dx + y, dy + x, region, strict)) {
                    return true;
                }

                if (this.tryCandidate(total, dx + y, dy - x, region, strict)) {
                    return true;
                }

                if (this.tryCandidate(total, dx - y, dy + x, region, strict)) {
                    return true;
                }

                if (this.tryCandidate(total, dx - y, dy - x, region, strict)) {
                    return true;
                }

                // While the error stays below r squared, the walk moves only in y; otherwise it
                // also moves one step inward in x.
                if (error < rSquared) {
                    error += 1 + 2 * y;
                    ++y;
                    if (!flag) {
                        continue;
                    }
                }

                // Diagonal step; for r = 1, the error goes from 1 to 1 with x = 0 and y = 1, which
                // ends the loop.
                error += 2 - 2 * x + 2 * y;
                --x;
                ++y;
                if (flag) {
                    break;
                }
            }

            return false;
        }

        private final boolean tryCandidate(LabelPlacer.OccupancyGrid total, int dx, int dy, boolean strict) {
            return this.tryCandidate(total, dx, dy, null, strict);
        }

        /**
         * Tests one offset from the current origin: returns false if the shifted center lies
         * outside region, with a tolerance of 1 cell. Otherwise it either checks for any collision
         * or, in strict mode, counts overlapping cells.
         */
        private final boolean tryCandidate(LabelPlacer.OccupancyGrid total, int dx, int dy, OrientedRectangle region, boolean strict) {
            // Center of the grid after the offset, in cells; it is compared against the region,
            // which tryPlace has already scaled to cells.
            YPoint center = new YPoint(dx + this.originX + this.width * 0.5D, dy + this.originY + this.height * 0.5D);
            if (region != null && !OrientedRectangle.contains(region, center, 1.0D)) {
                return false;
            }

            // Without strict mode, any shared cell rejects the offset.
            if (!strict) {
                return this.tryShiftTo(total, dx, dy);
            }

            // The origin is moved so that overlapCount compares the cells at the candidate
            // position.
            this.originX += dx;
            this.originY += dy;
            int cost = this.overlapCount(total);
            // A strictly lower count replaces the best, so among equal scores the first offset
            // tried is kept.
            if (cost < this.bestCost) {
                this.bestCost = cost;
                this.bestDx = dx;
                this.bestDy = dy;
            }

            if (cost == 0) {
                this.shiftX += dx;
                this.shiftY += dy;
                return true;
            }

            // On failure the origin is restored, leaving the grid where the search started.
            this.originX -= dx;
            this.originY -= dy;
            return false;
        }

        /**
         * Commits the offset to both origin and shift only when no cell collides; otherwise the
         * origin is restored.
         */
        private final boolean tryShiftTo(LabelPlacer.OccupancyGrid total, int dx, int dy) {
            this.originX += dx;
            this.originY += dy;
            if (!this.intersects(total)) {
                this.shiftX += dx;
                this.shiftY += dy;
                return true;
            }

            this.originX -= dx;
            this.originY -= dy;
            return false;
        }

        /**
         * Counts cells set in both grids over the intersection of their extents; grids that do not
         * overlap give empty loops and a count of 0.
         */
        private int overlapCount(LabelPlacer.OccupancyGrid other) {
            boolean flag = AbstractLabelingAlgorithm.z;
            int minX = Math.max(this.originX, other.originX);
            int maxX = Math.min(this.originX + this.width, other.originX + other.width);
            int minY = Math.max(this.originY, other.originY);
            int maxY = Math.min(this.originY + this.height, other.originY + other.height);
            int count = 0;

            // Scans column by column; isCellSet handles the conversion to each grid's own bit
            // index.
            for (int x = minX; x < maxX; ++x) {
                if (flag) {
                    return minY;
                }

                for (int y = minY; y < maxY; ++y) {
                    if (this.isCellSet(x, y) && other.isCellSet(x, y)) {
                        ++count;
                    }
                }
            }

            return count;
        }

        /**
         * Cells outside the grid report false, so anything beyond the extent counts as free.
         */
        public boolean isCellSet(int x, int y) {
            if (x >= this.originX && x < this.originX + this.width && y >= this.originY && y < this.originY + this.height) {
                int index = (y - this.originY) * this.width + x - this.originX;
                return this.bits.get(index);
            } else {
                return false;
            }
        }

        /**
         * Unlike isCellSet, an out-of-range cell throws IndexOutOfBoundsException instead of being
         * ignored.
         */
        public void setCell(int x, int y, boolean mark) {
            if (x >= this.originX && x < this.originX + this.width && y >= this.originY && y < this.originY + this.height) {
                int index = (y - this.originY) * this.width + x - this.originX;
                if (mark) {
                    this.bits.set(index);
                    if (!AbstractLabelingAlgorithm.z) {
                        return;
                    }
                }

                this.bits.clear(index);
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        /**
         * Sets or clears cells x1 to x2 - 1 of row y. Throws IndexOutOfBoundsException unless x1,
         * x2 and y all lie inside the grid, so an exclusive end on the grid's right border is
         * rejected.
         */
        public void setRowRange(int x1, int x2, int y, boolean value) {
            if (x1 >= this.originX && x2 < this.originX + this.width && y >= this.originY && y < this.originY + this.height) {
                int index1 = (y - this.originY) * this.width + x1 - this.originX;
                int index2 = (y - this.originY) * this.width + x2 - this.originX;
                if (value) {
                    this.bits.set(index1, index2);
                    if (!AbstractLabelingAlgorithm.z) {
                        return;
                    }
                }

                this.bits.clear(index1, index2);
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        /**
         * Moves the grid's contents with the origin and records the move in the shift.
         */
        public void shift(int x, int y) {
            this.originX += x;
            this.originY += y;
            this.shiftX += x;
            this.shiftY += y;
        }

        /**
         * ORs every set cell of x into this grid at the same absolute position. Cells are never
         * cleared, and x itself is not changed.
         */
        public void mergeFrom(LabelPlacer.OccupancyGrid x) {
            boolean flag = AbstractLabelingAlgorithm.z;
            boolean width_fits = x.originX >= this.originX && x.originX < this.originX + this.width;
            boolean height_fits = x.originY >= this.originY && x.originY < this.originY + this.height;
            boolean no_resize_needed = width_fits && height_fits && x.originX + x.width <= this.originX + this.width && x.originY + x.height <= this.originY + this.height;
            // Grows this grid to the union of both extents whenever x is not fully inside it.
            if (!no_resize_needed) {
                this.resize(Math.min(x.originX, this.originX), Math.min(x.originY, this.originY), Math.max(x.originX + x.width, this.originX + this.width), Math.max(x.originY + x.height, this.originY + this.height));
            }

            // Each index of x is turned into absolute cell coordinates, then into this grid's
            // index.
            for (int index = x.bits.nextSetBit(0); index >= 0; index = x.bits.nextSetBit(index + 1)) {
                int xi = index % x.width;
                int yi = index / x.width;
                xi += x.originX;
                yi += x.originY;
                int offset = xi - this.originX + (yi - this.originY) * this.width;
                this.bits.set(offset);
                if (flag) {
                    break;
                }
            }

        }

        /**
         * Reallocates with new bounds and copies each set cell to the same absolute cell. The new
         * bounds must contain every set cell, which holds for the union passed in by mergeFrom.
         */
        void resize(int minX, int minY, int maxX, int maxY) {
            boolean flag = AbstractLabelingAlgorithm.z;
            int newWidth = maxX - minX;
            int newHeight = maxY - minY;
            GridBitSet newBits = new GridBitSet(newWidth * newHeight);
            int index = this.bits.nextSetBit(0);

            while (index >= 0) {
                int x = index % this.width + this.originX;
                int y = index / this.width + this.originY;
                // New index of the same absolute cell in the wider or taller grid.
                int newIndex = x - minX + (y - minY) * newWidth;
                newBits.set(newIndex);
                index = this.bits.nextSetBit(index + 1);
                if (flag) {
                    return;
                }

                if (flag) {
                    break;
                }
            }

            this.bits = newBits;
            this.originX = minX;
            this.originY = minY;
            this.width = newWidth;
            this.height = maxY - minY;
        }

        public boolean intersects(LabelPlacer.OccupancyGrid other) {
            boolean flag = AbstractLabelingAlgorithm.z;
            // Quick reject when the two extents do not overlap.
            if (other.originX < this.originX + this.width && other.originY < this.originY + this.height && other.originX + other.width > this.originX && other.originY + other.height > this.originY) {
                int minX = Math.max(this.originX, other.originX);
                int maxX = Math.min(this.originX + this.width, other.originX + other.width);
                int minY = Math.max(this.originY, other.originY);
                int maxY = Math.max(this.originY + this.height, other.originY + other.height);
                if (minX < maxX && minY < maxY) {
                    // First set cell of each grid within the overlap window; both sequences are
                    // then walked in row-major order of absolute coordinates.
                    int index = this.nextSetIndex(minX, minY, minX, minY, maxX, maxY);
                    int otherIndex = other.nextSetIndex(minX, minY, minX, minY, maxX, maxY);

                    // advances whichever grid is behind until both stand on the same set cell
                    while (index >= 0) {
                        if (flag) {
                            return (otherIndex & 1) != 0;
                        }

                        if (otherIndex < 0) {
                            break;
                        }

                        // Converts both indexes to absolute cells so that the two grids' positions
                        // can be compared.
                        int x = index % this.width + this.originX;
                        int otherX = otherIndex % other.width + other.originX;
                        int y = index / this.width + this.originY;
                        int otherY = otherIndex / other.width + other.originY;
                        // Because both walks move forward in row-major order, jumping the one that
                        // is behind to the other's cell cannot skip a common cell.
                        if (y == otherY) {
                            if (x == otherX) {
                                return true;
                            }

                            if (x < otherX) {
                                index = this.nextSetIndex(otherX, otherY, minX, minY, maxX, maxY);
                                continue;
                            }

                            otherIndex = other.nextSetIndex(x, y, minX, minY, maxX, maxY);
                            continue;
                        }

                        if (y < otherY) {
                            index = this.nextSetIndex(otherX, otherY, minX, minY, maxX, maxY);
                            continue;
                        }

                        otherIndex = other.nextSetIndex(x, y, minX, minY, maxX, maxY);
                    }

                    return false;
                }

                return false;
            }

            return false;
        }

        /**
         * Static form of the instance nextSetIndex below, taking the grid as an argument. It
         * searches row-major from (x1, y1) for the first set cell whose column and row lie in the
         * window.
         */
        static final int nextSetIndex(LabelPlacer.OccupancyGrid box, int x1, int y1, int minX, int minY, int maxX, int maxY) {
            boolean flag = AbstractLabelingAlgorithm.z;
            int index1 = x1 - box.originX + (y1 - box.originY) * box.width;
            int minX2 = minX - box.originX;
            int maxX2 = maxX - box.originX;
            int minY2 = minY - box.originY;
            int maxY2 = maxY - box.originY;
            // Relative window bounds; the start counts only if its own column and row are inside.
            boolean inside = index1 >= 0 && index1 % box.width >= minX2 && index1 % box.width < maxX2 && index1 / box.width >= minY2 && index1 / box.width < maxY2;

            while (true) {
                // Outside the window: jumps to the window's first column in the same row when left
                // of it, otherwise to the first cell of the next row.
                if (!inside) {
                    if (index1 % box.width < minX2) {
                        index1 += minX2 - index1 % box.width;
                        if (flag) {
                            index1 += box.width - index1 % box.width;
                        }
                    } else {
                        index1 += box.width - index1 % box.width;
                    }
                }

                // Next set cell at or after the adjusted index, or -1 when none is left.
                index1 = box.bits.nextSetBit(index1);
                if (index1 < 0) {
                    return -1;
                }

                inside = index1 % box.width >= minX2 && index1 % box.width < maxX2 && index1 / box.width >= minY2 && index1 / box.width < maxY2;
                if (inside && !flag) {
                    return index1;
                }
            }
        }

        /**
         * Returns the index of the first set cell at or after (x1, y1) that lies in the
         * given area, or -1 if there is none.
         */
        public final int nextSetIndex(int x1, int y1, int minX, int minY, int maxX, int maxY) {
            boolean flag = AbstractLabelingAlgorithm.z;
            // The start cell converted to this grid's bit index; the window bounds below are
            // converted the same way.
            int index1 = x1 - this.originX + (y1 - this.originY) * this.width;
            int minX2 = minX - this.originX;
            int maxX2 = maxX - this.originX;
            int minY2 = minY - this.originY;
            int maxY2 = maxY - this.originY;
            boolean inside = index1 >= 0 && index1 % this.width >= minX2 && index1 % this.width < maxX2 && index1 / this.width >= minY2 && index1 / this.width < maxY2;

            while (true) {
                // Outside the window: jumps to the window's left column or to the next row. With
                // width 10, window columns 2 to 4, a start at index 7 and set bits 11 and 13, the
                // search goes 7 → 10 → 11 (column 1, outside) → 12 → 13 (column 3), and returns
                // 13.
                if (!inside) {
                    if (index1 % this.width < minX2) {
                        index1 += minX2 - index1 % this.width;
                        if (flag) {
                            index1 += this.width - index1 % this.width;
                        }
                    } else {
                        index1 += this.width - index1 % this.width;
                    }
                }

                // Searching resumes from the adjusted index, so cells between the jump target and
                // the next set bit are skipped without checks.
                index1 = this.bits.nextSetBit(index1);
                if (index1 < 0) {
                    return -1;
                }

                // A hit outside the window goes through the loop again and is jumped past.
                inside = index1 % this.width >= minX2 && index1 % this.width < maxX2 && index1 / this.width >= minY2 && index1 / this.width < maxY2;
                if (inside && !flag) {
                    return index1;
                }
            }
        }

        /**
         * One line per row, '#' for a set cell and '.' for a clear one, in bit order.
         */
        public String toString() {
            boolean flag = AbstractLabelingAlgorithm.z;
            StringBuffer bb = new StringBuffer(this.width * this.height + this.height + 1);
            int index = 0;

            for (int y = 0; y < this.height; ++y) {
                for (int x = 0; x < this.width; ++x) {
                    boolean rc1 = this.bits.get(index);
                    if (rc1) {
                        bb.append('#');
                        if (flag) {
                            bb.append('.');
                        }
                    } else {
                        bb.append('.');
                    }

                    ++index;
                    if (flag) {
                        break;
                    }
                }

                bb.append('\n');
                if (flag) {
                    break;
                }
            }

            // The origin is printed first so that the printed rows can be placed in absolute cell
            // coordinates.
            return new StringBuffer().append("x: ").append(this.originX).append(" y: ").append(this.originY).append("\n").append(bb.toString()).toString();
        }
    }

    /**
     * Called for each pair of items whose bounds the sweep reports as overlapping, and raises both
     * items' conflict counts when the pair truly overlaps.
     */
    class ConflictCounter implements IntersectionAlgorithm.IntersectionHandler {
        public void checkIntersection(Object first, Object second) {
            boolean flag = AbstractLabelingAlgorithm.z;
            LabelPlacer.LabelItem a = (LabelPlacer.LabelItem) first;
            LabelPlacer.LabelItem b = (LabelPlacer.LabelItem) second;
            // Two segments conflict only if the lines themselves cross, not just their boxes.
            if (a.kind == LabelPlacer.LabelItem.SEGMENT && b.kind == LabelPlacer.LabelItem.SEGMENT) {
                if (LineSegment.getIntersection((LineSegment) a.subject, (LineSegment) b.subject) == null) {
                    return;
                }
                ++a.conflicts;
                ++b.conflicts;
                if (!flag) {
                    return;
                }
            }

            // A segment against any other item is tested against that item's axis-aligned box. The
            // owner exclusion below does not apply here, so an edge label lying on its own edge
            // counts as a conflict.
            if (a.kind == LabelPlacer.LabelItem.SEGMENT || b.kind == LabelPlacer.LabelItem.SEGMENT) {
                LineSegment subject = (LineSegment) (a.kind == LabelPlacer.LabelItem.SEGMENT ? a.subject : b.subject);
                YRectangle object = a.kind != LabelPlacer.LabelItem.SEGMENT ? a.getBoundingBox() : b.getBoundingBox();
                if (!subject.intersects(object)) {
                    return;
                }
                ++a.conflicts;
                ++b.conflicts;
                if (!flag) {
                    return;
                }
            }

            // a label does not conflict with its own owner
            if (a.owner != b.subject && b.owner != a.subject) {
                ++a.conflicts;
                ++b.conflicts;
            }

        }

    }

    /**
     * Common wrapper that puts nodes, edge segments and labels into one list for the sweep, the
     * neighbor search and the grids. The kind constant decides how the subject is read.
     */
    class LabelItem implements PlaneObject {
        static final byte NODE = 0;
        static final byte SEGMENT = 1;
        static final byte NODE_LABEL = 2;
        static final byte EDGE_LABEL = 3;
        /**
         * A Node, a LineSegment, a NodeLabelLayout or an EdgeLabelLayout, according to kind.
         */
        Object subject;
        /**
         * The node or edge the subject belongs to; a node item is its own owner.
         */
        Object owner;
        byte kind;
        /**
         * Number of overlapping items, filled in by ConflictCounter; used to select and order
         * candidates.
         */
        int conflicts = 0;
        /**
         * Set for labels eligible to move; it does not change after a label is moved.
         */
        boolean placed = false;

        LabelItem(Object subject, Object owner, byte kind, boolean placed) {
            this.subject = subject;
            this.owner = owner;
            this.kind = kind;
            this.placed = placed;
        }

        public boolean isLabelItem() {
            return this.kind == NODE_LABEL || this.kind == EDGE_LABEL;
        }

        /**
         * Computed from the current layout on every call, so a label moved by applyPosition is
         * seen at its new place.
         */
        public YRectangle getBoundingBox() {
            if (this.kind == SEGMENT) {
                LineSegment segment = (LineSegment) this.subject;
                return segment.getBoundingBox();
            } else if (this.kind == EDGE_LABEL) {
                return LabelPlacer.this.getPlacementBox((EdgeLabelLayout) this.subject, this.owner);
            } else if (this.kind == NODE_LABEL) {
                return LabelPlacer.this.getPlacementBox((NodeLabelLayout) this.subject, this.owner);
            } else {
                // A node's box is rebuilt from its layout each time, with no cached copy.
                NodeLayout nodeLayout = LabelPlacer.this.graph.getNodeLayout(this.subject);
                return new YRectangle(nodeLayout.getX(), nodeLayout.getY(), nodeLayout.getWidth(), nodeLayout.getHeight());
            }
        }
    }
}
