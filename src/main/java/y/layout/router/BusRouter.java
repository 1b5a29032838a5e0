/*
 * Routes groups of edges as buses: edges whose bus descriptors share an ID form one bus, and each
 * bus gets a common orthogonal backbone that its members connect to. doLayout first runs the core
 * layout, then groups the selected edges into Bus objects ordered by size and rejects the input if
 * a fixed edge path has a diagonal segment. It hides every free edge and handles each bus in turn:
 * it assigns port candidates, finds a backbone, connects the members and rebuilds the real edges.
 * One-edge buses are routed together at the end. Every rerouting goes through routerStage, whose
 * wrapped OrthogonalEdgeRouter has some settings switched for a single call and switched back
 * afterwards.
 */
package y.layout.router;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.geom.YVector;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;
import y.layout.RemoveColinearBendsStage;
import y.util.GraphHider;
import y.util.Maps;

public class BusRouter extends AbstractLayoutStage {

	static final boolean DEBUG_ENABLED = false;
    
    //Scope value: all edges of the graph are routed.
    public final static byte SCOPE_ALL = 0;

    //Scope value: only a subset of the graph's edges is routed. This subset
    //is defined by the DataProvider registered with the graph under the key
    //returned by BusRouter#getSelectedEdgesDpKey().
    public final static byte SCOPE_SUBSET = 1;

    /** 
     * Stores {@link y.layout.router.BusDescriptor} instances for the edges.
     */
    public final static Object EDGE_DESCRIPTOR_DPKEY = "y.layout.router.BusRouter.EDGE_DESCRIPTOR_DPKEY";

    /** 
     * Default key of the data provider which marks the edges that should be routed instead of all edges of
     * the graph.
     * This data provider is only used if the current layout scope is set to SCOPE_SUBSET.
     */
    public final static Object EDGE_SUBSET_DPKEY = "y.layout.router.BusRouter.EDGE_SUBSET_DPKEY";

    /**
     * Key under which an edge map marking the edges to reroute is registered for a single
     * routerStage call; routeSimpleEdges and routeBusEdges each add it just before that call and
     * remove it right after.
     */
    private static final String SIMPLE_ROUTING_EDGE_DPKEY = "y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY";
    //direction bits of the node sides in the order returned by getNodeSides
    private static final int[] DIRECTIONS = {1, 4, 2, 8};
    /** 
     * Key of the data map holding debug information such as the debug level and the used backbones.
     */
    final static String DEBUG_INFO_DPKEY = "y.layout.router.BusRouter.DEBUG_INFO_DPKEY";
    
    /**
     * Precision level passed to Rounding by ceilToPrecision, floorToPrecision and
     * roundToPrecision.
     */
    final static int FIRST_LEVEL = 1;
    final static int ROUTING_STYLE = 3;
    
    /**
     * Tolerance of isAlmostEqual, 0.0001: coordinates 10.00005 and 10 count as equal, while 10.001
     * and 10 do not.
     */
    final static double EPSILON = Math.pow(0.1, 4);
    
    private final BackboneFinder backboneFinder;
    private final OrthogonalEdgeRouter orthogonalRouter;
    /**
     * All reroutings run through this chain, which wraps orthogonalRouter, so settings changed on
     * orthogonalRouter take effect on the next routerStage call.
     */
    private final LayoutStage routerStage;
    /**
     * Connects the nodes of a bus to its backbone; routeBus lowers its minimum backbone size to 1
     * for buses with fixed edges and then restores the configured value.
     */
    private final SingleBusRouterHelper busConnector;
    /**
     * Package-visible so that setProperty can write its fields directly.
     */
    final PortAssigner portAssigner;
    private boolean removingCollinearBends;
    private byte scope;
    private Object selectedEdgesDpKey;
    
    private int layoutCount = 0;
    private boolean edgeBoundsEnabled;
	private boolean reportAllErrors;
    
    /**
     * The opposite penalty of the connector is set equal to the backbone finder's minimum segment
     * length (100); setMinimumBackboneSegmentLength keeps the two equal. routerStage is built
     * before busConnector because the connector is handed that stage.
     */
    public BusRouter() {
    	removingCollinearBends = true;
    	scope = SCOPE_ALL;
    	selectedEdgesDpKey = EDGE_SUBSET_DPKEY;
    	
    	orthogonalRouter = createOrthogonalEdgeRouter();
    	routerStage = new GroupNodeRouterStage(
    			new ReducedSphereOfActionStage(new PatchRouterStage(orthogonalRouter)));
    	
    	backboneFinder = new BackboneFinder(this);
    	backboneFinder.setMinimumSegmentLength(100.0);
    	backboneFinder.setPreferredSegmentCount(2);
    	backboneFinder.setMixedOrientationsAllowed(false);
    	
        busConnector = new SingleBusRouterHelper(routerStage);
        busConnector.setBendPenalty(150.0);
        busConnector.setMinBackboneSize(3);
        busConnector.setOppositePenalty(backboneFinder.getMinimumSegmentLength());
        
        portAssigner = new PortAssigner();
        
        edgeBoundsEnabled = true;
        
        reportAllErrors = false;
    }
	/**
	 * Creates the OrthogonalEdgeRouter used by this <code>BusRouter</code>
	 * with its default settings.
	 * @return a new OrthogonalEdgeRouter with predetermined default settings
	 */
	protected OrthogonalEdgeRouter createOrthogonalEdgeRouter() {
		// Rig modification stays off during bus routing; routeSimpleEdges turns it on for one call
		// and then back off. The grid origin and spacing only matter once grid routing is enabled.
		OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
		router.setProperty("AllowRigModification", Boolean.FALSE);
		router.setRoutingStyle((byte) ROUTING_STYLE);
		router.setCoupledDistances(false);
		router.setMinimumDistanceToNode(10);
		router.setMinimumDistance(5);
		router.setLocalCrossingMinimizationEnabled(false);
		router.setReroutingEnabled(false);
		router.setCrossingCost(1);
		router.setGridRoutingEnabled(false);
		router.setGridOrigin(0, 0);
		router.setGridSpacing(10);
		
		return router;
	}
	
	public boolean canLayout(LayoutGraph graph) {
		// Bus grouping happens here only to test the fixed edge paths. An invalid scope makes
		// createBuses throw an IllegalStateException, so this method throws it as well.
		return hasOrthogonalPaths(createBuses(graph)) && canLayoutCore(graph);
	}
	
	/**
	 * Checks the paths of the fixed edges for being orthogonal.
	 * @param buses the bus objects whose fixed edge paths are checked
	 * @return <code>true</code> if all paths have orthogonal segments only
	 */
	private boolean hasOrthogonalPaths(Bus[] buses) {
		// Only fixed edges are checked, because free edges get new paths anyway. Each pair of
		// consecutive points must share x or y within EPSILON: (0,0)->(0,50) passes, while
		// (0,0)->(3,50) fails at once.
		for (int i = 0; i < buses.length; i++) {
			Bus bus = buses[i];
			EdgeCursor ec = bus.getFixedEdges();
			for (; ec.ok(); ec.next()) {
				YPoint[] path = bus.getGraph().getPath(ec.edge()).toArray();
				for (int j = 1; j < path.length; j++) {
					YPoint s = path[j - 1];
					YPoint t = path[j];
					if (!(isAlmostEqual(s.x, t.x) || isAlmostEqual(s.y, t.y))) {
						return false;
					}
				}
			}
		}
		return true;
	}
    
	public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
        
        // Buses are grouped after the core layout so that the fixed paths tested and used below
        // are the ones that layout produced.
        Bus[] buses = createBuses(graph);
        
        if (!hasOrthogonalPaths(buses)) {
        	throw new IllegalArgumentException("Method canLayout() returned false. " +
				"Please check the layout requirements.");
        }
        
        //hide the free edges of all buses
        GraphHider hider = new GraphHider(graph);
        // All free edges of all buses are hidden, so routing one bus never sees the still unrouted
        // edges of another; routeBus unhides its own bus's edges when it rebuilds them.
        EdgeList busEdges = new EdgeList();
        for (int i = 0; i < buses.length; i++) {
            busEdges.addAll(buses[i].getFreeEdges());
        }
        hider.hide(busEdges);
        // The list is reused to collect the edges of one-edge buses, which have no backbone and
        // are routed together at the end.
        busEdges = new EdgeList();
  
        try {
            for (int i = 0; i < buses.length; i++) {
                Bus bus = buses[i];
                // A bus whose edges are all fixed keeps its paths and needs no routing.
                if (bus.getFreeEdges().size() == 0) {
                    continue;
                }
                // A one-edge bus whose single edge is free is queued for routeSimpleEdges instead
                // of getting a backbone.
                if (bus.getAllEdges().size() == 1) {
                	if (bus.getFreeEdges().size() != 1) {
                		continue;
                	}
                	busEdges.add(bus.getAllEdges().edge());
            		continue;
                }
                // Candidates are stored in the bus before routeBus so they are in place for that
                // bus's routing; each call replaces the set stored for every node of the bus.
                portAssigner.assignPortCandidates(bus);
                routeBus(bus, hider);
            }
            // Queued one-edge buses are routed in a single router call after all larger buses, so
            // the bus paths already exist around them.
            routeSimpleEdges(graph, busEdges, hider);
        } finally {
            // Runs even when routing throws, so no edge stays hidden from the caller.
            hider.unhideAll();
        }
        // Bend cleanup runs after unhiding, so it covers every edge, including fixed ones.
        removeColinearBends(graph);
        
        layoutCount = 0;
	}
	
	private void routeBus(Bus bus, GraphHider hider) {
        LayoutGraph graph = bus.getGraph();
      
        //collect the bounds of the fixed edge paths to indicate that the backbone
        //should not cross/be inside of them
		boolean processEdges = bus.fixedEdges.size() > 0; 
        // bounds stays empty unless the fixed paths give segments for the backbone to avoid: index
        // 0 holds the horizontal segments and index 1 the vertical ones.
        List[] bounds = new List[0];
        if (processEdges) {
            bounds = collectTerminalPoints(bus);
            processEdges = !bounds[0].isEmpty() || !bounds[1].isEmpty();

            // With no usable segments, the bus is treated as if it had no fixed edges:
            // releaseFixedGroups turns its fixed edges into free ones and frees every group's
            // fixed point.
            if (!processEdges) {
                bus.releaseFixedGroups();
                bounds = new List[0];
            }
        }
		//find a backbone
        Collection obstacles = new YList();
        List backbone;
        if (processEdges) {
    		// With fixed edges the backbone is searched away from the collected segments;
    		// otherwise it is searched over the bus nodes alone.
    		backbone = backboneFinder.findBackboneAvoiding(graph, bounds);
        	for (EdgeCursor ec = bus.getFixedEdges(); ec.ok(); ec.next()) {
                YPoint[] path = roundPoints(graph.getPath(ec.edge()).toArray());
        		for (int i = 1; i < path.length; i++) {
        			obstacles.add( new LineSegment(path[i - 1], path[i]) );
        		}
        	}
            for (Iterator it = backbone.iterator(); it.hasNext();) {
        		Segment segment = ((BackboneSegment)it.next()).getSegment();
        		obstacles.add( new LineSegment(new YPoint(segment.getX1(), segment.getY1()),
				new YPoint(segment.getX2(), segment.getY2())) );
        	}
        } else {
    		backbone = backboneFinder.findBackbone(graph, bus.getNodes());
        }
        //hide the fixed edges of the bus
        hider.hide(bus.getFixedEdges());
        
        //connect the bus members to the backbone
        NodeList busNodes;
        if (processEdges) {
            // Buses with fixed edges are connected with a minimum backbone size of 1, and the
            // configured value is put back right after the call.
            int minBackboneSize = busConnector.getMinBackboneSize();
            busConnector.setMinBackboneSize(1);
            busNodes = busConnector.routeBuses(bus, backbone);
            busConnector.setMinBackboneSize(minBackboneSize);
        } else {
            busNodes = busConnector.routeBuses(bus, backbone);
        }
        
        //restore edges to be included
        EdgeList edges = new EdgeList();
        // The out-edges of the helper nodes returned by the connector are the routed helper edges
        // from which the real bus edges get their paths.
        for (NodeCursor nc = busNodes.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                edges.add(e);
            }
        }
        // Every edge of this bus, fixed and free, is unhidden before buildBusEdges reads the
        // helper edges.
        hider.unhideEdges(new EdgeList(bus.getAllEdges()));

        //build the bus edges from the routed helper edges
        EdgeList paths = BusRepresentations.buildBusEdges(bus, edges, obstacles);

        //remove all the helper nodes from the graph
        for (Iterator it = backbone.iterator(); it.hasNext(); ) {
            graph.removeNode(((BackboneSegment)it.next()).getNode());
        }
        for (NodeCursor nc = busNodes.nodes(); nc.ok(); nc.next()) {
            graph.removeNode(nc.node());
        }

        // The edges that buildBusEdges returns are rerouted through routerStage. With
        // ReportAllErrors on, this case ends in an IllegalStateException naming the first of them,
        // raised after that rerouting.
        if (!paths.isEmpty()) {
        	routeBusEdges(bus, paths);
        	if(reportAllErrors) {
                throw new IllegalStateException("Invalid port for edge " + paths.firstEdge());
            }
        }
	}

	/**
	 * Only the queued edges are marked, so the router leaves all other edges alone. Crossing
	 * minimization and rig modification are on for this call only and are reset to the
	 * constructor's values afterwards; the sphere of action and selected-edge key stay as set. An
	 * empty list still runs the router with no edge marked.
	 */
	private void routeSimpleEdges(LayoutGraph graph, EdgeList simpleEdges, GraphHider hider) {
        //unhide the simple edges
        hider.unhideEdges(simpleEdges);
        
        //mark the simple edges as the selected edges to route
        EdgeMap selectedEdges = graph.createEdgeMap();
        markCells(selectedEdges, simpleEdges);
        
        //configure routerStage and start layout
    	orthogonalRouter.setLocalCrossingMinimizationEnabled(true);
        orthogonalRouter.setProperty("AllowRigModification", Boolean.TRUE);
        orthogonalRouter.setSphereOfAction((byte) 2);
        orthogonalRouter.setSelectedEdgesDpKey(SIMPLE_ROUTING_EDGE_DPKEY);
        graph.addDataProvider(SIMPLE_ROUTING_EDGE_DPKEY, selectedEdges);
        
        routerStage.doLayout(graph);
        
        graph.removeDataProvider(SIMPLE_ROUTING_EDGE_DPKEY);
    	orthogonalRouter.setLocalCrossingMinimizationEnabled(false);
        orthogonalRouter.setProperty("AllowRigModification", Boolean.FALSE);
        
        graph.disposeEdgeMap(selectedEdges);
	}
    
    /**
     * Uses its own hider, so unhideAll here restores only what it hid and leaves doLayout's hider
     * untouched. Of this bus only the listed edges are visible during the call, while edges of
     * other buses stay as they are.
     */
    private void routeBusEdges(Bus bus, EdgeList busEdges) {
        LayoutGraph graph = bus.getGraph();
		EdgeMap selectedEdges = graph.createEdgeMap();
        markCells(selectedEdges, busEdges);

        //hide all edges of this bus except the ones to route
        GraphHider hider = new GraphHider(graph);
        hider.hide(bus.getAllEdges());
        hider.unhideEdges(busEdges);
        
        //configure routerStage and start layout
        orthogonalRouter.setSphereOfAction((byte) 2);
        orthogonalRouter.setSelectedEdgesDpKey(SIMPLE_ROUTING_EDGE_DPKEY);
        graph.addDataProvider(SIMPLE_ROUTING_EDGE_DPKEY, selectedEdges);
        
        routerStage.doLayout(graph);
        
        graph.removeDataProvider(SIMPLE_ROUTING_EDGE_DPKEY);
        hider.unhideAll();
        graph.disposeEdgeMap(selectedEdges);
	}

    /**
     * Self-loops are hidden during the cleanup and restored afterwards. The stage is set to remove
     * only straight bends.
     */
    private void removeColinearBends(LayoutGraph graph) {
    	if (!removingCollinearBends) {
    		return;
    	}
		GraphHider hider = new GraphHider(graph);
        hider.hideSelfLoops();

        RemoveColinearBendsStage straightIMP = new RemoveColinearBendsStage();
        straightIMP.setRemoveStraightOnly(true);
        straightIMP.doLayout(graph);

        hider.unhideAll();
	}
    
    OrthogonalEdgeRouter getOrthogonalRouter() {
        return orthogonalRouter;
    }

    private Bus[] createBuses(LayoutGraph graph) {
		// SCOPE_SUBSET keeps the edges for which the provider under the selected-edges key is
		// true. Any other scope value is rejected only here, because setScope accepts anything.
		if (SCOPE_ALL == scope) {
			return groupEdgesIntoBuses(graph, graph.edges(), graph.getDataProvider(EDGE_DESCRIPTOR_DPKEY));
		} else if (SCOPE_SUBSET == scope) {
			return groupEdgesIntoBuses(graph, new EdgeList(graph.edges(),
					graph.getDataProvider(getSelectedEdgesDpKey())).edges(),
					graph.getDataProvider(EDGE_DESCRIPTOR_DPKEY));
		} else {
			throw new IllegalStateException("Scope is not valid: " + scope);
		}
	}

    /**
     * Collects the segments of the clipped fixed edge paths of the specified
     * bus, extended by the edge distance, one list per orientation. These
     * segments are used to identify places not to put the backbone on.
     */
    private List[] collectTerminalPoints(Bus bus) {
        // With edge bounds on, the margin is max(half the minimum edge distance, 2.5), and the
        // node margin adds the minimum node distance. With the defaults 5 and 10 this gives 2.5
        // and 12.5, so paths are clipped 12.5 away from the node bounds.
        BusRepresentations.SegmentGraph terminals = new BusRepresentations.SegmentGraph();
        double minDistToEdge = edgeBoundsEnabled ? Math.max(0.5 * getMinimumDistanceToEdge(), 2.5) : 0;
        double minDistToNode = getMinimumDistanceToNode() + minDistToEdge;

        LayoutGraph graph = bus.getGraph();
        for (EdgeCursor ec = bus.getFixedEdges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            NodeLayout nodeLayout = graph.getNodeLayout(e.source());
            NodeLayout tNodeLayout = graph.getNodeLayout(e.target());
            YPoint[] path = LayoutTool.getEdgeClippedOnBB(
                    graph.getEdgeLayout(e), nodeLayout, tNodeLayout, minDistToNode).toArray();
            terminals.addPolyline(roundPoints(path));
        }
        terminals.processSweepLists();

        // The two passes collect horizontal chains into bounds[0] and vertical chains into
        // bounds[1].
        boolean[] orientations = {true, false};
        List[] bounds = new List[orientations.length];
        
        for (int i = 0; i < orientations.length; i++) {
            List edgeChains = terminals.collectBusEdges(orientations[i]);

            bounds[i] = new ArrayList(edgeChains.size());
            for (Iterator it = edgeChains.iterator(); it.hasNext();) {
                EdgeChain chain = (EdgeChain) it.next();
                YPoint first = terminals.getGraph().getCenter(chain.getFirstNode());
                YPoint last = terminals.getGraph().getCenter(chain.getLastNode());
                // Each chain becomes one segment between the centers of its end nodes, lengthened
                // by the margin at both ends: a chain from (0,0) to (100,0) with margin 2.5 yields
                // (-2.5,0)-(102.5,0).
                bounds[i].add(createOffsetSegment(first, last, minDistToEdge));
            }
        }
        
        return bounds;
    }
    
    //
    //	Begin public configuration methods
    //
    
	public void setGridSpacing(int gridSpacing) {
		// The grid spacing also sets the port positions PortAssigner places when grid routing is
		// enabled.
		orthogonalRouter.setGridSpacing(gridSpacing);
	}

	public int getGridSpacing() {
		return orthogonalRouter.getGridSpacing();
	}

	public void setGridRoutingEnabled(boolean gridRoutingEnabled) {
		orthogonalRouter.setGridRoutingEnabled(gridRoutingEnabled);
	}

	public boolean isGridRoutingEnabled() {
		return orthogonalRouter.isGridRoutingEnabled();
	}

	public void setMinimumDistanceToNode(int distance) {
        orthogonalRouter.setMinimumDistanceToNode(distance);
    }
    
    public int getMinimumDistanceToNode() {
        return orthogonalRouter.getMinimumDistanceToNode();
    }
    /**
     * The minimum edge distance also sets the gap PortAssigner keeps between ports and around edge
     * crossings, and it sets the margin around fixed paths in collectTerminalPoints.
     */
    public void setMinimumDistanceToEdge(int distance) {
        orthogonalRouter.setMinimumDistance(distance);
    }
    
    public int getMinimumDistanceToEdge() {
        return orthogonalRouter.getMinimumDistance();
    }
    
    public void setCrossingCost(double cost) {
        orthogonalRouter.setCrossingCost(cost);
    }

    public double getCrossingCost() {
        return orthogonalRouter.getCrossingCost();
    }

    public void setReroutingEnabled(boolean rerouteEnabled) {
        orthogonalRouter.setReroutingEnabled(rerouteEnabled);
    }

    public boolean isReroutingEnabled() {
        return orthogonalRouter.isReroutingEnabled();
    }

    public int getPreferredBackboneSegmentCount() {
    	return backboneFinder.getPreferredSegmentCount();
    }
    
    public void setPreferredBackboneSegmentCount(int backboneSegmentCount) {
    	backboneFinder.setPreferredSegmentCount(backboneSegmentCount);
    }
    
    public double getMinimumBackboneSegmentLength() {
    	return backboneFinder.getMinimumSegmentLength();
    }
    
    /**
     * The connector's opposite penalty follows this length, as set up in the constructor.
     */
    public void setMinimumBackboneSegmentLength(double length) {
    	backboneFinder.setMinimumSegmentLength(length);
    	busConnector.setOppositePenalty(backboneFinder.getMinimumSegmentLength());
    }
    
    public int getMinimumBusConnectionsCount() {
    	return busConnector.getMinBackboneSize();
    }
    
    public void setMinimumBusConnectionsCount(int count) {
    	busConnector.setMinBackboneSize(count);
    }

    public boolean isRemovingCollinearBends() {
		return removingCollinearBends;
	}

	public void setRemovingCollinearBends(boolean removeCollinearBends) {
		this.removingCollinearBends = removeCollinearBends;
	}
	
	public Object getSelectedEdgesDpKey() {
    	return selectedEdgesDpKey;
    }
    
    public void setSelectedEdgesDpKey(Object selectedEdgesDpKey) {
    	// Rejects null because createBuses passes the key straight to getDataProvider.
    	if (selectedEdgesDpKey == null) {
    		throw new IllegalArgumentException("null");
    	}
    	this.selectedEdgesDpKey = selectedEdgesDpKey;
    }
    
    public byte getScope() {
		return scope;
	}
    
	/**
	 * No check here; an unknown value fails later when createBuses throws an
	 * IllegalStateException.
	 */
	public void setScope(byte scope) {
		this.scope = scope;
	}
	
	/**
	 * A name takes effect only when the value has the expected wrapper type. Unknown names and
	 * wrong types change nothing and give false. "EFB" sets edgeBoundsEnabled, which
	 * collectTerminalPoints reads, and the three other numeric and Boolean names write
	 * PortAssigner fields.
	 */
	public boolean setProperty(String propName, Object optionValue) {
        boolean wasSet = false;
        
        if ("CenterPC".equals(propName)) {
            if (optionValue instanceof Boolean) {
                portAssigner.centerPorts = ((Boolean)optionValue).booleanValue();
                wasSet = true;
            }
        }
        if ("EFB".equals(propName)) {
            if (optionValue instanceof Boolean) {
                edgeBoundsEnabled = ((Boolean)optionValue).booleanValue();
                wasSet = true;
            }
        }
        if ("MinTLCount".equals(propName)) {
            if (optionValue instanceof Integer) {
                portAssigner.minTLCount = ((Integer)optionValue).intValue();
                wasSet = true;
            }
        }
        if ("ReportAllErrors".equals(propName)) {
            if (optionValue instanceof Boolean) {
            	reportAllErrors = ((Boolean)optionValue).booleanValue();
                wasSet = true;
            }
        }
        if ("TLMultiplicity".equals(propName)) {
            if (optionValue instanceof Integer) {
                portAssigner.tlMultiplicity = ((Integer)optionValue).intValue();
                wasSet = true;
            }
        }
        
        return wasSet;
    }

    /**
     * Builds port candidate sets for bus nodes. centerPorts chooses whether positions spread from
     * the middle of a side; minTLCount caps how many positions one side gets; tlMultiplicity
     * multiplies a node's group count into the number requested per side.
     */
    class PortAssigner {
    	
    	private boolean centerPorts;
    	private int minTLCount;
        private int tlMultiplicity;
    	
        PortAssigner() {
    		centerPorts = true;
    		minTLCount = 20;
    		tlMultiplicity = 3;
    	}
	    
	    /**
	     * A node's existing candidates are kept when fixed, and all of them are kept when the node
	     * has at most one group of this bus; the directions of the other candidates are ORed into
	     * the mask. Without a candidate set the mask is 255, allowing every side. A node with one
	     * group and no candidates ends up with an empty set.
	     */
	    void assignPortCandidates(Bus bus) {
	        LayoutGraph graph = bus.getGraph();
	        DataProvider portCandidateDp = graph.getDataProvider(PortCandidateSet.NODE_DP_KEY);
	
	        NodeCursor nc = bus.getNodes();
	        for (; nc.ok(); nc.next()) {
	            Node node = nc.node();
	            int groupCount = bus.getGroups(nc.node()).size();
	
	            int directionMask = 0;
	            PortCandidateSet nodeCandidates = new PortCandidateSet();
	            if (portCandidateDp != null && portCandidateDp.get(node) != null) {
	                PortCandidateSet pcSet = (PortCandidateSet) portCandidateDp.get(node);
	                
	                for (Iterator it = pcSet.getEntries(); it.hasNext();) {
	                    PortCandidateSet.Entry entry = (PortCandidateSet.Entry) it.next();
	                    PortCandidate candidate = entry.getPortCandidate();
	                    //fixed candidates and candidates of single group nodes are kept,
	                    //the directions of the others are used for the new candidates
	                    if (candidate.isFixed() || groupCount <= 1) {
	                        nodeCandidates.add(candidate, 1);
	                        continue;
	                    }
	                    directionMask |= candidate.getDirection();
	                }
	            } else {
	            	directionMask = 255;
	            }
	
	            // Only nodes where several groups of this bus meet get new candidates: two groups
	            // with multiplicity 3 request 6 per allowed side, capped later by minTLCount and
	            // the free room on that side.
	            if (groupCount > 1) {
	                addPortCandidates(bus.getGraph(), node, groupCount * tlMultiplicity, directionMask, nodeCandidates);
	            }
	            bus.setPortCandidates(node, nodeCandidates);
	        }
	    }
	    
	    /**
	     * Ports avoid the points where existing edges leave the node: each orthogonal end segment
	     * that crosses a side splits that side into free intervals, and positions are spread over
	     * those intervals.
	     */
	    void addPortCandidates(LayoutGraph graph, Node node, int portCandidateCount, int directionMask, PortCandidateSet nodeCandidates) {
	        //dynamically distribute port candidates on the node sides
	        //collect the end segments of the edges at this node
	        List endSegments = new ArrayList();
	        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
	            Segment segment = createEndSegment(graph.getPath(e).toArray(), true);
	            if (segment != null) {
	                endSegments.add(roundSegment(segment));
	            }
	        }
	        for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
	            Segment segment = createEndSegment(graph.getPath(e).toArray(), false);
	            if (segment != null) {
	                endSegments.add(roundSegment(segment));
	            }
	        }
	        NodeLayout nodeLayout = graph.getNodeLayout(node);
	        YPoint nodeCenter = graph.getCenter(node);
	        
	        //place port candidates on each allowed node side, avoiding the
	        //crossings of the side with the edge end segments
	        Segment[] sides = getNodeSides(nodeLayout);
	        for (int i = 0; i < sides.length; ++i) {
	            if ((DIRECTIONS[i] & directionMask) == 0) {
	                //the direction for this port is not available
	                continue;
	            }
	            Segment side = roundSegment(sides[i]);
	            boolean horizontal = side.getY1() == side.getY2();
	            
	            // borderBase is the side's offset from the center across the side; for a 40x20
	            // node at (0,0) the top side gives 0 - 10 = -10.
	            double borderBase = pickCoordinate(side.getStart(), !horizontal) - pickCoordinate(nodeCenter, !horizontal);
	            double portMin = roundToDecimals(pickCoordinate(side.getStart(), horizontal));
	            double portMax = roundToDecimals(pickCoordinate(side.getEnd(), horizontal)); 
	            // For that node the top side spans 0..40, so deltaScale is 0.005. A position at
	            // x=25 gives edgeBase 5 and value 0.225, rising to 0.3 at a corner, so positions
	            // nearer the ends receive a higher value.
	            double deltaScale = 0.2 / (portMax - portMin);
	
	            List connectorPositions = spreadCoordinates(portCandidateCount, findCrossings(side, endSegments), portMin, portMax, horizontal);
	            
	            for (Iterator it = connectorPositions.iterator(); it.hasNext();) {
	                double c = ((Double)it.next()).doubleValue();
	                
	                double edgeBase = c - pickCoordinate(nodeCenter, horizontal);
	                double borderOffset = deltaScale * Math.abs(edgeBase) + 0.2;
	                
	                if (horizontal) {
	                    // Offsets are relative to the node center, so the example position becomes
	                    // a candidate at (5,-10) on the top side.
	                    nodeCandidates.add(PortCandidate.createCandidate(edgeBase, borderBase, DIRECTIONS[i], borderOffset), 1);
	                } else {
	                	nodeCandidates.add(PortCandidate.createCandidate(borderBase, edgeBase, DIRECTIONS[i], borderOffset), 1);
                	}
	            }
	        }
	    }

		private ArrayList spreadCoordinates(int portCandidateCount, double[] sourceCoords, double minBorderPos, double maxBorderPos, boolean horizontal) {
			// slots[i] counts the positions that fit before crossing i, and the last entry counts
			// those after the final crossing.
			int[] slots = countSlots(sourceCoords, minBorderPos, maxBorderPos, horizontal);
			
			int totalSlots = 0;
			for (int i = 0; i < slots.length; i++) {
				totalSlots += slots[i];
			}
			// The budget is the smallest of the free positions, minTLCount and the requested
			// count: 9 slots, cap 20 and request 6 give 6.
			int remaining = Math.min(totalSlots, Math.min(minTLCount, portCandidateCount));
			
			ArrayList result = new ArrayList(remaining);
			int emptySlots = totalSlots;
			double min = minBorderPos;
			for (int i = 0; i < sourceCoords.length && emptySlots > 0; i++) {
				double nextMin = sourceCoords[i];
				// Each interval receives its share of the budget, rounded up: 6 left with 3 of 9
				// slots gives ceil(18/9) = 2. With centerPorts an even share is raised by one so a
				// position can sit in the middle of the interval.
				int slotCount = (int)Math.ceil((double)(remaining * slots[i]) / emptySlots);
				Collection coords = distributeCoordinates(centerPorts && ((slotCount & 1) == 0) ? slotCount + 1 : slotCount, min, nextMin - getMinimumDistanceToEdge(), horizontal);
				result.addAll(coords);
				remaining -= coords.size();
				emptySlots -= slots[i];
				// Each interval ends and the next begins one minimum edge distance away from the
				// crossing between them, so ports never sit on an edge's crossing point.
				min = nextMin + getMinimumDistanceToEdge();
			}
			// Whatever budget is left goes to the interval after the last crossing; if earlier
			// shares used it up, the count is zero or less and nothing is added.
			result.addAll(distributeCoordinates(remaining, min, maxBorderPos, horizontal));
			
			return result;
		}

        /**
         * Distributes count coordinates between min and max according to the policy specified in <code>centerPorts</code>
         * @param count the number of coordinates to be distributed
         * @param min the minimum border coordinate
         * @param max the maximum border coordinate
         * @param horizontal if true, the x coordinate of the grid origin is used 
         * @return a list with the coordinates of the positions
         */
        ArrayList distributeCoordinates(int count, double min, double max, boolean horizontal) {
            // An empty range or a non-positive count gives an empty list.
            if (max < min || count <= 0) {
                return new ArrayList(1);
            }
            
            ArrayList coordinates = new ArrayList(count);
            if (isGridRoutingEnabled()) {
                int gridOrigin = (int)(horizontal ? orthogonalRouter.getGridOrigin().getX() : orthogonalRouter.getGridOrigin().getY());
                double[] bounds = getGridBounds(min, max, horizontal);
                double dist = bounds[0];
                double snappedMin = bounds[1];
                double snappedMax = bounds[2];
                
                if (snappedMax < snappedMin) {
                    return coordinates;
                }

                // With grid routing, positions lie on grid lines at least one grid-rounded minimum
                // distance apart. For grid 10 and minimum distance 5 over 0..100 there are 11
                // positions, so gridSpaces is 10.
                int gridSpaces = countPositions(min, max, horizontal) - 1;
                if (centerPorts) {
                    double positionCenter = 0.5 * (min + max);
                    double positionDouble = snapToGridInRange(positionCenter, gridOrigin, getGridSpacing(), snappedMin, snappedMax);
                    if (Double.isNaN(positionDouble)) {
                    	return coordinates;
                    }
                    
                    coordinates.add(new Double(positionDouble));
                    
                    // The centered step skips grid spaces when fewer positions are asked for: a
                    // count of 5 gives 10 * max(1, floor(5 / 2)) = 20, producing 50, 30, 70, 10,
                    // 90.
                    double distDouble = (count == 1) ? dist
                            : dist * Math.max(1.0, Math.floor(Math.floor(0.5 * gridSpaces) / Math.ceil(0.5 * (count - 1))));
                    for (int i = 1; coordinates.size() < count; i++) {
                        double lower = positionDouble - distDouble * i;
                        if (min <= lower) {
                            coordinates.add(new Double(Math.floor(lower + 0.5)));
                        }
                        double upper = positionDouble + distDouble * i;
                        if (upper <= max && coordinates.size() < count) {
                            coordinates.add(new Double(Math.floor(upper + 0.5)));
                        }
                        // Stops once the steps on both sides have left the range, even if fewer
                        // than count positions were found.
                        if (lower < min && max < upper) {
                            break;
                        }
                    }
                } else {
                    double distDouble = (count == 1) ? dist
                            : dist * Math.max(1.0, Math.floor((double) gridSpaces / (count - 1)));
                    double pos = snappedMin;
                    //use dist increment
                    while (coordinates.size() < count && pos <= snappedMax) {
                        coordinates.add(new Double(Math.floor(pos + 0.5)));
                        pos += distDouble;
                    }
                }
            } else {
                double snappedMin = floorToPrecision(min);
                double snappedMax = ceilToPrecision(max);
            
                if (centerPorts) {
                    double positionCenter = 0.5 * (snappedMin + snappedMax);
                    coordinates.add(new Double(roundToPrecision(positionCenter)));
                    
                    // Without a grid the step is the span divided by count, but never less than
                    // the minimum edge distance. Taking the snapped bounds as 0 and 40 with count
                    // 6 and distance 5, the step is 6 and the positions are 20, 26, 14, 32, 8, 38.
                    double dist = Math.max(Math.floor((snappedMax - snappedMin) / count), getMinimumDistanceToEdge());
                    double positionMax = 0.5 * (snappedMax - snappedMin);
                    for (double i = dist; count > coordinates.size() && i <= positionMax; i += dist) {
                        coordinates.add(new Double(roundToPrecision(positionCenter + i)));
                        if (count > coordinates.size()) {
                            coordinates.add(new Double(roundToPrecision(positionCenter - i)));
                        }
                    }
                } else {
                    // The step spreads count positions over the whole span, and half the leftover
                    // span shifts the run toward the middle: for 0..40 and count 3 the positions
                    // are 0, 20, 40. This loop is bounded by the range, not by count.
                    double dist = (count == 1) ? getMinimumDistanceToEdge() : Math.max(Math.floor((snappedMax - snappedMin) / (count - 1)), getMinimumDistanceToEdge());
                    double pos = snappedMin + 0.5 * roundToPrecision((snappedMax - snappedMin) % dist);
                    while (pos <= snappedMax) {
                        coordinates.add(new Double(roundToPrecision(pos)));
                        pos += dist;
                    }
                }
            }
            return coordinates;
        }
        
        int[] countSlots(double[] edges, double min, double max, boolean horizontal) {
            // The gap kept on each side of a crossing is at least 1 even when the minimum edge
            // distance is 0.
            double dist = Math.max(getMinimumDistanceToEdge(), 1);
            int[] slots = new int[edges.length + 1];
            double pos = min;
            for (int i = 0; i < edges.length; i++) {
                double nextMin = edges[i];
                slots[i] += countPositions(pos, nextMin - dist, horizontal);
                pos = nextMin + dist; 
            }
            slots[slots.length - 1] += countPositions(pos, max, horizontal);
            return slots;
        }
        
        int countPositions(double min, double max, boolean horizontal) {
            // Counts the positions distributeCoordinates could place in a range; an inverted range
            // holds none.
            if (max < min) {
                return 0;
            }
            if (isGridRoutingEnabled()) {
                double[] bounds = getGridBounds(min, max, horizontal);
                double dist = bounds[0];
                double snappedMin = bounds[1];
                double snappedMax = bounds[2];
                if (snappedMax < snappedMin) {
                    return 0;
                }
                if (centerPorts) {
                    double positionCenter = 0.5 * (min + max);
                    final int gridOrigin = (int)(horizontal ? orthogonalRouter.getGridOrigin().getX() : orthogonalRouter.getGridOrigin().getY());
                    double positionDouble = snapToGridInRange(positionCenter, gridOrigin, getGridSpacing(), snappedMin, snappedMax);
                    if (Double.isNaN(positionDouble)) {
                    	return 0;
                    }
                    // Counts the grid lines reachable stepping down and up from the snapped
                    // center: snapped range 0..100, center 50 and step 10 give 1 + 5 + 5 = 11.
                    return 1 + (int)Math.floor( (snappedMax - positionDouble) / dist ) + (int)Math.floor( (positionDouble - snappedMin) / dist );
                } else {
                    return 1 + (int)Math.floor( (snappedMax - snappedMin) / dist );
                }
            } else {
                if (centerPorts) {
                    // A span of 40 with distance 5 gives 1 + 2 * 4 = 9 centered positions, and 1 +
                    // 8 = 9 without centering.
                    return 1 + 2 * (int)Math.floor( 0.5 * (max - min) / getMinimumDistanceToEdge() );
                } else {
                    return 1 + (int)Math.floor( (max - min) / getMinimumDistanceToEdge() );
                }
            }
        }

        /**
         * Returns the step, the lowest grid line at or above min, and the highest at or below max.
         * Minimum distance 5 with grid 10 gives step 10; a distance of 15 gives step 20.
         */
        private double[] getGridBounds(double min, double max, boolean horizontal) {
            //we ensure that the dist is a multiple of the grid spacing
            double dist = Math.max(1, Math.ceil((double)getMinimumDistanceToEdge() / getGridSpacing()) * getGridSpacing());
            
            final int gridOrigin = (int)(horizontal ? orthogonalRouter.getGridOrigin().getX() : orthogonalRouter.getGridOrigin().getY());
            double snappedMin = snapToGridDirected(min, gridOrigin, getGridSpacing(), true);
            double snappedMax = snapToGridDirected(max, gridOrigin, getGridSpacing(), false);
            return new double[] {dist, snappedMin, snappedMax};
        }
	}
	
	//
	//	Begin datatypes.
	//
	
	/**
	 * A chain of edges leading from a first node in one axis direction
	 * to a last node.
	 */
	static class EdgeChain {
	
		/**
		 * Walks from source along edges whose opposite node center is aligned on the other axis
		 * and lies strictly further in the chosen direction, so the walk cannot loop. With no such
		 * edge the result is the empty chain, whose end nodes are null and whose length is
		 * negative infinity; otherwise the length is the distance between the centers of the first
		 * and last nodes.
		 */
		static EdgeChain buildChain(LayoutGraph graph, Node source, boolean horizontal) {
			//link edges following a path towards the direction specified by <code>horizontal</code> while
			//such a path exists
			EdgeList chain = new EdgeList();
	        Node current = source;
	        Edge edge = findChainEdge(graph, current, horizontal);
	        while (edge != null) {
	        	current = edge.opposite(current);
	            chain.add(edge);
	            edge = findChainEdge(graph, current, horizontal);
	        }

	        if (chain.isEmpty()) {
	        	return new EdgeChain(); //return an empty EdgeChain
			} else {
	            return new EdgeChain(chain, source, current, graph.getCenter(source).distanceTo(graph.getCenter(current)));
			}
		}

		/**
		 * Returns the first matching edge in the node's edge order, whether that edge is incoming
		 * or outgoing.
		 */
		private static Edge findChainEdge(LayoutGraph graph, Node node, boolean horizontal) {
			YPoint reference = graph.getCenter(node);
	        
			EdgeCursor ec = node.edges();
			while (ec.ok()) {
				YPoint opposite = graph.getCenter(ec.edge().opposite(node));
				if (horizontal && isAlmostEqual(reference.getY(), opposite.getY()) && reference.getX() < opposite.getX()
						|| !horizontal && isAlmostEqual(reference.getX(), opposite.getX()) && reference.getY() < opposite.getY()) {
					return ec.edge();
				}
				ec.next();
			}
			
			return null;
		}

		private final EdgeList edges;
		private final Node firstNode;
		private final Node lastNode;
		private final double length;

		/**
		 * Constructs an EdgeChain instance that represents an empty edge chain.
		 */
		private EdgeChain() {
			this.edges = new EdgeList();
			this.firstNode = null;
			this.lastNode = null;
			this.length = Double.NEGATIVE_INFINITY;
		}
		
		private EdgeChain(EdgeList edges, Node firstNode, Node lastNode, double length) {
			this.edges = edges;
			this.firstNode = firstNode;
			this.lastNode = lastNode;
			this.length = length;
		}
		
		EdgeList getEdges() {
			return edges;
		}
		
		Node getFirstNode() {
			return firstNode;
		}
		
		Node getLastNode() {
			return lastNode;
		}
		
		double getLength() {
			return length;
		}
		
		public String toString() {
			return "[first=" + this.firstNode + " last=" + this.lastNode + " length=" + this.length + "]";
		}
		
	}
	
	/**
	 * Holds the edges of one bus ID, split into fixed and free by their descriptors, together with
	 * the nodes they touch. At each node, edge ends carrying the same group ID share one
	 * NodeGroup. Groups with a fixed edge end get a fixed point and drop out of the movable set.
	 */
	static class Bus implements Comparable {
	
		private final LayoutGraph graph;
		private final Object busId;
		/**
		 * Sum of the truncated x and y of every node location, used only to break ties between
		 * buses of equal node count.
		 */
		private long positionSum;
	    
	    private final EdgeList allEdges;
	    private final EdgeList fixedEdges;
	    private final EdgeList freeEdges;
	    
	    private final NodeList nodes;
	    private final NodeMap groupsByNode;
	    private final NodeMap portCandidates;
	    
	    private final EdgeMap sourceGroups;
	    private final EdgeMap targetGroups;
	    private final YList nodeGroups;
	    private final HashSet movableGroups;
	    
	    Bus(LayoutGraph graph, Object busId) {
	        this.graph = graph;
	        this.busId = busId;
	        
	        this.positionSum = 0;

	        this.allEdges = new EdgeList();
	        this.fixedEdges = new EdgeList();
	        this.freeEdges = new EdgeList();
	        
	        this.nodes = new NodeList();
	        this.groupsByNode = Maps.createHashedNodeMap();
	        this.portCandidates = Maps.createHashedNodeMap();
	        
	        this.sourceGroups = Maps.createHashedEdgeMap();
	        this.targetGroups = Maps.createHashedEdgeMap();
	        this.movableGroups = new HashSet();
	        this.nodeGroups = new YList();
	    }
	    
	    /**
	     * Registers the specified edge as part of this bus.
	     */
	    void addEdge(Edge e, BusDescriptor descriptor) {
	    	// sourceGroups gets an entry for every added edge, so adding the same edge twice is
	    	// rejected.
	    	if (containsEdge(e)) {
	    		throw new IllegalArgumentException("Edge is already part of this bus: " + e);
	    	}
	        allEdges.add(e);
	        if (descriptor.isFixed()) {
	        	fixedEdges.add(e);
	        } else {
	        	freeEdges.add(e);
	        }
	        
	        addEdgeEnd(e, descriptor,  true);
	        addEdgeEnd(e, descriptor, false);
	    }
	    
	    /**
	     * Registers the source or target node of the specified edge and the
	     * node group the edge end belongs to.
	     */
	    private void addEdgeEnd(Edge e, BusDescriptor descriptor, boolean isSource) {
	    	// The group key is the descriptor's source or target group ID, so several edges with
	    	// the same ID at one node share a single group.
	    	Node node = isSource ? e.source() : e.target();
	        Object duplicatedId = isSource ? descriptor.getSourceGroupID() : descriptor.getTargetGroupID();
	        
	    	//register node and get the groups managed for this node
	        addNode(node);
	    	
	    	NodeGroup group = getGroup(node, duplicatedId);
			
	    	if (group == null) {
				group = new NodeGroup(node, duplicatedId);
				
	        	((Map) groupsByNode.get(node)).put(duplicatedId, group);
				nodeGroups.add(group);
				movableGroups.add(group);
			}
	    	
			// A fixed edge end pins its group at the rounded absolute end point; if several fixed
			// edges share the group, the last one added sets the point.
			if (descriptor.isFixed()) {
				movableGroups.remove(group);
				group.setFixedPoint( isSource ?
	        		roundPoint( graph.getSourcePointAbs(e) ) : roundPoint( graph.getTargetPointAbs(e) ));
	        }
	    	
	    	(isSource ? sourceGroups : targetGroups).set(e, group);
			group.attachedEdges.add(e);
			
	    	// Only a non-empty filtered candidate collection replaces the group's candidates, so
	    	// the last edge with usable candidates decides them.
	    	Collection candidates = PortCandidateSupport.getCandidates(graph, e, isSource);
	    	candidates = PortCandidateSupport.filterCandidates(graph, e, candidates, isSource);
	        if (candidates != null && !candidates.isEmpty()) {
    			group.candidates = candidates;
	        }
	    }
	    
	    /**
	     * Registers a node as part of this bus.
	     */
	    private void addNode(Node node) {
	    	// Nodes from another graph are rejected; a node already registered is not counted
	    	// again in positionSum.
	    	if (!graph.contains(node)) {
	    		throw new IllegalArgumentException("This graph does not contain the node " + node.toString());
	    	}
	    	if (!containsNode(node)) {
				nodes.add(node);
	        	groupsByNode.set(node, new HashMap());
	        	YPoint loc = ((LayoutGraph) node.getGraph()).getLocation(node);
	        	positionSum += (long) loc.getX() + (long) loc.getY();
	        }
	    }
	    
		/**
		 * Turns every fixed edge into a free one and clears every group's fixed point, so all
		 * groups become movable and the bus is routed as if nothing were fixed.
		 */
		private void releaseFixedGroups() {
			freeEdges.addAll(fixedEdges);
			fixedEdges.clear();
			
			for (YCursor yc = nodeGroups.cursor(); yc.ok(); yc.next()) {
				NodeGroup group = (NodeGroup) yc.current();
				group.setFixedPoint((YPoint)null);
				movableGroups.add(group);
			}
		}
		
		void setPortCandidates(Node node, PortCandidateSet candidates) {
	    	portCandidates.set(node, candidates);
	    }
	    
	    NodeMap getPortCandidates() {
	    	return portCandidates;
	    }
	    	    
	    boolean containsEdge(Edge e) {
	    	return sourceGroups.get(e) != null;
	    }
	    
	    boolean containsNode(Node node) {
	    	return groupsByNode.get(node) != null;
	    }
	    
	    /**
	     * Only nodes of this bus have a group map, so callers must pass a node already registered
	     * through addEdge.
	     */
	    Collection getGroups(Node node) {
	    	return ((Map) groupsByNode.get(node)).values();
	    }
	    
	    NodeGroup getGroup(Node node, Object duplicateId) {
	    	return (NodeGroup) ((Map) groupsByNode.get(node)).get(duplicateId);
	    }
	    
	    NodeGroup getSourceGroup(Edge e) {
            return (NodeGroup) sourceGroups.get(e);
        }
	    
		NodeGroup getTargetGroup(Edge e) {
            return (NodeGroup) targetGroups.get(e);
        }

	    Object getId() {
	    	return busId;
	    }
	    
	    LayoutGraph getGraph() {
	    	return graph;
	    }
	    
	    EdgeCursor getAllEdges() {
	    	return allEdges.edges();
	    }
	    
	    EdgeCursor getFixedEdges() {
	    	return this.fixedEdges.edges();
	    }
	    
	    EdgeCursor getFreeEdges() {
	    	return this.freeEdges.edges();
	    }
	    
	    NodeCursor getNodes() {
	    	return nodes.nodes();
	    }
	    
	    /**
	     * Read-only views of the live collections, so they reflect later additions and releases.
	     */
	    Collection getNodeGroups() {
			return Collections.unmodifiableCollection(nodeGroups);
		}
	    
		Collection getMovableGroups() {
			return Collections.unmodifiableCollection(movableGroups);
		}
	
		/**
		 * Buses with more nodes sort first. Between buses of equal size, the smaller position sum
		 * comes first: with 4 nodes each, sums 300 and 500 order the first bus ahead.
		 */
		public int compareTo(Object o) {
	    	Bus another = (Bus) o;
	    	int sizeCompare = another.nodes.size() - nodes.size();
	    	if (sizeCompare != 0) {
	    		return sizeCompare;
	    	} else {
	    		return positionSum == another.positionSum ? 0 : positionSum < another.positionSum ? -1 : 1;
	    	}
	    }
	    
	    public String toString() {
	    	return "[n=" + nodes.size() + " e=" + allEdges.size() + " movable=" + movableGroups.size() + "]";
	    }
	}
	
	/**
	 * The edge ends of one bus at one node that share a group ID. edges keeps every edge added to
	 * the group; orderedEdges holds the same edges but allows single cells to be removed by
	 * callers.
	 */
	static class NodeGroup {
		
		private final Node node;
	    private final Object groupId;
	    
	    private final EdgeList edges;
	    private final EdgeList orderedEdges;
	    
		private final EdgeList attachedEdges;
	    private Collection candidates;
	    private YPoint fixedPoint;
	    
	    NodeGroup(Node node, Object duplicateId) {
	    	this.node = node;
	    	this.groupId = duplicateId;
	    	this.attachedEdges = new EdgeList();
	    	this.candidates = null;
	    	this.fixedPoint = null;
	    	this.edges = new EdgeList();
	    	this.orderedEdges = new EdgeList();
	    }
	    
	    Object getGroupId() {
	    	return groupId;
	    }
	    
	    Node getNode() {
	    	return node;
	    }
	    
	    EdgeList getAttachedEdges() {
			return attachedEdges;
	    }
	    
	    Collection getCandidates() {
    		return candidates;
	    }

	    YPoint getFixedPoint() {
	    	return fixedPoint;
	    }
	    YPoint getLocation() {
	    	return fixedPoint;
	    }
	    Collection getBendPenaltyCandidates() {
	    	return candidates;
	    }
	    
	    void setFixedPoint(YPoint fixed) {
	    	this.fixedPoint = fixed;
	    }
	    
	    EdgeCursor getEdgeCursor() {
	    	return edges.edges();
	    }
	    
	    EdgeCursor getOrderedEdgeCursor() {
	    	return orderedEdges.edges();
	    }
	    
	    EdgeList getOrderedEdges() {
	    	return orderedEdges;
	    }
	    
	    Edge getFirstEdge() {
	    	return orderedEdges.firstEdge();
	    }
	    
	    void sortEdges(Comparator comparator) {
	    	edges.sort( comparator );
	    	orderedEdges.sort( comparator );
	    }
	    
	    /**
	     * Appends to both lists and returns the cell in orderedEdges, so removeEdgeCell can later
	     * remove it from that list while edges keeps the edge.
	     */
	    ListCell addEdgeCell(Edge edge) {
	    	edges.add(edge);
	    	return orderedEdges.addLast(edge);
	    }
	    
	    void removeEdgeCell(ListCell ec) {
	    	orderedEdges.removeCell(ec);
	    }
	    
	    /**
	     * Compares the rounded absolute target points of all edges in edges against the first one;
	     * at least one edge must have been added beforehand.
	     */
	    boolean hasSameTargetPoint() {
	    	LayoutGraph graph = (LayoutGraph) node.getGraph();
	    	YPoint targetPoint = roundPoint( graph.getTargetPointAbs(edges.firstEdge()) );
	        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
	        	if (!targetPoint.equals(roundPoint(graph.getTargetPointAbs(ec.edge())))) {
	            	return false;
	            }
	        }

	        return true;
	    }
	    
	    public String toString() {
	    	return "[node=" + this.node + " id=" + this.groupId + "]";
	    }
	}
	
	//
	//	Begin Static Methods
	//
	
	/**
	 * Groups the specified cursor of edges into buses.
	 */
	static Bus[] groupEdgesIntoBuses(LayoutGraph graph, EdgeCursor selectedEdges, DataProvider edgeDescriptors) {
		//stores created Bus objects hashed by their id
	    HashMap buses = new HashMap();
	    // The cursor is reset first, so a cursor that has already been traversed still yields all
	    // its edges.
	    for (selectedEdges.toFirst(); selectedEdges.ok(); selectedEdges.next()) {
	        Edge e = selectedEdges.edge();
	        
	        //load bus descriptor
	        BusDescriptor bd;
	        // An edge without a descriptor gets one with a fresh Object as ID, so it forms a
	        // one-edge bus of its own and is treated as free.
	        if (edgeDescriptors == null || edgeDescriptors.get(e) == null) {
	        	bd = new BusDescriptor(new Object());
	        } else {
	        	bd = (BusDescriptor) edgeDescriptors.get(e);
	        }
	        
	        Bus bus;
	        if (buses.containsKey(bd.getID())) {
		        //use the bus specified by the bd object
	        	bus = (Bus) buses.get(bd.getID());
	        } else {
	        	//create a Bus if needed
	        	bus = new Bus(graph, bd.getID());
	        	buses.put(bd.getID(), bus);
	        }
	        
	        bus.addEdge(e, bd);
	    }

	    //sort the Bus objects so the biggest bus will be processed first
	    List sortedBuses = new ArrayList(buses.values());
	    // Sorting with Bus.compareTo puts the bus with the most nodes first, so larger buses are
	    // routed before smaller ones.
	    Collections.sort(sortedBuses);
	    return (Bus[]) sortedBuses.toArray(new Bus[sortedBuses.size()]);
	}
	
	//
	//	Begin DebugInfo
	//
	
	static int getDebugLevel(Graph graph) {
	    // Without the debug map the level is 0; otherwise it is the int stored under "LEVEL".
	    if (graph.getDataProvider(DEBUG_INFO_DPKEY) == null) {
	        return 0;
	    } else {
	        return graph.getDataProvider(DEBUG_INFO_DPKEY).getInt("LEVEL");
	    }
	}
	
	/**
	 * Creates and registers the debug map when absent and always starts a fresh "BACKBONES" list,
	 * so it must run before registerBackbones or drawBackbones.
	 */
	private static DataMap initDebugInfo(Graph graph) {
		DataMap debugInfoDP = (DataMap) graph.getDataProvider(DEBUG_INFO_DPKEY);
		if (debugInfoDP == null) {
			debugInfoDP = Maps.createHashedDataMap();
			
			graph.addDataProvider(DEBUG_INFO_DPKEY, debugInfoDP);
		}
		
		debugInfoDP.set("BACKBONES", new LinkedList());
		
		return debugInfoDP;
	}
	
	/**
	 * Adds a 5-unit-thick node over each recorded segment, centered on it. A segment narrower than
	 * 5 is treated as vertical and any other as horizontal. The value stored for the segment is
	 * copied onto the new node.
	 */
	private static void drawBackbones(LayoutGraph graph) {
		DataMap debugInfoDP = (DataMap) graph.getDataProvider(DEBUG_INFO_DPKEY);
		Collection backbones = (Collection) debugInfoDP.get("BACKBONES");
		for (Iterator it = backbones.iterator(); it.hasNext();) {
			Segment segment = (Segment) it.next();
			Node bbNode = graph.createNode();
	        YRectangle bbBounds = segment.getBounds();
	        if (bbBounds.getWidth() < 5) {
	            graph.setSize(bbNode, 5, bbBounds.getHeight());
	            graph.setLocation(bbNode, bbBounds.getX() - 2.5, bbBounds.getY());
	        } else {
	            graph.setSize(bbNode, bbBounds.getWidth(), 5);
	            graph.setLocation(bbNode, bbBounds.getX(), bbBounds.getY() - 2.5);
	        }
	        
	        debugInfoDP.set(bbNode, debugInfoDP.get(segment));
		}
	}

    /**
     * Records each backbone segment in the "BACKBONES" list and copies the value stored for its
     * backbone node onto the segment, which drawBackbones reads back.
     */
    private static void registerBackbones(Graph graph, List backbone) {
        DataMap debugInfoDP = (DataMap) graph.getDataProvider(DEBUG_INFO_DPKEY);
        Collection backbones = (Collection) debugInfoDP.get("BACKBONES");
        for (Iterator it = backbone.iterator(); it.hasNext();) {
            BackboneSegment backboneSegment = (BackboneSegment) it.next();
            backbones.add(backboneSegment.getSegment());
            
            Object bendListObj = debugInfoDP.get(backboneSegment.getNode());
            debugInfoDP.set(backboneSegment.getSegment(), bendListObj);
        }
    }
	
	//
	//	Begin Helper methods.
	//
	
	static void addAllCollections(Collection targetCollection, Collection[] sourceCollections) {
		// A null array adds nothing.
		if (sourceCollections != null) {
			for (int i = 0; i < sourceCollections.length; i++) {
				targetCollection.addAll(sourceCollections[i]);
			}
		}
	}
	
	static void markCells(DataMap dataMap, YList cellList) {
		// Sets true for every element of the list in the given map.
		for (YCursor yc = cellList.cursor(); yc.ok(); yc.next()) {
			dataMap.setBool(yc.current(), true);
		}
	}
	
	static YPoint[] reversePoints(YPoint[] points) {
		// Returns a new array holding the same point objects in reverse order.
		YPoint[] result = new YPoint[points.length];
		for (int i = 0; i < points.length; i++)  {
			result[points.length - 1 - i] = points[i];
		}
		
		return result;
	}

	static boolean isOrthogonal(LayoutGraph graph) {
		// Applies the same axis-aligned test as hasOrthogonalPaths, but to every edge of the
		// graph.
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			YPoint[] path = graph.getPath(ec.edge()).toArray();
			for (int i = 1; i < path.length; i++) {
				YPoint s = path[i - 1];
				YPoint t = path[i];
				if (!(isAlmostEqual(s.x, t.x) || isAlmostEqual(s.y, t.y))) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	static boolean isAlmostEqual(double d1, double d2) {
		return Math.abs(d1 - d2) < EPSILON;
	}
	
	static int compareDoubles(double d1, double d2) {
		// Follows Double.compareTo, so NaN orders above every other value and -0.0 below 0.0.
		return new Double(d1).compareTo(new Double(d2));
	}
	
	static double ceilToPrecision(double d) {
		return Rounding.ceil(d, FIRST_LEVEL);
	}
	
	static double floorToPrecision(double d) {
		return Rounding.floor(d, FIRST_LEVEL);
	}
		
	static double roundToPrecision(double d) {
		return Rounding.round(d, FIRST_LEVEL);
	}

	static double roundToDecimals(double d) {
		return Rounding.round(d, 3);
	}
	
	static YPoint roundPoint(YPoint p) {
		return new YPoint(roundToDecimals(p.x), roundToDecimals(p.y));
	}
	
	static YDimension roundDimension(YDimension dim) {
		return new YDimension(roundToDecimals(dim.getWidth()), roundToDecimals(dim.getHeight()));
	}
	
	static YPoint[] roundPoints(YPoint[] points) {
		// Rounds in place and returns the same array, so the caller's array changes; null is
		// passed through.
		if (points == null) {
			return null;
		}
		for (int i = 0; i < points.length; i++) {
			points[i] = roundPoint(points[i]);
		}
		
		return points;
	}
	
	static Segment roundSegment(Segment seg) {
		return new Segment(
				roundToDecimals(seg.getX1()), roundToDecimals(seg.getY1()),
				roundToDecimals(seg.getX2()), roundToDecimals(seg.getY2()));
	}

	/**
	 * Returns the first or last segment of the specified path, or <code>null</code>
	 * if that segment is not orthogonal.
	 */
	static Segment createEndSegment(YPoint[] points, boolean source) {
    	// The source end uses the first two points; the target end uses the last two, reversed so
    	// the segment starts at the node. Coordinates are compared exactly, not within EPSILON,
    	// and the path needs at least two points.
    	YPoint startPoint;
    	YPoint endPoint;
        if (source) {
    		startPoint = new YPoint(points[0].getX(), points[0].getY());
    		endPoint = new YPoint(points[1].getX(), points[1].getY());
    	} else {
            startPoint = new YPoint(points[points.length - 1].getX(), points[points.length - 1].getY());
            endPoint = new YPoint(points[points.length - 2].getX(), points[points.length - 2].getY());
    	}
    	if (startPoint.getX() != endPoint.getX() && startPoint.getY() != endPoint.getY()) {
    		return null;
    	}
    	return new Segment(startPoint, endPoint);
	}

	static Rectangle2D createSegmentBounds(Segment segment, double distance) {
		// Grows the segment's bounding box by distance on every side: (0,0)-(10,0) with distance 2
		// gives x -2, y -2, width 14, height 4.
		return new Rectangle2D.Double(
				Math.min(segment.getX1(), segment.getX2()) - distance,
				Math.min(segment.getY1(), segment.getY2()) - distance,
				Math.abs(segment.getX2() - segment.getX1()) + 2 * distance,
				Math.abs(segment.getY2() - segment.getY1()) + 2 * distance
			);
	}

	static Rectangle2D createRectangle(double newX, double newY, double newWidth, double newHeight, double distance) {
		// Grows the given rectangle by distance on every side.
		return new Rectangle2D.Double(
			newX - distance,
			newY - distance,
			newWidth + 2 * distance,
			newHeight + 2 * distance
		);
	}
	
    /**
     * Returns a LineSegment between the specified points, extended by the
     * specified distance at both ends.
     */
    static LineSegment createOffsetSegment(YPoint start, YPoint end, double distance) {
    	// A distance near 0 keeps the segment as is. Segments with equal y are lengthened along x;
    	// all others are lengthened along y using the start x.
    	if (isAlmostEqual(distance, 0)) {
    		return new LineSegment(start, end);
    	} else if (isAlmostEqual(start.getY(), end.getY())) {
    		//horizontal
            double min = Math.min(start.getX(), end.getX());
            double max = Math.max(start.getX(), end.getX());
            return new LineSegment(
                    new YPoint(min - distance, start.getY()),
                    new YPoint(max + distance, start.getY()) );
    	} else {
            //vertical
            double min = Math.min(start.getY(), end.getY());
            double max = Math.max(start.getY(), end.getY());
            return new LineSegment(
                    new YPoint(start.getX(), min - distance),
                    new YPoint(start.getX(), max + distance) );
        }
    }
	
    static Point2D intersectSegments(Segment s0, Segment s1, boolean infiniteLine) {
    	// The segments must touch even when infiniteLine is true; the flag only decides whether a
    	// hit at an end of s0 counts.
    	if (!s0.intersects(s1)) {
    		return null;
        }
        
        double dx0 = s0.getX2() - s0.getX1();
        double dy0 = s0.getY2() - s0.getY1();
        double dx1 = s1.getX2() - s1.getX1();
        double dy1 = s1.getY2() - s1.getY1();
        double denom = dx1 * dy0 - dy1 * dx0;
        if (denom == 0) {
            return null; //the lines are parallel
        }
        
        // u is the parameter of the hit along s0: s0 (0,5)-(10,5) and s1 (4,0)-(4,10) give denom
        // -100 and u = -40 / -100 = 0.4, so the point is (4,5).
        double u = (dx1 * (s1.getY1() - s0.getY1()) + dy1 * (s0.getX1() - s1.getX1())) / denom;
        if (!infiniteLine && (isAlmostEqual(u, 0) || isAlmostEqual(u, 1))) {
            return null; //intersection point is an end point of s0
        }
        
        return new Point2D.Double(s0.getX1() + u * dx0, s0.getY1() + u * dy0);
    }
    
	/**
	 * Finds all crossings of the specified segment with the specified other segments.
	 */
	static double[] findCrossings(Segment segment, Collection segments) {
		// Only perpendicular axis-aligned pairs count. The result holds each crossing's coordinate
		// along the segment (x for a horizontal one), sorted ascending; end points touching the
		// segment count as well.
		boolean isHorizontal = segment.getY1() == segment.getY2();
		boolean isVertical = segment.getX1() == segment.getX2();
		
		if (!isHorizontal && !isVertical) {
			return new double[0];
		}

        List coordinates = new ArrayList();
        
        for (Iterator it = segments.iterator(); it.hasNext();) {
        	  Segment other = (Segment) it.next();
              boolean isHorizontal1 = other.getY1() == other.getY2();
              boolean isVertical1 = other.getX1() == other.getX2();
              
              //crossings are only valid if direction of segment and the other is not the same
              if ((!isHorizontal1 && !isVertical1) ||
                      (isHorizontal && isHorizontal1) ||
                      (isVertical && isVertical1)) {
                  continue;
              }

              Point2D intersection = intersectSegments(other, segment, true);
              if (intersection != null) {
                  coordinates.add(new Double(pickCoordinate(intersection, isHorizontal)));
              }
        }
        
        Collections.sort(coordinates);
        return toDoubleArray(coordinates);
	}
	
    static Segment[] getNodeSides(NodeLayout nl) {
        YPoint nw = new YPoint(nl.getX(), nl.getY());
        YPoint ne = new YPoint(nl.getX() + nl.getWidth(), nl.getY());
        YPoint se = new YPoint(nl.getX() + nl.getWidth(), nl.getY() + nl.getHeight());
        YPoint sw = new YPoint(nl.getX(), nl.getY() + nl.getHeight());
        
        // Bottom and left start at the west corners, so each side runs from the smaller to the
        // larger coordinate, which addPortCandidates needs for portMin not to exceed portMax.
        return new Segment[] {new Segment(nw, ne), new Segment(ne, se), new Segment(sw, se), new Segment(nw, sw)};
    }
    
    static YPoint clipPoint(YPoint ref, YPoint p, double clipDist) {
        YVector v = new YVector(ref, p);

        //p is kept if it is not farther away from ref than the clip distance
        if (v.length() <= clipDist) {
            return p;
        }
        v.scale((v.length() - clipDist) / v.length());
        return YVector.add(p, v);
    }
	
    static double snapToGrid(double pos, int gridOrigin, int gridSpacing) {
        return snapToGridCore(pos, gridOrigin, gridSpacing, null);
    }
    
	static double snapToGridDirected(double pos, int gridOrigin, int gridSpacing, boolean roundUp) {
        return snapToGridCore(pos, gridOrigin, gridSpacing, roundUp ? Boolean.TRUE : Boolean.FALSE);
	}
	
    private static double snapToGridCore(double pos, int gridOrigin, int gridSpacing, Boolean roundUp) {
		double baseDouble = gridOrigin;
		double spacingDouble = gridSpacing;
        // gridPos is the grid line at or below pos, rounded to an integer. With origin 0 and
        // spacing 10, pos 23 gives 20: rounding up returns 30, rounding down returns 20, and
        // undirected snapping returns 20 because 3 < 5, while 27 would return 30.
        final double gridPos = Math.floor(0.5 + Math.floor((pos - baseDouble) / spacingDouble) * spacingDouble + baseDouble);
		if (isAlmostEqual(pos, gridPos)) {
			return gridPos;
        } else {
            if (roundUp != null) {
                return !roundUp.booleanValue() ? gridPos : (gridPos + spacingDouble);
            } else {
                return (Math.abs(pos - gridPos) < 0.5 * spacingDouble) ? gridPos : gridPos + spacingDouble;
            }
		}
	}

    /**
     * Snaps the specified value into a target range, if possible, otherwise returns Double.NaN. 
     */
    static double snapToGridInRange(double value, int gridOrigin, int gridSpacing, double minValue, double maxValue) {
        // Moves the nearest grid line by one spacing into range where needed: for range 21..29
        // with spacing 10, value 25 snaps to 30, falls back to 20, and then gives NaN because no
        // line lies in the range.
        double result = snapToGrid(value, gridOrigin, gridSpacing);
        if (result < minValue) {
            result += gridSpacing;
        }
        if (result > maxValue) {
            result -= gridSpacing;
        }
        
        if (result < minValue) {
            return Double.NaN; //impossible
        }
        
        return result;
    }
	
	static double pickCoordinate(Point2D p, boolean horizontal) {
		// A horizontal axis picks x, otherwise y.
		return horizontal ? p.getX() : p.getY();
	}
	
	static double pickCoordinate(YPoint p, boolean horizontal) {
		return horizontal ? p.getX() : p.getY();
	}
	
	static double[] toDoubleArray(Collection c) {
		// Every element must be a Double; the array keeps the collection's iteration order.
		double[] d = new double[c.size()];
		int i = 0;
		for (Iterator it = c.iterator(); it.hasNext();) {
			d[i++] = ((Double)it.next()).doubleValue();
		}
		
		return d;
	}
	
}
