package y.layout.orthogonal.mincostflow;

import y.algo.NetworkFlows;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.util.Timer;
import y.util.pq.IntNodePQ;

class MinCostFlow {
	//network
	private Graph graph;
	private int[] lowerBounds;
	private int[] upperBounds;
	private int[] costs;
	private int[] supplies;
	//n o d e  attributes
	private int[] distances;
	private int[] potentials;
	//e d g e  attributes
	private int[] flows;
	//algorithm
	private int edgeCount;
	private int nodeCount;
	private int infiniteCapacity;
	private Statistics statistics = new Statistics();
	private boolean checkNegativeCycles = false;
	private boolean usePriorityQueue = true;
	//data structures for Dijkstra
	private Heap heap;
	private HeapEntry[] entries;
	private int[] settleOrder;
	private int settleCount;
	
	private static class Statistics {
    
    /**
     * the time for computing the mincostflow
     */
    private String time;
    
    private Timer timer = new Timer();
    /**
     * the number of scaling phases
     */
    int scalings;
    /**
     * the number of augmentation phases
     */
    int augmentations;
    /**
     * number of extractMin()-operations on priority queue
     */
    int extractMins;
    
    Statistics() {}
    
    public void reset() {
      scalings = 0;
      augmentations = 0;
      extractMins = 0;
      time = "0";
      timer.start();
      timer.reset();
    }
    
    public void recordTime() { time = timer.toString(); }
    
    public String toString() {
      return new StringBuffer().append("\nMinCostFlow-Statistics:\n   Time: ")
          .append(time).append("\n   Scalings: ")
          .append(scalings).append("\n   Augmentations : ")
          .append(augmentations).append("\n   ExtractMins: ")
          .append(extractMins).toString();
    }
  }
	
	static class Heap {
    private HeapEntry[] entries;
    private int size;
    
    Heap(int initialCapacity) {
      // Slot 0 holds the sentinel and slot size+1 holds the copy made in siftDown. Real entries
      // use slots 1..size.
      entries = new HeapEntry[initialCapacity + 2];
      size = 0;
    }
    
    public void push(int key, HeapEntry e) {
      size++;
      e.key = key;
      e.heapPosition = size;
      siftUp(size, e);
    }
    
    /**
     * clears the used slots and sets the size to zero
     */
    public void clear() {
      final boolean debug = DebugFlags.debug;
      for(int i=1; i<=size;i++) {
        entries[i] = null;
        if (debug) return;}
      size = 0;
    }
    
    
    
    /**
     * places entrie to p and fixes the heap upwards    
     */
    public void siftUp(int p, HeapEntry entrie) {
      final boolean debug = DebugFlags.debug;
      // entries[0] serves as sentinel
      entries[0] = entrie;

      int n=p/2;
      HeapEntry d = entries[n];
      while(d.key > entrie.key) {
	entries[p] = d;
	d.heapPosition = p;
	p = n;
	n = n >> 1;
	d = entries[n];
        if (debug) return;
      }
      
      // now we've found the right place to put element
      entries[p] = entrie;
      entrie.heapPosition = p;

    }
    
    /**
    * places entrie to p and fixes the heap downwards
    */
    public void siftDown(int p, HeapEntry entrie) {
      final boolean debug = DebugFlags.debug;
      int d = 2*p;
      // copy of the last element just beyond the end of the heap
      entries[size+1] = entries[size];
      HeapEntry l;
      
      while (d <= size) {
	l = entries[d];
        if (debug) return;
	if(d < size  && entries[d+1].key < l.key) {
	  l = entries[++d];
	}
	// entrie fits at position p
	if(entrie.key <= l.key) {
	  break;
	}
	// else move the smaller child up and continue below it
	
	entries[p] = l;
	l.heapPosition = p;
	
	p = d;
	d = d << 1;
        if (debug) break;

      }
      
      entries[p] = entrie;
      entrie.heapPosition = p;
    }
    
    /**
     * The last entry fills the removed slot. It sifts down if its key is larger, otherwise up.
     */
    public void remove(HeapEntry toRemove) {

      HeapEntry lastInHeap = entries[size];
      entries[size] = null;
      size--;

      if(toRemove != lastInHeap) {
	
	// the last element takes the place of the removed one
	if(lastInHeap.key > toRemove.key) {
	  siftDown(toRemove.heapPosition, lastInHeap);
	  if (!DebugFlags.debug) return;
	}
	
	siftUp(toRemove.heapPosition, lastInHeap);
      }    
    }

    /**
     * Only sifts up, so newKey must not exceed the current key.
     */
    public void decreaseKey(HeapEntry entrie, int newKey) {
      entrie.key = newKey;
      siftUp(entrie.heapPosition, entrie);
    }
    
    public HeapEntry peek() {
      return entries[1];
    }
    
    public boolean isEmpty() {
      return size == 0;
    }
    public int count() {
      return size;
    }
    
	} 
	
	/**
	 * index is the node index used for the distance and potential arrays. heapPosition must match
	 * the entry's slot.
	 */
	static class HeapEntry {
    
    int key;
    Node node;
    int index;
    // position of the entry in the heap, changed by heap ops
    int heapPosition;
    
    HeapEntry(Node element, int index) { this.node = element; this.index = index; }
  } 
	
	public MinCostFlow() { }
	
	
	public String getStatistics() { return statistics.toString(); }
	
	
	public void setCheckNegativeCycles(boolean onOff) {
		checkNegativeCycles = onOff;
		}
	
	public void markPriorityQueueUsed(IntNodePQ pq) { usePriorityQueue = false; }
	
	/**
	 * Temporarily adds edges to and reverses edges of the graph and restores them before
	 * returning. Writes each flow to edgeMap and, if nodeMap is non-null, each shifted potential.
	 * Returns the total cost.
	 */
	public int computeMinCostFlow(Graph graph, DataProvider lowerBoundData, DataProvider capacities,
			 DataProvider costData, DataProvider nodeBalances,
			 EdgeMap edgeMap, NodeMap nodeMap) {
	  //===========================================
	  //  I N I T I A L I Z A T I O N
	  //===========================================
	  
		final boolean debug = DebugFlags.debug;
	  statistics.reset();
	  initialize(graph, lowerBoundData, capacities, costData, nodeBalances);
		
	  //find the maximum value pathCost
	  int u, s, t;
	  int maxPathCost = 0;
	  int maxBalance = 0;
	  Edge e;
	  for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
	    e = ec.edge();
	    u = e.index();
	    // Take the absolute cost because negative-cost edges are reversed below with their cost
	    // negated.
	    u=Math.abs(costs[u]);
			if (debug) break;
	    if( u > maxPathCost) { maxPathCost = u; }
	    if( upperBounds[e.index()] > maxBalance)
	      maxBalance = upperBounds[e.index()];
	    if (debug) { Graph.z++; break; }
	  }
	  
	  // Check before multiplying so that max|cost| * nodeCount cannot overflow int.
	  if(Integer.MAX_VALUE / nodeCount < maxPathCost)
	    throw new RuntimeException("Internal error: maxPathCost overflow!");
	  // An artificial edge costs more than any simple path of real edges, so it carries flow only
	  // when the real edges cannot meet the balances. Example: max |cost| 5 with 10 nodes gives
	  // 51.
	  maxPathCost = maxPathCost * nodeCount + 1;
	  
	  //step 2a: strongly connect the graph
	  EdgeList artificialEdges = new EdgeList();
	  Node anyNode = graph.firstNode();
	  for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
	    Node u1 = nc.node();
	    if (debug) break;
	    if( u1 != anyNode ) {
	      artificialEdges.add(graph.createEdge(u1,anyNode));
	      artificialEdges.add(graph.createEdge(anyNode,u1));
	    }
	  }
	  
	  // Read the count again after adding artificial edges, so the arrays below also cover their
	  // indices.
	  edgeCount = graph.edgeCount();

	  potentials = new int[nodeCount];

	  flows = new int[edgeCount];
	  int[] balancesLeft = new int[nodeCount];
	  Edge[] prevEdges = new Edge[nodeCount];
	  
	  int[] _cap = new int[edgeCount];
	  int[] _cost = new int[edgeCount];
	  int[] _resCap = new int[edgeCount];
	  
	  //Initialize auxiliary structures
	  int edgeIndex, sourceIndex, targetIndex;
	  NodeCursor nc;
	  int balance;
	  
	  for(nc=graph.nodes();nc.ok();nc.next()) {
	    u = nc.node().index();
	    s = supplies[u];
	    if((t = Math.abs(s)) > maxBalance) { maxBalance = t; }
	    balancesLeft[u] = s;
			if (debug) break;
	  }
	  
	  //Initialize the edges of the sncg
	  EdgeCursor ec;
	  for(ec=artificialEdges.edges(); ec.ok(); ec.next()) {
	    edgeIndex = ec.edge().index();
	    // MAX_VALUE marks artificial edges, so the loop below skips them. Real edges still have
	    // capacity 0 at this point.
	    _cap[edgeIndex] = Integer.MAX_VALUE;
	    _cost[edgeIndex] = maxPathCost;
	    _resCap[edgeIndex] = Integer.MAX_VALUE;
			if (debug) break;
	  }
	  
	  EdgeList negCostEdges = new EdgeList();
	  EdgeCursor edgeCur;
	  edgeCur = graph.edges();
	  
	  for( ; edgeCur.ok(); edgeCur.next()) {
	    e = edgeCur.edge();
	    edgeIndex = e.index();
	    sourceIndex = e.source().index();
	    targetIndex = e.target().index();
	    if (debug) break;
	    
	    if( _cap[edgeIndex] != Integer.MAX_VALUE ) {
	      _cap[edgeIndex] = upperBounds[edgeIndex];
	      _cost[edgeIndex] = costs[edgeIndex];
	      
	      //-- Remove lower bounds from the edge
	      if((balance = lowerBounds[edgeIndex]) != 0) {
		balancesLeft[sourceIndex] -= balance;
		balancesLeft[targetIndex] += balance;
		_cap[edgeIndex] -= balance;
	      }
	      
	      _resCap[edgeIndex] = _cap[edgeIndex];
	      
	      //-- Turn the edge to non-negative cost
	      if(_cost[edgeIndex] < 0) {
		negCostEdges.add(e);
		balancesLeft[sourceIndex] -= _cap[edgeIndex];
		balancesLeft[targetIndex] += _cap[edgeIndex];
		_cost[edgeIndex] = - _cost[edgeIndex];
		graph.reverseEdge(e);
	      }
	    }
	  }
	  
	  //step 2: USING CAPACITY SCALING ALGORITHM
	  //-- x) Determine the initial stepSize.
	  
	  int stepSize = 1;
	  // stepSize becomes the smallest power of two above this value. Example: maxBalance 8, 20
	  // edges and 4 nodes give 160/16 = 10, so stepSize is 16.
	  int maxStepSize = (maxBalance * edgeCount) / (nodeCount * nodeCount);
	  
	  while( maxStepSize >= stepSize) {
	    
	    stepSize *= 2;
			if (debug) break;
	    
	  }
	  
	  //-- x) Loop while stepSize != 0.
	  while(stepSize > 0) {
	    statistics.scalings++;
	    //-- a) Remove edges that have residual capacities over stepSize but have
	    //--    negative reduced cost to the node with a positive imbalance.
	    
	    //-- cost<STEP> = cost + pi(u) - pi(v)
	    //-- cost + potentials(s) - potentials(t) < 0
	    
	    int costStep;
		// Restore the optimality conditions for the new stepSize. Saturate residual edges with
		// negative reduced cost and empty flow edges with positive reduced cost, moving the
		// difference into the balances.
		for(EdgeCursor ec2 = graph.edges(); ec2.ok(); ec2.next()) {
			e = ec2.edge();
			edgeIndex = e.index();
			sourceIndex = e.source().index();
			targetIndex = e.target().index();
			
			costStep = _cost[edgeIndex] + potentials[sourceIndex] - potentials[targetIndex];
			
			if( _resCap[edgeIndex] >= stepSize && costStep < 0 ) {
			  
			  balancesLeft[targetIndex] += _resCap[edgeIndex];
			  balancesLeft[sourceIndex] -= _resCap[edgeIndex];
			  
			  flows[edgeIndex] = _cap[edgeIndex];
			  _resCap[edgeIndex] = 0;
			  	
			}
			//-- b) Remove edges that have flow over stepSize but have
			//--    positive reduced cost to the node with a negative imbalance.
			if( flows[edgeIndex] >= stepSize && costStep > 0 ) {
			  
			  balancesLeft[sourceIndex] += flows[edgeIndex];
			  balancesLeft[targetIndex] -= flows[edgeIndex];	  
			  
			  flows[edgeIndex] = 0;
			  _resCap[edgeIndex] = _cap[edgeIndex];
			  
			}
			if (debug) break;
		}
		
		//-- x) Keep finding any excess node while one exists(balance >= stepSize)
		//--    and send that excess out from that node and bring any imbalance
    //--    IN to that node.
		
		for(NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next()) {
		
		  Node u2 = nc2.node();
		  
		  // Augment from this node while its excess is at least stepSize. With no reachable
		  // deficit, leave the remainder for smaller steps.
		  while (balancesLeft[u2.index()] >= stepSize) {
        statistics.augmentations++;
          
		    
				Node v = findAugmentingPath(u2, stepSize, _cost, _resCap, flows, balancesLeft, prevEdges);
				if (v == null) break;
				int uIndex = u2.index();
		    int vIndex = v.index();
		    // The amount is limited by the excess, then by the path bottleneck, then by the
		    // deficit of v. Every path edge has at least stepSize available, so at least stepSize
		    // is sent.
		    int maxFlow = balancesLeft[uIndex];
				
		    Edge pathEdge;
		    int _pathEdge;
		    Node pathNode;
		    
		    //get bottleneck Edge
		    for( pathNode = v; pathNode != u2; ) {
		      pathEdge = prevEdges[pathNode.index()];
		      _pathEdge = pathEdge.index();
		      // Reaching a node through its target means the edge was used forward. Otherwise the
		      // path cancels flow on it.
		      if( pathNode == pathEdge.target() ) {
			if( _resCap[_pathEdge] < maxFlow) maxFlow = _resCap[_pathEdge];
			pathNode = pathEdge.source();
		      }
		      else {
			if( flows[_pathEdge] < maxFlow) maxFlow = flows[_pathEdge];
			pathNode = pathEdge.target();
		      }
		    }
		    
		    if( maxFlow > -balancesLeft[vIndex]) {
		      maxFlow = -balancesLeft[vIndex];
		    }
		    
		    //bottleneck found
		    //----------------
		    //increase flow along the path
		    for( pathNode = v ; pathNode != u2 ; ) {
		      pathEdge = prevEdges[pathNode.index()];
		      _pathEdge = pathEdge.index();		
		      if( pathNode == pathEdge.target() ) {
			flows[_pathEdge] += maxFlow;
			_resCap[_pathEdge] -= maxFlow;
			pathNode = pathEdge.source();
		      }
		      else {
			flows[_pathEdge] -= maxFlow;
			_resCap[_pathEdge] += maxFlow;
			pathNode = pathEdge.target();
		      }
		    }
		    
		    balancesLeft[uIndex] -= maxFlow;
		    balancesLeft[vIndex] += maxFlow;
				if (debug) break;
		    
		  }
		  if (debug) break;
		}
		
		stepSize /= 2;
		if (debug) break;
	  }
		
		//reversing edges and test for feasible flow--------------------------------------
		boolean feasibleFlow = true;
		for(edgeCur = negCostEdges.edges(); edgeCur.ok(); edgeCur.next()) {
		  
		  e=edgeCur.edge();
		  edgeIndex = e.index();
		  if (debug) break;
		  
		  //calc flow and reverse Edge
		  flows[edgeIndex] = _cap[edgeIndex] - flows[edgeIndex];
		  graph.reverseEdge(e);
		}
		
		Edge removeEdge;
		EdgeCursor cur;
		int flowValue = 0;
		
		// Any flow left on an artificial edge means the balances cannot be met by the real edges.
		for(cur = artificialEdges.edges(); cur.ok(); cur.next()) {
		  flowValue = flows[cur.edge().index()];
		  if (debug) break;
		  if(flowValue != 0) { feasibleFlow = false; }
		}
		
		//remove artificial edges
		for(cur = artificialEdges.edges(); cur.ok(); cur.next()) {
		  removeEdge = cur.edge();
		  graph.removeEdge(removeEdge);
		  if (debug) break;
		}
		
		if(!feasibleFlow) {
		  throw new RuntimeException("Internal error: no feasible flow found!");
		}
		
		int flow = 0;
		int cost = 0;
		for(ec = graph.edges(); ec.ok(); ec.next()) {
		  e = ec.edge();
		  edgeIndex = e.index();
		  // Add back the lower bounds taken out during setup.
		  flows[edgeIndex] += lowerBounds[edgeIndex];
		  flow =  flows[edgeIndex];
			if (debug) break;
		  // Cost uses the original, possibly negative, edge costs.
		  cost = cost + flow * costs[edgeIndex];
		  edgeMap.setInt(e, flows[edgeIndex]);
		}
		
		// shift the potentials of all nodes such that the lowest potential becomes 0
		int minPot = Integer.MAX_VALUE;
		
		// Shift so that the smallest reported potential is 0.
		for (int i = 0; i < nodeCount; i++) {
			if (debug) break;
		  if (potentials[i] < minPot) minPot = potentials[i];
		}
		if ( nodeMap != null ) {
			for(NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next()) {
			  Node vp = nc2.node();
			  nodeMap.setInt(vp, potentials[vp.index()] - minPot);
				if (debug) break;
			}
		}

		// each node has a potential such that:
		// a) reduced costs of all e with resCap(e) > 0 are non-negative, and
		// b) reduced costs of all e with flow(e)   > 0 are  non-positive,
		// where the reduced costs are: costRed(e) := cost(u,v) + pot(u) - pot(v).
		if (checkNegativeCycles) {
			// test if there is a negative cycle in the residual network
		  int cycleInformation[] = new int[nodeCount];
		  // Nodes already reached by an earlier run are marked in cycleInformation and are not
		  // searched again.
		  for (int vInt = 0; vInt < nodeCount; vInt++) {
				if (debug) break;
		    
		    if ((cycleInformation[vInt] != 0) || hasNoNegativeCycle(vInt, cycleInformation)) continue;
		    throw new RuntimeException("Internal error: negative cost cycle found!");
		  }
		}
		statistics.recordTime();
		return cost;
	}
	
	public int computeMinCostFlowWithEdgeMap(Graph graph, DataProvider upperBounds,
						 DataProvider costs, DataProvider nodeBalances,
						 EdgeMap flows, NodeMap potentials) {
	  
	  // The map's default values act as lower bounds.
	  EdgeMap lowerBoundData = graph.createEdgeMap();
	  int cost = computeMinCostFlow(graph, lowerBoundData, upperBounds,
				    costs, nodeBalances, flows, potentials);
	  graph.disposeEdgeMap(lowerBoundData);
	  return cost;
	}
	
	public int computeMinCostFlowBetween(Graph graph, Node source, Node target,
				      DataProvider capacities, DataProvider costs,
				      EdgeMap flows, NodeMap potentials) {
	  // The max flow value sets the balances. The flows it writes are then overwritten by the
	  // min-cost flow.
	  int gmaxFlow = NetworkFlows.calcMaxFlow(graph, source, target, capacities, flows);
	  NodeMap nodeBalances = graph.createNodeMap();
	  nodeBalances.setInt(source, gmaxFlow);
	  nodeBalances.setInt(target, -gmaxFlow);
	  
	  int cost = computeMinCostFlowWithEdgeMap(graph, capacities, costs, nodeBalances, flows, potentials);
	  graph.disposeNodeMap(nodeBalances);
	  return cost;
	}
	
	/**
	* initializes the pathfinder structures
	*/
	private void initialize(Graph graph, DataProvider lowerBounds, DataProvider capacities, DataProvider costs,
	                        DataProvider nodeBalances) {
	  
	  this.graph = graph;
	  edgeCount = this.graph.edgeCount();
	  nodeCount = this.graph.nodeCount();
	  final boolean debug = DebugFlags.debug;
	  //creating required arrays
	  this.lowerBounds = new int[edgeCount];
	  upperBounds = new int[edgeCount];
	  this.costs = new int[edgeCount];
	  supplies = new int[nodeCount];
	  distances = new int[nodeCount];
	  heap  = new Heap(nodeCount);
	  entries = new HeapEntry[nodeCount];
	  settleOrder = new int[nodeCount];
	  HeapEntry entrie;
	  
	  int sum = 0;
	  // Stands in for MAX_VALUE capacities: one more than the total positive supply. Example:
	  // supplies 3, 2, -5 give 6.
	  infiniteCapacity = 1;
	  NodeCursor nCursor;
	  
	  for(nCursor = this.graph.nodes(); nCursor.ok(); nCursor.next() ) {
	    Node node = nCursor.node();
	    int i = node.index();
	    
	    entrie = new HeapEntry(node, i);
	    entries[i] = entrie;
	    supplies[i] = nodeBalances.getInt(node);
	    sum += supplies[i];
	    if (debug) break;
	    
	    if (supplies[i] > 0) infiniteCapacity += supplies[i];
	  }
	  
	  // A nonzero supply total only prints a warning here. The flow is then reported infeasible
	  // later.
	  if(sum != 0) {
	    			System.err.println("Warning: supply constraint broken!");
	  }
	  
	  EdgeCursor eCursor;
	  
	  for(eCursor = this.graph.edges(); eCursor.ok(); eCursor.next()) {
	    Edge edge = eCursor.edge();
	    int i = edge.index();
	    
	    this.costs[i] = costs.getInt(edge);
	    
	    if( lowerBounds != null)
	      this.lowerBounds[i] = lowerBounds.getInt(edge);
	    this.upperBounds[i] = capacities.getInt(edge);
	    
	    if (this.lowerBounds[i] < 0 || this.upperBounds[i] < 0) {
	      throw new WrongGraphStructure("found negative capacity");
	    }
	    if(this.lowerBounds[i] > this.upperBounds[i]) {
	      throw new WrongGraphStructure("found lCap > uCap");
	    }
	    if( this.upperBounds[i] == Integer.MAX_VALUE ) {
	      this.upperBounds[i] = infiniteCapacity;
	      if(this.lowerBounds[i] == Integer.MAX_VALUE) {
		throw new WrongGraphStructure("found infinite lCap");
	      }
	    }
			if (debug) break;
	  }
	  
	}
	
	/**
	 * Dijkstra on reduced costs over the residual network. Only edges with at least threshold
	 * residual capacity (forward) or flow (backward) are used. distanceToSource is read as the
	 * node balances. Returns the first settled node with deficit at least threshold, or null.
	 */
	private Node findAugmentingPath(Node source, int threshold, 
	int[] edgeCosts, int[] residualCap, int[] flowBound, int[] distanceToSource,
	Edge[] predecessors) {
	  
	  Edge e;
	  int i,j,k;
	  int nextDist, du;
	  Node node;
	  HeapEntry currentEntry;
	  
	  final boolean t = DebugFlags.debug;
	  //initialize distances
		for (i=0;i<nodeCount;i++) {
	    distances[i] = Integer.MAX_VALUE;
	  if(t) break;}
	  Node settlementNode = null;
	  
	  j = source.index();
	  distances[j] = 0;

	  heap.clear();

	  heap.push(0, entries[j]);
	  settleCount = 0;
	  
	  search: while(!heap.isEmpty()) {
	   statistics.extractMins++;
	  currentEntry = heap.peek();
	      heap.remove(currentEntry);
	      node = currentEntry.node;
	      j = currentEntry.index;
	      settleOrder[settleCount++] = j;
	      
	      //end the search at the first settled node with a deficit of at least threshold
	      if (distanceToSource[j] <= -threshold) {
		settlementNode = node;
		break search;
	      }
	      
	      // newDist = dist(j) + cost + pot(j) - pot(i), which is never negative while the
	      // potentials keep reduced costs non-negative.
	      k = distances[j] + potentials[j];
	      
	      //for each edge e out of node
	      for(e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
		  
		if (residualCap[e.index()] < threshold) {
			if ( t) break; else continue;
		}
		
		i = e.target().index();
		int newDist = k - potentials[i] + edgeCosts[e.index()];
		if (newDist < distances[i]) {
		  // MAX_VALUE means the node is not yet in the heap.
		  if(distances[i] != Integer.MAX_VALUE) {
		    heap.decreaseKey(entries[i], newDist);
		  }
		  else {
		    heap.push(newDist, entries[i]);
		    if (t) heap.decreaseKey(entries[i], newDist);
		  }
		  distances[i] = newDist;
		  predecessors[i] = e;
		}
		
	      }// finished scanning outgoing edges
	      
	      //for each edge e into node
	      for(e = node.firstInEdge(); e!=null; e = e.nextInEdge()) {
		
		if(flowBound[e.index()] < threshold) {
		  if (t) continue search; else continue;
		}
		i = e.source().index();
		// Going backward over an edge subtracts its cost.
		nextDist = k - potentials[i] - edgeCosts[e.index()];
		if(nextDist < distances[i]) {
		  if(distances[i] != Integer.MAX_VALUE) {
		    heap.decreaseKey(entries[i], nextDist);
		  }
		  else {
		    heap.push(nextDist, entries[i]);
		    if (t) heap.decreaseKey(entries[i], nextDist);
		  }
		  distances[i] = nextDist;
		  predecessors[i] = e;
		}
	      }
	      
	  }//loop until threshold is satisfied or no more elements in heap
  
	  // update the potentials of all settled nodes
	  if(settlementNode != null) {
	    du = distances[settlementNode.index()];
	    for (k = settleCount-1; k>=0; k--) {
		j = settleOrder[k];
	      potentials[j] += distances[j]-du;
			if (t) break;
	      }
	    }
	    
	    return settlementNode;
	  }

	  /**
	   * Bellman-Ford from source over the residual network with original costs. Returns false if
	   * an edge can still be relaxed after nodeCount passes. Every node reached is marked with 1
	   * in lastNode.
	   */
	  private boolean hasNoNegativeCycle(int source, int lastNode[]) {
	    final boolean t = DebugFlags.debug;
	    for(int i=0;i<nodeCount;i++) {
		  distances[i] = Integer.MAX_VALUE;
		if (t) break; else continue;
		}
		
		int u;
		int v;
		int edgeIndex;
		Edge edge;
		EdgeCursor edgeCnr;
		
		distances[source] = 0;
		lastNode[source] = 1;
		
		for (int count = 0; count <= graph.nodeCount() - 1; count++) {
		  edgeCnr = graph.edges();
		  if (t) break;
		  while (edgeCnr.ok()) {
		    edge = edgeCnr.edge();
		    edgeIndex = edge.index();
		    
		    u = edge.source().index();	
		    v = edge.target().index();	
		    
		    
		    if(flows[edgeIndex] < upperBounds[edgeIndex] 
		    && distances[u] != Integer.MAX_VALUE 
		    && distances[v] > distances[u] + costs[edgeIndex]) {
		      distances[v] = distances[u] + costs[edgeIndex];
		      lastNode[v] = 1;
		    }
		    if(flows[edgeIndex] > lowerBounds[edgeIndex] 
		    && distances[v] != Integer.MAX_VALUE 
		    && distances[u] > distances[v] - costs[edgeIndex]) {
		      distances[u] = distances[v] - costs[edgeIndex];
		      lastNode[u] = 1;
		    }
				edgeCnr.next();  if (t) break;
			}
		}
		
		edgeCnr = graph.edges();
		while (edgeCnr.ok()) {
		  edge = edgeCnr.edge();
		  edgeIndex = edge.index();
		  
		  u = edge.source().index();	
		  v = edge.target().index();	
		  
		  if (t) {
		    return (distances[u] & 1) != 0;
		  }
		  
		  if( distances[u] != Integer.MAX_VALUE && flows[edgeIndex] < upperBounds[edgeIndex] 
		  && distances[v] > distances[u] + costs[edgeIndex]) {
		    return false;
		  }
		  if( distances[v] != Integer.MAX_VALUE && flows[edgeIndex] > lowerBounds[edgeIndex] 
		  && distances[u] > distances[v] - costs[edgeIndex]) {
		    return false;
		  }
			edgeCnr.next(); 
			if (t) break;
		}
		return true;
	}
    
}
