package y.layout.tree;

import java.util.ArrayList;
import java.util.Comparator;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * A <code>NodePlacer</code> that reserves a special space right
 * below the parent node for assistant nodes.
 * @see #ASSISTANT_DPKEY
 */
public class AssistantPlacer extends AbstractRotatableNodePlacer {
  /**
   * String key constant to be used as key of a <code>DataProvider</code>
   * that returns a boolean value whether the queried (node) item is
   * supposed to be considered as an assistant node.
   */
  public static final Object ASSISTANT_DPKEY = "y.layout.tree.AssistantPlacer.ASSISTANT_DPKEY";

  private LeftRightPlacer leftRightPlacer;

  private class AssistantProcessor implements Processor {
    final DefaultPortAssignment portAssignment = new DefaultPortAssignment();

    private final LayoutGraph graph;

    private final Node node;

    private Edge assistantEdge;

    AssistantProcessor(final LayoutGraph graph, final Node node) {
      this.graph = graph;
      this.node = node;
    }

    public void preProcess(DataMap nodePlacerMap, DataMap portAssignmentMap, DataMap comparatorMap) {
      //insert dummy node
      Node dummyNode = graph.createNode();
      NodeLayout l = graph.getLayout(dummyNode);
      l.setSize(1.0d, 1.0d);
      l.setLocation(0.0d, 0.0d);
      portAssignmentMap.set(dummyNode, portAssignment);
      DataProvider assistantProvider = graph.getDataProvider(ASSISTANT_DPKEY);
      //All non-assistant children are linked to the dummy node,
      //in sorted order if a comparator is given.
      if (node.outDegree() > 0) {
        //first find out if sorting is necessary
        Comparator c = (Comparator) comparatorMap.get(node);
        // Without a comparator, the existing out-edge order is kept.
        if (c != null) {
          //now we sort the children
          EdgeList edges = new EdgeList();
          // Edges are collected before any rerouting so that iteration over node's out-edges is
          // not disturbed.
          for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            if (assistantProvider == null || !assistantProvider.getBool(e.target())) {
              edges.add(e);
            }
          }
          edges.sort(c);
          for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            //reroute edges to dummy node
            graph.changeEdge(ec.edge(), dummyNode, ec.edge().target());
          }
        } else { //just iterate over outEdges
          for (Edge e = node.firstOutEdge(); e != null;) {
            // The successor is captured first, because rerouting detaches e from node's out-edge
            // list.
            Edge ne = e.nextOutEdge();
            //do not reroute edge to assistant node to dummy node
            if (assistantProvider == null || !assistantProvider.getBool(e.target())) { 
              //reroute edge
              graph.changeEdge(e, dummyNode, e.target());
            }
            e = ne;
          }
        }
      } //end of "re-linking"
      
      //add dummy node as out-child
      assistantEdge = graph.createEdge(node, dummyNode);
      // Non-assistant children are arranged by the child placer that is current when preProcess
      // runs.
      nodePlacerMap.set(dummyNode, childNodePlacer);
    }

    public void postProcess() {
      // Child edges inherit the route node -> dummy center. For example, bends (0,50) with dummy
      // center (0,80), plus child bends (30,80),(30,120), become (0,50),(0,80),(30,80),(30,120).
      Node dummyNode = assistantEdge.target();
      YPoint sourcePoint = graph.getSourcePointRel(assistantEdge);
      YList pl = graph.getPointList(assistantEdge);
      pl.add(graph.getCenter(dummyNode));

      //move the children back to the original node
      Edge ne = null;
      for (Edge e = dummyNode.firstOutEdge(); e != null; e = ne) {
        // The successor is taken before changeEdge moves e out of the dummy's out-edge list.
        ne = e.nextOutEdge();
        graph.changeEdge(e, node, e.target());
        // Each edge gets its own copy because pl is reused for every child.
        YList pl2 = new YList(pl);
        pl2.addAll(graph.getPointList(e));
        graph.setPoints(e, pl2);
        // All children leave the original node at the same source port as the edge to the dummy.
        graph.setSourcePointRel(e, sourcePoint);
      }
      //remove node
      graph.removeNode(dummyNode);
    }
  }

  private NodePlacer childNodePlacer;
  
  /**
   * Creates an instance of this class with the default matrix.
   * Uses a simple node placer for the children by default.
   * @see y.layout.tree.SimpleNodePlacer
   */
  public AssistantPlacer() {
    this(Matrix.DEFAULT);
  }
  
  /**
   * Creates an instance of this class with the given matrix.
   * This uses a <code>SimpleNodePlacer</code> by default.
   * @see y.layout.tree.SimpleNodePlacer
   */
  public AssistantPlacer(Matrix matrix) {
    super(matrix);
    // Both placers use the same matrix, so they share one orientation.
    leftRightPlacer = new LeftRightPlacer(matrix);
    childNodePlacer = new SimpleNodePlacer(matrix, RootAlignment.CENTER);
    ((SimpleNodePlacer)childNodePlacer).setCreateBus(true);
    ((SimpleNodePlacer)childNodePlacer).setRootAlignment(RootAlignment.MEDIAN);
  }

  /**
   * Not implemented.
   */
  protected byte determineChildConnector(Node child) {
    // Connectors are set through determineChildConnectors instead.
    throw new IllegalStateException("Should not be called");
  }
  
  /**
   * Delegates to the internal <code>LeftRightPlacer</code>.
   * @see #determineChildConnector(y.base.Node)
   */
  public void determineChildConnectors(Node node, DataMap connectorMap) {
    leftRightPlacer.determineChildConnectors(node,connectorMap);
  }

  protected GenericTreeLayouter.SubtreeShape getNodeShape(Node node) {
    // Works only after placeSubtree has stored nodeShapeProvider.
    return (GenericTreeLayouter.SubtreeShape) nodeShapeProvider.get(node);
  }
  
  /**
   * Implementation creating an <code>AssistantProcessor</code>.
   */
  public Processor createProcessor(GenericTreeLayouter layouter, LayoutGraph graph, Node node) {
    // Leaves get no processor, so no dummy is created; placeSubtree handles them separately.
    if (node.outDegree() == 0) {
      return null;
    } else {
      return new AssistantProcessor(graph, node);
    }
  }

  /**
   * Sets the spacing of this placer and of the internal <code>LeftRightPlacer</code>.
   * @param hSpace The horizontal space between the subtrees of the children.
   */
  public void setSpacing(double hSpace) {
    super.setSpacing(hSpace);
    // Placement is delegated, so both placers must share the spacing.
    leftRightPlacer.setSpacing(hSpace);
  }

  /**
   * Place a subtree with the given <code>node</code> as root.
   *
   * @param nodeShapeProvider    A map containing the shapes of all nodes,
   * that is, the bounding boxes of the node including its label.
   * @param subtreeShapeProvider A map containing the shapes of the subtrees.
   * @param graph                The graph containing the subtree
   * @param node                 The root of the subtree
   * @param incomingCompType     Passed on to the internal <code>LeftRightPlacer</code>.
   * @return the <code>SubtreeShape</code> of the subtree rooted at <code>node</code>.
   * @see NodeShape
   */
  public GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapeProvider,
          DataProvider subtreeShapeProvider, LayoutGraph graph, Node node, byte incomingCompType) {
    // A leaf's subtree is just its own node shape.
    if (node.outDegree() == 0) {
      //return shape of child
      return (GenericTreeLayouter.SubtreeShape) nodeShapeProvider.get(node);
    }
    // Stored so that getNodeShape and other inherited helpers can read them during this placement.
    this.nodeShapeProvider = nodeShapeProvider;
    this.subtreeShapeProvider = subtreeShapeProvider;
    this.graph = graph;
    createdChildren = new ArrayList();
    //move the first non-assistant edge behind the last out edge
    Edge e = firstNonAssistantEdge(graph,node);
    // Moving the first non-assistant edge behind the last out-edge makes the LeftRightPlacer see
    // it as the last child. After preProcess, that edge normally leads to the dummy node that
    // carries all non-assistant children.
    graph.changeEdge(e, e.source(), e.source().lastOutEdge(), 0, e.target(), null, 1);
    //place tree with left-right placer
    return leftRightPlacer.placeSubtree(nodeShapeProvider, subtreeShapeProvider, graph, node, incomingCompType);
  }

  /**
   * Throws if every child is marked as an assistant. Without a provider, the first out-edge always
   * qualifies.
   */
  private static Edge firstNonAssistantEdge(final LayoutGraph graph, final Node node) {
    DataProvider assistantProvider = graph.getDataProvider(ASSISTANT_DPKEY);
    for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      if (assistantProvider == null || !assistantProvider.getBool(e.target())) {
        return e;
      }
    }
    throw new IllegalStateException("No edge found that is *not* an assistant");
  }

  /**
   * Not implemented.
   */
  protected NodeShape placeSubtree(Node node, byte incomingCompType) {
    // Placement goes through the public placeSubtree instead.
    throw new IllegalStateException("Should not be called");
  }
  
  /**
   * Sets a new node child placer that is used for all children.
   * @param placer the child node placer
   */
  public void setChildNodePlacer(NodePlacer placer) {
    this.childNodePlacer = placer;
  }
  
  /**
   * Returns the child node placer.
   * @see #setChildNodePlacer(NodePlacer)
   * @return the child node placer
   */
  public NodePlacer getChildNodePlacer() {
    return childNodePlacer;
  }

  /**
   * Always returns <code>null</code>.
   */
  public Comparator createComparator() {
    return null;
  }

}
