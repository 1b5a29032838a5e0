package y.layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.GraphLayout;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * Base for placers that solve the layout in one model orientation and map it to the real one
 * through modificationMatrix. Points, port sides and the parent edge alignment go from real to
 * model with the inverse. Child connector directions go from model to real with the matrix. graph,
 * the shape providers and createdChildren are per-call state set by placeSubtree and
 * determineChildConnectors.
 */
public abstract class AbstractRotatableNodePlacer implements NodePlacer {
    protected double spacing = 20d;
    protected LayoutGraph graph;
    protected final Matrix modificationMatrix;
    protected DataProvider subtreeShapeProvider;
    protected DataProvider nodeShapeProvider;
    protected List createdChildren;

    /**
     * Creates a new instance of AbstractRotatableNodePlacer.
     *
     * @param modificationMatrix describes the mapping from a compute-layout-problem
     *                           of an "ordinary" node-placer to the real problem
     */
    protected AbstractRotatableNodePlacer(Matrix modificationMatrix) {
        this.modificationMatrix = modificationMatrix;
    }

    public Processor createProcessor(
            final GenericTreeLayouter genericTreeLayouter,
            final LayoutGraph layoutGraph,
            final Node node) {
        //no-op by default
        return null;
    }

    /**
     * Gets the absolute source port position of the edge, translated with the
     * inverse of the modification matrix.
     *
     * @param edge the edge whose source position is to determine
     * @return the translated source point.
     */
    protected YPoint getSourcePointAbs(final Edge edge) {
        // graph reports the position in real coordinates, and translatePoint maps it into the
        // model.
        return translatePoint(modificationMatrix, graph.getSourcePointAbs(edge));
    }

    /**
     * Creates an edge connector for a given edge and a given parent shape.
     *
     * @param edge        the edge to create a connector from
     * @param parentShape the shape of the node placed before.
     * @return a newly created edge connector for the given edge and shape.
     */
    Connectors.EdgeConnector createEdgeConnector(Edge edge, NodeShape parentShape) {
        return new Connectors.EdgeConnector(modificationMatrix, graph, edge, parentShape);
    }

    /**
     * Creates a node connector for a given node and a given parent shape.
     *
     * @param node        the node to connect
     * @param parentShape the shape of the node placed before.
     * @return a newly created node connector for the given node and shape.
     */
    Connectors.NodeConnector createNodeConnector(Node node, NodeShape parentShape) {
        // Built through createRootNodeShape, so this shape is not added to createdChildren.
        return new Connectors.NodeConnector(createRootNodeShape(node), parentShape);
    }

    protected abstract NodeShape placeSubtree(Node node, byte parentEdgeAlign);

    protected NodeShape createRootNodeShape(Node node) {
        return new NodeShape(modificationMatrix,
                (GenericTreeLayouter.SubtreeShape) this.nodeShapeProvider.get(node));
    }

    /**
     * Unlike createRootNodeShape, this adds the shape to createdChildren. It may only be called
     * during placeSubtree, which creates that list.
     */
    protected NodeShape createSubtreeShape(Node node) {
        final NodeShape result = new NodeShape(modificationMatrix,
                (GenericTreeLayouter.SubtreeShape) this.subtreeShapeProvider.get(node));
        this.createdChildren.add(result);
        return result;
    }

    public void determineChildConnectors(Node parent, DataMap map) {
        // graph is set only while the loop runs, so determineChildConnector can reach it. The
        // finally block clears it even if that method throws.
        graph = (LayoutGraph) parent.getGraph();
        try {
            for (Edge edge = parent.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                final Node child = edge.target();
                // determineChildConnector answers in model directions, and the map receives real
                // ones. -1 and -2 pass through unchanged.
                map.setInt(child,
                        translateDirectionToReal(determineChildConnector(child)));
            }
        } finally {
            graph = null;
        }
    }

    /**
     * Returns the port constraint for the incoming edge of the given node.
     *
     * @param node the node to get the PortConstraint from.
     * @return the port constraint for the incoming edge of the given node.
     */
    protected PortConstraint getPortConstraint(final Node node) {
        // Only the first incoming edge counts. A node without one, or an edge for which getTPC
        // returns null, gets ANY_SIDE. This reads the graph field, so it only works while
        // placeSubtree or determineChildConnectors has set it.
        final Edge incoming = node.firstInEdge();
        PortConstraint constraint = PortConstraint.create(PortConstraint.ANY_SIDE);
        if (incoming != null) {
            constraint = PortConstraint.getTPC(graph, incoming);
            if (null == constraint) {
                constraint = PortConstraint.create(PortConstraint.ANY_SIDE);
            }
        }
        return rotatePortConstraint(constraint);
    }

    private PortConstraint rotatePortConstraint(final PortConstraint constraint) {
        Vector fixedOnAxis = null;
        if (constraint.isAtNorth()) {
            fixedOnAxis =  Vector.NORTH;
        } else if (constraint.isAtEast()) {
            fixedOnAxis =  Vector.EAST;
        } else if (constraint.isAtSouth()) {
            fixedOnAxis =  Vector.SOUTH;
        } else if (constraint.isAtWest()) {
            fixedOnAxis =  Vector.WEST;
        } else {
            // A constraint without a fixed side, such as ANY_SIDE, is the same in every
            // orientation and is returned as it is.
            return constraint;
        }
        // Port sides arrive in real orientation and are turned into model orientation with the
        // inverse, like points and the parent edge alignment. The result is created from the side
        // alone.
        final Vector rotated = fixedOnAxis.transform(modificationMatrix.getInverse());
        if (rotated.equals(Vector.NORTH)) {
            return PortConstraint.create(PortConstraint.NORTH);
        } else if (rotated.equals(Vector.EAST)) {
            return PortConstraint.create(PortConstraint.EAST);
        } else if (rotated.equals(Vector.SOUTH)) {
            return PortConstraint.create(PortConstraint.SOUTH);
        } else if (rotated.equals(Vector.WEST)) {
            return PortConstraint.create(PortConstraint.WEST);
        }
        throw new RuntimeException("Should not reach... " + constraint);
    }


    /**
     * Maps the calculation direction to the real diection.
     * Directions are 0 (north), 1 (east), 2 (south) and 3 (west);
     * -1 and -2 are passed through unchanged.
     *
     * @param modelDirection the unrotated direction
     * @return the corresponding direction for the actual problem.
     */
    protected byte translateDirectionToReal(final byte modelDirection) {
        // Model to real uses the matrix itself, while translateDirectionToModel uses the inverse,
        // so the two undo each other for 0 to 3. With ROT90, model 1 (east) maps to real 0
        // (north).
        Vector modelVector = null;
        switch (modelDirection) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                modelVector =  Vector.NORTH;
                break;
            case 1:
                modelVector =  Vector.EAST;
                break;
            case 2:
                modelVector =  Vector.SOUTH;
                break;
            case 3:
                modelVector =  Vector.WEST;
                break;
            default:
                throw new IllegalArgumentException("Not implemented for " + modelDirection);
        }
        final Vector rotated = modelVector.transform(modificationMatrix);
        if (rotated.equals(Vector.NORTH)) {
            return 0;
        } else if (rotated.equals(Vector.EAST)) {
            return 1;
        } else if (rotated.equals(Vector.SOUTH)) {
            return 2;
        } else if (rotated.equals(Vector.WEST)) {
            return 3;
        }
        throw new RuntimeException("Should not reach... " + modelDirection);
    }
    /**
     * Maps the given real direction to the direction used for the calculation.
     *
     * @param realDirection the direction of the actual problem
     * @return the corresponding unrotated direction.
     */
    protected byte translateDirectionToModel(final byte realDirection) {
        Vector vector = null;
        switch (realDirection) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                vector =  Vector.NORTH;
                break;
            case 1:
                vector =  Vector.EAST;
                break;
            case 2:
                vector =  Vector.SOUTH;
                break;
            case 3:
                vector =  Vector.WEST;
                break;
            default:
                throw new IllegalArgumentException("Not implemented for " + realDirection);
        }
        // With ROT90, whose inverse is ROT270, real 0 (north) maps back to model 1 (east).
        final Vector rotated = vector.transform(modificationMatrix.getInverse());
        if (rotated.equals(Vector.NORTH)) {
            return 0;
        } else if (rotated.equals(Vector.EAST)) {
            return 1;
        } else if (rotated.equals(Vector.SOUTH)) {
            return 2;
        } else if (rotated.equals(Vector.WEST)) {
            return 3;
        }
        throw new RuntimeException("Should not reach... " + realDirection);
    }

    protected abstract byte determineChildConnector(Node child);

    /**
     * Places the subtree of the given node and returns its shape.
     *
     * @param rootShapeProvider     the DataProvider containing the shapes of the nodes.
     * @param subGraphShapeProvider the DataProvider containing the shapes of the subtrees.
     * @param G                     the graph containing the node.
     * @param node                  the node to place.
     * @param parentEdgeAlignment   the alignment of edges connecting to parent node.
     * @return the shape of the placed subtree.
     */
    public GenericTreeLayouter.SubtreeShape placeSubtree(
            final DataProvider rootShapeProvider,
            final DataProvider subGraphShapeProvider,
            LayoutGraph G, Node node,
            byte parentEdgeAlignment) {
        // Providers, graph and a fresh createdChildren list must be set before the abstract
        // placeSubtree runs, because createRootNodeShape, createSubtreeShape and getPortConstraint
        // read them. These fields stay set after this call returns.
        this.subtreeShapeProvider = subGraphShapeProvider;
        this.nodeShapeProvider = rootShapeProvider;
        this.graph = G;
        this.createdChildren = new ArrayList();
        // The parent edge alignment comes in real directions and is turned into a model direction
        // before placement.
        final NodeShape root = this.placeSubtree(node,
                translateDirectionToModel(parentEdgeAlignment));
        root.computePositions();
        return root.getSubtreeShape();
    }

    /**
     * Gets the matrix use to create NodeShapes (and through them the computed positions).
     *
     * @return the modificationMatrix.
     */
    public Matrix getModificationMatrix() {
        return modificationMatrix;
    }

    /**
     * Creates a comparator that keeps the children in an order matching
     * the modification matrix.
     *
     * @return returns a comparator to keep order the order of children.
     */
    public Comparator createComparator() {
        DefaultNodePlacer.NodeComparator retval;
        // m00 is 0 for exactly the four matrices that swap the axes: ROT90, ROT270, MIR_HOR_ROT90
        // and MIR_VERT_ROT90. A column sum of -1 marks a reversed axis and sets sign -1. ROT90's
        // column 1 is (-1,0), so it gets -1. ROT270's is (1,0), so setSign is not called.
        // MIR_VERT's column 0 is (-1,0), so it gets -1.
        if (modificationMatrix.valueAt(0, 0) == 0d) {
            retval = new DefaultNodePlacer.NodeComparator(true);
            if (modificationMatrix.getColumn(1).sumComponents() < 0d) {
                retval.setSign(-1);
            }
        } else {
            retval = new DefaultNodePlacer.NodeComparator(false);
            if (modificationMatrix.getColumn(0).sumComponents() < 0d) {
                retval.setSign(-1);
            }
        }
        return retval;
    }


    /**
     * Two-component vector with shared constants for the four directions and zero. Equality checks
     * in this file compare references, so they depend on ofCoords handing out these constants.
     */
    static class Vector {

        static final Vector NORTH = new Vector(0d, -1d);
        static final Vector EAST = new Vector(1d, 0d);
        static final Vector SOUTH = new Vector(0d, 1d);
        static final Vector WEST = new Vector(-1d, 0d);
        static final Vector ZERO = new Vector(0d, 0d);

        private final double[] coords;
        private double cachedSum = Double.NaN;

        double dot(Vector vector) {
            double d = 0d;
            for (int i = 0; i < coords.length; ++i) {
                d += coords[i] * vector.component(i);
            }
            return d;
        }

        double component(int i) {
            return coords[i];
        }

        Vector scale(double lambda) {
            final double[] a = new double[coords.length];
            for (int i = 0; i < coords.length; i++) {
                final double d = coords[i];
                a[i] = d * lambda;
            }
            return Vector.ofArray(a);
        }

        private Vector(final double[] coords) {
            this.coords = coords;
        }

        private Vector(double x, double y) {
            this(new double[]{
                    x, y
            });
        }

        /**
         * Treats this vector as a row and multiplies it by m, giving (v·column0, v·column1). With
         * ROT90, EAST (1,0) becomes (0,-1), which is NORTH, and NORTH becomes WEST.
         */
        Vector transform(final Matrix m) {
            return Vector.ofCoords(dot(m.getColumn(0)), dot(m.getColumn(1)));
        }

        public boolean equalsVector(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Vector vector = (Vector) o;

            return Arrays.equals(coords, vector.coords);
        }

        public String toString() {
            final StringBuffer buffy = new StringBuffer("Vector:\n");
            for (int i = 0; i < coords.length; i++) {
                buffy.append(coords[i]).append(' ');
            }
            if (this == NORTH) {
                buffy.append("\n NORTH");
            }
            if (this == EAST) {
                buffy.append("\n EAST");
            }
            if (this == SOUTH) {
                buffy.append("\n SOUTH");
            }
            if (this == WEST) {
                buffy.append("\n WEST");
            }
            return buffy.toString();
        }

        /**
         * NaN marks a sum not yet computed. Caching on the shared constants works because no
         * method in Vector writes to coords.
         */
        double sumComponents() {
            if (Double.isNaN(cachedSum)) {
                cachedSum = 0d;
                for (int i = 0; i < coords.length; ++i) {
                    cachedSum += coords[i];
                }
            }
            return cachedSum;
        }

        /**
         * Interprets the vector as a direction index by mapping
         * {@link #NORTH}, {@link #EAST}, {@link #SOUTH}, {@link #WEST} to
         * 0, 1, 2 and 3 and throws an exception if the vector is none of them.
         */
        int toDirectionIndex() {
            // Identity checks accept only the shared constants. An equal vector built directly
            // through a constructor is rejected, while results of ofCoords, ofArray, scale and
            // transform are accepted.
            if (this == NORTH) {
                return 0;
            }
            if (this == EAST) {
                return 1;
            }
            if (this == SOUTH) {
                return 2;
            }
            if (this == WEST) {
                return 3;
            }
            throw new IllegalArgumentException("not a direction " + this);
        }

        static Vector fromDirectionIndex(int direction) {
            if (direction == 0) {
                return NORTH;
            }
            if (direction == 1) {
                return EAST;
            }
            if (direction == 2) {
                return SOUTH;
            }
            if (direction == 3) {
                return WEST;
            }
            throw new IllegalArgumentException("Invalid direction " + direction);
        }


        static Vector ofArray(double[] a) {
            if (a.length == 2) {
                return Vector.ofCoords(a[0], a[1]);
            }
            return new Vector(a);
        }

        /**
         * Returns the shared constant for any of the five known coordinate pairs, so vectors made
         * by transform, scale or ofArray can be compared by reference. Every equals call in this
         * file relies on this, because Vector does not override equals and Object.equals compares
         * references. The == test treats -0.0 like 0.0, so a product such as 0 * -1 still maps to
         * a constant.
         */
        static Vector ofCoords(double o1, double o2) {
            if ((ZERO.coords[0] == o1) && (ZERO.coords[1] == o2)) {
                return ZERO;
            } else if ((NORTH.coords[0] == o1) && (NORTH.coords[1] == o2)) {
                return NORTH;
            } else if ((EAST.coords[0] == o1) && (EAST.coords[1] == o2)) {
                return EAST;
            } else if ((SOUTH.coords[0] == o1) && (SOUTH.coords[1] == o2)) {
                return SOUTH;
            } else if ((WEST.coords[0] == o1) && (WEST.coords[1] == o2)) {
                return WEST;
            } else {
                return new Vector(o1, o2);
            }
        }

        static Vector ofPoint(YPoint point) {
            return Vector.ofCoords(point.getX(), point.getY());
        }
    }

    /**
     * 2x2 matrix whose usable instances are the constants in AVAILABLE. Only they carry an
     * inverse, and multiply can only return one of them.
     */
    public static class Matrix {

        public static final Matrix DEFAULT = new Matrix(1d, 0d,
                0d, 1d);

        public static final Matrix ROT90 = new Matrix(0d, -1d,
                1d, 0d);

        public static final Matrix ROT180 = new Matrix(-1d, 0d,
                0d, -1d);

        public static final Matrix ROT270 = new Matrix(0d, 1d,
                -1d, 0d);

        public static final Matrix MIR_HOR = new Matrix(1d, 0d,
                0d, -1d);

        public static final Matrix MIR_VERT = new Matrix(-1d, 0d,
                0d, 1d);

        public static final Matrix MIR_HOR_ROT90 = new Matrix(0d, -1d,
                -1d, 0d);

        public static final Matrix MIR_VERT_ROT90 = new Matrix(0d, 1d,
                1d, 0d);

        public static final List AVAILABLE;

        static {
            final List help = new ArrayList(10);
            help.add(DEFAULT);
            help.add(ROT90);
            help.add(ROT180);
            help.add(ROT270);
            help.add(MIR_HOR);
            help.add(MIR_VERT);
            help.add(MIR_HOR_ROT90);
            help.add(MIR_VERT_ROT90);
            AVAILABLE = Collections.unmodifiableList(help);
            // Inverses are assigned rather than computed, so only these eight instances have one,
            // and getInverse returns null for any other Matrix. All are their own inverse except
            // ROT90 and ROT270, which undo each other.
            DEFAULT.inverse = DEFAULT;
            ROT90.inverse = ROT270;
            ROT270.inverse = ROT90;
            ROT180.inverse = ROT180;
            MIR_HOR.inverse = MIR_HOR;
            MIR_VERT.inverse = MIR_VERT;
            MIR_HOR_ROT90.inverse = MIR_HOR_ROT90;
            MIR_VERT_ROT90.inverse = MIR_VERT_ROT90;
        }

        /**
         * Exact comparison is enough here because every entry is 0 or ±1 and their dot products
         * have no rounding. Returning the shared instance keeps its inverse available.
         */
        private static Matrix findMatrix(double m00, double m01, double m10, double m11) {
            for (int i = 0; i < AVAILABLE.size(); i++) {
                final Matrix matrix = (Matrix) AVAILABLE.get(i);
                if (matrix.valueAt(0, 0) == m00 && matrix.valueAt(1, 0) == m10 && matrix.valueAt(0, 1) == m01 && matrix.valueAt(1, 1) == m11) {
                    return matrix;
                }
            }
            throw new IllegalArgumentException("No matrix found for the values " + m00
                    + " " + m01 + " " + m10 + " " + m11);
        }

        private final double[][] values = new double[2][2];
        private Matrix inverse;
        private Vector[] columns;
        private Vector[] rows;

        /**
         * Rows and columns are built once here and reused by multiply and transform. Through
         * ofArray, a column equal to a direction becomes that shared constant.
         */
        Matrix(double m00, double m01, double m10, double m11) {
            values[0][0] = m00;
            values[0][1] = m01;
            values[1][0] = m10;
            values[1][1] = m11;

            columns = new Vector[]{
                    Vector.ofArray(new double[]{
                            values[0][0], values[1][0]
                    }),
                    Vector.ofArray(new double[]{
                            values[0][1], values[1][1]
                    })
            };
            rows = new Vector[]{
                    Vector.ofArray(values[0]),
                    Vector.ofArray(values[1])
            };
        }


        double valueAt(int row, int col) {
            return values[row][col];
        }

        Vector getRow(int rowIndex) {
            return rows[rowIndex];
        }

        Vector getColumn(int columnIndex) {
            return columns[columnIndex];
        }

        /**
         * The eight matrices in AVAILABLE are exactly the 2x2 signed permutation matrices, so the
         * product of two of them is always found. A product outside that set throws
         * IllegalArgumentException.
         */
        public Matrix multiply(Matrix pIn) {
            return findMatrix(this.getRow(0).dot(pIn.getColumn(0)), this.getRow(0).dot(pIn.getColumn(1)), this.getRow(1).dot(pIn.getColumn(0)), this.getRow(1).dot(pIn.getColumn(1)));
        }

        public String toString() {
            final StringBuffer buf = new StringBuffer("Matrix:\n");
            for (int i = 0; i < values.length; ++i) {
                final double[] vi = values[i];
                buf.append(i).append(": ");
                for (int j = 0; j < vi.length; ++j) {
                    buf.append(vi[j]);
                    buf.append(' ');
                }
                buf.append('\n');
            }
            return buf.toString();
        }

        Matrix getInverse() {
            return inverse;
        }

        public boolean equalValues(Matrix m) {
            return rows[0].equalsVector(m.rows[0])
                    && rows[1].equalsVector(m.rows[1]);
        }
    }

    /**
     * Maps a real point into model coordinates with the inverse of matrix, and null gives null.
     * With ROT90, whose inverse is ROT270, the point (3,5) becomes (-5,3).
     */
    public static YPoint translatePoint(final Matrix matrix, final YPoint point) {
        if (null == point) {
            return null;
        }
        final Vector tmp = Vector.ofCoords(point.getX(), point.getY()).transform(matrix.getInverse());
        return new YPoint(tmp.component(0), tmp.component(1));
    }

    public double getSpacing() {
        return spacing;
    }

    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /**
     * Strategy for placing a parent node horizontally relative to its children.
     */
    public abstract static class RootAlignment {

        /**
         * Align the parent node in the horizontal center over the children.
         */
        public static final RootAlignment CENTER = new RootAlignment() {
            protected void placeParentHorizontal(final NodeShape me, final List children, final Rectangle2D extent, final double spacing) {
                // Both values are center x coordinates. The offset moves the parent's shape center
                // onto the center of the children's extent.
                final double shapeWidth = me.getShapeBounds().getCenterX();
                final double boundsWidth = extent.getCenterX();

                me.setOffset(-shapeWidth + boundsWidth);
            }
        };
        /**
         * Align the parent node horizontally to the median of the children.
         */
        public static final RootAlignment MEDIAN = new RootAlignment() {
            protected void placeParentHorizontal(final NodeShape me, final List children, final Rectangle2D extent, final double spacing) {
                final double median;
                final Node node = me.getSubtreeShape().getNode();
                final GraphLayout graphLayout =  (GraphLayout) node.getGraph();
                // The median is taken by list position, not by sorted offset, so the list order
                // decides which children are in the middle. With an even count the two middle
                // offsets are averaged: offsets 0, 10, 30 and 60 give 20. An empty list fails at
                // the first get.
                if (children.size() % 2 == 0) {
                    final double x1 = ((NodeShape) children.get(children.size() / 2)).getOffset();
                    final double x2 = ((NodeShape) children.get(children.size() / 2 - 1)).getOffset();
                    median = (x1 + x2) / 2;
                } else {
                    median = ((NodeShape) children.get(children.size() / 2)).getOffset();
                }

                // The parent's own node layout, mapped into model coordinates, supplies the center
                // that is placed on the median.
                final NodeExtent ne = new NodeExtent(me.getMatrix().getInverse(),
                        graphLayout.getNodeLayout(node));
                me.setOffset(-ne.getCenterOffset() + median);
            }
        };
        /**
         * Aligns the parent node horizontally at the lower x-offset of the children bounds.
         */
        public static final RootAlignment LEADING = new RootAlignment() {
            protected void placeParentHorizontal(final NodeShape me, final List children, final Rectangle2D extent, final double spacing) {
                // Each offset in these alignments is a target x minus me.getX(). Here the target
                // is minX minus the shape width minus spacing, so the parent ends spacing units
                // before the children begin.
                me.setOffset(-me.getX() + extent.getMinX() - me.getShapeBounds().getWidth() - spacing);

            }
        };
        /**
         * Aligns the parent node horizontally at the maximum x-offset of the children bounds.
         */
        public static final RootAlignment TRAILING = new RootAlignment() {
            protected void placeParentHorizontal(final NodeShape me, final List children, final Rectangle2D extent, final double spacing) {
                // The target x is maxX + spacing, so the parent starts spacing units past the
                // children's right edge.
                me.setOffset(-me.getX() + (extent.getMaxX() + spacing));
            }
        };
        /**
         * Aligns the parent node horizontally at the lower x-offset of the children bounds.
         */
        public static final RootAlignment LEFT = new RootAlignment() {
            protected void placeParentHorizontal(final NodeShape me, final List children, final Rectangle2D extent, final double spacing) {
                me.setOffset(-me.getX() + extent.getMinX());
            }
        };
        /**
         * Aligns the parent node horizontally at the maximum x-offset of the
         * children bounds.
         */
        public static final RootAlignment RIGHT = new RootAlignment() {
            protected void placeParentHorizontal(final NodeShape me, final List children, final Rectangle2D extent, final double spacing) {
                // The target x is maxX minus the shape width, which lines up the parent's right
                // side with the children's.
                me.setOffset(-me.getX() + extent.getMaxX() - me.getShapeBounds().getWidth());
            }
        };
        /**
         * Aligns the parent node horizontally centered over its direct children.
         */
        public static final RootAlignment CENTER_OVER_CHILDREN = new RootAlignment() {
            // Ignores children and extent. It measures only the direct successors' own node
            // layouts, mapped into model coordinates through the inverse. With no out-edges, min
            // and max stay at ±MAX_VALUE, their midpoint is 0, and the offset becomes -getX()
            // minus half of getExtent().
            protected void placeParentHorizontal(final NodeShape me, final List children, final Rectangle2D extent, final double spacing) {
                final Matrix modMatrix = me.getMatrix();
                final Node node = me.getSubtreeShape().getNode();
                final GraphLayout graphLayout = (GraphLayout) node.getGraph();
                double minChildXOffset = Double.MAX_VALUE;
                double maxChildXOffset = -Double.MAX_VALUE;
                for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    final Node target = edge.target();

                    final NodeExtent ne = new NodeExtent(modMatrix.inverse,
                            graphLayout.getNodeLayout(target));
                    final double left = ne.getLeft();
                    if (left < minChildXOffset) {
                        minChildXOffset = left;
                    }
                    if (left + ne.getWidth() > maxChildXOffset) {
                        maxChildXOffset = left + ne.getWidth();
                    }
                }
                me.setOffset(-me.getX() + ((minChildXOffset + maxChildXOffset) / 2.0d - me.getExtent() / 2.0d));
            }
        };

        public static final RootAlignment[] ALL = new RootAlignment[]{
                CENTER,
                MEDIAN,
                CENTER_OVER_CHILDREN,
                LEADING,
                LEFT,
                RIGHT,
                TRAILING,
        };

        final void align(final NodeShape me, final List children, final double spacing) {
            placeParentHorizontal(me, children, getBounds(children), spacing);
        }

        /**
         * Arrays.asList wraps the array as a fixed-size list view.
         */
        final void align(final NodeShape me, final NodeShape[] children, final double spacing) {
            align(me, Arrays.asList(children), spacing);
        }

        /**
         * Aligns the parent node horizontally.
         *
         * @param me       the NodeShape representing the parent
         * @param children the list containing the children as {@link NodeShape} instances.
         * @param extent   the bounds covering all children.
         * @param spacing  the current spacing between the parent and its children
         *                 to be used in the current layout.
         */
        protected abstract void placeParentHorizontal(final NodeShape me, final List children, final Rectangle2D extent, final double spacing);

        /**
         * Calculates the Boundaries one wants to use for placing the parent.
         *
         * @param children list containing the children or an empty list.
         * @return the bounds covering all children.
         */
        protected static Rectangle2D getBounds(final List children) {
            // The origin starts at Double.MAX_VALUE to mean "not set yet", so the first child
            // moves x and y without changing width or height. An empty list returns this rectangle
            // as it is, at (MAX_VALUE, MAX_VALUE) with zero size. Callers that read the extent
            // need at least one child.
            final Rectangle2D.Double extent = new Rectangle2D.Double(Double.MAX_VALUE, Double.MAX_VALUE, 0d, 0d);

            for (final Iterator iterator = children.iterator(); iterator.hasNext(); ) {
                final NodeShape child = (NodeShape) iterator.next();
                double value = child.getX();
                if (value < extent.x) {
                    // When a later child lies further left, the width grows by the shift so the
                    // right edge stays put. Children spanning 0..10 and then -5..3 give x = -5 and
                    // width 15, which covers -5..10.
                    if (extent.x != Double.MAX_VALUE) {
                        extent.width += extent.x - value;
                    }
                    extent.x = value;
                }

                value = child.getY();
                if (value < extent.y) {
                    if (extent.y != Double.MAX_VALUE) {
                        extent.height += extent.y - value;
                    }
                    extent.y = value;
                }

                value = child.getMaxX();
                // For the first child the width is still 0, so this sets it to that child's full
                // span.
                if (value > (extent.x + extent.width)) {
                    extent.width = value - extent.x;
                }

                value = child.getMaxY();
                if (value > (extent.y + extent.height)) {
                    extent.height = value - extent.y;
                }
            }
            return extent;
        }
    }
}
