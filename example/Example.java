/*
 * Builds a layout graph of six nodes at fixed centres, chains them by edges in creation order,
 * collects every node centre and prints the counts and the result of Geom.calcConvexHull on those
 * centres.
 */
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.Geom;
import y.layout.DefaultLayoutGraph;

/**
 * Builds a small graph with node positions and prints the convex hull of the node centres.
 */
public class Example {
  public static void main(String[] args) {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    double[][] centres = {{0, 0}, {100, 0}, {50, 40}, {100, 80}, {0, 80}, {50, 80}};
    Node previous = null;
    for (int i = 0; i < centres.length; i++) {
      Node node = graph.createNode();
      graph.setCenter(node, centres[i][0], centres[i][1]);
      // The first node has no predecessor, so six nodes give five edges forming one path.
      if (previous != null) {
        graph.createEdge(previous, node);
      }
      previous = node;
    }
    YList points = new YList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      points.add(graph.getCenter(nc.node()));
    }
    // Prints "6 nodes, 5 edges" for the centres above.
    System.out.println(graph.nodeCount() + " nodes, " + graph.edgeCount() + " edges");
    System.out.println("convex hull: " + Geom.calcConvexHull(points));
  }
}
