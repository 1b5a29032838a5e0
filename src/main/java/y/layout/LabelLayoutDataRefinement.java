package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import graph.layout.labeling.AbstractLabelingAlgorithm;
import graph.layout.labeling.GreedyMISLabeling;

/**
 * This layout stage refines the information of a LabelLayoutData for an edge.
 * If the given LabelLayoutData specifies either a left or right label placement,
 * it searches for the best location between source and target label at the edge.
 * EdgeLabels for an edge are placed before this stage is applied, but stored in
 * the LabelLayoutDatas of the edge. These labels are then (re)placed by using
 * the 'Greedy Maximal Independent Set Labeler'. To use this layout stage, the
 * LabelLayoutDatas have to be provided by the {@link LabelLayoutKeys#EDGE_LABEL_LAYOUT_KEY} data
 * provider registered at the layout graph.
 * 
 * 
 * @see LabelLayoutData
 * @see CopiedLayoutGraph
 * @see LabelLayoutKeys
 * @see graph.layout.labeling.AbstractLabelingAlgorithm
 */
public class LabelLayoutDataRefinement extends AbstractLayoutStage {

	private AbstractLabelingAlgorithm labelingAlgorithm;
	
	/**
	 * By default a greedy maximal independent set labeler resolves both node and edge overlaps.
	 */
	public LabelLayoutDataRefinement() {
		labelingAlgorithm = new GreedyMISLabeling();
		labelingAlgorithm.setRemoveEdgeOverlaps(true);
		labelingAlgorithm.setRemoveNodeOverlaps(true);
		
	}

	/**
     * Sets labeling algorithm used to refine labels.
	 * @param algo the internal labeler
     */
    public void setInternalLabelingAlgorithm(AbstractLabelingAlgorithm algo) {
		// No null check is made; placeEdgeLabels calls this algorithm whenever at least one label
		// is refined.
		labelingAlgorithm = algo;
	}

	/**
     * Gets the internal labeling algorithm used to refine labels.
	 * @return the internal labeler
     * @see #setInternalLabelingAlgorithm(graph.layout.labeling.AbstractLabelingAlgorithm)
     */
    public AbstractLabelingAlgorithm getInternalLabelingAlgorithm() {
		return labelingAlgorithm;
	}

	/**
     * Checks whether the specified graph can be layout by this stage.
     * Since any core layout can be specified, this method always returns
     * <code>true</code>.
	 * @param graph the graph to check
     * @return <code>true</code>
     */
    public boolean canLayout(LayoutGraph graph) {
		return true;
	}

	/**
     * Layouts the specified graph.
	 * If a core layout is specified, the input graph will be layouted first. After this
	 * the stage searches for LabelLayoutData objects which specify LEFT or RIGHT as
	 * preferred placements. If there is at least one LabelLayoutData for those positions,
	 * this objects are duplicated in a new CopiedLayoutGraph and are added as
	 * EdgeLabelLayouts to this graph. By applying the internal labeling algorithm all
	 * labels with preferred position LEFT or RIGHT are replaced with a
	 * maximal independent set algorithm. The position of the labels which were originally
	 * centered label are not changed in this stage.
	 * @param graph the graph whose edge labels are to be refined.
     */
    public void doLayout(LayoutGraph graph) {
		Layouter core = getCoreLayouter();
		if (core != null) {
			// The core layout runs first so labels are refined against the final edge geometry. It
			// has already run when a missing data provider raises the exception below.
			core.doLayout(graph);
        }

        placeEdgeLabels(graph);
	}

	/**
	 * Places the edge labels of the given graph.
	 * @param graph the graph whose edge labels are to be placed.
     */
    private void placeEdgeLabels(LayoutGraph graph) {
		// Labeling works on a copy; results reach the input only through the LabelLayoutData
		// bounds written in the second loop.
		CopiedLayoutGraph clg = new CopiedLayoutGraph(graph);
		YList labels = new YList();
		DataProvider ldp = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);

        if (ldp == null) {
            throw new IllegalStateException("No LabelLayoutData registered with graph!");
        }

        for (EdgeCursor ec = clg.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Edge eInput = (Edge) clg.getOriginalEdge(e);
			EdgeLabelLayout[] lls = clg.getLabelLayout(e);
			// The data array is indexed in parallel with the copy's label layouts of the edge and
			// must have at least as many entries.
			LabelLayoutData[] lLld = (LabelLayoutData[])ldp.get(eInput);
			
			for (int i = 0; i < lls.length; i++) {
				LabelLayoutData lld = lLld[i];
				byte pref = lld.getPreferredPlacement();
                // only labels with side placement bits (0x1 or 0x2) are refined
                if (((pref & 1) != 0)
                        || ((pref & 2) != 0)) {
					// The copy's label layouts must be EdgeLabelLayoutImpl for this cast.
					EdgeLabelLayoutImpl ell = (EdgeLabelLayoutImpl) lls[i];
					ell.setEdgeLabelModel(new RefinedEdgeLabelModel(lld, e));
					ell.setPreferredPlacement(lld.getPreferredPlacement());
					labels.add(ell);
				}
			}
		}
		if(labels.isEmpty()) {
            return;
        }

        // This replaces any profit model previously set on the labeling algorithm.
        labelingAlgorithm.setProfitModel(new PlacementProfitModel());
		labelingAlgorithm.label(clg, new YList(), labels);
		
		for(EdgeCursor ec = clg.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Edge eInput = (Edge) clg.getOriginalEdge(e);
			
			EdgeLabelLayout[] lls = clg.getLabelLayout(e);
			LabelLayoutData[] lLld = (LabelLayoutData[])ldp.get(eInput);
			
			for(int i = 0; i < lls.length; i++) {
				LabelLayoutData lld = lLld[i];
				// Same filter as in the first loop, so only labels given a refined model are
				// written back. The size stays that of the stored bounds.
				byte pref = lld.getPreferredPlacement();
                if (((pref & 1) != 0)
                        || ((pref & 2) != 0)) {
					EdgeLabelLayout ell = lls[i];
					lld.setBounds(ell.getLabelModel().getLabelPlacement(
						lld.getBounds().getSize(),
						clg.getEdgeLayout(e),
						clg.getNodeLayout(e.source()),
						clg.getNodeLayout(e.target()),
						ell.getModelParameter())
					);
				}
			}
		}
	}
	
	/**
	 * Bit 1 favors small absolute ratios and bit 2 large ones; ratio 0.2 scores 0.8 with bit 1 and
	 * 0.2 with bit 2. If both bits are set, bit 1 wins. With neither bit set, 0.5 scores 0.5 and
	 * ratios near 0 or 1 score near 1.
	 */
	static class PlacementProfitModel implements ProfitModel { 
		public double getProfit(LabelCandidate a_candidate) {
            if (!(a_candidate.getOwner() instanceof EdgeLabelLayout)) {
				return 1;
            }
            byte p = ((EdgeLabelLayout) a_candidate.getOwner())
                    .getPreferredPlacement();

            Object o = a_candidate.getParameter();
            if (o instanceof SliderEdgeLabelModel.ModelParameter) {
                SliderEdgeLabelModel.ModelParameter mp =
                        (SliderEdgeLabelModel.ModelParameter) o;
                if ((p & 1) != 0)
                    return 1 - mp.getAbsRatio();
                if ((p & 2) != 0)
                    return mp.getAbsRatio();
                return 0.5 + Math.abs(0.5 - mp.getAbsRatio());
			}
			return 0.9;
		}
	}
	
	private static class RefinedEdgeLabelModel implements EdgeLabelModel {

		SliderEdgeLabelModel	sliderModel;
		LabelLayoutData lld;
		Edge e;

		RefinedEdgeLabelModel(LabelLayoutData lld, Edge e) {
			this.e = e;
			this.lld = lld;
            // Outer placement bits 0x10 or 0x20 select the side slider; otherwise the center
            // slider is used.
            if (hasOuterPlacement()) {
                sliderModel = new SliderEdgeLabelModel(SliderEdgeLabelModel.SIDE_SLIDER);
            } else {
                sliderModel = new SliderEdgeLabelModel(SliderEdgeLabelModel.CENTER_SLIDER);
            }
        }

        boolean hasOuterPlacement() {
            byte pref = lld.getPreferredPlacement();
            return ((pref & 0x10) != 0)
                    || ((pref & 0x20) != 0);
        }

		public Object createModelParameter(OrientedRectangle labelBox, EdgeLayout el,
				NodeLayout source, NodeLayout target) {
			// Parameters come only from getDefaultParameter and getLabelCandidates; deriving one
			// from a box raises an exception.
			throw new UnsupportedOperationException();

        }

		public Object getDefaultParameter() {
			LayoutGraph graph = (LayoutGraph) e.getGraph();
			EdgeLayout el = graph.getLayout(e);
			NodeLayout source = graph.getLayout(e.source());
			NodeLayout target = graph.getLayout(e.target());
			return sliderModel.createModelParameter(lld.getBounds(), el, source, target);

		}

        public YList getLabelCandidates(
                EdgeLabelLayout labelLayout,
                EdgeLayout edgeLayout,
                NodeLayout sourceNodeLayout,
                NodeLayout targetNodeLayout) {
			// Parameter of the label's current bounds. Its ratio is the split point for the side
			// filter below.
			SliderEdgeLabelModel.ModelParameter currentParam =
				(SliderEdgeLabelModel.ModelParameter) sliderModel.createModelParameter(
					lld.getBounds(), 
					edgeLayout,
					sourceNodeLayout,
					targetNodeLayout);
			
            int prefAtSide = lld.getPreferredPlacement()
                    & 7;
            int prefAtPos = lld.getPreferredPlacement()
                    & 0x38;

            YList lCandidates = sliderModel.getLabelCandidates(
                    labelLayout, edgeLayout,
					sourceNodeLayout, targetNodeLayout);

			for (ListCell lc = lCandidates.firstCell(); lc != null;) {
                EdgeLabelCandidate candidate = (EdgeLabelCandidate) lc.getInfo();

                SliderEdgeLabelModel.ModelParameter mp =
                        (SliderEdgeLabelModel.ModelParameter) candidate.getParameter();
                // drop candidates on the wrong side of the current position
                // and outer positions that were not requested
                if ((prefAtSide == 1)
                        && (mp.getAbsRatio() >= currentParam.getAbsRatio())) {
					lCandidates.removeCell(lc);
                } else if ((prefAtSide == 2)
                        && (mp.getAbsRatio() <= currentParam.getAbsRatio())) {
					lCandidates.removeCell(lc);
                } else if (((prefAtPos & 0x10) == 0)
                        && (mp.getLabelPosition() == 3)) {
					lCandidates.removeCell(lc);
                } else if (((prefAtPos & 0x20) == 0)
                        && (mp.getLabelPosition() == 4)) {
					lCandidates.removeCell(lc);
                }

				lc = lc.succ();
			}
            // The current position is always offered, so the labeler can leave the label where it
            // is. It is marked internal unless an outer placement is requested.
            EdgeLabelCandidate currentCandidate = new EdgeLabelCandidate(
                    new YPoint(lld.getX(), lld.getY()),
                    new YDimension(lld.getWidth(), lld.getHeight()),
                    currentParam,
					labelLayout,
                    !hasOuterPlacement());
            lCandidates.add(currentCandidate);
            return lCandidates;
		}

        public OrientedRectangle getLabelPlacement(
                YDimension preferredSize, EdgeLayout edgeLayout,
                NodeLayout sourceNodeLayout, NodeLayout targetNodeLayout,
                Object labelModelParameter) {
            return sliderModel.getLabelPlacement(preferredSize, edgeLayout,
                    sourceNodeLayout, targetNodeLayout, labelModelParameter);
		}
	}
}
