package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;

/**
 * Runs the core layouter, then shifts the whole graph so that the fix point of the nodes marked
 * true by FIXED_NODE_DPKEY ends up where it was before the core layout.
 */
public class FixNodeLayoutStage extends AbstractLayoutStage {
    public static final Object FIXED_NODE_DPKEY =
            "y.layout.FixNodeLayoutStage.FIXED_NODE_DPKEY";

    public static final byte FIX_POINT_POLICY_CENTER = 1;
    public static final byte FIX_POINT_POLICY_UPPER_LEFT = 2;

    private byte fixPointPolicy = FIX_POINT_POLICY_CENTER;
    private boolean includingEdges;
    private boolean includingLabels;

    /** Creates a new instance of FixNodeLayoutStage. */
    public FixNodeLayoutStage() {
    }

    /**
     * Creates a new instance of FixNodeLayoutStage.
     * @param coreLayouter  the coreLayout that does the actual layouting
     *   job
     */
    public FixNodeLayoutStage(Layouter coreLayouter) {
        super(coreLayouter);
    }

    /**
     * Returns an indicator which fixpoint is used to refer the position of the
     * subgraph.
     * By default this attribute is set to {@link #FIX_POINT_POLICY_CENTER}.
     * @return one of {@link #FIX_POINT_POLICY_CENTER},
     * {@link #FIX_POINT_POLICY_UPPER_LEFT}
     * @see #setFixPointPolicy
     */
    public byte getFixPointPolicy() {
        return fixPointPolicy;
    }

    /**
     * Defines which fixpoint of the subgraph is used to refer to the position
     * of the subgraph.
     * @param fixPointPolicy one of {@link #FIX_POINT_POLICY_CENTER},
     * {@link #FIX_POINT_POLICY_UPPER_LEFT}
     * @see #getFixPointPolicy
     */
    public void setFixPointPolicy(byte fixPointPolicy) {
        // Only the two policy constants are accepted, so the field never holds another value. The
        // default branch in calculateFixPoint is reached only if getFixPointPolicy is overridden.
        switch (fixPointPolicy) {
            case FIX_POINT_POLICY_CENTER:
            case FIX_POINT_POLICY_UPPER_LEFT:
                this.fixPointPolicy = fixPointPolicy;
                return;
            default:
                throw new IllegalArgumentException("Invalid policy: " + fixPointPolicy);
        }
    }

    /**
     * Returns an indicator whether the bounding box considers edges.
     * <p>
     * If true, the bounding box is calculated under regard of the edges that
     * connect only the nodes of the subgraph. By default this parameter is set
     * to <code>false</code>, i.e., the bounding box is calculated without edges.
     * </p>
     * @return an indicator whether the edges are included in the bounding box
     * calculation
     * @see #setIncludingEdges
     */
    public boolean isIncludingEdges() {
        return includingEdges;
    }

    /**
     * Defines whether the bounding box consider edges.
     * <p>
     * If true, the bounding box is calculated under regard of the edges that
     * connect only the nodes of the subgraph. By default this parameter is set
     * to <code>false</code>, i.e., the bounding box is calculated without edges.
     * </p>
     * @param includingEdges the new indicator whether the edges are included
     *   in the bounding box calculation
     * @see #isIncludingEdges
     */
    public void setIncludingEdges(boolean includingEdges) {
        this.includingEdges = includingEdges;
    }

    /**
     * Returns an indicator whether the bounding box considers labels.
     * <p>
     * If true, the bounding box is calculated under regard of the labels of the
     * subgraph's nodes and edges. By default this parameter is set to
     * <code>false</code>, i.e., the bounding box is calculated without labels.
     * </p>
     * @return an indicator whether the labels are included in the bounding box
     * calculation
     * @see #setIncludingLabels
     */
    public boolean isIncludingLabels() {
        return includingLabels;
    }

    /**
     * Defines whether the bounding box consider labels.
     * <p>
     * If true, the bounding box is calculated under regard of the labels of the
     * subgraph's nodes and edges. By default this parameter is set to
     * <code>false</code>, i.e., the bounding box is calculated without labels.
     * </p>
     * @param includingLabels the new indicator whether the labels are included
     *   in the bounding box calculation
     * @see #isIncludingLabels
     */
    public void setIncludingLabels(boolean includingLabels) {
        this.includingLabels = includingLabels;
    }

    /**
     * Checks whether the core layout is capable to layout the specified graph.
     * @param graph the graph
     * @return true if the core layouter is capable to layout the specified graph;
     *   false otherwise
     */
    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    /**
     * Layouts the graph using the core layouter.
     * Only nodes marked by the {@link #FIXED_NODE_DPKEY} will be fixed
     * (they will not have been moved after calling this method).
     * @param graph the graph that has to be layout
     */
    public void doLayout(LayoutGraph graph) {
        // Without a registered provider nothing is fixed and the core result is kept as is.
        DataProvider fixDataProvider = graph.getDataProvider(FIXED_NODE_DPKEY);

        if (fixDataProvider == null) {
            doLayoutCore(graph);
            return;
        }

        NodeList fixedNodes = new NodeList();

        for (NodeCursor nc = graph.nodes(); nc.ok() ; nc.next()) {
            if (fixDataProvider.getBool(nc.node())) {
                fixedNodes.add(nc.node());
            }
        }

        // The fix point must be taken before the core layouter runs; measuring it only afterwards
        // would give no offset.
        YPoint oldFix = calculateFixPoint(graph, fixedNodes);
        doLayoutCore(graph);
        YPoint newFix = calculateFixPoint(graph, fixedNodes);

        // An empty selection yields bounds with negative size, hence a null fix point, so the core
        // result is left unmoved.
        if ((oldFix == null) || (newFix == null)) return;

        // Every node is shifted, not only the fixed ones, so the new layout keeps its shape.
        // Example: center policy, old fix (100, 50), new fix (130, 20) moves all nodes by (-30,
        // 30).
        LayoutTool.moveSubgraph(graph, graph.nodes(),
                oldFix.getX() - newFix.getX(), oldFix.getY() - newFix.getY());
    }

    /**
     * Calculates the fix point for the specified node cluster according to the
     * chosen fix point policy.
     * @param graph the graph
     * @param fixedNodes the list of the fixed nodes
     * @return the fix point for the specified node cluster
     */
    protected YPoint calculateFixPoint(LayoutGraph graph, NodeList fixedNodes) {
        return calculateFixPoint(calculateBounds(graph, fixedNodes));
    }

    /**
     * Calculates the fix point for the specified node cluster according to the
     * chosen fix point policy.
     * @param bounds the bounds of the fixed nodes
     * @return the fix point for the specified node cluster
     * @see #calculateBounds
     */
    protected YPoint calculateFixPoint(Rectangle2D bounds) {
        // Negative width or height is the empty marker returned by calculateBounds; a zero-sized
        // box still yields a fix point.
        if ((bounds == null)
                || (bounds.getWidth() < 0d)
                || (bounds.getHeight() < 0d)) return null;

        byte policy = getFixPointPolicy();

        switch (policy) {
            case FIX_POINT_POLICY_CENTER:
                return new YPoint(bounds.getCenterX(), bounds.getCenterY());
            case FIX_POINT_POLICY_UPPER_LEFT:
                return new YPoint(bounds.getX(), bounds.getY());
            default:
                throw new IllegalArgumentException("Invalid policy: " + policy);
        }
    }

    /**
     * Calculates the bounds of the specified node cluster.
     * This method has to reflect the value of the {@link
     * #isIncludingEdges() including-edges} parameter and the
     * {@link #isIncludingLabels() including-labels} parameter.
     * @param graph the graph
     * @param fixedNodes the list of the fixed nodes
     * @return the bounds of the specified node cluster
     * @see #setIncludingEdges
     * @see #isIncludingEdges
     * @see #setIncludingLabels
     * @see #isIncludingLabels
     */
    protected Rectangle2D calculateBounds(LayoutGraph graph, NodeList fixedNodes) {
        // Width and height of -1 mark an empty cluster; calculateFixPoint maps this to null.
        if (fixedNodes.isEmpty()) return new Rectangle2D.Double(0, 0, -1, -1);

        EdgeList edges = new EdgeList();

        if (isIncludingEdges()) {
            // Set lookup keeps the endpoint tests constant time per edge.
            HashSet nodeSet = new HashSet(fixedNodes);
            HashSet edgeSet = new HashSet();

            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge edge = ec.edge();
                // edgeSet.add runs first and skips an edge already seen. An edge counts only if
                // both endpoints are fixed, so a self-loop at a fixed node is included.
                if (edgeSet.add(edge)
                        && nodeSet.contains(edge.source())
                        && nodeSet.contains(edge.target())) {
                    edges.add(edge);
                }
            }
        }

        // Labels enter the box only when including-labels is set.
        return LayoutTool.getBoundingBox(graph, fixedNodes.nodes(),
                edges.edges(), isIncludingLabels());
    }
}
