/*
 * Wraps a core layouter so that label positions are handed to it as labelling data and read back
 * afterwards. Before the core runs, each label's current box is computed from its label model and
 * stored per edge or node under the label layout keys. The core may move those boxes, and the
 * results are then converted back into model parameters on the labels. Maps created here are
 * registered only for the duration of doLayout and removed at its end. By default only edge labels
 * are translated, written back and turned upright.
 */
package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.OrientedRectangle;
import y.geom.YPoint;

/**
 * Layout stage that calls a core layouter and, based on the data within
 * the LayoutGraph, translates node and edge labels to the corresponding
 * labelling framework data and re-assigns the positions to the
 * corresponding labels after the layout.
 */
public class LabelLayoutTranslator implements LayoutStage
{
  /**
   * While this is null, doLayout does nothing and canLayout returns false.
   */
  private Layouter coreLayouter;
  private DataProvider pendingDataProvider;
	
  /**
   * The translate flags only take effect when the graph has no provider registered yet under the
   * matching label layout key.
   */
  private boolean translateNodeLabelsEnabled;
  private boolean translateEdgeLabelsEnabled;
  /* Shall we assign labels to the original ones? */
  private boolean writeBackNodeLabelsEnabled;
  private boolean writeBackEdgeLabelsEnabled;
  
  /**
   * When set, each translated box gets up vector (0,-1) and is re-centered, so the label is
   * upright with its midpoint unchanged.
   */
  private boolean resettingNodeLabelOrientation;
  private boolean resettingEdgeLabelOrientation;	
  
  /**
   * These maps are non-null only from translateLabels until removeLabelData, and only when this
   * stage created them. This is how removeLabelData knows which providers it may remove.
   */
  private EdgeMap edgeLabelData;
  private DataProvider labelDataProvider; 
  private NodeMap nodeLabelData;
  
  public LabelLayoutTranslator() {
    translateNodeLabelsEnabled = false;
    translateEdgeLabelsEnabled = true;
    writeBackNodeLabelsEnabled = false;
    writeBackEdgeLabelsEnabled = true;
    resettingNodeLabelOrientation = false;
    resettingEdgeLabelOrientation = true;
  }
  
  public void setCoreLayouter(Layouter layouter) {
    this.coreLayouter = layouter;
  }
  
  public Layouter getCoreLayouter() {
  	return coreLayouter;
  }

  /**
   * The order matters. writeBackLabels looks the providers up by key, so it must run before
   * removeLabelData unregisters them.
   */
  public void doLayout(LayoutGraph graph) {
    if (coreLayouter != null) {
      if (isTranslateEdgeLabelsEnabled() || isTranslateNodeLabelsEnabled()) {
        translateLabels(graph);
      }
      coreLayouter.doLayout(graph);
      writeBackLabels(graph);
      removeLabelData(graph);
    }
  }

	/**
	 * @return Returns the resettingNodeLabelOrientation.
	 */
	public boolean isResettingNodeLabelOrientation() {
		return resettingNodeLabelOrientation;
	}

	/**
	 * @param resettingNodeLabelOrientation The resettingNodeLabelOrientation to set.
	 */
	public void setResettingNodeLabelOrientation(boolean resettingNodeLabelOrientation) {
		this.resettingNodeLabelOrientation = resettingNodeLabelOrientation;
	}
	
	/**
	 * @return Returns the resettingEdgeLabelOrientation.
	 */
	public boolean isResettingEdgeLabelOrientation() {
		return resettingEdgeLabelOrientation;
	}

	/**
	 * @param resettingEdgeLabelOrientation The resettingEdgeLabelOrientation to set.
	 */
	public void setResettingEdgeLabelOrientation(boolean resettingEdgeLabelOrientation) {
		this.resettingEdgeLabelOrientation = resettingEdgeLabelOrientation;
	}  

  /**
   * Without a core layouter this stage cannot lay out anything. Otherwise it defers entirely to
   * the core.
   */
  public boolean canLayout(LayoutGraph graph) {
    return coreLayouter != null ? coreLayouter.canLayout(graph) : false;
  }
  
  private boolean hasDataProvider() {
    return pendingDataProvider != null;
  }
  
  private void translateLabels(LayoutGraph graph) {
    // An edge provider the caller already registered is left as is and used directly. In that case
    // edgeLabelData stays null and the provider is not removed later.
    if(graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) == null &&
        isTranslateEdgeLabelsEnabled()) {
      // we have to translate all of any edge labels to the labelling framework
      // data dp.
      edgeLabelData = graph.createEdgeMap();
      graph.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, edgeLabelData);
      
      for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        NodeLayout source = graph.getNodeLayout(e.source());
        NodeLayout target = graph.getNodeLayout(e.target());
        EdgeLayout layout = graph.getEdgeLayout(e);
        //place labels:
        EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(e);
        LabelLayoutData[] data = new LabelLayoutData[labels.length];
        for (int i = 0; i < labels.length; i++) {
          // The box is derived from the label's current model parameter and the pre-layout
          // geometry of the edge and both end nodes, so it describes where the label sits before
          // the core runs.
          OrientedRectangle bounds = labels[i].getLabelModel().getLabelPlacement(
                                        labels[i].getOrientedBox().getSize(),
                                        layout, source, target,
                                        labels[i].getModelParameter());
          if(resettingEdgeLabelOrientation) {
            // The center is captured first because changing the up vector alone moves the box.
            // Restoring the center afterwards keeps the label in place.
            YPoint center = bounds.getCenter();
            bounds.setUpVector(0 ,-1);
            bounds.setCenter(center);             
          }
          // Edge label data carries the label's preferred placement. The node label data at the
          // matching step has no such argument.
          data[i] = new LabelLayoutData(bounds, labels[i].getPreferredPlacement());
        }
        // Each array is indexed like the edge's label layouts. writeBackLabels relies on this
        // index correspondence.
        edgeLabelData.set(e, data);
      }
    }
    if(graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) == null &&
        isTranslateNodeLabelsEnabled()) {
      nodeLabelData = graph.createNodeMap();
      graph.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, nodeLabelData);
      
      
      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        NodeLayout layout = graph.getNodeLayout(n);
        
        //place labels:
        NodeLabelLayout[] labels = graph.getNodeLabelLayout(n);
        LabelLayoutData[] data = new LabelLayoutData[labels.length];
        for (int i = 0; i < labels.length; i++) {
          OrientedRectangle bounds = labels[i].getLabelModel().getLabelPlacement(
                                        labels[i].getOrientedBox().getSize(),
                                        layout, labels[i].getModelParameter());
          if(resettingNodeLabelOrientation) {
            YPoint center = bounds.getCenter();
            bounds.setUpVector(0 ,-1);
            bounds.setCenter(center);             
          }
          data[i] = new LabelLayoutData(bounds);
        }
        nodeLabelData.set(n, data);
      }     
    }
  } 
  
  /**
   * Only maps created by translateLabels are unregistered and disposed. The fields are reset so a
   * later doLayout starts fresh.
   */
  private void removeLabelData(LayoutGraph graph) {
    if (edgeLabelData != null) {
      graph.removeDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
      graph.disposeEdgeMap(edgeLabelData);
      edgeLabelData = null;
    }
    if (nodeLabelData != null) {
      graph.removeDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
      graph.disposeNodeMap(nodeLabelData);
      nodeLabelData = null;
    }
  }
  
  private void writeBackLabels(LayoutGraph graph) {
    // Both providers are looked up by key, so data supplied by the caller is written back too, not
    // just data created here.
    DataProvider edgeLabelFrameworkData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    DataProvider nodeLabelFrameworkData = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    if (edgeLabelFrameworkData == null && nodeLabelFrameworkData == null) {
      return;
    }
    // If both write-back flags are off, the providers are left untouched.
    if (!(isWriteBackEdgeLabelsEnabled() || isWriteBackNodeLabelsEnabled())) {
      return;
    }
    // Edges are reached through each node's outgoing edges. Every edge has exactly one source, so
    // each edge is handled once.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // update node label
      if (nodeLabelFrameworkData != null && isWriteBackNodeLabelsEnabled()) {
        LabelLayoutData[] labelLayoutDatas = (LabelLayoutData[]) nodeLabelFrameworkData.get(n);
        NodeLabelLayout[] labelLayouts = graph.getNodeLabelLayout(n);
        // A node is skipped when its data array is missing or its length differs from its label
        // count. For example, 2 data entries against 3 labels means nothing is written for that
        // node.
        if (labelLayoutDatas != null && labelLayouts != null && labelLayoutDatas.length == labelLayouts.length) {
          for (int i = 0; i < labelLayouts.length; i++) {
            applyNodeLabelData(graph, n, labelLayouts[i], labelLayoutDatas[i]);
          }
        }
      }
      
      if (edgeLabelFrameworkData != null && isWriteBackEdgeLabelsEnabled()) {
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          LabelLayoutData[] labelLayoutDatas = (LabelLayoutData[]) edgeLabelFrameworkData.get(e);
          EdgeLabelLayout[] labelLayouts = graph.getEdgeLabelLayout(e);
          
          if (labelLayoutDatas != null && labelLayouts != null && labelLayoutDatas.length == labelLayouts.length) {
            for (int i = 0; i < labelLayouts.length; i++) {
              applyEdgeLabelData(graph, e, labelLayouts[i], labelLayoutDatas[i]);
            }
          }          
        }
      }
    }
  }

  private void applyEdgeLabelData(LayoutGraph graph, Edge e, EdgeLabelLayout edgeLabelLayout, LabelLayoutData labelLayoutData) {
   // The label's own model turns the computed bounds into a model parameter. It uses the edge
   // layout and end nodes as they stand after the core layout.
   edgeLabelLayout.setModelParameter(
                    edgeLabelLayout.getLabelModel().createModelParameter(
                        labelLayoutData.getBounds(), graph.getEdgeLayout(e),
                        graph.getNodeLayout(e.source()),
                        graph.getNodeLayout(e.target())));
  }
  
  private void applyNodeLabelData(LayoutGraph graph, Node n, NodeLabelLayout nodeLabelLayout, LabelLayoutData labelLayoutData) {
   // The node counterpart works the same way: the label's model encodes the bounds relative to the
   // node's post-layout layout.
   nodeLabelLayout.setModelParameter(
                    nodeLabelLayout.getLabelModel().createModelParameter(
                        labelLayoutData.getBounds(),graph.getNodeLayout(n)));
  }
  /**
   * The write-back flags are read only in writeBackLabels. They have no effect unless label data
   * exists under the matching key.
   */
  public boolean isWriteBackEdgeLabelsEnabled() {
    return writeBackEdgeLabelsEnabled;
  }

  public void setWriteBackEdgeLabelsEnabled(boolean writeBackEdgeLabelsEnabled) {
    this.writeBackEdgeLabelsEnabled = writeBackEdgeLabelsEnabled;
  }

  public boolean isWriteBackNodeLabelsEnabled() {
    return writeBackNodeLabelsEnabled;
  }

  public void setWriteBackNodeLabelsEnabled(boolean writeBackNodeLabelsEnabled) {
    this.writeBackNodeLabelsEnabled = writeBackNodeLabelsEnabled;
  }

  public boolean isTranslateNodeLabelsEnabled() {
    return translateNodeLabelsEnabled;
  }

  public void setTranslateNodeLabelsEnabled(boolean translateNodeLabelsEnabled) {
    this.translateNodeLabelsEnabled = translateNodeLabelsEnabled;
  }

  public boolean isTranslateEdgeLabelsEnabled() {
    return translateEdgeLabelsEnabled;
  }

  public void setTranslateEdgeLabelsEnabled(boolean translateEdgeLabelsEnabled) {
    this.translateEdgeLabelsEnabled = translateEdgeLabelsEnabled;
  }
}
