package y.layout;

import java.awt.Insets;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.NodeCursor;
import y.geom.YDimension;
import y.geom.YInsets;
import y.geom.YPoint;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.util.DataProviderAdapter;
import y.util.DataProviders;

/**
 * Layout stage that modifies the preferred orientation of the core layouter.
 */
public class OrientationLayouter extends AbstractLayoutStage implements
		LayoutOrientation {
	/**
	 * These hold the original providers and their wrappers only between prepareOrientationChange
	 * and completeOrientationChange.
	 */
	DataProvider sourcePortConstraints;
	DataProvider targetPortConstraints;
	DataProvider orientedSourcePortConstraints;
	DataProvider orientedTargetPortConstraints;
	private byte orientation;
	/**
	 * Bit flags combined with OR. The default only sets the bit tested for orientation 2, so
	 * orientation 0 stays unmirrored.
	 */
	private int mirrorMask = MIRROR_BOTTOM_TO_TOP;

	public static final int MIRROR_NONE = 0;
	public static final int MIRROR_TOP_TO_BOTTOM = 1;
	public static final int MIRROR_RIGHT_TO_LEFT = 1 << 1;
	public static final int MIRROR_BOTTOM_TO_TOP = 1 << 2;
	public static final int MIRROR_LEFT_TO_RIGHT = 1 << 3;

	/**
	 * Creates an orientation stage around <code>core</code> that uses the
	 * default orientation.
	 */
	public OrientationLayouter(final Layouter core) {
		this();
		setCoreLayouter(core);
		// Code 0 without mirroring is the identity transform, so by default this stage moves
		// nothing.
		setOrientation((byte) 0);
	}

	/**
	 * Creates an orientation stage that has no preferred orientation set and no
	 * core layouter.
	 */
	public OrientationLayouter() {
	}

	/**
	 * Creates an orientation stage for the specified orientation without core
	 * layouter.
	 */
	public OrientationLayouter(final byte orientation) {
		setOrientation(orientation);
	}

	/**
	 * Sets the <code>LayoutOrientation</code> code to be used by this layout
	 * stage.
	 */
	public void setOrientation(final byte orientation) {
		this.orientation = orientation;
	}

	/**
	 * Returns the <code>LayoutOrientation</code> code used.
	 */
	public byte getOrientation() {
		return orientation;
	}

	/**
	 * Retrieves the mirror imaging settings for graph elements.
	 * 
	 * @return the mirror imaging settings for graph elements
	 * @see #setMirrorMask(int)
	 * @see #MIRROR_NONE
	 * @see #MIRROR_TOP_TO_BOTTOM
	 * @see #MIRROR_RIGHT_TO_LEFT
	 * @see #MIRROR_BOTTOM_TO_TOP
	 * @see #MIRROR_LEFT_TO_RIGHT
	 */
	public int getMirrorMask() {
		return mirrorMask;
	}

	/**
	 * Specifies mirror imaging for graph elements.
	 * <p>
	 * By default, this setting is <code>MIRROR_BOTTOM_TO_TOP</code>. To
	 * disable mirror imaging, <code>mirrorMask</code> must be zero.
	 * 
	 * @param mirrorMask
	 *            the new mirror imaging settings for graph elements
	 * @see #getMirrorMask()
	 * @see #MIRROR_NONE
	 * @see #MIRROR_TOP_TO_BOTTOM
	 * @see #MIRROR_RIGHT_TO_LEFT
	 * @see #MIRROR_BOTTOM_TO_TOP
	 * @see #MIRROR_LEFT_TO_RIGHT
	 */
	public void setMirrorMask(final int mirrorMask) {
		this.mirrorMask = mirrorMask;
	}

	/**
	 * Returns if the used orientation is horizontal, i.e. left to right
	 * or right to left.
	 */
	public boolean isHorizontalOrientation() {
		// Codes 1 and 3 are the horizontal ones. These are also the codes where node sizes are
		// swapped.
		return orientation == 1
				|| orientation == 3;
	}

	public boolean canLayout(final LayoutGraph graph) {
		return canLayoutCore(graph);
	}

	public void doLayout(final LayoutGraph graph) {
		// Publishes this stage under a string key while the core runs, so code reached from the
		// core can read the orientation. The key is removed again after completion.
		graph.addDataProvider(partitionOrientationKey, DataProviders
				.createConstantDataProvider(this));
		final Transformer t = new Transformer();
		final PartitionGrid partitionGrid = PartitionGrid
				.getPartitionGrid(graph);
		// The grid is switched before the graph coordinates and switched back after them. The same
		// Transformer is passed to both calls.
		if (partitionGrid != null) {
			partitionGrid.prepareOrientationChange(this, t);
		}
		// Must pair with completeOrientationChange, which undoes each step and restores every
		// wrapped provider.
		prepareOrientationChange(graph);

		if (getCoreLayouter() != null) {
			doLayoutCore(graph);
		}

		completeOrientationChange(graph);
		if (partitionGrid != null) {
			partitionGrid.finalizeOrientationChange(this, t);
		}
		graph.removeDataProvider(partitionOrientationKey);
	}

	/**
	 * Retrieves information about the mirror imaging setting for a given
	 * orientation.
	 * 
	 * @param orientation
	 *            the actual orientation delivered by {@link #getOrientation()}
	 * @return <code>true</code> if and only if the orientation identifies
	 *         settings where mirror imaging is in effect.
	 * @see #setMirrorMask(int)
	 */
	public boolean isOrientationMirrored(final byte orientation) {
		// Each code is tested against its own mask bit: 0 uses TOP_TO_BOTTOM, 1 uses
		// LEFT_TO_RIGHT, 2 uses BOTTOM_TO_TOP and 3 uses RIGHT_TO_LEFT. Unknown codes are never
		// mirrored.
		switch (orientation) {
		case 0:
			return (MIRROR_TOP_TO_BOTTOM & mirrorMask) != 0;
		case 1:
			return (MIRROR_LEFT_TO_RIGHT & mirrorMask) != 0;
		case 2:
			return (MIRROR_BOTTOM_TO_TOP & mirrorMask) != 0;
		case 3:
			return (MIRROR_RIGHT_TO_LEFT & mirrorMask) != 0;
		default:
			return false;
		}
	}

	/**
	 * Used before the core layout. Sets center coordinates of nodes and edge
	 * points. Label positions are also changed.
	 */
	protected void prepareOrientationChange(final LayoutGraph graph) {
		prepareNodeCenters(graph);
		prepareEdgePoints(graph);
		wrapPortConstraintProviders(graph);
		prepareLabelLayouts(graph);
		wrapGroupNodeInsetsProvider(graph);
		wrapMinimumNodeSizeProvider(graph);
	}

	private void wrapMinimumNodeSizeProvider(final LayoutGraph graph) {
		final DataProvider minNodeSizeDp = graph
				.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
		if (minNodeSizeDp != null) {
			final DataProvider minNodeSizeWrapper = new OrientedNodeSizeProvider(
					minNodeSizeDp);
			graph.addDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY,
					minNodeSizeWrapper);
		}
	}

	private void unwrapMinimumNodeSizeProvider(final LayoutGraph graph) {
		final DataProvider minNodeSizeDp = graph
				.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
		if (minNodeSizeDp != null) {
			// Casts without checking. This relies on the provider under this key still being the
			// wrapper installed by wrapMinimumNodeSizeProvider.
			final DataProvider delegate = ((OrientedNodeSizeProvider) minNodeSizeDp).delegate;
			graph.removeDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
			graph.addDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY, delegate);
		}
	}

	/**
	 * Installs a wrapping provider that returns oriented insets.
	 */
	private void wrapGroupNodeInsetsProvider(final LayoutGraph graph) {
		final DataProvider groupNodeInsets = graph
				.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
		// Wraps only grouped graphs that define insets. The unwrap step checks the same condition.
		if (Grouping.isGrouped(graph) && groupNodeInsets != null) {
			final DataProvider groupNodeInsetsWrapper = new OrientedInsetsProvider(
					groupNodeInsets);
			graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY,
					groupNodeInsetsWrapper);
		}
	}

	private void unwrapGroupNodeInsetsProvider(final LayoutGraph graph) {
		final DataProvider groupNodeInsets = graph
				.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
		// Only unwraps its own wrapper. The grouping check mirrors the condition that installed
		// it.
		if (Grouping.isGrouped(graph)
				&& groupNodeInsets instanceof OrientedInsetsProvider) {
			final DataProvider delegate = ((OrientedInsetsProvider) groupNodeInsets).delegate;
			graph.removeDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
			graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, delegate);
		}
	}

	private void prepareNodeCenters(final LayoutGraph graph) {
		final NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			final YPoint p = graph.getCenter(nc.node());

			if (isHorizontalOrientation()) {
				final NodeLayout nl = graph.getLayout(nc.node());
				// Horizontal codes turn the graph by a quarter, so width and height trade places.
				// completeNodeCenters swaps them back.
				nl.setSize(nl.getHeight(), nl.getWidth());
			}

			// The center is read before the size swap and written afterwards, so the swap cannot
			// shift the node whatever point setSize keeps fixed.
			graph.setCenter(nc.node(), prepareTransform(p));
			nc.next();
		}
	}

	/**
	 * Used after the core layout. Restores center coordinates of nodes and
	 * edge points to their original orientation. Restores label positions
	 * and, if mirrored, edge label placements.
	 */
	protected void completeOrientationChange(final LayoutGraph graph) {
		completeNodeCenters(graph);
		completeEdgePoints(graph);
		unwrapPortConstraintProviders(graph);
		completeLabelLayouts(graph);
		unwrapGroupNodeInsetsProvider(graph);
		unwrapMinimumNodeSizeProvider(graph);
	}

	private void completeNodeCenters(final LayoutGraph graph) {
		// "move" node center
		final NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			final YPoint p = graph.getCenter(nc.node());

			if (isHorizontalOrientation()) {
				final NodeLayout nl = graph.getLayout(nc.node());
				nl.setSize(nl.getHeight(), nl.getWidth());
			}

			graph.setCenter(nc.node(), completeTransform(p));
			nc.next();
		}
	}

	private void completeEdgePoints(final LayoutGraph graph) {
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			final EdgeLayout el = graph.getEdgeLayout(ec.edge());
			el
					.setSourcePoint(completeTransform(el
							.getSourcePoint()));
			el
					.setTargetPoint(completeTransform(el
							.getTargetPoint()));
			for (int i = 0; i < el.pointCount(); i++) {
				final YPoint p = completeTransform(el.getPoint(i));
				el.setPoint(i, p.getX(), p.getY());
			}
		}
	}

	private void prepareEdgePoints(final LayoutGraph graph) {
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			final EdgeLayout el = graph.getEdgeLayout(ec.edge());
			el
					.setSourcePoint(prepareTransform(el
							.getSourcePoint()));
			el
					.setTargetPoint(prepareTransform(el
							.getTargetPoint()));
			for (int i = 0; i < el.pointCount(); i++) {
				final YPoint p = prepareTransform(el.getPoint(i));
				el.setPoint(i, p.getX(), p.getY());
			}
		}
	}

	protected YPoint transform(final YPoint point, final boolean prepare) {
		return prepare ? prepareTransform(point) : completeTransform(point);
	}

	/**
	 * Every mapping here is linear, with no translation, so it can be applied to direction vectors
	 * such as label up vectors as well as to points. Codes outside 0..3 are returned unchanged.
	 */
	protected YPoint prepareTransform(final YPoint point) {
		if (isOrientationMirrored(orientation)) {
			switch (orientation) {
			case 0:
				return new YPoint(-point.x, point.y);
			case 1:
				return new YPoint(point.getY(), point.getX());
			case 2:
				return new YPoint(point.getX(), -point.getY());
			case 3:
				return new YPoint(-point.getY(), -point.getX());
			}
		}
		switch (orientation) {
		case 0:
			return point;
		case 1:
			return new YPoint(-point.getY(), point.getX());
		case 2:
			return new YPoint(-point.getX(), -point.getY());
		case 3:
			return new YPoint(point.getY(), -point.getX());
		}
		return point; // shouldn't happen
	}

	/**
	 * Exact inverse of prepareTransform. The mirrored cases are reflections and so are their own
	 * inverses, which is why they repeat the prepare formulas. The plain cases undo the rotations.
	 * Example for orientation 1 without mirroring: prepare maps (2, 5) to (-5, 2), and this maps
	 * (-5, 2) back to (2, 5).
	 */
	protected YPoint completeTransform(final YPoint point) {
		if (isOrientationMirrored(orientation)) {
			switch (orientation) {
			case 0:
				return new YPoint(-point.x, point.y);
			case 1:
				return new YPoint(point.getY(), point.getX());
			case 2:
				return new YPoint(point.getX(), -point.getY());
			case 3:
				return new YPoint(-point.getY(), -point.getX());
			}
		}
		switch (orientation) {
		case 0:
			return point;
		case 1:
			return new YPoint(point.getY(), -point.getX());
		case 2:
			return new YPoint(-point.getX(), -point.getY());
		case 3:
			return new YPoint(-point.getY(), point.getX());
		}
		return point; // shouldn't happen
	}

	private void unwrapPortConstraintProviders(final LayoutGraph graph) {
		if (sourcePortConstraints != null) {
			graph.addDataProvider(
					PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
					sourcePortConstraints);
			// Cleared so that the next run reads the providers afresh instead of reusing stale
			// ones.
			sourcePortConstraints = null;
			orientedSourcePortConstraints = null;
		}
		if (targetPortConstraints != null) {
			graph.addDataProvider(
					PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY,
					targetPortConstraints);
			targetPortConstraints = null;
			orientedTargetPortConstraints = null;
		}
	}

	private void completeLabelLayouts(final LayoutGraph graph) {
		transformLabels(graph, false);
	}

	private void wrapPortConstraintProviders(final LayoutGraph graph) {
		// Originals are kept in fields so unwrapPortConstraintProviders can put them back under
		// the same key. A null provider means nothing is wrapped and nothing is restored.
		sourcePortConstraints =
				graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		if (sourcePortConstraints != null) {
			orientedSourcePortConstraints = new OrientedPortConstraintProvider(
					sourcePortConstraints);
			graph.addDataProvider(
					PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
					orientedSourcePortConstraints);
		}
		targetPortConstraints =
				graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		if (targetPortConstraints != null) {
			orientedTargetPortConstraints = new OrientedPortConstraintProvider(
					targetPortConstraints);
			graph.addDataProvider(
					PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY,
					orientedTargetPortConstraints);
		}
	}

	private void prepareLabelLayouts(final LayoutGraph graph) {
		transformLabels(graph, true);
	}

	private void transformLabels(final LayoutGraph graph, final boolean prepare) {
		DataProvider dp = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
		if (dp != null) {
			for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				final LabelLayoutData[] labels = (LabelLayoutData[]) dp
						.get(nc.node());
				// Null or empty label arrays are skipped.
				if (labels != null && labels.length > 0) {
					for (int i = 0; i < labels.length; i++) {
						moveLabel(labels[i], prepare);
					}
				}
			}
		}
		dp = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
		if (dp != null) {
			for (final EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				final LabelLayoutData[] labels = (LabelLayoutData[]) dp
						.get(ec.edge());
				// Null arrays are skipped. An empty array simply leaves the loop with nothing to
				// do.
				if (labels != null) {
					for (int i = 0; i < labels.length; i++) {
						moveLabelAndPlacement(labels[i], prepare);
					}
				}
			}
		}
	}

	private void moveLabel(final LabelLayoutData label, final boolean prepare) {
		// The center, not the corner, is transformed, because a rotation or reflection would send
		// the stored corner to a different corner of the box. Example for orientation 1 without
		// mirroring: a 10x4 label at (0,0) has center (5,2), which maps to (-2,5), so the new
		// location is (-7,3).
		final YPoint labelLoc = transform(new YPoint(label.getX() + label.getWidth()
				 / 2.0d, label.getY() + label.getHeight()
				/ 2.0d), prepare);
		final YPoint upV = transform(new YPoint(label.getBounds().getUpX(),
				label.getBounds().getUpY()), prepare);
		label.getBounds().setUpVector(upV.x, upV.y);

		label.setLocation(labelLoc.getX() - label.getWidth()
				/ 2.0d, labelLoc.getY() - label.getHeight()
				/ 2.0d);
	}

	private void moveLabelAndPlacement(final LabelLayoutData label,
			final boolean prepare) {
		final YPoint labelLoc = transform(new YPoint(label.getX()
				+ label.getWidth() / 2.0d, label.getY() + label.getHeight()
				/ 2.0d), prepare);
		final YPoint upV = transform(new YPoint(label.getBounds().getUpX(),
				label.getBounds().getUpY()), prepare);
		label.getBounds().setUpVector(upV.x, upV.y);

		// Placement bits are only touched when the current orientation is mirrored.
		final boolean mirror = isOrientationMirrored(orientation);

		label.setLocation(labelLoc.getX() - label.getWidth()
				/ 2.0d, labelLoc.getY() - label.getHeight()
				/ 2.0d);
		// Runs in both the prepare and the complete pass, so swapping 0x10 and 0x20 twice restores
		// them. Bits above 0x3F are cleared in both passes. Example: 0x12 keeps 0x02 and turns
		// 0x10 into 0x20, giving 0x22.
		if (mirror) {
			int placement = label.getPreferredPlacement()
					& 0x07;
			int hPlacement = label.getPreferredPlacement()
					& 0x38;

			// bit 0x08 is kept, bits 0x10 and 0x20 are swapped
			if ((hPlacement & 0x08) != 0) {
				placement |= 0x08;
			}
			if ((hPlacement & 0x10) != 0) {
				placement |= 0x20;
			}
			if ((hPlacement & 0x20) != 0) {
				placement |= 0x10;
			}
			label.setPreferredPlacement((byte) placement);
		}
	}

	/**
	 * Returns a {@link YInsets} instance that represents the passed
	 * {@link Insets} instance in the {@link #getOrientation() current
	 * orientation}. In practice this means the values of left, right, top, and
	 * bottom are permuted accordingly.
	 * 
	 * @param insets
	 *            The insets that represent the initial layout orientation.
	 * @return The corresponding oriented insets.
	 */
	public YInsets createOrientedInsets(final Insets insets) {
		return createOrientedInsets(new YInsets(insets));
	}

	/**
	 * Returns a {@link YInsets} instance that represents the passed
	 * {@link YInsets} instance in the {@link #getOrientation() current
	 * orientation}. In practice this means the values of left, right, top, and
	 * bottom are permuted accordingly.
	 * 
	 * @param insets
	 *            The insets that represent the initial layout orientation.
	 * @return The corresponding oriented insets.
	 */
	public YInsets createOrientedInsets(final YInsets insets) {
		// Only codes 0..3 can reach this branch, since other codes are never mirrored, so the
		// default case stands for code 0.
		if(isOrientationMirrored(orientation)) {
			switch(orientation) {
				case 1:
					return new YInsets(
						insets.left,
						insets.top,
						insets.right,
						insets.bottom
					);
				case 2:
					return new YInsets(
						insets.bottom,
						insets.left,
						insets.top,
						insets.right
				);
				case 3:
					return new YInsets(
						insets.right,
						insets.bottom,
						insets.left,
						insets.top
					);
				default:
					return new YInsets(
						insets.top,
						insets.right,
						insets.bottom,
						insets.left
					);
			}
		}
		switch (orientation) {
			case 1:
				return new YInsets(
					insets.left,
					insets.bottom,
					insets.right,
					insets.top
				);
			case 2:
				return new YInsets(
					insets.bottom,
					insets.right,
					insets.top,
					insets.left
				);
			case 3:
				return new YInsets(
					insets.right,
					insets.top,
					insets.left,
					insets.bottom
				);
		}
		// Returns the passed instance itself, not a copy, for code 0 and for unknown codes.
		return insets;
	}

	/**
	 * Returns a {@link YDimension} instance that represents the passed
	 * {@link YDimension} instance in the {@link #getOrientation() current
	 * orientation}. In practice this means the value of width and height are
	 * swapped if {@link #isHorizontalOrientation()} returns <code>true</code>.
	 * 
	 * @param size
	 *            The size that represent the initial layout orientation.
	 * @return The corresponding oriented size.
	 */
	public YDimension createOrientedNodeSize(final YDimension size) {
		// Reflections do not change extents, so only the two horizontal codes swap, whatever the
		// mirror mask. A new instance is always returned.
		switch (orientation) {
		case 1:
		case 3:
			return new YDimension(size.getHeight(), size.getWidth());
		default:
			return new YDimension(size.getWidth(), size.getHeight());
		}
	}

	/**
	 * Any code that reads the published stage must use this same string.
	 */
	private static final String partitionOrientationKey = "PARTITION_ORIENTATION_DPKEY";

	/**
	 * Provides functionality to transform points.
	 */
	public final class Transformer {
		/**
		 * Only this class creates instances. Each one reads the enclosing stage's current
		 * orientation.
		 */
		Transformer() {
		}

		/**
		 * Transforms a point back to the initial orientation.
		 */
		public YPoint finalizeTransform(final YPoint point) {
			return completeTransform(point);
		}

		/**
		 * Transforms a point into the current core layout orientation.
		 */
		public YPoint initTransform(final YPoint point) {
			return prepareTransform(point);
		}
	}

	private class OrientedPortConstraintProvider extends DataProviderAdapter {
		DataProvider delegate;

		OrientedPortConstraintProvider(final DataProvider constraints) {
			this.delegate = constraints;
		}

		/**
		 * Reads the orientation on every call, so it follows the stage's current setting. Null
		 * constraints and constraints at any side pass through unchanged. Strength is kept on
		 * every remapped side.
		 */
		public Object get(final Object dataHolder) {
			final PortConstraint pc = (PortConstraint) delegate.get(dataHolder);
			if (pc != null && !pc.isAtAnySide()) {
				final boolean strong = pc.isStrong();
				final byte orientation = getOrientation();
				if (isOrientationMirrored(orientation)) {
					switch (orientation) {
					case 0:
						switch (pc.getSide()) {
						case PortConstraint.NORTH:
							return pc;
						case PortConstraint.SOUTH:
							return pc;
						case PortConstraint.EAST:
							return PortConstraint.create(PortConstraint.WEST,
									strong);
						case PortConstraint.WEST:
							return PortConstraint.create(PortConstraint.EAST,
									strong);
						default:
							return pc;
						}
					case 1:
						switch (pc.getSide()) {
						case PortConstraint.NORTH:
							return PortConstraint.create(PortConstraint.WEST,
									strong);
						case PortConstraint.SOUTH:
							return PortConstraint.create(PortConstraint.EAST,
									strong);
						case PortConstraint.EAST:
							return PortConstraint.create(PortConstraint.SOUTH,
									strong);
						case PortConstraint.WEST:
							return PortConstraint.create(PortConstraint.NORTH,
									strong);
						default:
							return pc;
						}
					case 2:
						switch (pc.getSide()) {
						case PortConstraint.NORTH:
							return PortConstraint.create(PortConstraint.SOUTH,
									strong);
						case PortConstraint.SOUTH:
							return PortConstraint.create(PortConstraint.NORTH,
									strong);
						case PortConstraint.EAST:
							return pc;
						case PortConstraint.WEST:
							return pc;
						default:
							return pc;
						}
					case 3:
						switch (pc.getSide()) {
						case PortConstraint.NORTH:
							return PortConstraint.create(PortConstraint.EAST,
									strong);
						case PortConstraint.SOUTH:
							return PortConstraint.create(PortConstraint.WEST,
									strong);
						case PortConstraint.EAST:
							return PortConstraint.create(PortConstraint.NORTH,
									strong);
						case PortConstraint.WEST:
							return PortConstraint.create(PortConstraint.SOUTH,
									strong);
						default:
							return pc;
						}
					}
					return pc;
				}
				// Without mirroring, sides turn with the rotation. For code 1, north becomes east
				// and east becomes south.
				switch (orientation) {
				case 1:
					switch (pc.getSide()) {
					case PortConstraint.NORTH:
						return PortConstraint.create(PortConstraint.EAST,
								strong);
					case PortConstraint.SOUTH:
						return PortConstraint.create(PortConstraint.WEST,
								strong);
					case PortConstraint.EAST:
						return PortConstraint.create(PortConstraint.SOUTH,
								strong);
					case PortConstraint.WEST:
						return PortConstraint.create(PortConstraint.NORTH,
								strong);
					default:
						return pc;
					}
				case 2:
					switch (pc.getSide()) {
					case PortConstraint.NORTH:
						return PortConstraint.create(PortConstraint.SOUTH,
								strong);
					case PortConstraint.SOUTH:
						return PortConstraint.create(PortConstraint.NORTH,
								strong);
					case PortConstraint.EAST:
						return PortConstraint.create(PortConstraint.WEST,
								strong);
					case PortConstraint.WEST:
						return PortConstraint.create(PortConstraint.EAST,
								strong);
					default:
						return pc;
					}
				case 3:
					switch (pc.getSide()) {
					case PortConstraint.NORTH:
						return PortConstraint.create(PortConstraint.WEST,
								strong);
					case PortConstraint.SOUTH:
						return PortConstraint.create(PortConstraint.EAST,
								strong);
					case PortConstraint.EAST:
						return PortConstraint.create(PortConstraint.NORTH,
								strong);
					case PortConstraint.WEST:
						return PortConstraint.create(PortConstraint.SOUTH,
								strong);
					default:
						return pc;
					}
				default:
					return pc;
				}
			}
			return pc;
		}
	}

	class OrientedNodeSizeProvider extends DataProviderAdapter {
		DataProvider delegate;

		OrientedNodeSizeProvider(final DataProvider nsdp) {
			this.delegate = nsdp;
		}

		public Object get(Object item) {
			Object ret = delegate.get(item);
			// Values that are not YDimension, including null, are passed through unchanged.
			if (ret instanceof YDimension) {
				YDimension size = (YDimension) ret;
				ret = createOrientedNodeSize(size);
			}
			return ret;
		}
	}

	class OrientedInsetsProvider extends DataProviderAdapter {
		DataProvider delegate;

		OrientedInsetsProvider(final DataProvider delegate) {
			this.delegate = delegate;
		}

		public Object get(final Object node) {
			// The delegate's value is converted first. A null result is returned as null.
			final YInsets insets = YInsets.asYInsets(delegate.get(node));
			if (insets != null) {
				return createOrientedInsets(insets);
			} else {
				return insets;
			}
		}
	}
}
