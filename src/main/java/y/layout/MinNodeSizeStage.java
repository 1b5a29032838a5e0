package y.layout;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * A custom LayoutStage that can be used to be prevent
 * zero width or height nodes during the core layout.
 */
public class MinNodeSizeStage extends AbstractLayoutStage {
	private double minWidth;
	private double minHeight;
	
  /** 
   * Creates a new instance of MinNodeSizeStage.
   * The new node sizes will have width and height
   * of 1 units.
   */
  public MinNodeSizeStage(Layouter coreLayouter) {
    this(coreLayouter, 1, 1);
  }
  
  /** 
   * Creates a new instance of MinNodeSizeStage.
   * @param minWidth The new node width is at least the given value.
   * @param minHeight The new node height is at least the given value.
   */
  public MinNodeSizeStage(Layouter coreLayouter, double minWidth, double minHeight) {
  	this.minHeight = minHeight;
  	this.minWidth = minWidth;
		setCoreLayouter(coreLayouter);
  }

	/* (non-Javadoc)
	 * @see y.layout.LayoutStage#canLayout(y.layout.LayoutGraph)
	 */
	public boolean canLayout(LayoutGraph graph) {
		return canLayoutCore(graph);
	}

	/* (non-Javadoc)
	 * @see y.layout.LayoutStage#doLayout(y.layout.LayoutGraph)
	 */
	public void doLayout(LayoutGraph graph) {
		// Holds the original size only for nodes that get enlarged.
		NodeMap sizeMap = graph.createNodeMap();
		NodeList affectedNodes = new NodeList();
		
		// find nodes to adapt and collect them in a list
		for(final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			final Node node = nc.node();
			final YDimension size = graph.getSize(node);
			// With the default minimum of 1 by 1, a 0 by 5 node is laid out as 1 by 5 and then
			// gets its 0 by 5 size back. Nodes already at least that large are untouched.
			if(size.getWidth() < minWidth || size.getHeight() < minHeight) {
				sizeMap.set(node, size);
				graph.setSize(node, Math.max(minWidth, size.getWidth()), Math.max(minHeight, size.getHeight()));
				affectedNodes.add(node);
			}
		}
		doLayoutCore(graph);
		for(final NodeCursor nc = affectedNodes.nodes(); nc.ok(); nc.next()) {
			final Node node = nc.node();
			final YDimension size = (YDimension)sizeMap.get(node);
			// The center is read before the size is restored, so the node shrinks back around the
			// center the core layout gave it.
			final YPoint location = graph.getCenter(node);
			graph.setSize(node, size);
			graph.setCenter(node, location);
		}
		graph.disposeNodeMap(sizeMap);
	}

}
