/*
 * Spreads the ends of orthogonal edge paths over free tracks beside each node side, after an
 * optional core layouter has run. doLayout creates EdgeState objects, splits long self-loops at
 * dummy nodes, collects free tracks (sights) with SightCollector, links crossing sights in a
 * segment graph and binds path segments to tracks. A sweep then takes node sides from a priority
 * queue. For each side it builds a bipartite auxGraph of track slots and movable edge ends, and
 * pairs them using capacity and demand counts in a sorted TrackSlot list. Paired ends are moved by
 * rewriting end and bend points, and the split self-loops are merged back.
 */
package y.layout.router;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.PortConstraint;
import y.util.pq.BHeapIntNodePQ;

/**
 * Layout stage that runs the core layouter and then redistributes the edge ends at the sides of the nodes
 * over the free tracks next to them.
 */
class OrthogonalRouterStage extends AbstractLayoutStage {
   /**
    * Selection modes read in doLayout. MODE_NODE limits the work to nodes the selectedNodesKey
    * provider marks, and MODE_EDGE to nodes touching a selected, routable edge. MODE_NONE or any
    * other value leads to all nodes being handled. The provider for the chosen mode must be
    * registered with the graph, or doLayout throws.
    */
   public static final byte MODE_NONE = 0;
   public static final byte MODE_NODE = 4;
   public static final byte MODE_EDGE = 2;
   /**
    * Graph of the current doLayout call, stored after the core layouter has run; the helpers read
    * coordinates, paths and data providers from it.
    */
   private LayoutGraph graph;
   /**
    * Maps bound LineSegment objects of edge paths to their tracks. Keys are segment objects, so
    * when moveSegmentEnd or rebindSegments builds new segments for a changed path, the old key is
    * set to null and the new one takes over the track.
    */
   private SegmentTrackMap segmentInfo;
   /**
    * auxGraph nodes whose pairing placeEdges has settled. A marked node is no longer offered as a
    * candidate, and ChainBuilder passes over it.
    */
   private NodeMap markedNodes;
   /**
    * auxGraph edges chosen as final slot-to-end pairings; the last stage of placeEdges reads them
    * back to decide where each end moves.
    */
   private EdgeMap keepEdges;
   /**
    * NodeInfo for each auxGraph node. It tells slot nodes from edge-end nodes and holds their
    * position or edge, their chain successor and their width.
    */
   private NodeMap nodeInfos;
   /**
    * Bipartite work graph for one node side: slot nodes for track connectors, edge nodes for
    * movable edge ends, and an edge for each allowed pairing. The sweeps clear it after every
    * assignTracks call, so within one side the slot nodes are always created before the edge-end
    * nodes, which placeEdges relies on.
    */
   private Graph auxGraph;
   /**
    * Edges of graph excluded from track binding and matching. routeEdge sets the flag when the
    * first segment lies inside the source, or when no side track or neighbouring track fits a
    * segment.
    */
   private EdgeMap skipEdges;
   /**
    * EdgeState per edge of graph, holding its bound segments and the fixed, locked and moved flags
    * of each end. It is filled in doLayout and for split self-loop pieces, and disposed at the end
    * of doLayout.
    */
   private EdgeMap edgeStates;
   /**
    * Sights from SightCollector; buildSegmentGraph gives vertical ones their segment-graph nodes
    * before horizontal ones.
    */
   private YList horizontalSights;
   private YList verticalSights;
   /**
    * Per sight, the SideLists of nodes at its ends, from SightCollector.getSightNodes.
    * placeTrackSegments and collectSameSourceSegments read the first node of a list.
    */
   private DataProvider segmentWrappers;
   /**
    * Per node of graph, the SideLists of tracks beside its top, bottom, left and right sides, from
    * SightCollector.getNodeTracks.
    */
   private DataProvider nodeWrappers;
   /**
    * Per horizontal sight, a YList of sights it crosses, from SightCollector.getCrossings; it is
    * used only to build segment-graph edges.
    */
   private DataProvider crossingLists;
   /**
    * Two-way link between sights and segment-graph nodes, filled in buildSegmentGraph.
    * findNeighborTrack, extendTrackRange and collectNeighbourSegments walk that graph's adjacency
    * through it.
    */
   private IdentityMap segmentToNode;
   private NodeMap nodeToSegment;
   /**
    * NodeSides per node, created by the running sweep and disposed when the sweep ends;
    * assignTracks reads the current side from it.
    */
   private NodeMap nodeSideInfo;
   /**
    * Sorted TrackSlot list of one placeEdges call. For each width value it holds how many slots
    * can host that width and how many edge ends need it.
    */
   private YList slotList;
   /**
    * Side bit values; oppositeSide and NodeSides.sideEdges switch on the same literals 1, 2, 4 and
    * 8.
    */
   private static final byte LEFT_SIDE = 1;
   private static final byte MIXED_SIDES_A = 10;
   private static final byte RIGHT_SIDE = 2;
   private static final byte MIXED_SIDES_B = 20;
   private static final byte TOP_SIDE = 8;
   private static final byte MIXED_SIDES_C = 80;
   private static final byte BOTTOM_SIDE = 4;
   private static final byte MIXED_SIDES_D = 40;
   /**
    * Largest difference, 0.01, at which two coordinates still count as equal when classifySegment
    * and NodeSides.sideOf decide whether a segment is vertical or horizontal.
    */
   private static final double TOLERANCE = 0.01;
   /**
    * Set through applyOption key addS. When true, placeTrackSegments also offers connectors in the
    * free space before the first and after the last bound of a track, or across a whole empty
    * track.
    */
   boolean spacingEnabled;
   /**
    * Set through applyOption key TT. When true, each sweep runs a second pass that clears the
    * connectors and handles the node sides again.
    */
   boolean tightTracks;
   /**
    * With useFixedSpacing, extra connectors come from a grid gridStep apart and anchored at
    * origin, and fixedSpacing is the gap kept to a foreign bound. Otherwise connectors are 2 *
    * trackSpacing apart, and that same distance is the gap.
    */
   boolean useFixedSpacing;
   YPoint origin;
   int fixedSpacing;
   int gridStep;
   double trackSpacing;
   byte mode;
   /**
    * Keys of the selection providers. They default to the Layouter selection keys and are checked
    * in doLayout for the matching mode.
    */
   Object selectedNodesKey = Layouter.SELECTED_NODES;
   Object selectedEdgesKey = Layouter.SELECTED_EDGES;
   /**
    * Dummy nodes made by splitSelfLoops, each with one in-edge and one out-edge, until
    * restoreSplitLoops merges them and sets this field to null.
    */
   Set pendingSelfLoopNodes;

   /**
    * Checks that the provider for the mode is registered before anything runs, so a missing one
    * fails with IllegalStateException while the graph is still unchanged. When the graph has no
    * edges, the core layouter's result is kept as is. Otherwise it builds the per-call state,
    * binds paths to tracks, runs one sweep chosen by mode, merges split self-loops back and
    * releases the per-call maps.
    */
   public void doLayout(LayoutGraph graph) {
      int guard = OrthogonalEdgeRouter.z;
      if(this.mode == MODE_EDGE) {
         Object key = this.selectedEdgesKey;
         if(graph.getDataProvider(key) == null) {
            throw new IllegalStateException("No DataProvider " + key + " registered with graph!");
         }
      } else if(this.mode == MODE_NODE) {
         Object key = this.selectedNodesKey;
         if(graph.getDataProvider(key) == null) {
            throw new IllegalStateException("No DataProvider " + key + " registered with graph!");
         }
      }

      Layouter coreLayouter = this.getCoreLayouter();
      if(coreLayouter != null) {
         coreLayouter.doLayout(graph);
      }

      if(graph.edgeCount() == 0) {
         return;
      }

      this.graph = graph;
      // States must exist before applyPortConstraints and splitSelfLoops run, because both set or
      // copy the fixed flags kept in them.
      this.edgeStates = graph.createEdgeMap();
      EdgeCursor cursor = graph.edges();

      while(true) {
         if(cursor.ok()) {
            this.edgeStates.set(cursor.edge(), new EdgeState(cursor.edge()));
            cursor.next();
            if(guard != 0) {
               break;
            }

            if(guard == 0) {
               continue;
            }
         }

         // The order below is required. Self-loops are split before sights are collected, so the
         // dummy nodes shape the tracks. buildSegmentGraph needs the sights, and
         // routeUnroutedEdges needs both the node tracks and the segment graph for its lookups.
         this.applyPortConstraints();
         this.auxGraph = new Graph();
         this.nodeInfos = this.auxGraph.createNodeMap();
         this.markedNodes = this.auxGraph.createNodeMap();
         this.keepEdges = this.auxGraph.createEdgeMap();
         this.segmentInfo = new SegmentTrackMap();
         this.skipEdges = graph.createEdgeMap();
         this.splitSelfLoops(graph);
         this.collectSegments();
         this.buildSegmentGraph();
         this.routeUnroutedEdges();
         break;
      }

      // Labelled blocks choose one sweep. MODE_EDGE leaves the switch and runs sweepMarkedNodes,
      // MODE_NODE runs sweepSelectedNodes and leaves sweep, and any other mode breaks out of
      // dispatch to sweepNodes.
      sweep: {
         dispatch: {
            switch(this.mode) {
            case MODE_EDGE:
               break;
            case MODE_NODE:
               this.sweepSelectedNodes();
               if(guard != 0) {
                  break;
               }
               break sweep;
            default:
               break dispatch;
            }

            this.sweepMarkedNodes();
            if(guard == 0) {
               break sweep;
            }
         }

         this.sweepNodes();
      }

      // restoreSplitLoops runs while each dummy node still carries its two edges and before
      // edgeStates is disposed. The nulling after it only drops the references to the per-call
      // sight structures.
      this.restoreSplitLoops();
      graph.disposeEdgeMap(this.skipEdges);
      graph.disposeEdgeMap(this.edgeStates);
      this.segmentToNode = null;
      this.nodeWrappers = null;
      this.segmentWrappers = null;
      this.crossingLists = null;
      this.nodeWrappers = null;
      this.verticalSights = null;
      this.horizontalSights = null;
      this.nodeToSegment = null;
   }

   public boolean canLayout(LayoutGraph graph) {
      Layouter coreLayouter = this.getCoreLayouter();
      // Without a core layouter any graph is accepted; otherwise the core layouter decides.
      return coreLayouter == null?true:coreLayouter.canLayout(graph);
   }

   /**
    * Any byte is stored; doLayout treats values other than MODE_EDGE and MODE_NODE like MODE_NONE.
    */
   public void setMode(byte mode) {
      this.mode = mode;
   }

   /**
    * Turns strong port constraints into fixed ends: a strong source constraint fixes the source
    * end, and a strong target constraint the target end. In setFixed and isFixed, true stands for
    * the source end. assignTracks never offers a fixed end to the matching.
    */
   private void applyPortConstraints() {
      int guard = OrthogonalEdgeRouter.z;
      EdgeCursor cursor = this.graph.edges();

      while(cursor.ok()) {
         Edge edge = cursor.edge();
         EdgeState edgeState = (EdgeState)this.edgeStates.get(edge);
         PortConstraint sourceConstraint = PortConstraint.getSPC(this.graph, edge);
         PortConstraint targetConstraint = PortConstraint.getTPC(this.graph, edge);
         if(sourceConstraint != null && sourceConstraint.isStrong()) {
            edgeState.setFixed(true, true);
         }

         if(targetConstraint != null && targetConstraint.isStrong()) {
            edgeState.setFixed(false, true);
         }

         // For an edge with no bends, both end points share the coordinate that moveSegmentEnd
         // shifts, so moving one end drags the other. When exactly one end is fixed, the free end
         // is therefore locked. Example: source fixed, target free, no bends gives a locked
         // target; with both or neither fixed, nothing is locked.
         boolean noBends = this.graph.getPointList(edge).size() == 0;
         freeEnd: {
            if(noBends && edgeState.isFixed(true) && !edgeState.isFixed(false)) {
               edgeState.setLocked(false, true);
               if(guard == 0) {
                  break freeEnd;
               }
            }

            if(noBends && !edgeState.isFixed(true) && edgeState.isFixed(false)) {
               edgeState.setLocked(true, true);
            }
         }

         cursor.next();
         if(guard != 0) {
            break;
         }
      }
   }

   /**
    * Maps 1 to 4, 2 to 8, 4 to 2 and 8 to 1; any other value throws IllegalArgumentException
    * carrying the value as its message.
    */
   byte oppositeSide(byte side) {
      switch(side) {
      case 1:
         return 4;
      case 2:
         return 8;
      case 4:
         return 2;
      case 8:
         return 1;
      default:
         throw new IllegalArgumentException("" + side);
      }
   }

   // Builds a graph with one node per non-degenerate sight and an edge between crossing sights.
   private void buildSegmentGraph() {
      int guard = OrthogonalEdgeRouter.z;
      Graph segmentGraph = new Graph();
      if(this.nodeToSegment != null) {
         segmentGraph.disposeNodeMap(this.nodeToSegment);
      }

      this.nodeToSegment = segmentGraph.createNodeMap();
      this.segmentToNode = new IdentityMap();
      int verticalCount = 0;
      YCursor cursor = this.verticalSights.cursor();
      int compare;

      // Vertical sights get their nodes first. The crossing test below only links crossings that
      // already have a node, so this order lets horizontal sights connect to vertical ones.
      while(true) {
         if(cursor.ok()) {
            verticalCount++;
            Sight sight = (Sight)cursor.current();
            double from = sight.getMinAcross();
            double to = sight.getMaxAcross();
            // Sights whose minimum and maximum across values are equal get no node. Their bounding
            // rectangle would be degenerate, and Rectangle2D.intersects reports false for an empty
            // rectangle.
            compare = from > to ? 1 : from == to ? 0 : -1;
            if(guard != 0) {
               break;
            }

            if(compare != 0) {
               Node node = segmentGraph.createNode();
               this.segmentToNode.put(sight, node);
               this.nodeToSegment.set(node, sight);
            }

            cursor.next();
            if(guard == 0) {
               continue;
            }
         }

         compare = 0;
         break;
      }

      int horizontalCount = compare;
      YCursor horizontalCursor = this.horizontalSights.cursor();

      while(true) {
         int state = horizontalCursor.ok() ? 1 : 0;
         scan:
         while(true) {
            if(state != 0) {
               horizontalCount++;
               Sight sight = (Sight)horizontalCursor.current();
               if(sight.getMinAcross() != sight.getMaxAcross()) {
                  Node node = segmentGraph.createNode();
                  this.segmentToNode.put(sight, node);
                  this.nodeToSegment.set(node, sight);
                  // Bounding rectangle from the sight's min and max corner points; it is tested
                  // against the same rectangle of each crossing.
                  Rectangle2D.Double bounds = new Rectangle2D.Double(sight.min.x, sight.min.y, sight.max.x - sight.min.x, sight.max.y - sight.min.y);
                  YCursor crossingCursor = ((YList)this.crossingLists.get(sight)).cursor();

                  do {
                     if(!crossingCursor.ok()) {
                        break;
                     }

                     Sight crossing = (Sight)crossingCursor.current();
                     double from = crossing.getMinAcross();
                     double to = crossing.getMaxAcross();
                     state = from > to ? 1 : from == to ? 0 : -1;
                     if(guard != 0) {
                        continue scan;
                     }

                     if(state != 0) {
                        Rectangle2D.Double crossingBounds = new Rectangle2D.Double(crossing.min.x, crossing.min.y, crossing.max.x - crossing.min.x, crossing.max.y - crossing.min.y);
                        // An edge joins only crossings that already have a node and whose
                        // rectangles overlap. For a vertical sight over x 10..20, y 0..100 and a
                        // horizontal one over x 0..50, y 40..60, the rectangles overlap and the
                        // two become adjacent. That adjacency is what lets findNeighborTrack step
                        // from one to the other.
                        if(this.segmentToNode.get(crossing) != null && bounds.intersects(crossingBounds)) {
                           segmentGraph.createEdge(node, (Node)this.segmentToNode.get(crossing));
                        }
                     }

                     crossingCursor.next();
                  } while(guard == 0);
               }

               horizontalCursor.next();
               if(guard == 0) {
                  break;
               }
            }

            return;
         }
      }
   }

   // Collects the sights (free tracks) around the nodes of the graph.
   private void collectSegments() {
      // With fixed spacing, the extension is 5 * fixedSpacing (fixedSpacing 10 gives 50) and the
      // neighbour distance is 0.5. Otherwise only the neighbour distance is set, to trackSpacing.
      // The results feed all later track lookups, so this must run before buildSegmentGraph and
      // routeUnroutedEdges.
      SightCollector collector = new SightCollector(this.graph, new EdgeList());
      if(this.useFixedSpacing) {
         collector.setExtension(5 * this.fixedSpacing);
         collector.setNeighbourDistance(0.5D);
         if(OrthogonalEdgeRouter.z != 0) {
            collector.setNeighbourDistance(this.trackSpacing);
         }
      } else {
         collector.setNeighbourDistance(this.trackSpacing);
      }

      collector.setCoverEdges(true);
      collector.setPrecision((byte)8);
      collector.compute();
      this.horizontalSights = collector.getHorizontalSights();
      this.verticalSights = collector.getVerticalSights();
      this.segmentWrappers = collector.getSightNodes();
      this.nodeWrappers = collector.getNodeTracks();
      this.crossingLists = collector.getCrossings();
   }

   /**
    * Accepts two keys, TT for tightTracks and addS for spacingEnabled, and only with a Boolean
    * value. Returns true only when a value was stored; an unknown key or a non-Boolean value
    * returns false and changes nothing.
    */
   boolean applyOption(String key, Object value) {
      boolean applied = false;
      if(key.equals("TT")) {
         if(!(value instanceof Boolean)) {
            return applied;
         }

         this.tightTracks = ((Boolean)value).booleanValue();
         applied = true;
         if(OrthogonalEdgeRouter.z == 0) {
            return applied;
         }
      }

      if(key.equals("addS") && value instanceof Boolean) {
         this.spacingEnabled = ((Boolean)value).booleanValue();
         applied = true;
      }

      return applied;
   }

   /**
    * Binds the paths of edges not yet in skipEdges, including the pieces made by splitSelfLoops.
    * An edge that fails is put into skipEdges by routeEdge itself.
    */
   void routeUnroutedEdges() {
      int guard = OrthogonalEdgeRouter.z;
      EdgeCursor cursor = this.graph.edges();

      while(cursor.ok()) {
         Edge edge = cursor.edge();
         if(!this.skipEdges.getBool(edge)) {
            this.routeEdge(edge);
         }

         cursor.next();
         if(guard != 0) {
            break;
         }
      }
   }

   // Binds each path segment of the edge to the track it runs in; edges that fit no track are skipped.
   private void routeEdge(Edge edge) {
      int guard = OrthogonalEdgeRouter.z;
      Node source = edge.source();
      EdgeState edgeState = (EdgeState)this.edgeStates.get(edge);
      // The first piece of a split self-loop already has a state from splitSelfLoops; this
      // fallback covers an edge that still lacks one.
      if(edgeState == null) {
         edgeState = new EdgeState(edge);
         this.edgeStates.set(edge, edgeState);
      }

      // If both ends of the first segment lie inside the source node's rectangle, there is nothing
      // to bind at the source side, and the whole edge is skipped.
      YLineSegmentCursor cursor = this.graph.getPath(edge).lineSegments();
      LineSegment segment = cursor.lineSegment();
      YPoint firstEndPoint = segment.getFirstEndPoint();
      YPoint secondEndPoint = segment.getSecondEndPoint();
      if(this.graph.getRectangle(source).contains(firstEndPoint) && this.graph.getRectangle(source).contains(secondEndPoint)) {
         this.skipEdges.setBool(edge, true);
         return;
      }

      // Only the first segment is looked up among the source node's side tracks. Each later
      // segment must lie in a sight adjacent to the previous track in the segment graph, so the
      // path is followed along crossing sights.
      Track track = this.findNodeTrack(edge, firstEndPoint, secondEndPoint, source);
      if(track == null) {
         this.skipEdges.setBool(edge, true);
         return;
      }

      // A vertical track takes the across x value plus the two y values, and a horizontal one the
      // y value plus the two x values. For example, a segment from (30,0) to (30,40) gives
      // position 30 with ends 0 and 40.
      if(track.isVertical()) {
         track.addBound(edge, firstEndPoint.x, firstEndPoint.y, secondEndPoint.y);
         if(guard != 0) {
            track.addBound(edge, firstEndPoint.y, firstEndPoint.x, secondEndPoint.x);
         }
      } else {
         track.addBound(edge, firstEndPoint.y, firstEndPoint.x, secondEndPoint.x);
      }

      // Segments are kept in path order in the edge state and mapped to their tracks, so the first
      // and last entries are the end segments that assignTracks and placeEdges work on.
      this.segmentInfo.put(segment, track);
      edgeState.addSegment(segment);
      cursor.next();

      while(cursor.ok()) {
         LineSegment nextSegment = cursor.lineSegment();
         YPoint nextFirstEndPoint = nextSegment.getFirstEndPoint();
         YPoint nextSecondEndPoint = nextSegment.getSecondEndPoint();
         Track nextTrack = this.findNeighborTrack(edge, nextFirstEndPoint, nextSecondEndPoint, track);
         // If a later segment fits no neighbouring track, the edge is skipped and both ends are
         // fixed, so no side ever moves an end of a partly bound edge. Bounds already added for
         // earlier segments stay on their tracks and still take space there.
         if(nextTrack == null) {
            this.skipEdges.setBool(edge, true);
            edgeState.setFixed(true, true);
            edgeState.setFixed(false, true);
            return;
         }

         if(nextTrack.isVertical()) {
            nextTrack.addBound(edge, nextFirstEndPoint.x, nextFirstEndPoint.y, nextSecondEndPoint.y);
            if(guard != 0) {
               nextTrack.addBound(edge, nextFirstEndPoint.y, nextFirstEndPoint.x, nextSecondEndPoint.x);
            }
         } else {
            nextTrack.addBound(edge, nextFirstEndPoint.y, nextFirstEndPoint.x, nextSecondEndPoint.x);
         }

         this.segmentInfo.put(nextSegment, nextTrack);
         edgeState.addSegment(nextSegment);
         track = nextTrack;
         cursor.next();
         if(guard != 0) {
            break;
         }
      }
   }

   /**
    * Returns the first track beside the node, on the side the segment leaves from, whose across
    * range holds the segment's across coordinate. Returns null when the segment is not
    * axis-parallel or no track covers it.
    */
   private Track findNodeTrack(Edge edge, YPoint point, YPoint otherPoint, Node node) {
      int guard = OrthogonalEdgeRouter.z;
      byte[] sideBits = {1, 2, 8, 4};
      Track result = null;
      SideLists tracks = (SideLists)this.nodeWrappers.get(node);
      int side = this.classifySegment(node, point, otherPoint);
      if(side == -9) {
         return null;
      }

      YList list = null;
      double coordinate = 0.0D;
      // sideBits turns the classifySegment index into a track list. Index 0 takes top and 1 takes
      // bottom, both matched by x; index 2 takes left and 3 takes right, both matched by y.
      switch(sideBits[side]) {
      case 1:
         list = tracks.top;
         coordinate = point.x;
         break;
      case 2:
         list = tracks.bottom;
         coordinate = point.x;
         break;
      case 4:
         list = tracks.right;
         coordinate = point.y;
         break;
      case 8:
         list = tracks.left;
         coordinate = point.y;
         break;
      default:
         break;
      }

      boolean found = false;
      YCursor cursor = list.cursor();

      while(cursor.ok() && !found) {
         Track candidate = (Track)cursor.current();
         // The range test is half-open. With tracks over 0..10 and 10..20, coordinate 10 picks the
         // second, and coordinate 20 picks neither.
         if(coordinate >= candidate.getMinAcross() && coordinate < candidate.getMaxAcross()) {
            found = true;
            result = candidate;
         }

         cursor.next();
         if(guard != 0) {
            break;
         }
      }

      return result;
   }

   /**
    * Searches the segment-graph neighbours of the current track for one whose across range holds
    * the next segment; returns null when none does.
    */
   private Track findNeighborTrack(Edge edge, YPoint point, YPoint otherPoint, Track track) {
      int guard = OrthogonalEdgeRouter.z;
      Track result = null;
      Node node = (Node)this.segmentToNode.get(track);
      // For a vertical current track the next segment runs horizontally, so its y value is the
      // coordinate to test; for a horizontal track, x is tested.
      double coordinate = track.isVertical()?point.y:point.x;
      boolean found = false;
      EdgeCursor cursor = node.edges();

      while(cursor.ok() && !found) {
         Track candidate = (Track)this.nodeToSegment.get(cursor.edge().opposite(node));
         if(coordinate >= candidate.getMinAcross() && coordinate < candidate.getMaxAcross()) {
            found = true;
            result = candidate;
         }

         cursor.next();
         if(guard != 0) {
            break;
         }
      }

      return result;
   }

   // Returns the side index (0 to 3) of the node a segment leaves from, or -9 if it is not axis-parallel.
   private int classifySegment(Node node, YPoint point, YPoint otherPoint) {
      int guard = OrthogonalEdgeRouter.z;
      int side;
      // Vertical segments (x values within TOLERANCE) give 0 when the far point's y is at most the
      // node's centre y, and 1 otherwise. Horizontal ones give 2 when the far point's x is at most
      // the centre x, and 3 otherwise. Example: a node at y 0 with height 40 has centre y 20, so a
      // segment from (5,0) to (5,-30) gives 0. A single-point segment counts as vertical.
      if(Math.abs(point.x - otherPoint.x) < TOLERANCE) {
         double centerY = this.graph.getY(node) + this.graph.getHeight(node) / 2.0D;
         side = otherPoint.y <= centerY?0:1;
         if(guard == 0) {
            return side;
         }
      }

      if(Math.abs(point.y - otherPoint.y) < TOLERANCE) {
         double centerX = this.graph.getX(node) + this.graph.getWidth(node) / 2.0D;
         side = otherPoint.x <= centerX?2:3;
         if(guard == 0) {
            return side;
         }
      }

      side = -9;
      return side;
   }

   /**
    * Handles the sides of all nodes, fullest pending side first, and finally disposes the side map
    * and the queue.
    */
   void sweepNodes() {
      int guard = OrthogonalEdgeRouter.z;
      // The queue key is minus the edge count of a node's current side, so getMin yields the node
      // whose pending side has the most edges. For example, keys -3 and -2 give the node with 3
      // edges first.
      BHeapIntNodePQ queue = new BHeapIntNodePQ(this.graph);
      this.nodeSideInfo = this.graph.createNodeMap();
      NodeCursor cursor = this.graph.nodes();

      while(true) {
         int status = 0;
         int phase;
         if(cursor.ok()) {
            Node node = cursor.node();
            NodeSides sides = new NodeSides(node, null);
            this.nodeSideInfo.set(node, sides);
            // Sides are ordered by decreasing size, so a node whose first side is empty has no
            // classified edges at all and is never queued.
            int size = sides.currentSideEdges().size();
            status = size;
            if(guard == 0) {
               if(status > 0) {
                  queue.add(node, -size);
               }

               cursor.next();
               if(guard == 0) {
                  continue;
               }

               phase = 0;
            } else {
               phase = 1;
            }
         } else {
            phase = 0;
         }

         while(true) {
            if(phase != 0) {
               boolean proceed;
               // One round handles the current side of the node at the head of the queue.
               // assignTracks builds and matches that side, then auxGraph is cleared because slots
               // and ends are rebuilt for every side. advanceIndex then either requeues the node
               // under its next side's count, or removes it when all four sides are done or the
               // next side is empty. Since sides are in decreasing order, an empty side means the
               // rest are empty too.
               if(status == 0) {
                  Node min = queue.getMin();
                  NodeSides sides = (NodeSides)this.nodeSideInfo.get(min);
                  this.assignTracks(min, sides.currentSideEdges());
                  this.auxGraph.clear();
                  proceed = sides.advanceIndex();
                  if(guard == 0) {
                     if(proceed) {
                        int size = sides.currentSideEdges().size();
                        if(size > 0) {
                           queue.changePriority(min, -size);
                           if(guard == 0) {
                              phase = 0;
                              continue;
                           }
                        }

                        queue.removeMin();
                        if(guard == 0) {
                           phase = 0;
                           continue;
                        }
                     }

                     queue.removeMin();
                     if(guard == 0) {
                        phase = 0;
                        continue;
                     }

                     proceed = this.tightTracks;
                  }
               } else {
                  proceed = this.tightTracks;
               }

               // With tightTracks, a second pass follows. The connectors of the tracks around each
               // node are cleared, each node restarts at its largest side, and the rounds repeat
               // on the bounds as the first pass left them.
               if(proceed) {
                  NodeCursor nodeCursor = this.graph.nodes();
                  rescan:
                  while(true) {
                     Node node = null;
                     Object entry = null;
                     int step;
                     if(nodeCursor.ok()) {
                        node = nodeCursor.node();
                        SideLists tracks = (SideLists)this.nodeWrappers.get(node);
                        // clearConnectors gets false for top and left tracks and true for bottom
                        // and right ones, the same useMin values that assignTracks picks for those
                        // sides.
                        entry = tracks.top.cursor();
                        if(guard == 0) {
                           YCursor trackCursor = (YCursor)entry;

                           while(true) {
                              if(trackCursor.ok()) {
                                 ((Track)trackCursor.current()).clearConnectors(false);
                                 trackCursor.next();
                                 if(guard != 0) {
                                    break;
                                 }

                                 if(guard == 0) {
                                    continue;
                                 }
                              }

                              trackCursor = tracks.bottom.cursor();
                              break;
                           }

                           while(true) {
                              if(trackCursor.ok()) {
                                 ((Track)trackCursor.current()).clearConnectors(true);
                                 trackCursor.next();
                                 if(guard != 0) {
                                    break;
                                 }

                                 if(guard == 0) {
                                    continue;
                                 }
                              }

                              trackCursor = tracks.left.cursor();
                              break;
                           }

                           while(true) {
                              if(trackCursor.ok()) {
                                 ((Track)trackCursor.current()).clearConnectors(false);
                                 trackCursor.next();
                                 if(guard != 0) {
                                    break;
                                 }

                                 if(guard == 0) {
                                    continue;
                                 }
                              }

                              trackCursor = tracks.right.cursor();
                              break;
                           }

                           while(trackCursor.ok()) {
                              ((Track)trackCursor.current()).clearConnectors(true);
                              trackCursor.next();
                              if(guard != 0) {
                                 continue rescan;
                              }

                              if(guard != 0) {
                                 break;
                              }
                           }

                           // Resetting to index 0 and requeueing makes the second pass start each
                           // node again from its largest side.
                           NodeSides sides = (NodeSides)this.nodeSideInfo.get(node);
                           sides.resetIndex();
                           int size = sides.currentSideEdges().size();
                           if(size > 0) {
                              queue.add(node, -size);
                           }

                           nodeCursor.next();
                           if(guard == 0) {
                              continue;
                           }

                           step = 0;
                        } else {
                           step = 1;
                        }
                     } else {
                        step = 0;
                     }

                     // The second-pass rounds follow the same requeue-or-remove logic as the
                     // first, and stop once the queue is empty.
                     while(true) {
                        if(step == 0) {
                           if(!queue.isEmpty()) {
                              node = queue.getMin();
                              entry = this.nodeSideInfo.get(node);
                              step = 1;
                              continue;
                           }

                           break;
                        }

                        NodeSides sides = (NodeSides)entry;
                        this.assignTracks(node, sides.currentSideEdges());
                        this.auxGraph.clear();
                        if(guard != 0) {
                           return;
                        }

                        if(sides.advanceIndex()) {
                           int size = sides.currentSideEdges().size();
                           if(size > 0) {
                              queue.changePriority(node, -size);
                              if(guard == 0) {
                                 step = 0;
                                 continue;
                              }
                           }

                           queue.removeMin();
                           if(guard == 0) {
                              step = 0;
                              continue;
                           }
                        }

                        queue.removeMin();
                        if(guard != 0) {
                           break;
                        }

                        step = 0;
                     }

                     break;
                  }
               }

               // The side map and queue are disposed whether or not the second pass ran.
               this.graph.disposeNodeMap(this.nodeSideInfo);
               queue.dispose();
               return;
            }

            status = queue.isEmpty() ? 1 : 0;
            phase = 1;
         }
      }
   }

   // Splits self-loops with long paths at a temporary dummy node; restoreSplitLoops merges them again.
   void splitSelfLoops(LayoutGraph graph) {
      int guard = OrthogonalEdgeRouter.z;
      this.pendingSelfLoopNodes = new HashSet<>();
      EdgeCursor cursor = graph.edges();

      while(cursor.ok()) {
         Edge edge = cursor.edge();
         if(edge.isSelfLoop()) {
            YList pathList = graph.getPathList(edge);
            // Only self-loops with at least five path points (source, three or more bends, target)
            // are split. For points s, b1, b2, b3, t, the first piece gets s, b1, b2 and ends at a
            // 1 by 1 dummy centred on b2. The original edge is rerouted from the dummy along b2,
            // b3, t. Both pieces then have distinct end nodes, and the first piece copies both
            // fixed flags of the original.
            if(pathList.size() >= 5) {
               YList firstPart = new YList();
               firstPart.add(pathList.pop());
               firstPart.add(pathList.pop());
               firstPart.add(pathList.first());
               Node dummy = graph.createNode();
               graph.setSize(dummy, 1.0D, 1.0D);
               graph.setCenter(dummy, (YPoint)pathList.first());
               Edge firstEdge = graph.createEdge(edge.source(), dummy);
               EdgeState firstState = new EdgeState(firstEdge);
               if(((EdgeState)this.edgeStates.get(edge)).isFixed(true)) {
                  firstState.setFixed(true, true);
               }

               if(((EdgeState)this.edgeStates.get(edge)).isFixed(false)) {
                  firstState.setFixed(false, true);
               }

               this.edgeStates.set(firstEdge, firstState);
               graph.setPath(firstEdge, firstPart);
               graph.changeEdge(edge, dummy, edge.target());
               graph.setPath(edge, pathList);
               this.pendingSelfLoopNodes.add(dummy);
            }
         }

         cursor.next();
         if(guard != 0) {
            break;
         }
      }
   }

   /**
    * Reverses splitSelfLoops for each dummy in pendingSelfLoopNodes. The first piece's path,
    * without its last point, is joined with the original edge's path; the piece is removed, the
    * original edge is pointed back from the loop node to itself, and the dummy is removed.
    * Example: s, b1, b2 and b2, b3, t give s, b1, b2, b3, t, because both pieces meet at the dummy
    * centre and one copy of that point is dropped.
    */
   void restoreSplitLoops() {
      int guard = OrthogonalEdgeRouter.z;
      for(Node dummy : (Set<Node>)this.pendingSelfLoopNodes) {
         Edge outEdge = dummy.firstOutEdge();
         Edge inEdge = dummy.firstInEdge();
         YList outPath = this.graph.getPathList(outEdge);
         YList inPath = this.graph.getPathList(inEdge);
         inPath.popLast();
         inPath.splice(outPath);
         this.graph.removeEdge(inEdge);
         this.graph.changeEdge(outEdge, inEdge.source(), outEdge.target());
         this.graph.removeNode(dummy);
         this.graph.setPath(outEdge, inPath);
         if(guard != 0) {
            return;
         }

         if(guard != 0) {
            break;
         }
      }

      this.pendingSelfLoopNodes = null;
   }

   /**
    * Same queue rounds as sweepNodes, but only nodes the selectedNodesKey provider reports true
    * for are given NodeSides, queued, and cleared and requeued in the second pass.
    */
   void sweepSelectedNodes() {
      int guard = OrthogonalEdgeRouter.z;
      BHeapIntNodePQ queue = new BHeapIntNodePQ(this.graph);
      this.nodeSideInfo = this.graph.createNodeMap();
      DataProvider selection = this.graph.getDataProvider(this.selectedNodesKey);
      NodeCursor cursor = this.graph.nodes();

      while(true) {
         boolean selected = false;
         int phase;
         if(cursor.ok()) {
            Node node = cursor.node();
            // Nodes without a true value get no nodeSideInfo entry, which is why the rescan below
            // checks the selection again before reading that map.
            selected = selection.getBool(node);
            if(guard == 0) {
               if(selected) {
                  NodeSides sides = new NodeSides(node, null);
                  this.nodeSideInfo.set(node, sides);
                  int size = sides.currentSideEdges().size();
                  if(size > 0) {
                     queue.add(node, -size);
                  }
               }

               cursor.next();
               if(guard == 0) {
                  continue;
               }

               phase = 0;
            } else {
               phase = 1;
            }
         } else {
            phase = 0;
         }

         while(true) {
            if(phase != 0) {
               boolean proceed;
               // Here selected holds whether the queue is empty; a non-empty queue runs a round
               // exactly as in sweepNodes.
               if(!selected) {
                  Node min = queue.getMin();
                  NodeSides sides = (NodeSides)this.nodeSideInfo.get(min);
                  this.assignTracks(min, sides.currentSideEdges());
                  this.auxGraph.clear();
                  proceed = sides.advanceIndex();
                  if(guard == 0) {
                     if(proceed) {
                        int size = sides.currentSideEdges().size();
                        if(size > 0) {
                           queue.changePriority(min, -size);
                           if(guard == 0) {
                              phase = 0;
                              continue;
                           }
                        }

                        queue.removeMin();
                        if(guard == 0) {
                           phase = 0;
                           continue;
                        }
                     }

                     queue.removeMin();
                     if(guard == 0) {
                        phase = 0;
                        continue;
                     }

                     proceed = this.tightTracks;
                  }
               } else {
                  proceed = this.tightTracks;
               }

               // The second pass clears connectors and requeues only selected nodes, since only
               // they have NodeSides entries.
               if(proceed) {
                  NodeCursor nodeCursor = this.graph.nodes();

                  while(true) {
                     boolean nextSelected = false;
                     int step;
                     if(nodeCursor.ok()) {
                        Node node = nodeCursor.node();
                        nextSelected = selection.getBool(node);
                        if(guard == 0) {
                           reset: {
                              if(nextSelected) {
                                 SideLists tracks = (SideLists)this.nodeWrappers.get(node);
                                 YCursor trackCursor = tracks.top.cursor();

                                 while(true) {
                                    if(trackCursor.ok()) {
                                       ((Track)trackCursor.current()).clearConnectors(false);
                                       trackCursor.next();
                                       if(guard != 0) {
                                          break;
                                       }

                                       if(guard == 0) {
                                          continue;
                                       }
                                    }

                                    trackCursor = tracks.bottom.cursor();
                                    break;
                                 }

                                 while(true) {
                                    if(trackCursor.ok()) {
                                       ((Track)trackCursor.current()).clearConnectors(true);
                                       trackCursor.next();
                                       if(guard != 0) {
                                          break;
                                       }

                                       if(guard == 0) {
                                          continue;
                                       }
                                    }

                                    trackCursor = tracks.left.cursor();
                                    break;
                                 }

                                 while(true) {
                                    if(trackCursor.ok()) {
                                       ((Track)trackCursor.current()).clearConnectors(false);
                                       trackCursor.next();
                                       if(guard != 0) {
                                          break;
                                       }

                                       if(guard == 0) {
                                          continue;
                                       }
                                    }

                                    trackCursor = tracks.right.cursor();
                                    break;
                                 }

                                 while(trackCursor.ok()) {
                                    ((Track)trackCursor.current()).clearConnectors(true);
                                    trackCursor.next();
                                    if(guard != 0) {
                                       break reset;
                                    }

                                    if(guard != 0) {
                                       break;
                                    }
                                 }

                                 NodeSides sides = (NodeSides)this.nodeSideInfo.get(node);
                                 sides.resetIndex();
                                 int size = sides.currentSideEdges().size();
                                 if(size > 0) {
                                    queue.add(node, -size);
                                 }
                              }

                              nodeCursor.next();
                           }

                           if(guard == 0) {
                              continue;
                           }

                           step = 0;
                        } else {
                           step = 1;
                        }
                     } else {
                        step = 0;
                     }

                     // In the second-pass loop, nextSelected again holds whether the queue is
                     // empty and ends the loop once it is.
                     while(true) {
                        if(step != 0) {
                           if(nextSelected) {
                              break;
                           }

                           Node min = queue.getMin();
                           NodeSides sides = (NodeSides)this.nodeSideInfo.get(min);
                           this.assignTracks(min, sides.currentSideEdges());
                           this.auxGraph.clear();
                           if(guard != 0) {
                              return;
                           }

                           if(sides.advanceIndex()) {
                              int size = sides.currentSideEdges().size();
                              if(size > 0) {
                                 queue.changePriority(min, -size);
                                 if(guard == 0) {
                                    step = 0;
                                    continue;
                                 }
                              }

                              queue.removeMin();
                              if(guard == 0) {
                                 step = 0;
                                 continue;
                              }
                           }

                           queue.removeMin();
                           if(guard != 0) {
                              break;
                           }

                           step = 0;
                        } else {
                           nextSelected = queue.isEmpty();
                           step = 1;
                        }
                     }

                     break;
                  }
               }

               this.graph.disposeNodeMap(this.nodeSideInfo);
               queue.dispose();
               return;
            }

            selected = queue.isEmpty();
            phase = 1;
         }
      }
   }

   // Handles the nodes that are incident to at least one selected, routable edge.
   void sweepMarkedNodes() {
      int guard = OrthogonalEdgeRouter.z;
      // First collects, in graph order, the nodes with at least one edge that is not in skipEdges
      // and is marked by the selectedEdgesKey provider. The added map keeps a node from being
      // listed twice and is disposed once the scan ends.
      NodeList nodes = new NodeList();
      DataProvider selection = this.graph.getDataProvider(this.selectedEdgesKey);
      NodeMap added = this.graph.createNodeMap();
      NodeCursor cursor = this.graph.nodes();

      collect:
      while(true) {
         boolean ok = cursor.ok();
         scan:
         while(true) {
            if(ok) {
               Node node = cursor.node();
               if(guard != 0) {
                  break;
               }

               EdgeCursor edgeCursor = node.edges();

               while(edgeCursor.ok()) {
                  Edge edge = edgeCursor.edge();
                  ok = this.skipEdges.getBool(edge);
                  if(guard != 0) {
                     continue scan;
                  }

                  if(!ok && selection.getBool(edge) && !added.getBool(node)) {
                     nodes.add(node);
                     added.setBool(node, true);
                     if(guard == 0) {
                        break;
                     }
                  }

                  edgeCursor.next();
                  if(guard != 0) {
                     break;
                  }
               }

               cursor.next();
               if(guard == 0) {
                  continue collect;
               }
            }

            this.graph.disposeNodeMap(added);
            break;
         }

         BHeapIntNodePQ queue = new BHeapIntNodePQ(this.graph);
         this.nodeSideInfo = this.graph.createNodeMap();
         NodeCursor nodeCursor = nodes.nodes();

         while(true) {
            int status = 0;
            int phase;
            if(nodeCursor.ok()) {
               Node node = nodeCursor.node();
               // NodeSides gets the edge selection here, so a side stays in play only if it holds
               // a selected edge. Unselected edges on such a side are still placed together with
               // the selected ones.
               NodeSides sides = new NodeSides(node, selection);
               this.nodeSideInfo.set(node, sides);
               int size = sides.currentSideEdges().size();
               status = size;
               if(guard == 0) {
                  if(status > 0) {
                     queue.add(node, -size);
                  }

                  nodeCursor.next();
                  if(guard == 0) {
                     continue;
                  }

                  phase = 0;
               } else {
                  phase = 1;
               }
            } else {
               phase = 0;
            }

            while(true) {
               if(phase != 0) {
                  boolean proceed;
                  if(status == 0) {
                     Node min = queue.getMin();
                     NodeSides sides = (NodeSides)this.nodeSideInfo.get(min);
                     this.assignTracks(min, sides.currentSideEdges());
                     this.auxGraph.clear();
                     proceed = sides.advanceIndex();
                     if(guard == 0) {
                        if(proceed) {
                           int size = sides.currentSideEdges().size();
                           if(size > 0) {
                              queue.changePriority(min, -size);
                              if(guard == 0) {
                                 phase = 0;
                                 continue;
                              }
                           }

                           queue.removeMin();
                           if(guard == 0) {
                              phase = 0;
                              continue;
                           }
                        }

                        queue.removeMin();
                        if(guard == 0) {
                           phase = 0;
                           continue;
                        }

                        proceed = this.tightTracks;
                     }
                  } else {
                     proceed = this.tightTracks;
                  }

                  // The second pass walks only the collected node list, since only those nodes
                  // have NodeSides entries.
                  if(proceed) {
                     NodeCursor rescanCursor = nodes.nodes();
                     rescan:
                     while(true) {
                        Node node = null;
                        Object entry = null;
                        int step;
                        if(rescanCursor.ok()) {
                           node = rescanCursor.node();
                           SideLists tracks = (SideLists)this.nodeWrappers.get(node);
                           entry = tracks.top.cursor();
                           if(guard == 0) {
                              YCursor trackCursor = (YCursor)entry;

                              while(true) {
                                 if(trackCursor.ok()) {
                                    ((Track)trackCursor.current()).clearConnectors(false);
                                    trackCursor.next();
                                    if(guard != 0) {
                                       break;
                                    }

                                    if(guard == 0) {
                                       continue;
                                    }
                                 }

                                 trackCursor = tracks.bottom.cursor();
                                 break;
                              }

                              while(true) {
                                 if(trackCursor.ok()) {
                                    ((Track)trackCursor.current()).clearConnectors(true);
                                    trackCursor.next();
                                    if(guard != 0) {
                                       break;
                                    }

                                    if(guard == 0) {
                                       continue;
                                    }
                                 }

                                 trackCursor = tracks.left.cursor();
                                 break;
                              }

                              while(true) {
                                 if(trackCursor.ok()) {
                                    ((Track)trackCursor.current()).clearConnectors(false);
                                    trackCursor.next();
                                    if(guard != 0) {
                                       break;
                                    }

                                    if(guard == 0) {
                                       continue;
                                    }
                                 }

                                 trackCursor = tracks.right.cursor();
                                 break;
                              }

                              while(trackCursor.ok()) {
                                 ((Track)trackCursor.current()).clearConnectors(true);
                                 trackCursor.next();
                                 if(guard != 0) {
                                    continue rescan;
                                 }

                                 if(guard != 0) {
                                    break;
                                 }
                              }

                              NodeSides sides = (NodeSides)this.nodeSideInfo.get(node);
                              sides.resetIndex();
                              int size = sides.currentSideEdges().size();
                              if(size > 0) {
                                 queue.add(node, -size);
                              }

                              rescanCursor.next();
                              if(guard == 0) {
                                 continue;
                              }

                              step = 0;
                           } else {
                              step = 1;
                           }
                        } else {
                           step = 0;
                        }

                        while(true) {
                           if(step == 0) {
                              if(!queue.isEmpty()) {
                                 node = queue.getMin();
                                 entry = this.nodeSideInfo.get(node);
                                 step = 1;
                                 continue;
                              }

                              break;
                           }

                           NodeSides sides = (NodeSides)entry;
                           this.assignTracks(node, sides.currentSideEdges());
                           this.auxGraph.clear();
                           if(guard != 0) {
                              return;
                           }

                           if(sides.advanceIndex()) {
                              int size = sides.currentSideEdges().size();
                              if(size > 0) {
                                 queue.changePriority(node, -size);
                                 if(guard == 0) {
                                    step = 0;
                                    continue;
                                 }
                              }

                              queue.removeMin();
                              if(guard == 0) {
                                 step = 0;
                                 continue;
                              }
                           }

                           queue.removeMin();
                           if(guard != 0) {
                              break;
                           }

                           step = 0;
                        }

                        break;
                     }
                  }

                  this.graph.disposeNodeMap(this.nodeSideInfo);
                  queue.dispose();
                  return;
               }

               status = queue.isEmpty() ? 1 : 0;
               phase = 1;
            }
         }
      }
   }

   // Builds the auxiliary graph of track slots and edge ends for the current side of the node.
   private void assignTracks(Node node, EdgeList edges) {
      int guard = OrthogonalEdgeRouter.z;
      // A side with fewer than two edges is left unchanged.
      if(edges.size() < 2) {
         return;
      }

      // Sorting with EdgePortComparator for this node fixes the order in which edge-end nodes are
      // created and chained below.
      edges.sort(new EdgePortComparator(this.graph, node));
      NodeSides sides = (NodeSides)this.nodeSideInfo.get(node);
      byte[] sideBits = {1, 2, 8, 4};
      SideLists tracks = (SideLists)this.nodeWrappers.get(node);
      YList trackList = null;
      boolean useMin = false;
      // The side picks the track list and the track end that offsets are measured from. Top and
      // left use useMin false, so that end is the maximum along coordinate; bottom and right use
      // useMin true, the minimum.
      switch(sideBits[sides.currentSide()]) {
      case 1:
         trackList = tracks.top;
         useMin = false;
         break;
      case 2:
         trackList = tracks.bottom;
         useMin = true;
         break;
      case 4:
         trackList = tracks.right;
         useMin = true;
         break;
      case 8:
         trackList = tracks.left;
         useMin = false;
         break;
      default:
         break;
      }

      // Tracks are sorted with TrackOffsetComparator against the node's location before
      // placeTracks fills their connectors, so slot nodes are created and chained in that track
      // order.
      trackList.sort(new TrackOffsetComparator(this.graph.getLocation(node)));
      this.placeTracks(trackList, useMin);
      IdentityMap firstNodes = new IdentityMap();
      NodeInfo previous = null;
      YCursor cursor = trackList.cursor();

      while(cursor.ok()) {
         Object item = cursor.current();
         connectors:
         while(true) {
            Track track = (Track)item;
            YList connectorList = track.getConnectors(useMin);
            if(connectorList == null) {
               break;
            }

            YCursor connectorCursor = connectorList.cursor();

            do {
               if(!connectorCursor.ok()) {
                  break;
               }

               Track.Connector connector = (Track.Connector)connectorCursor.current();
               // Each connector gets a new slot node, stored back in connector.node so the link
               // methods can find it. The slot nodes of all tracks of the side form one chain
               // through setNext. Each carries the track and connector position as payload and the
               // connector width as offset.
               Node slotNode = this.auxGraph.createNode();
               connector.node = slotNode;
               item = previous;
               if(guard != 0) {
                  continue connectors;
               }

               if(item != null) {
                  previous.setNext(slotNode);
               }

               NodeInfo info = new NodeInfo();
               info.segmentNode = true;
               info.setPayload(new SegmentPosition(track, connector.position));
               info.setOffset(connector.width);
               this.nodeInfos.set(slotNode, info);
               if(previous == null) {
                  firstNodes.put(track, slotNode);
               }

               previous = info;
               connectorCursor.next();
            } while(guard == 0);

            break;
         }

         cursor.next();
         if(guard != 0) {
            break;
         }
      }

      // Edge-end nodes form a second chain. An end takes part only if it is not fixed, locked,
      // already moved or skipped; excluded ends stay where they are, but their bounds still take
      // track space.
      NodeInfo lastEdgeInfo = null;
      EdgeCursor edgeCursor = edges.edges();

      while(edgeCursor.ok()) {
         Edge edge = edgeCursor.edge();
         boolean atSource = edge.source() == node;
         EdgeState edgeState = (EdgeState)this.edgeStates.get(edge);
         if(!edgeState.isFixed(atSource) && !edgeState.isLocked(atSource) && !edgeState.isMoved() && !this.skipEdges.getBool(edge)) {
            Node edgeNode = this.auxGraph.createNode();
            edgeState.setAuxNode(edgeNode);
            if(lastEdgeInfo != null) {
               lastEdgeInfo.setNext(edgeNode);
            }

            NodeInfo info = new NodeInfo();
            lastEdgeInfo = info;
            info.segmentNode = false;
            info.setPayload(edge);
            this.nodeInfos.set(edgeNode, info);
            YCursor segmentCursor = edgeState.segments();
            // The end segment is the first stored segment at the source and the last one at the
            // target.
            if(atSource) {
               segmentCursor.toFirst();
               if(guard != 0) {
                  segmentCursor.toLast();
               }
            } else {
               segmentCursor.toLast();
            }

            LineSegment segment = (LineSegment)segmentCursor.current();
            Track track = (Track)this.segmentInfo.get(segment);
            // The offset is the end segment's length, measured from the track end used for this
            // side. With useMin, an along range of 100..300 and a segment from y 100 to 140, min
            // becomes 100 and the offset 40. An edge with a single stored segment gets the full
            // track length instead.
            double bound = useMin ? track.getMinAlong() : track.getMaxAlong();
            double min;
            double max;
            double x;
            if(track.isVertical()) {
               min = Math.min(segment.getFirstEndPoint().y, segment.getSecondEndPoint().y);
               max = Math.max(segment.getFirstEndPoint().y, segment.getSecondEndPoint().y);
               x = segment.getFirstEndPoint().x;
               if(guard != 0) {
                  min = Math.min(segment.getFirstEndPoint().x, segment.getSecondEndPoint().x);
                  max = Math.max(segment.getFirstEndPoint().x, segment.getSecondEndPoint().x);
                  x = segment.getFirstEndPoint().y;
               }
            } else {
               min = Math.min(segment.getFirstEndPoint().x, segment.getSecondEndPoint().x);
               max = Math.max(segment.getFirstEndPoint().x, segment.getSecondEndPoint().x);
               x = segment.getFirstEndPoint().y;
            }

            if(useMin) {
               min = bound;
               if(guard != 0) {
                  max = bound;
               }
            } else {
               max = bound;
            }

            if(segmentCursor.size() == 1) {
               info.offset = track.getLength();
               if(guard != 0) {
                  info.offset = max - min;
               }
            } else {
               info.offset = max - min;
            }

            // Links the end to connectors of its own track: always to the one at its current
            // across position x, and to others that are wide enough and free of conflicts.
            this.linkNodeToTrackAt(edgeNode, track, info.offset, useMin, x);
         }

         edgeCursor.next();
         if(guard != 0) {
            break;
         }
      }

      NodeCursor nodeCursor = this.auxGraph.nodes();
      boolean stop;

      while(true) {
         if(nodeCursor.ok()) {
            Node auxNode = nodeCursor.node();
            NodeInfo info = (NodeInfo)this.nodeInfos.get(auxNode);
            stop = info.segmentNode;
            if(guard != 0) {
               break;
            }

            link: {
               if(!stop) {
                  Edge edge = (Edge)info.getPayload();
                  YList neighbours;
                  // Edge ends are then linked to connectors on other tracks of the side. A
                  // straight two-point edge uses tracks of the same length between the same two
                  // nodes. A bent edge uses tracks that cross the sight of its next segment, so
                  // the bend stays on that sight.
                  if(this.graph.getPathList(edge).size() == 2) {
                     neighbours = this.collectSameSourceSegments(node, edge, trackList);
                     if(guard != 0) {
                        neighbours = this.collectNeighbourSegments(node, edge, trackList);
                     }
                  } else {
                     neighbours = this.collectNeighbourSegments(node, edge, trackList);
                  }

                  YCursor neighbourCursor = neighbours.cursor();

                  do {
                     if(!neighbourCursor.ok()) {
                        break;
                     }

                     this.linkNodeToTrack(auxNode, (Track)neighbourCursor.current(), info.offset, useMin);
                     neighbourCursor.next();
                     if(guard != 0) {
                        break link;
                     }
                  } while(guard == 0);
               }

               nodeCursor.next();
            }

            if(guard == 0) {
               continue;
            }
         }

         // placeEdges runs only when the side produced at least one slot or edge-end node.
         stop = this.auxGraph.isEmpty();
         break;
      }

      if(!stop) {
         this.placeEdges(node, edges, useMin);
      }
   }

   // Matches edge ends with track slots and moves the edge ends onto the chosen tracks.
   private void placeEdges(Node node, EdgeList edges, boolean useMin) {
      int guard = OrthogonalEdgeRouter.z;
      // The first auxGraph node must be a slot node, which holds only when the side produced
      // connectors; otherwise nothing is moved. Its position is the starting limit for the greedy
      // pass below.
      this.slotList = new YList();
      NodeCursor cursor = this.auxGraph.nodes();
      NodeInfo firstInfo = (NodeInfo)this.nodeInfos.get(cursor.node());
      if(!firstInfo.segmentNode) {
         return;
      }

      double startPosition = ((SegmentPosition)firstInfo.getPayload()).position;

      // Slot nodes were created first, so skipping them leaves the cursor at the first edge-end
      // node. Each edge end then adds one demand unit at its offset.
      while(cursor.ok() && ((NodeInfo)this.nodeInfos.get(cursor.current())).segmentNode) {
         cursor.next();
      }

      while(true) {
         if(cursor.ok()) {
            Node edgeNode = cursor.node();
            NodeInfo info = (NodeInfo)this.nodeInfos.get(edgeNode);
            // Example: ends with offsets 30 and 50 give entries (30, demand 1) and (50, demand 1).
            // Slots of widths 40 and 60 then raise the capacity of each entry at or below their
            // width, giving capacity 2 at 30 and 1 at 50.
            this.addCapacityEntry(this.slotList, info.getOffset());
            cursor.next();
            if(guard != 0) {
               break;
            }

            if(guard == 0) {
               continue;
            }
         }

         cursor.toFirst();
         break;
      }

      int segmentsDone = 0;
      outer:
      while(true) {
         boolean ok = cursor.ok();
         segments:
         while(true) {
            if(ok && segmentsDone == 0) {
               Node slotNode = cursor.node();
               NodeInfo info = (NodeInfo)this.nodeInfos.get(slotNode);
               if(info.segmentNode) {
                  // Forced pairs come first. When an edge-end neighbour of this slot has degree 1,
                  // this slot is its only option, so the pair is settled, its counts leave
                  // slotList, and the slot's other pairings are deleted. Only the first such end
                  // is taken per slot.
                  this.incrementCounts(this.slotList, info.getOffset());
                  int found = 0;
                  EdgeCursor edgeCursor = slotNode.edges();

                  while(true) {
                     int state;
                     if(edgeCursor.ok()) {
                        state = found;
                        if(guard == 0) {
                           if(state == 0) {
                              Edge edge = edgeCursor.edge();
                              Node leaf = edge.opposite(slotNode);
                              if(leaf.degree() == 1) {
                                 NodeInfo leafInfo = (NodeInfo)this.nodeInfos.get(leaf);
                                 this.removeEntries(this.slotList, info.getOffset(), leafInfo.getOffset());
                                 this.keepEdges.setBool(edge, true);
                                 this.markedNodes.setBool(leaf, true);
                                 found = 1;
                              }

                              edgeCursor.next();
                              if(guard == 0) {
                                 continue;
                              }
                           }

                           state = found;
                        }
                     } else {
                        state = found;
                     }

                     if(state != 0) {
                        EdgeCursor removeCursor = slotNode.edges();

                        while(removeCursor.ok()) {
                           Edge edge = removeCursor.edge();
                           ok = this.keepEdges.getBool(edge);
                           if(guard != 0) {
                              continue segments;
                           }

                           if(!ok) {
                              this.auxGraph.removeEdge(edge);
                           }

                           removeCursor.next();
                           if(guard != 0) {
                              break;
                           }
                        }

                        this.markedNodes.setBool(slotNode, true);
                     }

                     cursor.next();
                     if(guard != 0) {
                        break;
                     }

                     continue outer;
                  }
               }

               // On reaching the first edge-end node, segmentsDone switches the outer loop to the
               // greedy pass without moving the cursor.
               segmentsDone = 1;
               if(guard == 0) {
                  break;
               }
            }

            // limit starts at the first slot's position and only grows as pairs are taken or
            // settled ends are passed.
            double limit = startPosition;
            NodeList leaves = new NodeList();
            Node partner = null;
            NodeInfo partnerInfo = null;
            Edge chosen = null;
            Node current = null;
            boolean marked = false;
            Object item = null;
            int stage;
            edgeNodes:
            while(true) {
               if(cursor.ok()) {
                  current = cursor.node();
                  NodeInfo currentInfo = (NodeInfo)this.nodeInfos.get(current);
                  marked = this.markedNodes.getBool(current);
                  if(guard != 0) {
                     stage = 1;
                     break;
                  }

                  handled: {
                     if(!marked) {
                        // Greedy pass for each unmarked edge end. Its pairings are read in
                        // SegmentPositionComparator order, and each slot that passes canFit
                        // becomes a candidate. Reading stops at the first slot whose position
                        // reaches limit, but only once at least one candidate exists.
                        EdgeList candidates = new EdgeList();
                        SegmentPositionComparator comparator = new SegmentPositionComparator(current, this.nodeInfos);
                        EdgeList sorted = new EdgeList(current.edges());
                        sorted.sort(comparator);
                        boolean fits = false;
                        boolean limitReached = false;
                        ChainBuilder chain = new ChainBuilder();
                        chain.addChain(current);
                        EdgeCursor edgeCursor = sorted.edges();

                        while(true) {
                           boolean stop = false;
                           int pick;
                           if(edgeCursor.ok()) {
                              stop = limitReached;
                              if(guard != 0) {
                                 pick = 1;
                              } else {
                                 if(!stop) {
                                    Edge edge = edgeCursor.edge();
                                    partner = edge.opposite(current);
                                    partnerInfo = (NodeInfo)this.nodeInfos.get(partner);
                                    double position = ((SegmentPosition)partnerInfo.getPayload()).position;
                                    // canFit checks the whole list as if this pair were taken.
                                    // With the counts from the example above, giving the 60-wide
                                    // slot to the 30 end leaves capacity 0 at 50 for a demand of
                                    // 1, so it fails.
                                    if(!this.markedNodes.getBool(current) && this.canFit(this.slotList, partnerInfo.getOffset(), currentInfo.getOffset())) {
                                       candidates.add(edge);
                                    }

                                    limitReached = position >= limit;
                                    if(limitReached && candidates.isEmpty()) {
                                       limitReached = false;
                                    }

                                    edgeCursor.next();
                                    if(guard == 0) {
                                       continue;
                                    }
                                 }

                                 chosen = null;
                                 pick = 0;
                              }
                           } else {
                              chosen = null;
                              pick = 0;
                           }

                           while(true) {
                              if(pick != 0) {
                                 boolean accept;
                                 // Candidates are tried from the last one added backwards, and
                                 // limit rises to each tried slot's position. ChainBuilder checks
                                 // that the unmarked ends chained after this one still fit the
                                 // unmarked slots chained after the tried slot. If the candidates
                                 // run out, the last one popped is kept even when its chain test
                                 // failed. With no candidate at all, the method returns before any
                                 // end is moved.
                                 if(!stop) {
                                    accept = fits;
                                    if(guard == 0) {
                                       if(!accept) {
                                          chosen = (Edge)candidates.popLast();
                                          partner = chosen.opposite(current);
                                          fits = chain.fitsChain(partner);
                                          partnerInfo = (NodeInfo)this.nodeInfos.get(partner);
                                          limit = Math.max(limit, ((SegmentPosition)partnerInfo.getPayload()).position);
                                          if(guard == 0) {
                                             pick = 0;
                                             continue;
                                          }
                                       }

                                       accept = chosen != null;
                                    }
                                 } else {
                                    accept = chosen != null;
                                 }

                                 if(!accept) {
                                    return;
                                 }

                                 // Taking a pair removes its counts from slotList, marks both
                                 // nodes and deletes the slot's other pairings. Ends left with a
                                 // single pairing are settled at once by collapseDegreeOne.
                                 this.removeEntries(this.slotList, partnerInfo.getOffset(), currentInfo.getOffset());
                                 this.keepEdges.setBool(chosen, true);
                                 this.markedNodes.setBool(current, true);
                                 this.markedNodes.setBool(partner, true);
                                 EdgeCursor partnerCursor = partner.edges();

                                 do {
                                    if(!partnerCursor.ok()) {
                                       break handled;
                                    }

                                    Edge edge = partnerCursor.edge();
                                    item = edge;
                                    if(guard != 0) {
                                       stage = 2;
                                       break edgeNodes;
                                    }

                                    if(item != chosen) {
                                       Node other = edge.opposite(partner);
                                       this.auxGraph.removeEdge(edge);
                                       if(!this.markedNodes.getBool(other) && other.degree() == 1) {
                                          leaves.add(other);
                                          this.collapseDegreeOne(leaves);
                                       }
                                    }

                                    partnerCursor.next();
                                 } while(guard == 0);

                                 break;
                              }

                              stop = candidates.isEmpty();
                              pick = 1;
                           }

                           break;
                        }
                     }

                     // A settled end keeps only its kept pairing, so its first edge leads to its
                     // slot, whose position raises limit for the ends after it.
                     partner = current.edges().edge().opposite(current);
                     partnerInfo = (NodeInfo)this.nodeInfos.get(partner);
                     limit = Math.max(limit, ((SegmentPosition)partnerInfo.getPayload()).position);
                  }

                  cursor.next();
                  if(guard == 0) {
                     continue;
                  }
               }

               cursor.toFirst();
               stage = 0;
               break;
            }

            // Final pass over the auxGraph nodes. For each slot node with a kept pairing, the
            // paired edge end is moved to the slot's track and position.
            while(true) {
               switch(stage) {
               case 0:
                  marked = cursor.ok();
                  stage = 1;
                  continue;
               case 1:
                  if(marked) {
                     current = cursor.node();
                     item = this.nodeInfos.get(current);
                     stage = 2;
                     continue;
                  }
                  break;
               default: {
                  NodeInfo currentInfo = (NodeInfo)item;
                  Edge keptEdge = null;
                  if(currentInfo.segmentNode) {
                     Track targetTrack = ((SegmentPosition)currentInfo.getPayload()).track;
                     double position = ((SegmentPosition)currentInfo.getPayload()).position;
                     int found = 0;
                     EdgeCursor edgeCursor = current.edges();

                     while(true) {
                        int state;
                        if(edgeCursor.ok()) {
                           state = found;
                           if(guard == 0) {
                              if(state == 0) {
                                 Edge edge = edgeCursor.edge();
                                 if(this.keepEdges.getBool(edge)) {
                                    keptEdge = edge;
                                    found = 1;
                                 }

                                 edgeCursor.next();
                                 if(guard == 0) {
                                    continue;
                                 }
                              }

                              state = found;
                           }
                        } else {
                           state = found;
                        }

                        if(state != 0) {
                           Node edgeNode = keptEdge.opposite(current);
                           Edge realEdge = (Edge)((NodeInfo)this.nodeInfos.get(edgeNode)).getPayload();
                           EdgeState edgeState = (EdgeState)this.edgeStates.get(realEdge);
                           YCursor segmentCursor = edgeState.segments();
                           boolean atSource = node == realEdge.source();
                           if(atSource) {
                              segmentCursor.toFirst();
                              if(guard != 0) {
                                 segmentCursor.toLast();
                              }
                           } else {
                              segmentCursor.toLast();
                           }

                           Track endTrack = (Track)this.segmentInfo.get(segmentCursor.current());
                           // The edge's bound at the handled end is looked up on the track its end
                           // segment uses now. If the slot lies on another track, the bound moves
                           // there and the segment is remapped to that track; otherwise only the
                           // bound's position changes. Nothing moves when no bound is found, or
                           // when the end already sits at the slot's position on the same track.
                           Track.Bound bound = endTrack.getEndBound(realEdge, useMin);
                           move: {
                              if(targetTrack != endTrack && bound != null) {
                                 endTrack.removeBound(bound);
                                 targetTrack.addBound(realEdge, position, bound.min, bound.max);
                                 this.moveSegmentEnd(realEdge, atSource, position, targetTrack);
                                 if(guard == 0) {
                                    break move;
                                 }
                              }

                              if(bound != null && position != bound.position) {
                                 targetTrack.moveBound(bound, position);
                                 this.moveSegmentEnd(realEdge, atSource, position, null);
                              }
                           }

                           // A one-segment edge is marked moved and needs nothing more, and
                           // assignTracks and placeTrackSegments treat it as moved from then on.
                           // Otherwise the segments are rebound to the rewritten path, and the
                           // neighbouring segment's bound takes its new end points.
                           if(segmentCursor.size() == 1) {
                              edgeState.setMoved(true);
                              if(guard == 0) {
                                 break;
                              }
                           }

                           this.rebindSegments(realEdge);
                           YCursor nextCursor = edgeState.segments();
                           if(atSource) {
                              nextCursor.toFirst();
                              nextCursor.next();
                              if(guard != 0) {
                                 nextCursor.toLast();
                                 nextCursor.prev();
                              }
                           } else {
                              nextCursor.toLast();
                              nextCursor.prev();
                           }

                           LineSegment segment = (LineSegment)nextCursor.current();
                           Track nextTrack = (Track)this.segmentInfo.get(segment);
                           nextTrack.setBound(nextTrack.getBound(realEdge), segment.getFirstEndPoint(), segment.getSecondEndPoint());
                        }

                        break;
                     }
                  }

                  cursor.next();
                  if(guard != 0) {
                     break;
                  }

                  stage = 0;
                  continue;
               }
               }

               return;
            }
         }
      }
   }

   // Rebinds the stored segments of the edge to the segments of its current path.
   private void rebindSegments(Edge edge) {
      // Pairs the stored segments with the current path segments by index and moves each track
      // mapping to the new segment object. moveSegmentEnd only changes point coordinates, so the
      // segment count still matches.
      int guard = OrthogonalEdgeRouter.z;
      EdgeState edgeState = (EdgeState)this.edgeStates.get(edge);
      YLineSegmentCursor pathCursor = this.graph.getPath(edge).lineSegments();
      YCursor segmentCursor = edgeState.segments();
      YList segments = new YList();

      while(segmentCursor.ok()) {
         LineSegment oldSegment = (LineSegment)segmentCursor.current();
         LineSegment newSegment = (LineSegment)pathCursor.current();
         Track track = (Track)this.segmentInfo.get(oldSegment);
         this.segmentInfo.put(oldSegment, null);
         this.segmentInfo.put(newSegment, track);
         segments.add(newSegment);
         segmentCursor.next();
         pathCursor.next();
         if(guard != 0) {
            return;
         }

         if(guard != 0) {
            break;
         }
      }

      edgeState.setSegments(segments);
   }

   // Moves the first or last segment of the edge to the given coordinate.
   private void moveSegmentEnd(Edge edge, boolean atSource, double coordinate, Track newTrack) {
      // Shifts the end segment sideways to coordinate. For a vertical end segment, the end point
      // and the adjacent path point get x = coordinate; for a horizontal one they get y =
      // coordinate, so the segment stays axis-parallel. With no bends, the adjacent point is the
      // other end point. Example: source (50,100), first bend (50,60), coordinate 58 gives
      // (58,100) and (58,60). The new segment maps to newTrack, or to the old track when newTrack
      // is null.
      EdgeState edgeState = (EdgeState)this.edgeStates.get(edge);
      YCursor cursor = edgeState.segments();
      if(atSource) {
         cursor.toFirst();
         if(OrthogonalEdgeRouter.z != 0) {
            cursor.toLast();
         }
      } else {
         cursor.toLast();
      }

      LineSegment segment = (LineSegment)cursor.current();
      Track track = (Track)this.segmentInfo.get(segment);
      EdgeLayout layout = this.graph.getLayout(edge);
      YPoint endPoint;
      YPoint bendPoint;
      if(atSource) {
         if(track.isVertical()) {
            endPoint = new YPoint(coordinate, this.graph.getSourcePointAbs(edge).y);
            this.graph.setSourcePointAbs(edge, endPoint);
            if(layout.pointCount() > 0) {
               bendPoint = new YPoint(coordinate, layout.getPoint(0).y);
               layout.setPoint(0, bendPoint.x, bendPoint.y);
            } else {
               bendPoint = new YPoint(coordinate, this.graph.getTargetPointAbs(edge).y);
               this.graph.setTargetPointAbs(edge, bendPoint);
            }
         } else {
            endPoint = new YPoint(this.graph.getSourcePointAbs(edge).x, coordinate);
            this.graph.setSourcePointAbs(edge, endPoint);
            if(layout.pointCount() > 0) {
               bendPoint = new YPoint(layout.getPoint(0).x, coordinate);
               layout.setPoint(0, bendPoint.x, bendPoint.y);
            } else {
               bendPoint = new YPoint(this.graph.getTargetPointAbs(edge).x, coordinate);
               this.graph.setTargetPointAbs(edge, bendPoint);
            }
         }
      } else if(track.isVertical()) {
         endPoint = new YPoint(coordinate, this.graph.getTargetPointAbs(edge).y);
         this.graph.setTargetPointAbs(edge, endPoint);
         if(layout.pointCount() > 0) {
            bendPoint = new YPoint(coordinate, layout.getPoint(layout.pointCount() - 1).y);
            layout.setPoint(layout.pointCount() - 1, bendPoint.x, bendPoint.y);
         } else {
            bendPoint = new YPoint(coordinate, this.graph.getSourcePointAbs(edge).y);
            this.graph.setSourcePointAbs(edge, bendPoint);
         }
      } else {
         endPoint = new YPoint(this.graph.getTargetPointAbs(edge).x, coordinate);
         this.graph.setTargetPointAbs(edge, endPoint);
         if(layout.pointCount() > 0) {
            bendPoint = new YPoint(layout.getPoint(layout.pointCount() - 1).x, coordinate);
            layout.setPoint(layout.pointCount() - 1, bendPoint.x, bendPoint.y);
         } else {
            bendPoint = new YPoint(this.graph.getSourcePointAbs(edge).x, coordinate);
            this.graph.setSourcePointAbs(edge, bendPoint);
         }
      }

      LineSegment newSegment = new LineSegment(endPoint, bendPoint);
      this.segmentInfo.put(segment, null);
      this.segmentInfo.put(newSegment, newTrack != null?newTrack:track);
      edgeState.setEndSegment(atSource, newSegment);
   }

   /**
    * Takes the sight of the edge's first segment and returns the other tracks in the list that
    * have exactly the same length and the same first node on both ends. Returns an empty list when
    * that sight lacks a node on either end.
    */
   private YList collectSameSourceSegments(Node node, Edge edge, YList tracks) {
      int guard = OrthogonalEdgeRouter.z;
      YList result = new YList();
      YCursor cursor = ((EdgeState)this.edgeStates.get(edge)).segments();
      cursor.toFirst();
      Sight sight = (Sight)this.segmentInfo.get(cursor.current());
      double coordinate = sight.getLength();
      SideLists wrapper = (SideLists)this.segmentWrappers.get(sight);
      YList lowerNodes = sight.isVertical()?wrapper.top:wrapper.left;
      YList upperNodes = sight.isVertical()?wrapper.bottom:wrapper.right;
      if(!lowerNodes.isEmpty() && !upperNodes.isEmpty()) {
         Node lower = (Node)lowerNodes.first();
         Node upper = (Node)upperNodes.first();
         YCursor trackCursor = tracks.cursor();

         while(trackCursor.ok()) {
            Sight other = (Sight)trackCursor.current();
            if(other != sight && other.getLength() == coordinate) {
               SideLists otherWrapper = (SideLists)this.segmentWrappers.get(other);
               Node otherLower;
               Node otherUpper;
               if(sight.isVertical()) {
                  otherLower = (Node)otherWrapper.top.first();
                  otherUpper = (Node)otherWrapper.bottom.first();
                  if(guard != 0) {
                     otherLower = (Node)otherWrapper.left.first();
                     otherUpper = (Node)otherWrapper.right.first();
                  }
               } else {
                  otherLower = (Node)otherWrapper.left.first();
                  otherUpper = (Node)otherWrapper.right.first();
               }

               if(lower == otherLower && upper == otherUpper) {
                  result.add(other);
               }
            }

            trackCursor.next();
            if(guard != 0) {
               break;
            }
         }

         return result;
      }

      return result;
   }

   /**
    * Returns the tracks in the list, other than the end segment's own, that are segment-graph
    * neighbours of the sight holding the segment next to the handled end. An end moved onto one of
    * them still crosses the sight of its next segment.
    */
   private YList collectNeighbourSegments(Node node, Edge edge, YList tracks) {
      int guard = OrthogonalEdgeRouter.z;
      YList result = new YList();
      YCursor cursor = ((EdgeState)this.edgeStates.get(edge)).segments();
      Sight endSight;
      LineSegment nextSegment;
      end: {
         if(node == edge.source()) {
            cursor.toFirst();
            endSight = (Sight)this.segmentInfo.get(cursor.current());
            cursor.next();
            nextSegment = (LineSegment)cursor.current();
            if(guard == 0) {
               break end;
            }
         }

         cursor.toLast();
         endSight = (Sight)this.segmentInfo.get(cursor.current());
         cursor.prev();
         nextSegment = (LineSegment)cursor.current();
      }

      Sight nextSight = (Sight)this.segmentInfo.get(nextSegment);
      Node nextNode = (Node)this.segmentToNode.get(nextSight);
      YCursor trackCursor = tracks.cursor();

      while(trackCursor.ok()) {
         Object item = trackCursor.current();
         neighbours:
         while(true) {
            Sight sight = (Sight)item;
            if(sight == endSight) {
               break;
            }

            NodeCursor neighbourCursor = ((Node)this.segmentToNode.get(sight)).neighbors();

            do {
               if(!neighbourCursor.ok()) {
                  break;
               }

               item = neighbourCursor.node();
               if(guard != 0) {
                  continue neighbours;
               }

               if(item == nextNode) {
                  result.add(sight);
               }

               neighbourCursor.next();
            } while(guard == 0);

            break;
         }

         trackCursor.next();
         if(guard != 0) {
            return result;
         }
      }

      return result;
   }

   /**
    * For each track of the side, it fills the connectors and then recomputes which neighbour
    * bounds cross the track; an empty list is left alone.
    */
   private void placeTracks(YList tracks, boolean useMin) {
      int guard = OrthogonalEdgeRouter.z;
      if(tracks.isEmpty()) {
         return;
      }

      YCursor cursor = tracks.cursor();

      while(cursor.ok()) {
         Track track = (Track)cursor.current();
         this.placeTrackSegments(track, useMin);
         this.extendTrackRange(track);
         cursor.next();
         if(guard != 0) {
            break;
         }
      }
   }

   /**
    * Refills the crossing list with bounds on segment-graph neighbour tracks that overlap the
    * track's across range by more than a point. Example: for across 10..20, a bound 15..30 is
    * added, while 20..30 and 0..10 are not.
    */
   private void extendTrackRange(Track track) {
      int guard = OrthogonalEdgeRouter.z;
      track.clearCrossings();
      NodeCursor cursor = ((Node)this.segmentToNode.get(track)).neighbors();

      while(true) {
         int state = cursor.ok() ? 1 : 0;
         neighbours:
         while(true) {
            if(state != 0) {
               Track neighbour = (Track)this.nodeToSegment.get(cursor.node());
               if(neighbour != null) {
                  YCursor boundCursor = neighbour.getSortedBounds();
                  if(boundCursor != null) {
                     do {
                        if(!boundCursor.ok()) {
                           break;
                        }

                        Track.Bound bound = (Track.Bound)boundCursor.current();
                        double boundStart = bound.max;
                        double trackStart = track.getMinAcross();
                        state = boundStart < trackStart ? -1 : boundStart == trackStart ? 0 : 1;
                        if(guard != 0) {
                           continue neighbours;
                        }

                        if(state > 0 && !(bound.min >= track.getMaxAcross())) {
                           track.addCrossing(bound);
                        }

                        boundCursor.next();
                     } while(guard == 0);
                  }
               }

               cursor.next();
               if(guard == 0) {
                  break;
               }
            }

            return;
         }
      }
   }

   // Adds the usable slots of the track between and around the edges that already use it.
   private void placeTrackSegments(Track track, boolean useMin) {
      int guard = OrthogonalEdgeRouter.z;
      // The end node is the first node of the list on the handled end: top or bottom for vertical
      // tracks, left or right for horizontal ones, chosen by useMin. Without such a node, the
      // track gets no new connectors.
      SideLists wrapper = (SideLists)this.segmentWrappers.get(track);
      YList nodes;
      if(track.isVertical()) {
         nodes = useMin?wrapper.top:wrapper.bottom;
         if(guard != 0) {
            nodes = useMin?wrapper.left:wrapper.right;
         }
      } else {
         nodes = useMin?wrapper.left:wrapper.right;
      }

      if(!nodes.isEmpty()) {
         Node node = (Node)nodes.first();
         YCursor boundCursor = track.getSortedBounds();
         if(boundCursor != null && boundCursor.size() > 0) {
            // A track with bounds drops its old connectors and is rebuilt from scratch; the first
            // bound's position starts the used part.
            track.clearConnectors();
            track.setPlaced(true);
            double firstEnd = ((Track.Bound)boundCursor.current()).position;
            leading: {
               if(this.spacingEnabled) {
                  if(this.useFixedSpacing) {
                     // Fixed spacing adds the grid positions from minAcross up to just below the
                     // first bound, and nothing else is added before it.
                     YList positions = this.candidatePositions(track.getMinAcross(), firstEnd - 1.0D, track.isVertical());
                     if(positions == null) {
                        break leading;
                     }

                     YCursor positionCursor = positions.cursor();

                     do {
                        if(!positionCursor.ok()) {
                           break leading;
                        }

                        track.addConnector(((Double)positionCursor.current()).doubleValue(), track.getLength(), useMin);
                        positionCursor.next();
                        if(guard != 0) {
                           return;
                        }
                     } while(guard == 0);
                  }

                  // Free spacing pushes the start past lower neighbour tracks. A lower track's
                  // highest position, clamped at limit, replaces lowest, so the last non-NaN value
                  // read wins. Connectors go at firstEnd minus multiples of 2 * trackSpacing.
                  // Example: minAcross 0, trackSpacing 5, no lower positions, firstEnd 40 gives
                  // start 5, count floor(35 / 10) = 3, and connectors at 30, 20 and 10.
                  YList lowerTracks = track.lowerTracks;
                  double limit = track.getMinAcross() - this.trackSpacing;
                  double lowest = limit - 1.0D;
                  YCursor lowerCursor = lowerTracks.cursor();
                  int compare;

                  while(true) {
                     if(lowerCursor.ok()) {
                        double value = ((Track)lowerCursor.current()).getHighestPosition();
                        compare = Double.isNaN(value) ? 1 : 0;
                        if(guard != 0) {
                           break;
                        }

                        if(compare == 0) {
                           lowest = Math.max(limit, value);
                        }

                        lowerCursor.next();
                        if(guard == 0) {
                           continue;
                        }
                     }

                     compare = lowest > limit ? 1 : lowest == limit ? 0 : -1;
                     break;
                  }

                  double start;
                  if(compare > 0) {
                     start = lowest + 2.0D * this.trackSpacing;
                  } else {
                     start = track.getMinAcross() + this.trackSpacing;
                  }

                  int count = (int)Math.floor((firstEnd - start) / (2.0D * this.trackSpacing));
                  if(count > 0) {
                     int k = 1;

                     do {
                        if(k > count) {
                           break;
                        }

                        track.addConnector(firstEnd - k * 2 * this.trackSpacing, track.getLength(), useMin);
                        k++;
                        if(guard != 0) {
                           return;
                        }
                     } while(guard == 0);
                  }
               }
            }

            // Bounds are grouped by position, since several segments can share one across value.
            // Each group keeps a free along range runMin..runMax. When the next position starts,
            // an unblocked earlier group yields an occupied connector at its position with width
            // runMax - runMin.
            Track.Bound bound = null;
            double runStart = firstEnd - 1.0D;
            double runMin = 0.0D;
            double runMax = 0.0D;
            int blocked = 0;
            int first = 1;

            while(true) {
               int state;
               if(boundCursor.ok()) {
                  bound = (Track.Bound)boundCursor.current();
                  double boundEnd = bound.position;
                  state = boundEnd > runStart ? 1 : boundEnd == runStart ? 0 : -1;
                  if(guard == 0) {
                     if(state > 0) {
                        if(first == 0 && blocked == 0) {
                           track.addConnector(runStart, runMax - runMin, useMin).occupied = true;
                        }

                        runStart = bound.position;
                        runMin = track.getMinAlong();
                        runMax = track.getMaxAlong();
                        blocked = 0;
                        first = 0;
                     }

                     // A bound reaching the track end at minAlong (maxAlong without useMin) is
                     // judged by its edge's state at node. It blocks the group only when that end
                     // is fixed or locked, or when it spans the whole track and was already moved.
                     // Any other bound shrinks the run to keep a gap to it, fixedSpacing or 2 *
                     // trackSpacing, and blocks the group.
                     check: {
                        if(blocked == 0) {
                           if(useMin) {
                              if(bound.min == track.getMinAlong()) {
                                 EdgeState edgeState = (EdgeState)this.edgeStates.get(bound.edge);
                                 boolean atSource = bound.edge.source() == node;
                                 blocked = (!edgeState.isFixed(atSource) && !edgeState.isLocked(atSource) ? 0 : 1)
                                       | (bound.max == track.getMaxAlong() && edgeState.isMoved() ? 1 : 0);
                                 if(guard == 0) {
                                    break check;
                                 }
                              }

                              runMax = Math.min(runMax, bound.min - (this.useFixedSpacing ? this.fixedSpacing : 2.0D * this.trackSpacing));
                              blocked = 1;
                              if(guard == 0) {
                                 break check;
                              }
                           }

                           if(bound.max == track.getMaxAlong()) {
                              EdgeState edgeState = (EdgeState)this.edgeStates.get(bound.edge);
                              boolean atSource = bound.edge.source() == node;
                              blocked = (!edgeState.isFixed(atSource) && !edgeState.isLocked(atSource) ? 0 : 1)
                                    | (bound.min == track.getMinAlong() && edgeState.isMoved() ? 1 : 0);
                              if(guard != 0) {
                                 runMin = Math.max(runMin, bound.max + (this.useFixedSpacing ? this.fixedSpacing : 2.0D * this.trackSpacing));
                                 blocked = 1;
                              }
                           } else {
                              runMin = Math.max(runMin, bound.max + (this.useFixedSpacing ? this.fixedSpacing : 2.0D * this.trackSpacing));
                              blocked = 1;
                           }
                        }
                     }

                     boundCursor.next();
                     if(guard == 0) {
                        continue;
                     }

                     state = blocked;
                  }
               } else {
                  state = blocked;
               }

               // After the last bound, the final group gets its occupied connector if it is
               // unblocked.
               if(state == 0) {
                  track.addConnector(runStart, runMax - runMin, useMin).occupied = true;
               }

               if(this.spacingEnabled) {
                  if(this.useFixedSpacing) {
                     YList positions = this.candidatePositions(bound.position + 1.0D, track.getMaxAcross(), track.isVertical());
                     if(positions == null) {
                        return;
                     }

                     YCursor positionCursor = positions.cursor();

                     do {
                        if(!positionCursor.ok()) {
                           return;
                        }

                        track.addConnector(((Double)positionCursor.current()).doubleValue(), track.getLength(), useMin);
                        positionCursor.next();
                     } while(guard == 0);
                  }

                  // Trailing spacing mirrors the leading part beyond the last bound. end is
                  // maxAcross minus trackSpacing, or is pulled below an upper track's lowest
                  // position. Connectors go at the last position plus multiples of 2 *
                  // trackSpacing. Example: last position 40, maxAcross 80, trackSpacing 5 gives
                  // end 75, count floor(35 / 10) = 3, and connectors at 50, 60 and 70.
                  YList upperTracks = track.upperTracks;
                  double limit = track.getMaxAcross() + this.trackSpacing;
                  double highest = limit + 1.0D;
                  YCursor upperCursor = upperTracks.cursor();
                  int compare;

                  while(true) {
                     if(upperCursor.ok()) {
                        double value = ((Track)upperCursor.current()).getLowestPosition();
                        compare = Double.isNaN(value) ? 1 : 0;
                        if(guard != 0) {
                           break;
                        }

                        if(compare == 0) {
                           highest = Math.min(limit, value);
                        }

                        upperCursor.next();
                        if(guard == 0) {
                           continue;
                        }
                     }

                     compare = highest < limit ? -1 : highest == limit ? 0 : 1;
                     break;
                  }

                  double end;
                  if(compare < 0) {
                     end = highest - 2.0D * this.trackSpacing;
                  } else {
                     end = track.getMaxAcross() - this.trackSpacing;
                  }

                  int count = (int)Math.floor((end - bound.position) / (2.0D * this.trackSpacing));
                  if(count > 0) {
                     int k = 1;

                     do {
                        if(k > count) {
                           return;
                        }

                        track.addConnector(bound.position + k * 2 * this.trackSpacing, track.getLength(), useMin);
                        k++;
                     } while(guard == 0);

                     break;
                  }

                  return;
               }

               return;
            }
         }

         // A track without bounds gets only spacing connectors across its whole range, and only
         // when spacingEnabled is set.
         if(this.spacingEnabled) {
            if(this.useFixedSpacing) {
               YList positions = this.candidatesFor(track);
               if(positions == null) {
                  return;
               }

               YCursor positionCursor = positions.cursor();

               do {
                  if(!positionCursor.ok()) {
                     return;
                  }

                  track.addConnector(((Double)positionCursor.current()).doubleValue(), track.getLength(), useMin);
                  positionCursor.next();
               } while(guard == 0);
            }

            YList lowerTracks = track.lowerTracks;
            double lowerLimit = track.getMinAcross() - this.trackSpacing;
            double lowest = lowerLimit - 1.0D;
            YCursor lowerCursor = lowerTracks.cursor();
            int lowerCompare;

            while(true) {
               if(lowerCursor.ok()) {
                  double value = ((Track)lowerCursor.current()).getHighestPosition();
                  lowerCompare = Double.isNaN(value) ? 1 : 0;
                  if(guard != 0) {
                     break;
                  }

                  if(lowerCompare == 0) {
                     lowest = Math.max(lowerLimit, value);
                  }

                  lowerCursor.next();
                  if(guard == 0) {
                     continue;
                  }
               }

               lowerCompare = lowest > lowerLimit ? 1 : lowest == lowerLimit ? 0 : -1;
               break;
            }

            double start;
            if(lowerCompare > 0) {
               start = lowest + 2.0D * this.trackSpacing;
            } else {
               start = track.getMinAcross() + this.trackSpacing;
            }

            YList upperTracks = track.upperTracks;
            double upperLimit = track.getMaxAcross() + this.trackSpacing;
            double highest = upperLimit + 1.0D;
            YCursor upperCursor = upperTracks.cursor();
            int upperCompare;

            while(true) {
               if(upperCursor.ok()) {
                  double value = ((Track)upperCursor.current()).getLowestPosition();
                  upperCompare = Double.isNaN(value) ? 1 : 0;
                  if(guard != 0) {
                     break;
                  }

                  if(upperCompare == 0) {
                     highest = Math.min(upperLimit, value);
                  }

                  upperCursor.next();
                  if(guard == 0) {
                     continue;
                  }
               }

               upperCompare = highest < upperLimit ? -1 : highest == upperLimit ? 0 : 1;
               break;
            }

            double end;
            if(upperCompare < 0) {
               end = highest - 2.0D * this.trackSpacing;
            } else {
               end = track.getMaxAcross() - this.trackSpacing;
            }

            // Both ends are free here, so the count includes the start itself. Across 0..40 with
            // trackSpacing 5 gives start 5, end 35, count floor(30 / 10) + 1 = 4, and connectors
            // at 5, 15, 25 and 35.
            int count = (int)Math.floor((end - start) / (2.0D * this.trackSpacing)) + 1;
            if(count > 0) {
               int k = 0;

               do {
                  if(k >= count) {
                     return;
                  }

                  track.addConnector(start + k * 2 * this.trackSpacing, track.getLength(), useMin);
                  k++;
               } while(guard == 0);
            }

            return;
         }

         return;
      }
   }

   // Returns the grid positions within [from, to), or null if there are none.
   private YList candidatePositions(double from, double to, boolean horizontal) {
      // Snaps from upward and to downward onto the grid gridStep apart, anchored at origin (its x
      // when the flag is true, else its y), keeping from inclusive and to exclusive. Example:
      // origin 0, step 10, from 13, to 50: first 10 becomes 20 and last 50 becomes 40, giving 20,
      // 30 and 40. For from 13 and to 19, first 20 passes last 10, and the method returns an empty
      // list.
      int guard = OrthogonalEdgeRouter.z;
      YList positions = null;
      double offset = horizontal?this.origin.x:this.origin.y;
      double first = (int)Math.floor((from - offset) / this.gridStep) * this.gridStep + offset;
      if(first < from) {
         first += this.gridStep;
      }

      double last = (int)Math.floor((to - offset) / this.gridStep) * this.gridStep + offset;
      if(last >= to) {
         last -= this.gridStep;
      }

      YList result;
      if(first >= from && last < to) {
         positions = new YList();
         double position = first;

         do {
            if(!(position <= last)) {
               break;
            }

            result = positions;
            if(guard != 0) {
               return result;
            }

            result.add(new Double(position));
            position += this.gridStep;
         } while(guard == 0);
      }

      result = positions;
      return result;
   }

   /**
    * Grid positions over the whole across range of the sight.
    */
   private YList candidatesFor(Sight sight) {
      return this.candidatePositions(sight.getMinAcross(), sight.getMaxAcross(), sight.isVertical());
   }

   /**
    * Links an edge-end node to connector slots of its own track. The connector at the end's
    * current position is always linked, so staying put remains an option. Any other connector
    * needs width at least the offset and no hasConflict at the bend point: minAlong + width with
    * useMin, else maxAlong - width, so maxAlong 300 and width 40 test 260. The graph checks skip
    * nodes not currently in auxGraph, such as connector nodes left from an earlier side.
    */
   private void linkNodeToTrackAt(Node node, Track track, double width, boolean useMin, double position) {
      int guard = OrthogonalEdgeRouter.z;
      YList connectors = track.getConnectors(useMin);
      if(connectors == null) {
         return;
      }

      YCursor cursor = connectors.cursor();

      while(cursor.ok()) {
         Track.Connector connector = (Track.Connector)cursor.current();
         link: {
            if(connector.position == position && node.getGraph() == this.auxGraph && connector.node.getGraph() == this.auxGraph) {
               this.auxGraph.createEdge(node, connector.node);
               if(guard == 0) {
                  break link;
               }
            }

            if(connector.width >= width) {
               double coordinate = useMin?track.getMinAlong() + width:track.getMaxAlong() - width;
               NodeInfo info = (NodeInfo)this.nodeInfos.get(node);
               if(!track.hasConflict(connector.position, coordinate, (Edge)info.getPayload()) && node.getGraph() == this.auxGraph && connector.node.getGraph() == this.auxGraph) {
                  this.auxGraph.createEdge(node, connector.node);
               }
            }
         }

         cursor.next();
         if(guard != 0) {
            break;
         }
      }
   }

   /**
    * Same test as linkNodeToTrackAt, but without the exact-position link; used for tracks other
    * than the end's own.
    */
   private void linkNodeToTrack(Node node, Track track, double width, boolean useMin) {
      int guard = OrthogonalEdgeRouter.z;
      YList connectors = track.getConnectors(useMin);
      if(connectors == null) {
         return;
      }

      YCursor cursor = connectors.cursor();

      while(cursor.ok()) {
         Track.Connector connector = (Track.Connector)cursor.current();
         if(connector.width >= width) {
            double coordinate = useMin?track.getMinAlong() + width:track.getMaxAlong() - width;
            NodeInfo info = (NodeInfo)this.nodeInfos.get(node);
            if(!track.hasConflict(connector.position, coordinate, (Edge)info.getPayload()) && node.getGraph() == this.auxGraph && connector.node.getGraph() == this.auxGraph) {
               this.auxGraph.createEdge(node, connector.node);
            }
         }

         cursor.next();
         if(guard != 0) {
            break;
         }
      }
   }

   // Adds one unit of demand at the given position, keeping the list sorted by position.
   private void addCapacityEntry(YList list, double position) {
      // Example: positions 10 and 30 plus position 20 give 10, 20 (demand 1), 30; adding 30 again
      // raises that entry's demand instead of inserting a new one. Capacity of a new entry starts
      // at 0.
      int guard = OrthogonalEdgeRouter.z;
      int done = 0;
      ListCell cell = list.firstCell();
      int result;

      while(true) {
         if(cell != null) {
            result = done;
            if(guard != 0) {
               break;
            }

            if(result == 0) {
               TrackSlot slot = (TrackSlot)cell.getInfo();
               double slotPosition = slot.position;
               if(slotPosition < position) {
                  cell = list.succCell(cell);
                  if(guard == 0) {
                     continue;
                  }
               }

               if(slotPosition == position) {
                  slot.demand++;
                  done = 1;
                  if(guard == 0) {
                     continue;
                  }
               }

               cell = list.insertBefore(new TrackSlot(position, 0, 1), cell);
               done = 1;
               if(guard == 0) {
                  continue;
               }
            }
         }

         result = done;
         break;
      }

      if(result == 0) {
         list.add(new TrackSlot(position, 0, 1));
      }
   }

   /**
    * Adds one capacity unit to each entry at or below position, so a slot of width 40 counts for
    * ends needing 30 or 40 but not 50. The walk stops at the first larger entry, which relies on
    * the list being sorted.
    */
   private void incrementCounts(YList list, double position) {
      int guard = OrthogonalEdgeRouter.z;
      int done = 0;
      ListCell cell = list.firstCell();

      while(cell != null && done == 0) {
         TrackSlot slot = (TrackSlot)cell.getInfo();
         if(slot.position <= position) {
            slot.capacity++;
            cell = list.succCell(cell);
            if(guard == 0) {
               continue;
            }
         }

         done = 1;
         if(guard != 0) {
            break;
         }
      }
   }

   /**
    * Reverses one demand and one capacity unit at the same position: entries below lose one
    * capacity, the entry at position loses one capacity and one demand, and the walk stops there.
    */
   private void decrementCounts(YList list, double position) {
      int guard = OrthogonalEdgeRouter.z;
      int done = 0;
      ListCell cell = list.firstCell();

      while(cell != null && done == 0) {
         TrackSlot slot = (TrackSlot)cell.getInfo();
         double slotPosition = slot.position;
         if(slotPosition < position) {
            slot.capacity--;
            cell = list.succCell(cell);
            if(guard == 0) {
               continue;
            }
         }

         if(slotPosition == position) {
            slot.capacity--;
            slot.demand--;
            done = 1;
            if(guard == 0) {
               continue;
            }
         }

         done = 1;
         if(guard != 0) {
            break;
         }
      }
   }

   /**
    * Takes a settled pair out of the counts. Entries at or below the slot width lose one capacity,
    * and the entry at the end's offset loses one demand. Entries left with zero demand are
    * dropped, and the walk stops after the first entry beyond the slot width.
    */
   private void removeEntries(YList list, double capacityPosition, double demandPosition) {
      int guard = OrthogonalEdgeRouter.z;
      int done = 0;
      YCursor cursor = list.cursor();

      while(cursor.ok() && done == 0) {
         TrackSlot slot = (TrackSlot)cursor.current();
         if(slot.position <= capacityPosition) {
            slot.capacity--;
         }

         if(slot.position == demandPosition) {
            slot.demand--;
         }

         if(slot.demand == 0) {
            list.removeAt(cursor);
         }

         done = slot.position > capacityPosition ? 1 : 0;
         cursor.next();
         if(guard != 0) {
            break;
         }
      }
   }

   /**
    * Hall-style check from the largest position down: the total demand at or above a position must
    * not exceed the capacity there, with the tentative pair already removed. Example: entries (30,
    * capacity 2, demand 1) and (50, capacity 1, demand 1) with canFit(60, 50): at 50, capacity and
    * demand drop to 0; at 30, capacity 1 covers total demand 1, so it fits.
    */
   private boolean canFit(YList list, double capacityPosition, double demandPosition) {
      int guard = OrthogonalEdgeRouter.z;
      boolean fits = true;
      int totalDemand = 0;
      YCursor cursor = list.cursor();
      cursor.toLast();
      boolean result;

      while(cursor.ok()) {
         result = fits;
         if(guard != 0) {
            return result;
         }

         if(!result) {
            break;
         }

         TrackSlot slot = (TrackSlot)cursor.current();
         int capacity = slot.capacity;
         int demand = slot.demand;
         if(slot.position <= capacityPosition) {
            capacity--;
         }

         if(slot.position == demandPosition) {
            demand--;
         }

         totalDemand += demand;
         if(demand > 0 && capacity < totalDemand) {
            fits = false;
         }

         if(capacity < demand) {
            fits = false;
         }

         cursor.prev();
         if(guard != 0) {
            break;
         }
      }

      result = fits;
      return result;
   }

   // Fixes the assignment of the queued leaf nodes and queues nodes that become leaves.
   private void collapseDegreeOne(NodeList list) {
      int guard = OrthogonalEdgeRouter.z;
      NodeCursor cursor = list.nodes();

      leaves:
      while(true) {
         boolean ok = cursor.ok();

         while(ok) {
            Node leaf = cursor.node();
            NodeInfo leafInfo = (NodeInfo)this.nodeInfos.get(leaf);
            // A leaf's only remaining edge names its slot. The pair is settled as in placeEdges,
            // the leaf leaves the worklist, and the slot's other pairings are deleted. Ends that
            // drop to a single pairing this way are appended, so a chain of forced choices is
            // resolved in one call.
            Edge edge = leaf.edges().edge();
            Node partner = edge.opposite(leaf);
            NodeInfo partnerInfo = (NodeInfo)this.nodeInfos.get(partner);
            this.removeEntries(this.slotList, partnerInfo.getOffset(), leafInfo.getOffset());
            this.keepEdges.setBool(edge, true);
            this.markedNodes.setBool(leaf, true);
            this.markedNodes.setBool(partner, true);
            list.removeAt(cursor);
            EdgeCursor edgeCursor = partner.edges();

            while(true) {
               if(edgeCursor.ok()) {
                  Edge otherEdge = edgeCursor.edge();
                  ok = this.keepEdges.getBool(otherEdge);
                  if(guard != 0) {
                     break;
                  }

                  if(!ok) {
                     Node other = otherEdge.opposite(partner);
                     this.auxGraph.removeEdge(otherEdge);
                     if(!this.markedNodes.getBool(other) && other.degree() == 1) {
                        list.add(other);
                     }
                  }

                  edgeCursor.next();
                  if(guard == 0) {
                     continue;
                  }
               }

               cursor.next();
               if(guard != 0) {
                  return;
               }

               continue leaves;
            }
         }

         return;
      }
   }

   /**
    * Package-level factories for the nested helper types; each returns a new instance built from
    * its arguments.
    */
   NodeSides createNodeSides(Node node, DataProvider provider) {
      return new NodeSides(node, provider);
   }

   NodeInfo newNodeInfo() {
      return new NodeInfo();
   }

   SegmentPosition newSegmentPosition(Track track, double position) {
      return new SegmentPosition(track, position);
   }

   ChainBuilder newChain() {
      return new ChainBuilder();
   }

   TrackSlot newTrackSlot(double position, int capacity, int demand) {
      return new TrackSlot(position, capacity, demand);
   }

   /**
    * Debug output of the sight lists to standard output through Track.dump.
    */
   private void dumpSights() {
      int guard = OrthogonalEdgeRouter.z;
      System.out.println("sightV");
      YCursor cursor = this.horizontalSights.cursor();

      while(true) {
         if(cursor.ok()) {
            ((Track)cursor.current()).dump();
            cursor.next();
            if(guard != 0) {
               break;
            }

            if(guard == 0) {
               continue;
            }
         }

         System.out.println("sightH");
         break;
      }

      YCursor verticalCursor = this.verticalSights.cursor();

      while(verticalCursor.ok()) {
         ((Track)verticalCursor.current()).dump();
         verticalCursor.next();
         if(guard != 0) {
            break;
         }
      }
   }

   /**
    * Debug output of a graph's size and of each node and edge to standard output.
    */
   private void printGraph(Graph graph, String title) {
      int guard = OrthogonalEdgeRouter.z;
      System.out.print(title);
      System.out.println(graph.N() + " nodes, " + graph.E() + " edges");
      NodeCursor nodeCursor = graph.nodes();

      while(nodeCursor.ok()) {
         System.out.println("  node:" + nodeCursor.node());
         nodeCursor.next();
         if(guard != 0) {
            break;
         }
      }

      EdgeCursor edgeCursor = graph.edges();

      while(edgeCursor.ok()) {
         System.out.println("  edge:" + edgeCursor.edge());
         edgeCursor.next();
         if(guard != 0) {
            break;
         }
      }
   }

   /**
    * Like printGraph, but each edge line also shows its keepEdges flag.
    */
   private void printGraphWithKeep(Graph graph, String title, boolean unused) {
      int guard = OrthogonalEdgeRouter.z;
      System.out.print(title);
      System.out.println(graph.N() + " nodes, " + graph.E() + " edges");
      NodeCursor nodeCursor = graph.nodes();

      while(nodeCursor.ok()) {
         System.out.println("  node:" + nodeCursor.node());
         nodeCursor.next();
         if(guard != 0) {
            break;
         }
      }

      EdgeCursor edgeCursor = graph.edges();

      while(edgeCursor.ok()) {
         System.out.println("  edge:" + edgeCursor.edge() + " ; keep = " + this.keepEdges.getBool(edgeCursor.edge()));
         edgeCursor.next();
         if(guard != 0) {
            break;
         }
      }
   }

   /**
    * Prints each slot entry as position; capacity // demand.
    */
   private void printCapacity(YList list) {
      int guard = OrthogonalEdgeRouter.z;
      System.out.println("____DEBUG_printCapacityAndDemand()");
      YCursor cursor = list.cursor();

      while(cursor.ok()) {
         TrackSlot slot = (TrackSlot)cursor.current();
         System.out.println("  " + slot.position + "; " + slot.capacity + " // " + slot.demand);
         cursor.next();
         if(guard != 0) {
            break;
         }
      }
   }

   // Tracks the demand of an edge-node chain and checks it against the capacity of a segment chain.
   class ChainBuilder {
      /**
       * Private count list, separate from slotList, so testing a chain never changes the shared
       * counts.
       */
      private YList slots = new YList();

      public ChainBuilder() {
      }

      /**
       * Adds one demand unit for each unmarked edge-end node chained after the given node, not
       * counting the node itself; a slot node adds nothing. placeEdges calls it once per end,
       * before any fitsChain call.
       */
      public void addChain(Node node) {
         int guard = OrthogonalEdgeRouter.z;
         NodeInfo info = (NodeInfo)OrthogonalRouterStage.this.nodeInfos.get(node);
         if(info.segmentNode) {
            return;
         }

         int done = 0;

         while(done == 0) {
            Node next = (Node)info.getNext();
            if(next != null) {
               info = (NodeInfo)OrthogonalRouterStage.this.nodeInfos.get(next);
               // A marked node is passed over, but the walk still moves on to its successor.
               if(OrthogonalRouterStage.this.markedNodes.getBool(next)) {
                  continue;
               }

               OrthogonalRouterStage.this.addCapacityEntry(this.slots, info.offset);
               if(guard == 0) {
                  continue;
               }
            }

            done = 1;
            if(guard != 0) {
               break;
            }
         }
      }

      /**
       * Adds capacity for each unmarked slot chained after the candidate slot, then checks the
       * counts. Example: later ends needing 30 and 50 against one later slot of width 60 give
       * capacity 1 at both entries, and the check fails at 30, where total demand is 2. Returns
       * false for a node that is not a slot.
       */
      public boolean fitsChain(Node node) {
         int guard = OrthogonalEdgeRouter.z;
         NodeInfo info = (NodeInfo)OrthogonalRouterStage.this.nodeInfos.get(node);
         if(!info.segmentNode) {
            return false;
         }

         int done = 0;

         while(done == 0) {
            Node next = (Node)info.getNext();
            if(next != null) {
               info = (NodeInfo)OrthogonalRouterStage.this.nodeInfos.get(next);
               if(OrthogonalRouterStage.this.markedNodes.getBool(next)) {
                  continue;
               }

               OrthogonalRouterStage.this.incrementCounts(this.slots, info.offset);
               if(guard == 0) {
                  continue;
               }
            }

            done = 1;
            if(guard != 0) {
               break;
            }
         }

         return this.isFeasible();
      }

      /**
       * Same test as canFit, but without a tentative pair.
       */
      private boolean isFeasible() {
         int guard = OrthogonalEdgeRouter.z;
         boolean feasible = true;
         int totalDemand = 0;
         YCursor cursor = this.slots.cursor();
         cursor.toLast();
         boolean result;

         while(cursor.ok()) {
            result = feasible;
            if(guard != 0) {
               return result;
            }

            if(!result) {
               break;
            }

            TrackSlot slot = (TrackSlot)cursor.current();
            totalDemand += slot.demand;
            if(slot.demand > 0 && slot.capacity < totalDemand) {
               feasible = false;
            }

            if(slot.capacity < slot.demand) {
               feasible = false;
            }

            cursor.prev();
            if(guard != 0) {
               break;
            }
         }

         result = feasible;
         return result;
      }
   }

   /**
    * Payload of a slot node: the connector's track and its across position, where an end paired
    * with this slot is moved to.
    */
   static class SegmentPosition {
      public final Track track;
      public final double position;

      SegmentPosition(Track track, double position) {
         this.track = track;
         this.position = position;
      }
   }

   static class NodeInfo {
      /**
       * True for slot nodes and false for edge-end nodes; it decides whether payload is a
       * SegmentPosition or an Edge.
       */
      public boolean segmentNode;
      private Object payload;
      private int side;
      private int index;
      /**
       * Next node of the same chain as set in assignTracks, or null at the chain's end.
       */
      private Object next;
      private EdgeList edges;
      /**
       * Connector width for slot nodes and required end length for edge-end nodes; both are
       * compared as TrackSlot positions.
       */
      private double offset;

      public void setPayload(Object payload) {
         this.payload = payload;
      }

      public Object getPayload() {
         return this.payload;
      }

      public void setSide(int side) {
         this.side = side;
      }

      public int getSide() {
         return this.side;
      }

      public void decrementSide() {
         --this.side;
      }

      public void setIndex(int index) {
         this.index = index;
      }

      public int getIndex() {
         return this.index;
      }

      public void setNext(Object next) {
         this.next = next;
      }

      public Object getNext() {
         return this.next;
      }

      public void addEdge(Edge edge) {
         if(this.edges == null) {
            this.edges = new EdgeList();
         }

         this.edges.add(edge);
      }

      public EdgeCursor getEdges() {
         return this.edges != null?this.edges.edges():null;
      }

      public void setOffset(double offset) {
         this.offset = offset;
      }

      public double getOffset() {
         return this.offset;
      }

      public void dumpEdges() {
         int guard = OrthogonalEdgeRouter.z;
         if(this.edges == null) {
            System.out.println("  no real edges here");
            return;
         }

         EdgeCursor cursor = this.edges.edges();

         while(cursor.ok()) {
            System.out.println("  dec.edge() = " + cursor.edge());
            cursor.next();
            if(guard != 0) {
               break;
            }
         }
      }
   }

   // Groups the edges of a node by the side they leave from and orders the sides by edge count.
   class NodeSides {
      /**
       * sideLists holds edges by the side index 0 to 3 from sideOf; sideOrder lists the four
       * indices by decreasing edge count, and currentIndex points into it.
       */
      private EdgeList[] sideLists;
      private int[] sideOrder;
      private int currentIndex;
      private Node node;
      private LayoutGraph layout;

      /**
       * Builds the lists from the node's own graph. With a provider, sides without a selected edge
       * are emptied.
       */
      public NodeSides(Node node, DataProvider provider) {
         int guard = OrthogonalEdgeRouter.z;
         this.sideLists = new EdgeList[4];
         this.sideOrder = new int[4];
         this.currentIndex = 0;
         int i = 0;

         while(true) {
            if(i < 4) {
               this.sideLists[i] = new EdgeList();
               i++;
               if(guard != 0) {
                  break;
               }

               if(guard == 0) {
                  continue;
               }
            }

            this.node = node;
            this.layout = (LayoutGraph)this.node.getGraph();
            break;
         }

         if(provider != null) {
            this.collectEdgesFiltered(provider);
            if(guard != 0) {
               this.collectEdges();
            }
         } else {
            this.collectEdges();
         }

         this.computeSideOrder();
      }

      // Keeps only the sides that have at least one edge selected by the provider.
      private void collectEdgesFiltered(DataProvider provider) {
         // Unlike collectEdges, this ignores edges in skipEdges. Each kept edge goes to its side,
         // and afterwards each side with no edge for which the provider returns true is emptied,
         // its unselected edges included.
         int guard = OrthogonalEdgeRouter.z;
         boolean[] hasSelected = new boolean[4];
         EdgeCursor cursor = this.node.edges();
         int skipped;

         while(true) {
            if(cursor.ok()) {
               Edge edge = cursor.edge();
               skipped = OrthogonalRouterStage.this.skipEdges.getBool(edge) ? 1 : 0;
               if(guard != 0) {
                  break;
               }

               if(skipped == 0) {
                  boolean atSource = this.node == edge.source();
                  YList pathList = this.layout.getPathList(edge);
                  int size = pathList.size();
                  YPoint point;
                  YPoint nextPoint;
                  if(atSource) {
                     point = (YPoint)pathList.elementAt(0);
                     nextPoint = (YPoint)pathList.elementAt(1);
                     if(guard != 0) {
                        point = (YPoint)pathList.elementAt(size - 1);
                        nextPoint = (YPoint)pathList.elementAt(size - 2);
                     }
                  } else {
                     point = (YPoint)pathList.elementAt(size - 1);
                     nextPoint = (YPoint)pathList.elementAt(size - 2);
                  }

                  int side = this.sideOf(point, nextPoint);
                  if(side != -9) {
                     this.sideLists[side].add(edge);
                     if(provider.getBool(edge)) {
                        hasSelected[side] = true;
                     }
                  }
               }

               cursor.next();
               if(guard == 0) {
                  continue;
               }
            }

            skipped = 0;
            break;
         }

         int side = skipped;

         while(side < 4) {
            if(!hasSelected[side]) {
               this.sideLists[side].clear();
            }

            side++;
            if(guard != 0) {
               break;
            }
         }
      }

      /**
       * Puts incident edges, skipped ones included, into sides by their end segment: the end point
       * at this node and the next path point.
       */
      private void collectEdges() {
         int guard = OrthogonalEdgeRouter.z;
         EdgeCursor cursor = this.node.edges();

         while(cursor.ok()) {
            Edge edge = cursor.edge();
            boolean atSource = this.node == edge.source();
            YList pathList = this.layout.getPathList(edge);
            int size = pathList.size();
            YPoint point;
            YPoint nextPoint;
            if(atSource) {
               point = (YPoint)pathList.elementAt(0);
               nextPoint = (YPoint)pathList.elementAt(1);
               if(guard != 0) {
                  point = (YPoint)pathList.elementAt(size - 1);
                  nextPoint = (YPoint)pathList.elementAt(size - 2);
               }
            } else {
               point = (YPoint)pathList.elementAt(size - 1);
               nextPoint = (YPoint)pathList.elementAt(size - 2);
            }

            int side = this.sideOf(point, nextPoint);
            if(side != -9) {
               this.sideLists[side].add(edge);
            }

            cursor.next();
            if(guard != 0) {
               break;
            }
         }
      }

      /**
       * Same rule as classifySegment in the outer class, measured against this node's centre.
       */
      private int sideOf(YPoint point, YPoint nextPoint) {
         int guard = OrthogonalEdgeRouter.z;
         int side;
         if(Math.abs(point.x - nextPoint.x) < TOLERANCE) {
            double centerY = this.layout.getY(this.node) + this.layout.getHeight(this.node) / 2.0D;
            side = nextPoint.y <= centerY?0:1;
            if(guard == 0) {
               return side;
            }
         }

         if(Math.abs(point.y - nextPoint.y) < TOLERANCE) {
            double centerX = this.layout.getX(this.node) + this.layout.getWidth(this.node) / 2.0D;
            side = nextPoint.x <= centerX?2:3;
            if(guard == 0) {
               return side;
            }
         }

         side = -9;
         return side;
      }

      // Orders the sides: most edges first, fewest edges last.
      private void computeSideOrder() {
         // The front is the first strict maximum and the back is the last minimum; of two equally
         // sized middle sides, the lower index comes first. Example: sizes 3, 0, 2, 2 give order
         // 0, 2, 3, 1, and equal sizes give 0, 1, 2, 3. The front and back always differ, since
         // one side can be both only when all sizes are equal.
         int guard = OrthogonalEdgeRouter.z;
         int maxSize = Integer.MIN_VALUE;
         int maxSide = -1;
         int minSize = Integer.MAX_VALUE;
         int minSide = -1;
         int side = 0;
         int size;

         while(true) {
            if(side < 4) {
               size = this.sideLists[side].size();
               if(guard != 0) {
                  break;
               }

               if(size > maxSize) {
                  maxSide = side;
                  maxSize = this.sideLists[side].size();
               }

               if(this.sideLists[side].size() <= minSize) {
                  minSide = side;
                  minSize = this.sideLists[side].size();
               }

               side++;
               if(guard == 0) {
                  continue;
               }
            }

            this.sideOrder[0] = maxSide;
            this.sideOrder[3] = minSide;
            size = 2;
            break;
         }

         int[] middle = new int[size];
         middle[0] = 0;
         middle[1] = 0;
         int other = 0;
         int firstValue;
         int secondValue;

         while(true) {
            if(other < 4) {
               firstValue = other;
               secondValue = minSide;
               if(guard != 0) {
                  break;
               }

               if(firstValue != secondValue && other != maxSide) {
                  middle[1] = middle[0];
                  middle[0] = other;
               }

               other++;
               if(guard == 0) {
                  continue;
               }
            }

            firstValue = this.sideLists[middle[0]].size();
            secondValue = this.sideLists[middle[1]].size();
            break;
         }

         if(firstValue > secondValue) {
            this.sideOrder[1] = middle[0];
            this.sideOrder[2] = middle[1];
            if(guard == 0) {
               return;
            }
         }

         this.sideOrder[1] = middle[1];
         this.sideOrder[2] = middle[0];
      }

      public void resetIndex() {
         this.currentIndex = 0;
      }

      /**
       * Moves to the next side and reports whether one is left. After the fourth side it returns
       * false, and currentSideEdges must not be called then, since index 4 is past sideOrder.
       */
      public boolean advanceIndex() {
         ++this.currentIndex;
         return this.currentIndex >= 0 && this.currentIndex < 4;
      }

      public EdgeList currentSideEdges() {
         return this.sideLists[this.sideOrder[this.currentIndex]];
      }

      public int currentSide() {
         return this.sideOrder[this.currentIndex];
      }

      /**
       * Maps side bits to list indices, 1 to 0, 2 to 1, 8 to 2 and 4 to 3, which inverts the
       * sideBits table of assignTracks; other values give null.
       */
      public EdgeList sideEdges(byte side) {
         EdgeList list = null;
         switch(side) {
         case 1:
            list = this.sideLists[0];
            break;
         case 2:
            list = this.sideLists[1];
            break;
         case 4:
            list = this.sideLists[3];
            break;
         case 8:
            list = this.sideLists[2];
            break;
         default:
            break;
         }

         return list;
      }

      /**
       * Shows the node, the side order and the current index.
       */
      public String toString() {
         int guard = OrthogonalEdgeRouter.z;
         StringBuffer buffer = new StringBuffer();
         buffer.append("[n: ").append(this.node);
         buffer.append("; sequence = (");
         int i = 0;

         while(true) {
            if(i < 3) {
               buffer.append(this.sideOrder[i]).append(", ");
               i++;
               if(guard != 0) {
                  break;
               }

               if(guard == 0) {
                  continue;
               }
            }

            buffer.append(this.sideOrder[3]).append(")");
            buffer.append("; currIndex = ").append(this.currentIndex).append("]");
            break;
         }

         return buffer.toString();
      }
   }

   /**
    * Count entry for one width value: capacity is how many slots are at least this wide, and
    * demand is how many edge ends need exactly this width.
    */
   static class TrackSlot {
      double position;
      int capacity;
      int demand;

      TrackSlot(double position, int capacity, int demand) {
         this.position = position;
         this.capacity = capacity;
         this.demand = demand;
      }
   }
}
