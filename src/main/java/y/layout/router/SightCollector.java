package y.layout.router;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.util.DataProviderAdapter;

/**
 * Collects the sights of a graph: the plane is cut into bands at the borders of the obstacles and of the node
 * sides, and each free interval of a band between two obstacles (or the border of the covered area) becomes a sight.
 * The obstacles are the nodes enlarged by the distance given under {@link #CLEARANCE_DPKEY}; the tracks of a
 * node side keep {@link #SLACK} off its corners.
 * Vertical sights lie in the columns between consecutive x-borders, horizontal ones in the rows.
 * It also finds the nodes bounding each sight, the sights at each node side, the sights in the
 * neighbouring bands and, for every horizontal sight, the vertical sights crossing it.
 */
class SightCollector {
   /** Key of the node DataProvider (getDouble) giving the distance the sights keep from each node; none means 0. */
   static final Object CLEARANCE_DPKEY = "y.layout.router.SightCollector.CLEARANCE_DPKEY";
   /** Key of the graph DataProvider (getDouble of the graph) giving the distance the segments of different edges keep; none means 0. */
   static final Object SPACING_DPKEY = "y.layout.router.SightCollector.SPACING_DPKEY";
   /** A hair's breadth, a power of two so that coordinates shifted by it stay exact. */
   static final double SLACK = 1.0D / (1 << 20);
   private final LayoutGraph graph;
   private final EdgeList ignoredEdges;
   private double extension = 10.0D;
   private double neighbourDistance;
   private boolean coverEdges;
   private double epsilon = 1.0E-6D;
   private double spacing;
   private final YList horizontalSights = new YList();
   private final YList verticalSights = new YList();
   private final Map sightWrappers = new HashMap();
   private final Map nodeWrappers = new HashMap();
   private final Map crossings = new HashMap();
   private final Map nodeSides = new HashMap();

   /** Creates a collector for the graph; the paths of the given edges are not covered. */
   SightCollector(LayoutGraph graph, EdgeList ignoredEdges) {
      this.graph = graph;
      this.ignoredEdges = ignoredEdges;
   }

   /** Sets how far the covered area extends beyond the nodes and edges. */
   void setExtension(double extension) {
      this.extension = extension;
   }

   /** Sets the distance across within which the sights of further bands still count as neighbours. */
   void setNeighbourDistance(double neighbourDistance) {
      this.neighbourDistance = neighbourDistance;
   }

   /** Sets whether the covered area includes the edge paths. */
   void setCoverEdges(boolean coverEdges) {
      this.coverEdges = coverEdges;
   }

   /** Sets the number of decimals up to which coordinates are told apart. */
   void setPrecision(byte precision) {
      this.epsilon = Math.pow(10.0D, -precision);
   }

   /** Computes the sights. */
   void compute() {
      Node[] nodes = this.graph.getNodeArray();
      double[][] boxes = new double[nodes.length][];
      double[][] sides = new double[nodes.length][];
      // The area starts inverted so that the first include sets both corners.
      double[] area = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
      DataProvider clearances = this.graph.getDataProvider(CLEARANCE_DPKEY);
      DataProvider spacing = this.graph.getDataProvider(SPACING_DPKEY);
      // The spacing is read once per run and copied into every sight created.
      this.spacing = spacing == null ? 0.0D : spacing.getDouble(this.graph);
      for(int k = 0; k < nodes.length; k++) {
         double x = this.graph.getX(nodes[k]);
         double y = this.graph.getY(nodes[k]);
         double margin = clearances == null ? 0.0D : clearances.getDouble(nodes[k]);
         // Example: a node at x 100 with width 40 and margin 5 gets box x 95..145 and side x
         // 100+SLACK..140-SLACK.
         boxes[k] = new double[]{x - margin, y - margin, x + this.graph.getWidth(nodes[k]) + margin, y + this.graph.getHeight(nodes[k]) + margin};
         sides[k] = new double[]{x + SLACK, y + SLACK, x + this.graph.getWidth(nodes[k]) - SLACK, y + this.graph.getHeight(nodes[k]) - SLACK};
         this.nodeSides.put(nodes[k], sides[k]);
         include(area, boxes[k][0], boxes[k][1]);
         include(area, boxes[k][2], boxes[k][3]);
         this.nodeWrappers.put(nodes[k], new SideLists());
      }
      // Checking coverEdges in the loop condition skips every edge when it is false; ignored edges
      // get a null cursor, so none of their points count.
      for(EdgeCursor cursor = this.graph.edges(); this.coverEdges && cursor.ok(); cursor.next()) {
         Edge edge = cursor.edge();
         for(YCursor points = this.ignoredEdges.contains(edge) ? null : this.graph.getPathList(edge).cursor(); points != null && points.ok(); points.next()) {
            YPoint point = (YPoint)points.current();
            include(area, point.x, point.y);
         }
      }
      // With no nodes the area stays inverted and no sights exist, so there is nothing to cut.
      if(nodes.length == 0) {
         return;
      }
      area[0] -= this.extension;
      area[1] -= this.extension;
      area[2] += this.extension;
      area[3] += this.extension;
      // The area bounds are among the cuts, so the outer bands reach the border of the covered
      // area.
      double[] xs = this.cuts(boxes, sides, 0, area);
      double[] ys = this.cuts(boxes, sides, 1, area);
      // Both axes must be collected before the crossings, which look up the columns under each row
      // sight.
      YList[] columns = this.collect(true, xs, boxes, nodes, area, this.verticalSights);
      YList[] rows = this.collect(false, ys, boxes, nodes, area, this.horizontalSights);
      for(int r = 0; r < rows.length; r++) {
         for(YCursor cursor = rows[r].cursor(); cursor.ok(); cursor.next()) {
            Track sight = (Track)cursor.current();
            YList crossing = new YList();
            this.crossings.put(sight, crossing);
            // Columns index(min.x) up to index(max.x) - 1 lie under the sight. With xs {0, 10, 20,
            // 30}, a sight from 10 to 30 meets columns 1 and 2.
            for(int k = this.index(xs, sight.min.x); k < this.index(xs, sight.max.x); k++) {
               for(YCursor other = columns[k].cursor(); other.ok(); other.next()) {
                  Track column = (Track)other.current();
                  // Overlap along y must be strict; a column that only touches the sight's edge
                  // does not cross it.
                  if(column.min.y < sight.max.y && column.max.y > sight.min.y) {
                     crossing.add(column);
                     // The across lists are filled on both sides, so each crossing is recorded
                     // twice.
                     sight.across.add(column);
                     column.across.add(sight);
                  }
               }
            }
         }
      }
   }

   /** Returns the horizontal sights. */
   YList getHorizontalSights() {
      return this.horizontalSights;
   }

   /** Returns the vertical sights. */
   YList getVerticalSights() {
      return this.verticalSights;
   }

   /** Returns the nodes bounding each sight. */
   DataProvider getSightNodes() {
      return provider(this.sightWrappers);
   }

   /** Returns the tracks at the sides of each node. */
   DataProvider getNodeTracks() {
      return provider(this.nodeWrappers);
   }

   /** Returns the vertical sights crossing each horizontal sight. */
   DataProvider getCrossings() {
      return provider(this.crossings);
   }

   private static DataProvider provider(final Map map) {
      return new DataProviderAdapter() {
         public Object get(Object key) {
            // Keys that were never put yield null.
            return map.get(key);
         }
      };
   }

   private static void include(double[] area, double x, double y) {
      area[0] = Math.min(area[0], x);
      area[1] = Math.min(area[1], y);
      area[2] = Math.max(area[2], x);
      area[3] = Math.max(area[3], y);
   }

   // Returns the sorted obstacle and node side borders on one axis (0 = x, 1 = y) and the area bounds, closer ones merged.
   private double[] cuts(double[][] boxes, double[][] sides, int axis, double[] area) {
      // Four values per node, its two box borders and its two side borders on the axis, plus the
      // two area bounds.
      double[] all = new double[4 * boxes.length + 2];
      for(int k = 0; k < boxes.length; k++) {
         all[4 * k] = boxes[k][axis];
         all[4 * k + 1] = boxes[k][axis + 2];
         all[4 * k + 2] = sides[k][axis];
         all[4 * k + 3] = sides[k][axis + 2];
      }
      all[all.length - 2] = area[axis];
      all[all.length - 1] = area[axis + 2];
      Arrays.sort(all);
      // The smallest value is always kept.
      int count = 1;
      for(int k = 1; k < all.length; k++) {
         // A value is dropped when it lies within epsilon of the last value kept. With epsilon
         // 1e-6, the run 0, 0.6e-6, 1.2e-6 keeps 0 and 1.2e-6.
         if(all[k] - all[count - 1] > this.epsilon) {
            all[count++] = all[k];
         }
      }
      double[] result = new double[count];
      System.arraycopy(all, 0, result, 0, count);
      return result;
   }

   /**
    * Returns the first cut not below value - epsilon, or the last index if there is none. With
    * cuts {0, 10, 20, 30}, value 20 gives 2 and value 99 gives 3.
    */
   private int index(double[] cuts, double value) {
      int k = 0;
      while(k < cuts.length - 1 && cuts[k] < value - this.epsilon) {
         k++;
      }
      return k;
   }

   // Cuts every band between consecutive cuts into sights at the nodes that span the band.
   private YList[] collect(boolean vertical, double[] cuts, final double[][] boxes, Node[] nodes, double[] area, YList sights) {
      // Across indexes the band coordinate and along the sweep coordinate of a box {minX, minY,
      // maxX, maxY}.
      final int across = vertical ? 0 : 1;
      final int along = 1 - across;
      Integer[] order = new Integer[boxes.length];
      for(int k = 0; k < order.length; k++) {
         order[k] = new Integer(k);
      }
      // Sorting by the lower along border lets one sweep per band meet the boxes in order;
      // Arrays.sort on objects is stable, so ties keep node order.
      Arrays.sort(order, new Comparator() {
         public int compare(Object first, Object second) {
            return Double.compare(boxes[((Integer)first).intValue()][along], boxes[((Integer)second).intValue()][along]);
         }
      });
      YList[] bands = new YList[cuts.length - 1];
      for(int k = 0; k < bands.length; k++) {
         bands[k] = new YList();
         // Current is how far along the band is blocked so far; low holds the side nodes whose
         // boxes end exactly there.
         double current = area[along];
         YList low = new YList();
         Track last = null;
         for(int i = 0; i < order.length; i++) {
            double[] box = boxes[order[i].intValue()];
            Node node = nodes[order[i].intValue()];
            // Every box border is a cut, so a box either spans the band or misses it; epsilon
            // absorbs cuts that were merged.
            if(box[across] > cuts[k] + this.epsilon || box[across + 2] < cuts[k + 1] - this.epsilon) {
               continue;
            }
            // a sight reaches a node side only off its corners; beside a corner the enlarged node ends a hair short, so
            // that a sight ending there never has the length of the sights between the same node sides
            boolean side = this.onSide(node, across, cuts[k], cuts[k + 1]);
            double start = side ? box[along] : box[along] + SLACK;
            double end = side ? box[along + 2] : box[along + 2] - SLACK;
            // The free gap before this box becomes a sight, bounded below by the nodes in low.
            if(start > current + this.epsilon) {
               last = this.sight(vertical, cuts[k], cuts[k + 1], current, start, low, sights, bands[k]);
            }
            // The node bounds a sight at its upper end only if that sight ends exactly where the
            // node's box starts. Last may come from an earlier box, so its end is checked.
            if(side && last != null && Math.abs(start - (vertical ? last.max.y : last.max.x)) <= this.epsilon) {
               YList high = vertical ? ((SideLists)this.sightWrappers.get(last)).bottom : ((SideLists)this.sightWrappers.get(last)).right;
               high.add(node);
               YList tracks = vertical ? ((SideLists)this.nodeWrappers.get(node)).top : ((SideLists)this.nodeWrappers.get(node)).left;
               tracks.add(last);
            }
            // Current only grows, so a box that ends inside the blocked stretch changes neither
            // current nor low.
            if(end > current + this.epsilon) {
               current = end;
               low = new YList();
            }
            // Side nodes whose boxes end at the same place within epsilon all bound the next
            // sight.
            if(side && Math.abs(end - current) <= this.epsilon) {
               low.add(node);
            }
         }
         // The rest of the band up to the area border becomes the last sight.
         if(area[along + 2] > current + this.epsilon) {
            this.sight(vertical, cuts[k], cuts[k + 1], current, area[along + 2], low, sights, bands[k]);
         }
      }
      // The last band has no band above it.
      for(int k = 0; k + 1 < bands.length; k++) {
         YList beyond = this.beyond(bands, cuts, k);
         for(YCursor cursor = bands[k].cursor(); cursor.ok(); cursor.next()) {
            Track lower = (Track)cursor.current();
            for(YCursor other = beyond.cursor(); other.ok(); other.next()) {
               Track upper = (Track)other.current();
               // Sights count as neighbours only if they overlap along by more than epsilon; the
               // link is stored on both.
               if(lower.getMinAlong() < upper.getMaxAlong() - this.epsilon && upper.getMinAlong() < lower.getMaxAlong() - this.epsilon) {
                  lower.upperTracks.add(upper);
                  upper.lowerTracks.add(lower);
               }
            }
         }
      }
      return bands;
   }

   // Returns the sights of the bands above band k that start less than the neighbour distance above it.
   private YList beyond(YList[] bands, double[] cuts, int k) {
      YList result = new YList();
      // The next band always counts. Later bands count while their lower cut lies within
      // neighbourDistance of band k's upper cut. With cuts {0, 10, 12, 30, 40}, a distance of 5
      // and k = 0, bands 1 and 2 count (12 - 10 = 2) and band 3 does not (30 - 10 = 20).
      for(int next = k + 1; next < bands.length && (next == k + 1 || cuts[next] - cuts[k + 1] < this.neighbourDistance); next++) {
         result.addAll(bands[next].cursor());
      }
      return result;
   }

   // Returns whether the band from low to high across the axis (0 = x, 1 = y) lies on the node's side, off its corners.
   private boolean onSide(Node node, int axis, double low, double high) {
      double[] side = (double[])this.nodeSides.get(node);
      // The band must lie within the shrunk side, allowing epsilon at either end.
      return low >= side[axis] - this.epsilon && high <= side[axis + 2] + this.epsilon;
   }

   // Creates the sight from 'from' to 'to' along the band [low, high] bounded at its lower end by the given nodes.
   private Track sight(boolean vertical, double low, double high, double from, double to, YList lowNodes, YList sights, YList band) {
      // A vertical sight spans x low..high across and y from..to along; a horizontal one swaps the
      // axes.
      Track sight = vertical ? new Track(new YPoint(low, from), new YPoint(high, to), true) : new Track(new YPoint(from, low), new YPoint(to, high), false);
      sight.spacing = this.spacing;
      SideLists wrapper = new SideLists();
      for(YCursor cursor = lowNodes.cursor(); cursor.ok(); cursor.next()) {
         Node node = (Node)cursor.current();
         (vertical ? wrapper.top : wrapper.left).add(node);
         SideLists tracks = (SideLists)this.nodeWrappers.get(node);
         (vertical ? tracks.bottom : tracks.right).add(sight);
      }
      this.sightWrappers.put(sight, wrapper);
      sights.add(sight);
      band.add(sight);
      return sight;
   }
}
