/*
 * Copies graphs for a graph copier while keeping layout geometry. Nodes and edges from a
 * LayoutGraph get their size, location, end points, bends and labels rebuilt in the target.
 * Elements from any other graph are delegated to a plain GraphCopyFactory. The nested factory
 * additionally carries grouping data across, remapping node ids and parent ids so the copied
 * hierarchy refers to copied nodes.
 */
package y.layout;

import java.util.HashMap;
import java.util.Map;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Graph;
import y.base.GraphCopyFactory;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.grouping.GroupingKeys;
import y.util.GraphCopier;

/**
 * Factory to copy layout information from one graph to another. 
 * Node sizes and locations, edge points and labels of a layout graph
 * are copied into the new graph; other graphs are copied by a plain
 * graph copy factory.
 */
public class LayoutGraphCopyFactory implements GraphCopier.CopyFactory {
  /**
   * Handles every element whose source graph is not a LayoutGraph.
   */
  private static final GraphCopier.CopyFactory defaultFactory = new GraphCopyFactory();
  
  /* (non-Javadoc)
   * @see y.util.GraphCopier.CopyFactory#copyNode(y.base.Graph, y.base.Node)
   */
  public Node copyNode(Graph target, Node source) {
    final Graph sourceGraph = source.getGraph();
    // The target is cast without a check, so it must be a LayoutGraph whenever the source graph is
    // one.
    if(sourceGraph instanceof LayoutGraph) {
      final LayoutGraph theSourceGraph = (LayoutGraph) sourceGraph;
      NodeLayout sourceLayout = theSourceGraph.getLayout(source);
      Node addedNode = target.createNode();
      LayoutGraph theTargetGraph = (LayoutGraph) target;
      NodeLayout addedLayout = theTargetGraph.getLayout(addedNode);
      addedLayout.setSize(sourceLayout.getWidth(), sourceLayout.getHeight());
      addedLayout.setLocation(sourceLayout.getX(), sourceLayout.getY());
      copyLabels(theSourceGraph, source, theTargetGraph, addedNode);
      return addedNode;
    } else {
      return defaultFactory.copyNode(target, source);
    }  
  }
  
  /**
   * Labels are copied only when the target is a DefaultLayoutGraph. Any other target receives the
   * node without copied labels.
   */
  protected void copyLabels(final LayoutGraph sourceGraph, Node source,final LayoutGraph target, Node addedNode) {
    if (target instanceof DefaultLayoutGraph) {
      NodeLabelLayout[] labels = sourceGraph.getLabelLayout(source);
      DefaultLayoutGraph defaultTarget = (DefaultLayoutGraph) target;
      NodeLabelLayout[] copiedlabels = new NodeLabelLayout[labels.length];
      for (int i = 0; i < labels.length; i++) {
        copiedlabels[i] = copyNodeLabelLayout(labels[i]);
      }
      defaultTarget.setLabelLayout(addedNode, copiedlabels);
    }
  }

  /**
   * The new label uses the source label's model, parameter and oriented box, so it starts at the
   * same position.
   */
  protected NodeLabelLayout copyNodeLabelLayout(NodeLabelLayout label) {
    NodeLabelLayoutImpl impl = new NodeLabelLayoutImpl();
    impl.setLabelModel(label.getLabelModel());
    impl.setModelParameter(label.getModelParameter());
    impl.setOrientedBox(label.getOrientedBox());
    return impl;
  }

  /* (non-Javadoc)
   * @see y.util.GraphCopier.CopyFactory#copyEdge(y.base.Graph, y.base.Node, y.base.Node, y.base.Edge)
   */
  public Edge copyEdge(Graph target, Node addedStart, Node addedEnd, Edge source) {
    final Graph sourceGraph = source.getGraph();
    if(sourceGraph instanceof LayoutGraph){
      final LayoutGraph theTargetGraph = (LayoutGraph) target;
      // The edge is created in the target between the already copied end nodes, which the caller
      // supplies.
      Edge addedEdge = theTargetGraph.createEdge(addedStart, addedEnd);
      EdgeLayout addedLayout = theTargetGraph.getLayout(addedEdge);
      LayoutGraph theSourceGraph = (LayoutGraph) sourceGraph;
      EdgeLayout sourceLayout = theSourceGraph.getLayout(source);
      addedLayout.setSourcePoint(sourceLayout.getSourcePoint());
      addedLayout.setTargetPoint(sourceLayout.getTargetPoint());
      // Bends are appended in index order, so the copied path keeps the same sequence of points.
      for (int i = 0; i < sourceLayout.pointCount(); i++) {
        YPoint p = sourceLayout.getPoint(i);
        addedLayout.addPoint(p.getX(), p.getY());
      }
      copyLabels(theSourceGraph, source, theTargetGraph, addedEdge);
      return addedEdge;
    }
    return defaultFactory.copyEdge(target, addedStart, addedEnd, source);
  }
  
  protected void copyLabels(final LayoutGraph sourceGraph, Edge source,final LayoutGraph target, Edge addedEdge) {
    if (target instanceof DefaultLayoutGraph) {
      EdgeLabelLayout[] labels = sourceGraph.getLabelLayout(source);
      DefaultLayoutGraph defaultTarget = (DefaultLayoutGraph) target;
      EdgeLabelLayout[] copiedlabels = new EdgeLabelLayout[labels.length];
      for (int i = 0; i < labels.length; i++) {
        copiedlabels[i] = copyEdgeLabelLayout(labels[i]);
      }
      defaultTarget.setLabelLayout(addedEdge, copiedlabels);
    }
  }
  protected EdgeLabelLayout copyEdgeLabelLayout(EdgeLabelLayout label) {
    EdgeLabelLayoutImpl impl = new EdgeLabelLayoutImpl();
    impl.setEdgeLabelModel(label.getLabelModel());
    impl.setModelParameter(label.getModelParameter());
    impl.setPreferredPlacement(label.getPreferredPlacement());
    impl.setOrientedBox(label.getOrientedBox());
    return impl;
  }
  
  /**
   * Graph-level data is not copied by this factory; both hooks do nothing.
   */
  public void preCopyGraphData(Graph source, Graph target) {
  }

  public void postCopyGraphData(Graph source, Graph target, Map originalToCopy, Map copyToOriginal) {
  }
  
  /* (non-Javadoc)
   * @see y.util.GraphCopier.CopyFactory#createGraph()
   */
  public Graph createGraph() {
    // A DefaultLayoutGraph is returned, so graphs this factory creates qualify for label copying.
    return new DefaultLayoutGraph();
  }
  
  /**
   * Wraps another copy factory and adds grouping data: the group flag, node id and parent node id
   * per node. State is kept in fields from preCopyData through postCopyData, so one instance
   * should serve a single copy run at a time.
   */
  public static class HierarchicGraphCopyFactory extends GraphCopier.GraphDataCopyFactory  {
   
  	 private DataProvider groupProvider;
  	 private DataProvider nodeIdProvider;
  	 private DataProvider parentNodeIdProvider;  	 
  	 private DataMap groupMap;
  	 private DataMap nodeIdMap;
  	 private DataMap parentNodeIdMap;
  	 
  	 public HierarchicGraphCopyFactory() {
  	 	 // By default the wrapped factory is a LayoutGraphCopyFactory, so layout geometry is
  	 	 // copied as well.
  	 	 this(new LayoutGraphCopyFactory());
  	 }
  	 
  	 public HierarchicGraphCopyFactory(GraphCopier.CopyFactory factory) {
  	 	super(factory);
  	 }
  	 
		/* (non-Javadoc)
		 * @see y.util.GraphCopier.GraphDataCopyFactory#preCopyData(y.base.Graph, y.base.Graph)
		 */
		protected void preCopyData(Graph source, Graph target) {
			super.preCopyData(source, target);
      groupProvider = source.getDataProvider(GroupingKeys.GROUP_DPKEY);
      nodeIdProvider = source.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
      parentNodeIdProvider = source.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      // Grouping data is handled only when all three source providers exist. If any is missing,
      // the target maps stay null and copyData and postCopyData skip the grouping work.
      if (groupProvider != null && nodeIdProvider != null && parentNodeIdProvider != null) {
				// Providers already present on the target are reused and must be DataMaps. Missing
				// ones are created as node maps and registered.
				groupMap = (DataMap) target.getDataProvider(GroupingKeys.GROUP_DPKEY);
				nodeIdMap = (DataMap) target.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
				parentNodeIdMap = (DataMap) target.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
				if (groupMap == null) {
					groupMap = target.createNodeMap();
					target.addDataProvider(GroupingKeys.GROUP_DPKEY, groupMap);
				}
        if (nodeIdMap == null) {
          nodeIdMap = target.createNodeMap();
          target.addDataProvider(GroupingKeys.NODE_ID_DPKEY, nodeIdMap);
        }
        if (parentNodeIdMap == null) {
          parentNodeIdMap = target.createNodeMap();
          target.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentNodeIdMap);
        }
      }
		}

		/* (non-Javadoc)
		 * @see y.util.GraphCopier.GraphDataCopyFactory#postCopyData(y.base.Graph, y.base.Graph, java.util.Map, java.util.Map)
		 */
		protected void postCopyData(Graph source, Graph target, Map originalToCopy, Map copyToOriginal) {
      super.postCopyData(source, target, originalToCopy, copyToOriginal);
      // Parent ids are rewritten only after all nodes are copied, because a parent may be copied
      // after its child.
      if (nodeIdMap != null) {
				// The map goes from source node id to source node. If ids repeat, the last node
				// visited for an id wins.
				HashMap ids = new HashMap();
				for (NodeCursor nc = source.nodes(); nc.ok(); nc.next()) {
					Node node = nc.node();
					ids.put(nodeIdProvider.get(node), node);
				}
				for (NodeCursor nc = source.nodes(); nc.ok(); nc.next()) {
					Node node = nc.node();
					Node copyNode = (Node) originalToCopy.get(node);
					// This maps parent id to source parent node to copied parent. For example, if
					// A has parent id g and G has id g, then A's copy gets the new id of G's copy.
					// With the default createNodeId, that new id is G's copy itself.
					Node copyParent = (Node) originalToCopy.get(ids.get(parentNodeIdProvider.get(node)));
					if (copyNode != null && copyParent != null) {
						parentNodeIdMap.set(copyNode, nodeIdMap.get(copyParent));
					}
				}
			}
			// Clearing the fields ends the run, so data from one copy cannot leak into the next.
			parentNodeIdMap = null;
			nodeIdMap = null;
			groupMap = null;
			parentNodeIdProvider = null;
			nodeIdProvider = null;
			groupProvider = null;
		}

		/* (non-Javadoc)
		 * @see y.util.GraphCopier.GraphDataCopyFactory#copyData(y.base.Node, y.base.Node)
		 */
		protected void copyData(Node source, Node target) {
			super.copyData(source, target);
      // nodeIdMap is non-null only when all three providers were found, so groupMap and
      // groupProvider are also available here.
      if (nodeIdProvider != null && nodeIdMap != null) {
        Object nodeId = nodeIdProvider.get(source);
        nodeIdMap.set(target, createNodeId(nodeId, target));
        groupMap.setBool(target, groupProvider.getBool(source));
      } 
		}
		/**
		 * Creates a node id object for the target graph. By default, returns the target node, ignoring the original node 
		 * @param originalId the original nodeId
		 * @param node the node in the target graph for which a nodeid is to be created.
		 * @return an object that serves as a nodeid for the target node.
		 */
		protected Object createNodeId(Object originalId, Node node) {
			// Returns the target node itself, so ids in the copy are nodes rather than the
			// original id values.
			return node;
		}
	}
}
