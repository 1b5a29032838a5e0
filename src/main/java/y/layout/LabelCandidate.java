package y.layout;

import y.geom.OrientedRectangle;
import y.geom.PlaneObject;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * This class represents a label candidate object.
 * A label model creates label candidates for an assumed node or edge label.
 * 
 * A label candidate object is a rectangular area for a specific node or edge owner.
 * The candidate is characterized by the 'model parameter' which was used to
 * computed this kind of candidate's penalty and to propagate the parameter to the
 * corresponding {@link y.layout.LabelLayout} object.
 * The label candidate area is defined by an oriented rectangle, which has two drawbacks.
 * First a label may only be placed in a way, so that one edge is parallel to the x-axis.
 * Second, proper support for multiple lined labels has to take rectangular areas for the
 * labels into account.
 * 
 * 
 * @see y.layout.LabelLayout
 */
public class LabelCandidate implements PlaneObject {

    /**
     * The oriented box is the candidate's geometry. Location, size and bounding box are derived
     * from it on each call, and nothing is cached.
     */
    private OrientedRectangle   box;
    private LabelLayout         owner;

    private Object              modelParameter;   

    private boolean             internal;
    private boolean             propagated;
	
	private double nodeOverlapPenalty;
	private double edgeOverlapPenalty;
	
	public LabelCandidate (YPoint location, YDimension size, Object modelParameter, LabelLayout owner) {
        this(location, size, modelParameter, owner, false);
    }

    public LabelCandidate (YPoint location, YDimension size, Object modelParameter, LabelLayout owner, boolean internal) {
        // A candidate starts unpropagated with zero penalties; only propagate() sets the flag.
        propagated = false;
        nodeOverlapPenalty = 0.0;
        edgeOverlapPenalty = 0.0;
        this.internal = false;
        // The anchor sits at the lower-left corner, height below location. Example: location (10,
        // 20), size 30 x 5 gives anchor (10, 25). With an up vector of (0, -1), toRectangle
        // subtracts the height again and returns (10, 20, 30, 5).
        box = new OrientedRectangle(location.x, location.y + size.height, size.width, size.height);
        this.modelParameter = modelParameter;
        this.owner = owner;
        this.internal = internal;
    }

    /**
	 * Constructs a new instance of the label candidate object.
	 * @param box The rectangular area/location of the candidate
	 * @param modelParameter The model parameter which assumed that location 
	 * @param owner The label layout object which the candidate describes
	 */
	public LabelCandidate(OrientedRectangle box, Object modelParameter, LabelLayout owner) {
        this(box, modelParameter, owner, false);
    }

	/**
     * Constructs a new instance of the label candidate object.
	 * @param box The rectangular area/location of the candidate
	 * @param modelParameter The model parameter which assumed that location 
	 * @param owner The label layout object which the candidate describes 
	 * @param internal Determines if this candidate describes a label which
	 * 			would lie inside of a node 
     */
    public LabelCandidate(OrientedRectangle box, Object modelParameter, LabelLayout owner, boolean internal) {
        propagated = false;
        nodeOverlapPenalty = 0.0;
        edgeOverlapPenalty = 0.0;
        this.internal = false;
        this.box = box;
        this.modelParameter = modelParameter;
        this.owner = owner;
        this.internal = internal;
    }
	
	/**
	 * This method returns the model parameter which assumed that candidate.
	 * The model parameter is used to propagate this candidate information
	 * to the label's model and the corresponding label model parameter object.
	 * @return The model parameter object which assumed that label location
	 */
	public Object getModelParameter()
	{
        return modelParameter;
	}

	/**
	 * For a box that is not axis-parallel, the location is that of its bounding box.
	 */
	public YPoint getLocation() {
		YRectangle r = toRectangle(box);
        if (r != null)
            return r.getLocation();
        else
            return box.getBoundingBox().getLocation();
	}

	/**
	 * The size is that of the same rectangle as getBoundingBox, so a rotated box reports the size
	 * of its enclosing box, not its own width and height.
	 */
	public YDimension getSize() {
        return getBoundingBox();
    }

    public double getX() {
        return getLocation().getX();
    }

    public double getY() {
        return getLocation().getY();
    }

    public double getWidth() {
        return getSize().getWidth();
    }

    public double getHeight() {
        return getSize().getHeight();
    }

    public YRectangle getBoundingBox() {
		YRectangle r = toRectangle(box);
		if(r != null) {
			return r;
        } else {
			return box.getBoundingBox();
		}
	}

	/**
	 * @return The rectangular area object of this candidate.
	 */
	public OrientedRectangle getBox() {
		return box;
	}

    /**
     * Converts an axis-parallel oriented rectangle to a plain rectangle;
     * returns null for any other orientation.
     */
    private static YRectangle toRectangle(OrientedRectangle b) {
        // Only the four axis-parallel up vectors are recognized, and they are compared exactly; a
        // vector off by rounding, such as (1e-17, -1), makes the callers fall back to the bounding
        // box. For up (1, 0) and (-1, 0), width and height swap: a 30 x 5 box anchored at (10, 20)
        // with up (1, 0) becomes (10, 20, 5, 30).
        double x;
        double y;
        double w;
        double h;
        if (b.getUpX() == 0.0 && b.getUpY() == -1.0) {
            x = b.getAnchorX();
            y = b.getAnchorY() - b.getHeight();
            w = b.getWidth();
            h = b.getHeight();
        } else {
            if (b.getUpX() == 0.0 && b.getUpY() == 1.0) {
                x = b.getAnchorX() - b.getWidth();
                y = b.getAnchorY();
                w = b.getWidth();
                h = b.getHeight();
            } else {
                if (b.getUpX() == 1.0 && b.getUpY() == 0.0) {
                    x = b.getAnchorX();
                    y = b.getAnchorY();
                    w = b.getHeight();
                    h = b.getWidth();
                } else
                if (b.getUpX() == -1.0 && b.getUpY() == 0.0) {
                    x = b.getAnchorX() - b.getHeight();
                    y = b.getAnchorY() - b.getWidth();
                    w = b.getHeight();
                    h = b.getWidth();
                } else {
                    return null;
                }
            }
        }
        return new YRectangle(x, y, w, h);
	}
	
	/**
	 * @return the layout object which this object is a candidate for.
	 */
	public LabelLayout getOwner() {
		return owner;
	}

    /**
     * Determines if this candidate describes a label which
     * would lie inside of a node.
     * @return true if the represented label model parameter
     * would place the label inside a casing or node
     */
    public boolean isInternal() {
        return internal;
    }

    /**
	 * Propagates the model parameter information of this candidate to the
	 * corresponding layout object.
	 */
	public void propagate() {
        // The owner must be non-null here. Once set, the flag stays set, since nothing in this
        // class clears it.
        owner.setModelParameter(modelParameter);
        propagated = true;
	}

	/**
	 * Sets a penalty for nodes and other candidates which would overlap this one.
	 * @param a_fPenalty The new penalty of a node overlapping
	 */
	public void setNodeOverlapPenalty(double a_fPenalty){
		nodeOverlapPenalty = a_fPenalty;
	}
	
	/**
	 * Sets a penalty for edges which would overlap this one.
	 * @param a_fPenalty The new penalty of an edge overlapping
	 */
	public void setEdgeOverlapPenalty(double a_fPenalty){
		edgeOverlapPenalty = a_fPenalty;
	}
	
	/**
	 * @return The penalty value for node overlapping
	 */
	public double getNodeOverlapPenalty(){
		return nodeOverlapPenalty;
	}
	
	/**
	 * @return The penalty value for edge overlapping
	 */
	public double getEdgeOverlapPenalty(){
		return edgeOverlapPenalty;
	}
	
	/**
	 * @return The sum of both penalty values for node and edge overlapping
	 */
	public double getOverlapPenalty(){
		// Node and edge penalties are weighted equally.
		return nodeOverlapPenalty + edgeOverlapPenalty;
	}

	/**
	 * Same value as getModelParameter; the profit model reads it through this name.
	 */
	public Object getParameter() {
		return modelParameter;
	}

    /**
     * Returns if this candidate was propagated.
     * @return true if this candidate was propagated,
     * false otherwise
     */
    public boolean isPropagated() {
        return propagated;
    }

    /**
     * Returns a string representation of this label candidate.
     * @return a string representation of this label candidate
     */
    public String toString() {
        return "Label: " + owner.toString() + " Location: " + getLocation().toString();
    }
}
