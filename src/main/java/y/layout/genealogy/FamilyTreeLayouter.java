package y.layout.genealogy;

import java.util.ArrayList;
import java.util.Iterator;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.geom.YInsets;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutMultiplexer;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.OrientationLayouter;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.grouping.RecursiveGroupLayouter;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.layout.hierarchic.incremental.EdgeLayoutDescriptor;
import y.layout.hierarchic.incremental.NodeLayoutDescriptor;
import y.layout.hierarchic.incremental.SequenceConstraintFactory;
import y.layout.router.ChannelEdgeRouter;
import y.layout.router.OrthogonalPatternEdgeRouter;
import y.util.GraphHider;
import y.util.Maps;

/**
 * <p>
 * Layout algorithm for genealogical trees. Valid graphs for the algorithm
 * consist of alternating person and family nodes. The parents of every person
 * node can be derived from the ingoing edges of the corresponding family nodes.
 * The children can be derived accordingly from the outgoing edges of the
 * family nodes.
 * </p><p>
 * Families and their members are combined into partitions which are arranged
 * by this class, while the partitions themselves are arranged by the top
 * layouter (an <code>{@link IncrementalHierarchicLayouter}</code> by default).
 * </p><p>
 * <strong>Input graph structure</strong><br/>
 * Each family node can have an arbitrary number of child edges and two or less
 * parent edges. Edges between two person nodes or between two family nodes are
 * not permitted. The algorithm throws a {@link WrongGraphStructure} if such
 * connections are encountered.
 * </p><p>
 * <strong>Data Providers</strong><br/>
 * <ul>
 * <li>
 * <strong>
 * {@link FamilyTreeLayouter#DP_KEY_FAMILY_TYPE}
 * </strong><br/>
 * This data provider is used to determine whether a node is a family node or not.
 * Nodes mapped to {@link #TYPE_FAMILY} are family nodes, all other nodes are persons.
 * {@link #TYPE_MALE} is used for sorting family members by sex.<br/>
 * <em>required</em>
 * </li>
 * </ul>
 * </p>
 */
public class FamilyTreeLayouter extends CanonicMultiStageLayouter {

  /**
   * Key for the DataProvider that is assigned to the Graph
   * for the layout of genealogy graphs.
   */
  public static final String DP_KEY_FAMILY_TYPE = "y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE";

  public static final String TYPE_FAMILY = "FAMILY";
  public static final String TYPE_MALE = "MALE";
  public static final String TYPE_FEMALE = "FEMALE";

  /** The nodes of a layer are aligned at their centers. */
  public static final int ALIGN_CENTER = 0;
  /** The nodes of a layer are aligned at their bottoms. */
  public static final int ALIGN_BOTTOM = 1;
  /** The nodes of a layer are aligned at their tops. */
  public static final int ALIGN_TOP = -1;

  private EdgeMap sourceGroupMap;
  private EdgeMap targetGroupMap;
  private EdgeMap sourcePortConstraintMap;
  private EdgeMap targetPortConstraintMap;
  private NodeMap nodeLayouterMap;
  private NodeMap nodeIdMap;
  private NodeMap parentIdMap;
  private NodeMap groupMap;
  private NodeMap groupInsetsMap;
  private Layouter topLayouter;
  private double spacingBetweenFamilyMembers = 30;
  private double offsetForFamilyNodes = 10;
  private boolean partnerlessBelow = true;
  private boolean familyNodesAlwaysBelow = false;
  private int alignment = ALIGN_CENTER;

  /**
   * Constant indicating that the children of the family nodes
   * should not be sorted according to the sex.
   * @see #setSortFamilyMembers(int)
   */
  public static final int DO_NOT_SORT_BY_SEX = 0;
  /**
   * Constant indicating that the children of the family nodes
   * will be sorted according to the sex.
   * Female comes first.
   * @see #setSortFamilyMembers(int)
   */
  public static final int FEMALE_FIRST = 1;
  /**
   * Constant indicating that the children of the family nodes
   * will be sorted according to the sex.
   * Female comes always first. Male always later.
   * @see #setSortFamilyMembers(int)
   */
  public static final int FEMALE_ALWAYS_FIRST = 2;
  /**
   * Constant indicating that the children of the family nodes
   * will be sorted according to the sex.
   * Male comes first.
   * @see #setSortFamilyMembers(int)
   */
  public static final int MALE_FIRST = 3;
  /**
   * Constant indicating that the children of the family nodes
   * will be sorted according to the sex.
   * Male comes always first. Female always later.
   * @see #setSortFamilyMembers(int)
   */
  public static final int MALE_ALWAYS_FIRST = 4;
  private int sortFamilyMembers = DO_NOT_SORT_BY_SEX;
  private SequenceConstraintFactory sequenceConstraintFactory = null;
  private boolean[] visited;
  private ArrayList components;
  private NodeList dummyNodes;


  /**
   * Creates a new instance of <code>FamilyTreeLayouter</code>.
   */
  public FamilyTreeLayouter()
  {
    super();
    setGroupNodeHidingEnabled(false);
    ((OrientationLayouter)getOrientationLayouter()).setMirrorMask(12);
    topLayouter = null;
  }

  /**
   * Gets the <code>Layouter</code> that will arrange the
   * group nodes. An instance of
   * <code>{@link IncrementalHierarchicLayouter}</code> with
   * orthogonal edge routing is used by default.
   * @return the <code>Layouter</code> that will arrange the
   * group nodes
   * @see #setTopLayouter(Layouter)
   */
  public Layouter getTopLayouter()
  {
    // The default is created on first use and takes the alignment current at that moment.
    if(topLayouter == null) {
      IncrementalHierarchicLayouter hl = new IncrementalHierarchicLayouter();
      EdgeLayoutDescriptor eld = hl.getEdgeLayoutDescriptor();
      eld.setOrthogonallyRouted(true);
      eld.setMinimumFirstSegmentLength(60.0);
      eld.setMinimumLastSegmentLength(20.0);
      NodeLayoutDescriptor nld = hl.getNodeLayoutDescriptor();
      switch (alignment) {
        case ALIGN_CENTER:
          nld.setLayerAlignment(.5d);
          break;
        case ALIGN_BOTTOM:
          nld.setLayerAlignment(1d);
          break;
        case ALIGN_TOP:
          nld.setLayerAlignment(0d);
          break;
      }
      topLayouter = hl;
    }
    return topLayouter;
  }

  /**
   * Sets the <code>Layouter</code> that will arrange the
   * group nodes.
   * @param topLayouter the <code>Layouter</code> that will arrange the
   *                   group nodes
   * @see #getTopLayouter()
   */
  public void setTopLayouter(Layouter topLayouter)
  {
    this.topLayouter = topLayouter;
  }

  /**
   * Specifies the horizontal space that is reserved for a family node
   * placed between the members of the family.
   * The spacing parameter has a default value of <code>30.0</code>.
   * @param spacing  the spacing between partners of the same family.
   * @see #getSpacingBetweenFamilyMembers()
   */
  public void setSpacingBetweenFamilyMembers(double spacing) {
    spacingBetweenFamilyMembers = spacing;
  }

  /**
   * Returns the spacing between family members.
   * @return the spacing between family members.
   * @see #setSpacingBetweenFamilyMembers(double)
   */
  public double getSpacingBetweenFamilyMembers()
  {
    return spacingBetweenFamilyMembers;
  }

  /**
   * Specifies an offset parameter that is applied to some placement
   * enforcements of family nodes.<br/>
   * The offset parameter has a default value of 10.0.
   * @param offset the offset for the placement of family nodes.
   * @see #getOffsetForFamilyNodes()
   */
  public void setOffsetForFamilyNodes(double offset) {
    offsetForFamilyNodes = offset;
  }

  /**
   * Returns the offset for the placement of family nodes
   * @return the offset for the placement of family nodes
   * @see #setOffsetForFamilyNodes(double)
   */
  public double getOffsetForFamilyNodes()
  {
    return offsetForFamilyNodes;
  }

  /**
   * Specifies whether the family node of a person without partner is placed
   * below that person.<br/>
   * The default value is <code>true</code>.
   * @param partnerlessBelow
   * @see #isPartnerlessBelow()
   */
  public void setPartnerlessBelow(boolean partnerlessBelow) {
    this.partnerlessBelow = partnerlessBelow;
  }

  /**
   * Returns whether the family node of a person without partner is placed
   * below that person.
   * @return whether the family node of a person without partner is placed
   * below that person.
   * @see #setPartnerlessBelow(boolean)
   */
  public boolean isPartnerlessBelow()
  {
    return partnerlessBelow;
  }

  /**
   * Setting this option will always place family nodes below their
   * parent nodes.<br/>
   * The default value is <code>false</code>.
   * @param familyNodesAlwaysBelow
   * @see #isFamilyNodesAlwaysBelow()
   */
  public void setFamilyNodesAlwaysBelow(boolean familyNodesAlwaysBelow) {
    this.familyNodesAlwaysBelow = familyNodesAlwaysBelow;
  }

  /**
   * Returns whether family nodes are unconditionally placed below
   * their parent nodes.
   * @return whether family nodes are unconditionally placed below
   * their parent nodes.
   * @see #setFamilyNodesAlwaysBelow(boolean)
   */
  public boolean isFamilyNodesAlwaysBelow()
  {
    return familyNodesAlwaysBelow;
  }

  /**
   * Returns the alignment of parent nodes to the side of their chindren.
   * @return {@link #ALIGN_CENTER}, {@link #ALIGN_BOTTOM}, or {@link #ALIGN_TOP}
   * @see #setAlignment(int)
   */
  public int getAlignment() {
    return alignment;
  }

  /**
   * Sets the alignment of parent nodes to the side of their children.
   * @param alignment should be {@link #ALIGN_CENTER}, {@link #ALIGN_BOTTOM},
   * or {@link #ALIGN_TOP}
   * @see #getAlignment()
   */
  public void setAlignment(int alignment) {
    double layerAlignment;
    switch(alignment)
    {
      case ALIGN_TOP:
        layerAlignment = 0.0;
        break;
      case ALIGN_CENTER:
        layerAlignment = .5;
        break;
      case ALIGN_BOTTOM:
        layerAlignment = 1.0;
        break;
      default:
        throw new IllegalArgumentException("Unknown alignment.");
    }
    // Only an IncrementalHierarchicLayouter receives the layer alignment; ArrangingLayouter reads
    // alignment in every case.
    if(topLayouter != null && topLayouter instanceof IncrementalHierarchicLayouter) {
      NodeLayoutDescriptor nld = ((IncrementalHierarchicLayouter)topLayouter).getNodeLayoutDescriptor();
      nld.setLayerAlignment(layerAlignment);
    }
    this.alignment = alignment;
  }

  /**
   * Determines whether this layout algorithm can process the specified <code>LayoutGraph</code>
   * instance, which represents genealogical data. Genealogical graphs consist of alternating person
   * and family nodes. Their type is given by the parameter {@link #DP_KEY_FAMILY_TYPE}. A graph has valid
   * structure, if the following conditions hold true:
   * <ol>
   *   <li>Edges may only connect persons to families but not directly connect two persons or two families.</li>
   *   <li>No family node may have more than two parents.</li>
   * </ol>
   *
   * @param graph   The <code>LayoutGraph</code> instance to check for valid applicability of this layouter.
   * @return        <code>true</code>, if the graph structure is valid; <code>false</code> otherwise
   *                or if {@link #DP_KEY_FAMILY_TYPE} is not registered with the graph.
   */
  public boolean canLayoutCore(LayoutGraph graph)
  {
    DataProvider familyType = graph.getDataProvider(DP_KEY_FAMILY_TYPE);
    if (familyType == null)
    {
      return false;
    }

    // check graph: nodes need to alternate and all edges must connect different node types
    // that is: a family must not be a target of another family, and it must have no more than 2 parents
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      Node n = nc.node();
      NodeCursor parents = n.predecessors();
      // A family may have at most two parents, all persons; a person's parents must all be
      // families. Nodes without parents always pass.
      if (TYPE_FAMILY.equals(familyType.get(n)))
      {
        if (parents.size() > 2) return false;
        for (; parents.ok(); parents.next())
        {
          if (TYPE_FAMILY.equals(familyType.get(parents.node())))
          {
            return false;
          }
        }
      }
      else
      {
        for (; parents.ok(); parents.next())
        {
          if (!TYPE_FAMILY.equals(familyType.get(parents.node())))
          {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Returns the setting for sorting the children of families according to their sex.
   * @return {@link #DO_NOT_SORT_BY_SEX}, {@link #FEMALE_FIRST}, {@link #FEMALE_ALWAYS_FIRST},
   * {@link #MALE_FIRST}, or {@link #MALE_ALWAYS_FIRST}
   * @see #setSortFamilyMembers(int)
   */
  public int getSortFamilyMembers()
  {
    return sortFamilyMembers;
  }

  /**
   * Then sorting option determines whether the children of families are sorted
   * according to their sex and which sex is preferred.
   * <p>
   * The default value of this option is {@link #DO_NOT_SORT_BY_SEX}.
   * </p>
   * @param sortFamilyMembers should be one of the options:
   * {@link #DO_NOT_SORT_BY_SEX}, {@link #FEMALE_FIRST}, {@link #FEMALE_ALWAYS_FIRST},
   * {@link #MALE_FIRST}, or {@link #MALE_ALWAYS_FIRST}
   */
  public void setSortFamilyMembers(int sortFamilyMembers)
  {
    this.sortFamilyMembers = sortFamilyMembers;
  }

  protected void doLayoutCore(LayoutGraph graph)
  {
    // canLayoutCore returns false here, but doLayoutCore throws.
    if (graph.getDataProvider(DP_KEY_FAMILY_TYPE) == null)
    {
      throw new IllegalStateException("DataProvider " + DP_KEY_FAMILY_TYPE + " is not registered to the graph.");
    }

    // groupHider holds the original group nodes and dummy groups while the partitions are
    // arranged, and they are shown again only for the top layouter. edgeHider keeps edges between
    // group and normal nodes out of the whole run.
    final GraphHider groupHider = new GraphHider(graph);
    GraphHider edgeHider = new GraphHider(graph);

    // remember the original GroupingKeys.GROUP_DPKEY, PARENT_NODE_ID_DPKEY and NODE_ID_DPKEY
    // DataProvider
    final DataProvider groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    final DataProvider ids = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    final DataProvider nodeIds = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    EdgeMap affectedEdges = null;
    NodeMap newGroups = Maps.createHashedNodeMap();
    NodeMap newGroupIds = Maps.createHashedNodeMap();
    NodeMap newNodeIds = Maps.createHashedNodeMap();
    DataMap idMap = Maps.createHashedDataMap();
    NodeList dummyGroups = null;

    if(groups != null)
    {
      affectedEdges = graph.createEdgeMap();
      boolean groupAffected = false;
      // hide edges between group nodes and normal nodes; they are routed afterwards
      for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      {
        Edge e = ec.edge();
        // An edge is set aside when exactly one of its ends is a group node; such edges are routed
        // after the layout.
        if(groups.getBool(e.source()) != groups.getBool(e.target()))
        {
          affectedEdges.setBool(e, true);
          edgeHider.hide(e);
          groupAffected = true;
        }
        else
        {
          affectedEdges.setBool(e, false);
        }
      }
      // Without such edges the map is dropped, which also skips the routing pass at the end.
      if(!groupAffected)
      {
        graph.disposeEdgeMap(affectedEdges);
        affectedEdges = null;
      }

      // hide the group nodes and store their ids in the result maps
      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      {
        Node n = nc.node();
        if(groups.getBool(n))
        {
          // group node
          idMap.set(nodeIds.get(n), n);
          groupHider.hide(n);
          newGroups.setBool(n, true);
          newGroupIds.set(n, ids.get(n));
          newNodeIds.set(n, nodeIds.get(n));
        }
      }
      // The original grouping providers are taken off so that addGroupConstraints can register the
      // partition grouping under the same keys; finally puts them back.
      if(groups != null)
        graph.removeDataProvider(groups);
      if(ids != null)
        graph.removeDataProvider(ids);
      if(nodeIds != null)
        graph.removeDataProvider(nodeIds);
    }

    try {
    // build the family partitions. For each partition the parent id is derived
    // from the original group ids of its members.
    addGroupConstraints(graph, new ArrangingLayouter());
    if(groups != null)
    {
      // Built while the partition grouping is registered, so isGroupNode finds partition nodes,
      // and ids and nodeIds are the original providers.
      final Grouping grouping = new Grouping(graph);
      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      {
        Node n = nc.node();
        if(grouping.isGroupNode(n))
        {
          // One representative child is kept for each distinct original parent id.
          ArrayList dominantFamilies = new ArrayList();
          newGroups.setBool(n, false);
          for(Iterator it = grouping.getChildren(n).iterator(); it.hasNext();)
          {
            Node child = (Node)it.next();
            //skip null ids
            Object pid = ids.get(child);
            if(pid == null)
              continue;
            boolean isDominant = true;
            for(int i = 0; i < dominantFamilies.size(); i++)
            {
              if(pid == ids.get(dominantFamilies.get(i)))
              {
                isDominant = false;
                break;
              }
            }
            if(isDominant)
            {
              dominantFamilies.add(child);
            }
          }
          // No member has an original parent group, so the partition stays at top level.
          if(dominantFamilies.size() == 0)
          {
            // no child has a parent id
            Node child = (Node)grouping.getChildren(n).firstNode();
            newGroupIds.set(n, ids.get(child));
            newNodeIds.set(n, nodeIds.get(child));
            continue;
          }
          // The partition node takes over the original parent id and node id of its first
          // representative.
          newGroupIds.set(n, ids.get(dominantFamilies.get(0)));
          newNodeIds.set(n, nodeIds.get(dominantFamilies.get(0)));
          if(dominantFamilies.size() > 1)
          {
            // the children belong to several original groups:
            // remove children whose parent group contains the parent group of another child
            for(int i = 0; i < dominantFamilies.size(); i++)
            {
              Node gm = (Node)dominantFamilies.get(i);
              Node dParent = (Node)idMap.get(ids.get(gm));
              for(int j = 0; j < dominantFamilies.size(); j++)
              {
                boolean hasDominantParent = nodeIds.get((Node)idMap.get(ids.get(dominantFamilies.get(j)))).equals(ids.get(dParent));
                if(hasDominantParent)
                {
                  dominantFamilies.remove(j);
                }
              }
            }
            newGroupIds.set(n, ids.get(dominantFamilies.get(0)));
            newNodeIds.set(n, nodeIds.get(dominantFamilies.get(0)));
            if(dominantFamilies.size() == 1)
              continue;
            // build a dummy group node
            if(dummyGroups == null)
              dummyGroups = new NodeList();
            // When members come from several original groups, a dummy group takes them in. It
            // receives an id "ngi" plus its index and is hidden until the top layouter runs.
            final Node dummy = graph.createNode();
            final String id = "ngi" + dummy.index();
            dummyGroups.add(dummy);
            newGroups.setBool(dummy, true);
            newNodeIds.set(dummy, id);
            // move up the group hierarchy until the first and the i-th entry share a parent group
            for(int i = 1; i < dominantFamilies.size(); i++)
            {
              Node target = (Node)dominantFamilies.get(0);
              boolean removedParentEdges = false;
              while(target != null)
              {
                Node targetInDominant = (Node)idMap.get(ids.get(target));
                for(Node swap = (Node)dominantFamilies.get(i); swap != null;)
                {
                  Node swapParent = (Node)idMap.get(ids.get(swap));
                  if(swapParent == targetInDominant)
                  {
                    if(dominantFamilies.get(0) != target)
                    {
                      for(int k = 0; k < i; k++)
                        dominantFamilies.set(k, target);
                    }
                    dominantFamilies.set(i, swap);
                    removedParentEdges = true;
                    break;
                  }
                  swap = swapParent;
                }

                if(removedParentEdges)
                {
                  break;
                }
                for(int k = 0; k < i; k++)
                  dominantFamilies.set(k, target);
                target = targetInDominant;
              }
            }

            for(int j = 0; j < dominantFamilies.size(); j++)
            {
              newGroupIds.set(dominantFamilies.get(j), id);
            }

            // The dummy group sits inside the parent group that the climbed representatives share.
            newGroupIds.set(dummy, ids.get(dominantFamilies.get(0)));
            groupHider.hide(dummy);
          }
        }
        else
        {
          newGroups.setBool(n, false);
          newGroupIds.set(n, ids.get(n));
          newNodeIds.set(n, nodeIds.get(n));
        }
      }
      grouping.dispose();
    }

    Layouter alternateGroup = getTopLayouter();
    // Wraps the top layouter. It shows the original groups and dummy groups, swaps in the rebuilt
    // grouping so partitions take the place of their members, and then hides and removes
    // everything again.
    Layouter groupedL = new AbstractLayoutStage(alternateGroup) {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }
      public void doLayout(LayoutGraph graph) {
        NodeList hidden = new NodeList(groupHider.hiddenNodes());
        groupHider.unhideAll();
        // replace the GroupingKeys.GROUP_DPKEY, PARENT_NODE_ID_DPKEY and NODE_ID_DPKEY
        // DataProvider for correct grouping result
        if(groups != null)
        {
          graph.addDataProvider(GroupingKeys.GROUP_DPKEY, newGroups);
          graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, newGroupIds);
          graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, newNodeIds);
        }
        doLayoutCore(graph);
        groupHider.hide(hidden);
        graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
        graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
        graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
      }
    };
    // Partition members are mapped to ArrangingLayouter through LAYOUTER_DPKEY; other nodes go to
    // groupedL, and the recursive layouter arranges each partition's content before the level
    // around it.
    LayoutMultiplexer lm = new LayoutMultiplexer();
    lm.setCoreLayouter(groupedL);
    RecursiveGroupLayouter rgl = new RecursiveGroupLayouter(lm);
      rgl.doLayout(graph);
    } finally {
      // Hidden groups must be restored and the dummy groups and partition nodes removed before the
      // original providers return; the hidden edges come back last so they are routed against the
      // final node positions.
      groupHider.unhideAll();
      graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
      graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
      if(dummyGroups != null)
      {
        for(int i = 0; i < dummyGroups.size(); i++)
          graph.removeNode((Node)dummyGroups.get(i));
      }
      removeDataProviders(graph);
      if(groups != null)
        graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
      if(ids != null)
        graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, ids);
      if(nodeIds != null)
        graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, nodeIds);
      edgeHider.unhideAll();
    }
    //route the removed edges
    if(affectedEdges != null)
    {
      graph.addDataProvider(ChannelEdgeRouter.AFFECTED_EDGES, affectedEdges);
      OrthogonalPatternEdgeRouter router = new OrthogonalPatternEdgeRouter();
      router.setAffectedEdgesDPKey(ChannelEdgeRouter.AFFECTED_EDGES);
      try {
        router.doLayout(graph);
      } finally {
        // The affected-edge key and map are released even when routing throws.
        graph.removeDataProvider(ChannelEdgeRouter.AFFECTED_EDGES);
        graph.disposeEdgeMap(affectedEdges);
      }
    }
  }

  private void addGroupConstraints(LayoutGraph graph, Layouter alternateGroup) {
   final DataProvider familyType = graph.getDataProvider(DP_KEY_FAMILY_TYPE);
    // port constraints and edge groups for the edges from family nodes to their children
    sourceGroupMap = graph.createEdgeMap();
    targetGroupMap = graph.createEdgeMap();
    sourcePortConstraintMap = graph.createEdgeMap();
    targetPortConstraintMap = graph.createEdgeMap();
    // Sequence constraints need an IncrementalHierarchicLayouter and an active sort mode;
    // getTopLayouter may create the default here.
    if(getTopLayouter() instanceof IncrementalHierarchicLayouter && sortFamilyMembers != DO_NOT_SORT_BY_SEX)
    {
      sequenceConstraintFactory = ((IncrementalHierarchicLayouter)topLayouter).createSequenceConstraintFactory(graph);
    }

    // Must run first, because the partition ids in parentIdMap are read below.
    assignComponents(graph, alternateGroup);

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();;
      if (TYPE_FAMILY.equals(familyType.get(n)))
      {
        Node ps = null;

        for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
          Node child = ec.edge().target();;
          if (ps == null)
          {
            ps = child;
          }
          // Child edges leave at the bottom center of the family node and enter at the top center
          // of the child, fixed by strong SOUTH and NORTH constraints.
          graph.setSourcePointRel(ec.edge(),
              new YPoint(0, ((LayoutGraph)graph).getNodeLayout(ec.edge().source()).getHeight() / 2));
          graph.setTargetPointRel(ec.edge(),
              new YPoint(0, -((LayoutGraph)graph).getNodeLayout(ec.edge().target()).getHeight() / 2));
          sourcePortConstraintMap.set(ec.edge(), PortConstraint.create(PortConstraint.SOUTH,
              true));
          targetPortConstraintMap.set(ec.edge(), PortConstraint.create(PortConstraint.NORTH,
              true));
          // The first child is the anchor and every later child is placed after or before it. With
          // MALE_FIRST a female child goes after and a male child before, so the males end up on
          // the left.
          if(sequenceConstraintFactory != null && ps != child)
          {
            if((sortFamilyMembers == MALE_ALWAYS_FIRST || sortFamilyMembers == MALE_FIRST) !=
              TYPE_MALE.equals(familyType.get(child)))
            {
              sequenceConstraintFactory.addPlaceNodeAfterConstraint(
                  ps, child);
            }
            else
            {
              sequenceConstraintFactory.addPlaceNodeBeforeConstraint(
                  ps, child);
            }
          }
        }

        // all edges of a family node share a source group; the target group is
        // shared once per partition of the children
        ArrayList children = new ArrayList();
        // All child edges of a family share source group "CG" plus its index. The target group
        // goes to every child without a partition, but only to the first edge into each partition.
        String cgId = "CG" + n.index();

        for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          sourceGroupMap.set(e, cgId);

          Object id = parentIdMap.get(e.target());
          if (id == null || children.indexOf(id) == -1)
          {
            targetGroupMap.set(e, cgId);
            if (id != null)
            {
              children.add(id);
            }
          }
        }
      }
    }

    graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, sourceGroupMap);
    graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, targetGroupMap);
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePortConstraintMap);
    graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetPortConstraintMap);
  }

  private void assignComponents(LayoutGraph graph, Layouter alternateGroup) {
    // Indexed by node index and sized before any partition node is created, so the collection must
    // finish before createNode.
    visited = new boolean[graph.nodeCount()];
    components = new ArrayList();
    ArrayList ids = new ArrayList();
    dummyNodes = new NodeList();
    nodeIdMap = graph.createNodeMap();
    parentIdMap = graph.createNodeMap();
    groupMap = graph.createNodeMap();
    nodeLayouterMap = graph.createNodeMap();
    groupInsetsMap = graph.createNodeMap();
    // Every node starts a collection, but visited nodes add nothing; the resulting empty or
    // single-node chains get no partition.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeList component = new NodeList();
      Node n = nc.node();
      nodeIdMap.set(n, "n" + n.index());
      boolean isFamily = TYPE_FAMILY.equals(graph.getDataProvider(DP_KEY_FAMILY_TYPE).get(n));

      if (isFamily)
      {
        collectFromFamily(n, component);
      }
      else
      {
        collectFromPerson(n, component);
      }
      ArrayList chains = new ArrayList();
      // chains is used for components in order to arrange the families of one chain
      chains.add(component);
      orderChain(component, chains);
      for (int i = 0, s = chains.size(); i < s; i++)
      {
        NodeList chain = (NodeList)chains.get(i);

        if (chain.size() > 1)
        {
          // The partition id lists the member indices, e.g. nodes 3, 7, 4 give "GN3/7/4/".
          StringBuffer buffer = new StringBuffer("GN");

          for (int j = 0; j < chain.size(); j++) {
            buffer.append(String.valueOf(((Node)chain.get(j)).index()));
            buffer.append('/');
          }
          ids.add(buffer.toString());
          components.add(chain);
        }
      }
    }
    // create a group node for each component
    for (int i = 0; i < components.size(); i++) {
      // All members and the partition node share one zero insets object; ArrangingLayouter
      // replaces the partition node's entry.
      YInsets insets = new YInsets(0, 0, 0, 0);
      Node n = graph.createNode();
      NodeList component = (NodeList)components.get(i);
      dummyNodes.add(n);
      for (int j = 0; j < component.size(); j++) {
        Node c = (Node)component.get(j);
        parentIdMap.set(c, ids.get(i));
        nodeLayouterMap.set(c, alternateGroup);
        groupInsetsMap.set(c, insets);
      }
      groupInsetsMap.set(n, insets);
      groupMap.setBool(n, true);
      nodeIdMap.set(n, ids.get(i));
    }
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, nodeIdMap);
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentIdMap);
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groupMap);
    graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, groupInsetsMap);
    graph.addDataProvider(LayoutMultiplexer.LAYOUTER_DPKEY, nodeLayouterMap);
  }

  /**
   * Returns the group node of the partition that holds the given node, whose insets the group layouter reads.
   */
  private Node getPartitionNode(Node n) {
    // Linear search; a node outside every partition yields itself.
    for (int i = 0; i < dummyNodes.size(); i++) {
      Node group = (Node)dummyNodes.get(i);
      if (nodeIdMap.get(group).equals(parentIdMap.get(n))) {
        return group;
      }
    }
    return n;
  }

  /*
   * Adds the family node and, recursively, its parents and their families
   * to the component. Every node is visited only once.
   * Throws a WrongGraphStructure if the node is not a family node or
   * if the family has more than two parents.
   */
  private void collectFromFamily(Node n, NodeList component) {
    // The type is checked before visited, so a family-to-family link throws even when reached
    // again.
    if (!TYPE_FAMILY.equals(n.getGraph().getDataProvider(DP_KEY_FAMILY_TYPE).get(n)))
    {
      throw new WrongGraphStructure("Direct link between two individuals");
    }
    if (visited[n.index()]) {
      return;
    }
    component.add(n);
    visited[n.index()] = true; // consume tree in any case
    int parentCount = 0;
    // Only parents are followed from a family, and only a person's own families from a person.
    // Children are never followed, so a component joins partners through shared families.
    for (NodeCursor nc = n.predecessors(); nc.ok(); nc.next()) {

      Node parent = nc.node();
      collectFromPerson(parent, component);
      // The third parent is collected before the exception is thrown.
      if (++parentCount > 2) {
        throw new WrongGraphStructure("Family node has more than two parent nodes");
      }
    }
  }

  private void collectFromPerson(Node parent, NodeList component) {
    if (TYPE_FAMILY.equals(parent.getGraph().getDataProvider(DP_KEY_FAMILY_TYPE).get(parent)))
    {
      throw new WrongGraphStructure("Direct link between two family nodes");
    }
    if (visited[parent.index()]) {
      return;
    }
    component.add(parent);
    visited[parent.index()] = true; // consume tree in any case
    // iterate over the families of this person
    for (NodeCursor nc = parent.successors(); nc.ok(); nc.next()) {
      Node child = nc.node();
      collectFromFamily(child, component);
    }
  }

  /*
   * Splits off the part of the component that starts at a person who is a
   * child of a family of the same component. Both parts are processed
   * recursively and every split off part is added to the chains.
   */
  private void orderChain(NodeList component, ArrayList chains) {
    // find a family node with a child that is part of the component
    int si = -1;
    int mi = -1;
    for (int i = 0; i < component.size(); i++) {
      Node n = (Node)component.get(i);

      if (TYPE_FAMILY.equals(n.getGraph().getDataProvider(DP_KEY_FAMILY_TYPE).get(n)))
      {
        for (NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
          Node child = nc.node();

          mi = component.indexOf(child);
          if (mi > -1) {
            si = i;
            break;
          }
        }
      }
      if (si > -1)
      {
        break;
      }
    }
    if (mi == -1)
    {
      return; // no further ordering
    }

    NodeList chain = new NodeList();
    Node start = (Node)component.get(si);
    Node child = (Node)component.get(mi);
    Node cp = null;

    // The child and its own families move to the new chain; the rest stays in component, which is
    // changed in place.
    component.remove(child);
    chain.add(child);

    for (NodeCursor nc = child.successors(); nc.ok(); nc.next()) {
      Node cchild = nc.node();

      component.remove(cchild);
      chain.add(cchild);

      for (NodeCursor nc2 = cchild.predecessors(); nc2.ok(); nc2.next()) {
        Node cparent = nc2.node();
        if (cparent != child) {
          if (isOrderingConflict(cchild, cparent, start, child)) {
            collectReachable(cchild, component, chain);
          } else {
            cp = cchild;
          }
        }
      }
    }
    // Edges into that family from parents other than child are attached at the node centers with
    // any side allowed.
    for (EdgeCursor ec = cp.inEdges(); ec.ok(); ec.next()) {
      if (ec.edge().source() != child) {
        LayoutGraph g = (LayoutGraph)child.getGraph();
        g.setSourcePointRel(ec.edge(), new YPoint(0, 0));
        g.setTargetPointRel(ec.edge(), new YPoint(0, 0));
        sourcePortConstraintMap.set(ec.edge(), PortConstraint.create(PortConstraint.ANY_SIDE,
            true));
        targetPortConstraintMap.set(ec.edge(), PortConstraint.create(PortConstraint.ANY_SIDE,
            true));
      }
    }
    // recursive pass for surrounding components
    orderChain(component, chains);
    // recursive pass over collected reachable
    orderChain(chain, chains);
    chains.add(chain);
  }

  /*
   * Follows the other families of cparent and the partners in these families.
   * Returns false as soon as the start family is reached and true if the
   * partners lead back to child.
   */
  private boolean isOrderingConflict(Node cchild, Node cparent, Node start, Node child) {
    // Partners are followed through their other families recursively. Reaching start ends with
    // false, and meeting child ends with true.
    for (NodeCursor nc = cparent.successors(); nc.ok(); nc.next()) {
      Node family = nc.node();

      if (family != cchild) {
        if (family == start) {
          return false;
        }
        for (NodeCursor nc2 = family.predecessors(); nc2.ok(); nc2.next()) {
          Node partner = nc2.node();
          if (partner != cparent) {
            if (partner == child) {
              return true;
            }
            if (!isOrderingConflict(family, partner, start, child)) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Moves the parents of the given family and, recursively, their other
   * families from the component to the chain.
   */
  private void collectReachable(Node cparent, NodeList component, NodeList chain) {
    // Moves each parent still in component to the chain, then its other families, and recursively
    // their parents.
    for (NodeCursor nc = cparent.predecessors(); nc.ok(); nc.next()) {
      Node cchild = nc.node();

      if (component.indexOf(cchild) >= 0) {
        component.remove(cchild);
        chain.add(cchild);

        for (NodeCursor nc2 = cchild.successors(); nc2.ok(); nc2.next()) {
          Node cparent2 = nc2.node();

          if (component.indexOf(cparent2) > -1) {
            component.remove(cparent2);
            chain.add(cparent2);
            collectReachable(cparent2, component, chain);
          }
        }
      }
    }
  }

  /**
   * Arranges the members of one partition. Persons and inline family nodes form a row around y = 0
   * in the order that placeNodes finds, and the remaining family nodes are stacked below.
   */
  private class ArrangingLayouter implements Layouter {
    /**
     * Determines whether this layouter can be applied to the
     * given <code>LayoutGraph</code>.
     */
    public boolean canLayout(LayoutGraph graph)
    {
      return true;
    }

    /**
     * Applies the layouter to the given <code>LayoutGraph</code>.
     */
    public void doLayout(LayoutGraph graph) {
      // A single node needs no arrangement.
      if (graph.nodeCount() == 1)
      {
        return;
      }
      NodeList families;
      // A lone person with one family node is stacked vertically. Both are centered on x = 0, with
      // the family offsetForFamilyNodes below the person.
      if (graph.nodeCount() == 2 && partnerlessBelow)
      {
        // a single person with one family node: the family node is placed below the person
        Node p = null;
        Node f = null;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
        {
          Node n = nc.node();
          if (!TYPE_FAMILY.equals(graph.getDataProvider(FamilyTreeLayouter.DP_KEY_FAMILY_TYPE).get(n)))
          {
            p = n;
          }
          else
          {
            f = n;
          }
        }
        // Two persons, or two family nodes, fall through to the general arrangement below.
        if (p != null && f != null)
        {
          NodeLayout pl = graph.getNodeLayout(p);
          NodeLayout fl = graph.getNodeLayout(f);

          // arrange
          pl.setLocation(-pl.getWidth() / 2, 0);
          fl.setLocation(-fl.getWidth() / 2, pl.getHeight() + offsetForFamilyNodes);

          // adjust port points
          for (EdgeCursor ec = f.inEdges(); ec.ok(); ec.next()) {
            EdgeLayout el = graph.getEdgeLayout(ec.edge());
            el.clearPoints();
            el.setSourcePoint(new YPoint(0d, 0d));
            el.setTargetPoint(new YPoint(0d, 0d));
          }

          YInsets pi = (YInsets)groupInsetsMap.get(p);
          // The negative bottom inset cuts the family node and the offset from the partition
          // bounds. With offset 10 and a family height of 20 it is -30.
          YInsets npi = new YInsets(pi.top, pi.left, -offsetForFamilyNodes - graph.getNodeLayout(f).getHeight(), pi.right);
          groupInsetsMap.set(getPartitionNode(p), npi);
          return;
        }
      }

      NodeList participants = new NodeList();
      NodeList others = new NodeList();
      NodeList familyNodes = new NodeList();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        if (!TYPE_FAMILY.equals(graph.getDataProvider(FamilyTreeLayouter.DP_KEY_FAMILY_TYPE).get(n)))
        {
          participants.add(n);
        }
        else
        {
          familyNodes.add(n);
        }
      }

      // determine starting point
      Node start = null;
      int maxChildren = 0;
      for (int i = 0; i < participants.size(); i++) {
        Node n = (Node)participants.get(i);;
        // Starts from the person with the most families; ties keep the first such person found.
        if (n.successors().size() > maxChildren) {
          maxChildren = n.successors().size();
          start = n;
        }
      }
      participants.remove(start);
      others.add(start);
      placeNodes(participants, familyNodes, others, start);

      // place the nodes from left to right in the determined order
      families = new NodeList();
      NodeList pendingNodes = new NodeList();
      ArrayList placementX = new ArrayList();
      int x = 0;
      double minimumHeight = 0;
      double tallest = Double.MAX_VALUE;
      for (int i = 0; i < others.size(); i++) {
        Node n = (Node)others.get(i);
        NodeLayout nl = graph.getNodeLayout(n);

        boolean isFamily = TYPE_FAMILY.equals(graph.getDataProvider(FamilyTreeLayouter.DP_KEY_FAMILY_TYPE).get(n));

        if (isFamily)
        {
          families.add(n);
          placementX.add(new Integer(i));

          // A family node is centered in a slot spacingBetweenFamilyMembers wide, or indented by a
          // quarter of its width if it is wider. With spacing 30 and width 10 it sits at x + 10
          // and the slot takes 30; with width 40 it sits at x + 10 and the slot takes 60.
          nl.setLocation(x + Math.max((spacingBetweenFamilyMembers - nl.getWidth()) / 2d, nl.getWidth()/4), -nl.getHeight() / 2);
          x += Math.max(nl.getWidth() * 1.5, spacingBetweenFamilyMembers);
        }
        else
        {
          pendingNodes.add(n);
          // tallest ends up holding the smallest person height and minimumHeight the largest.
          tallest = Math.min(nl.getHeight(), tallest);
          minimumHeight = Math.max(nl.getHeight(), minimumHeight);

          nl.setLocation(x, -nl.getHeight() / 2);
          x += nl.getWidth();
        }
      }
      if (alignment != ALIGN_CENTER) {
        for(int i = 0; i < pendingNodes.size(); i++) {
          NodeLayout pl = graph.getNodeLayout(pendingNodes.get(i));
          switch (alignment) {
            case ALIGN_BOTTOM:
              // Bottom alignment puts every person's bottom at tallest/2; with tallest 40, a
              // person 60 high gets y = -40.
              pl.setLocation(pl.getX(), -(pl.getHeight() - (tallest / 2.0d)));
              break;
            case ALIGN_TOP:
            default:
              // Top alignment puts every person's top at -tallest/2.
              pl.setLocation(pl.getX(), -(tallest / 2.0d));
          }
        }
      }
      // occupied[i] becomes 1 when the family node at slot i is moved below the row of persons; 0
      // means the slot holds nothing moved or the family stays inline.
      int[] occupied = new int[others.size()];
      // Starts at -2 so the first family can never count as directly following a previously placed
      // family.
      int lastPlacedFamily = -2;
      for (int i = 0; i < families.size(); i++)
      {
        Node f = (Node)families.get(i);
        int ifi = ((Integer)placementX.get(i)).intValue();
        boolean forcePlacement;
        // A family goes below if the option forces it, or if the family in the slot just before it
        // stayed inline, because two adjacent inline families cannot share the row.
        if(familyNodesAlwaysBelow || ( lastPlacedFamily == ifi - 1 && occupied[lastPlacedFamily] == 0))
        {
          forcePlacement = true;
        }
        else
        {
          forcePlacement = false;
          for(NodeCursor nc = f.predecessors(); nc.ok(); nc.next())
          {
            Node p = nc.node();
            // A parent more than two slots away cannot be joined by a straight inline edge, so
            // that family also goes below.
            if(Math.abs(others.indexOf(p) - ifi) > 2)
            {
              //longer distance between related families
              forcePlacement = true;
              break;
            }
          }
        }
        if(forcePlacement)
        {
          occupied[ifi] = 1;
        }
        else
        {
          //bridge edges
          YPoint sp = new YPoint(0d, 0d);
          for (EdgeCursor ec = f.inEdges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            EdgeLayout el = graph.getEdgeLayout(e);
            el.clearPoints();
            if(alignment == ALIGN_CENTER)
            {
              el.setSourcePoint(sp);
            }
            else
            {
              NodeLayout sl = graph.getNodeLayout(e.source());
              graph.setSourcePointAbs(e, new YPoint(sl.getX() + sl.getWidth()/2d, 0d));
            }
            el.setTargetPoint(sp);
          }
          // Inline families are dropped from the stacking list; i-- keeps the next entry from
          // being skipped.
          families.remove(i);
          placementX.remove(i);
          i--;
        }
        lastPlacedFamily = ifi;
      }

      // maxY is the lowest person bottom: half the largest height when centered, tallest/2 when
      // bottoms are aligned, and minimumHeight - tallest/2 when tops are at -tallest/2.
      double maxY = minimumHeight / 2;
      if(alignment == ALIGN_BOTTOM)
        maxY = tallest / 2;
      else if(alignment == ALIGN_TOP)
        maxY = minimumHeight - tallest /2;
      // maxX tracks the lowest bottom of any stacked family node and starts at the persons'
      // bottom.
      double maxX = maxY;
      // stack the family nodes that are placed below their parents
      for(int i = 0; i < families.size(); i++)
      {
        Node f = (Node)families.get(i);
        int ifi = ((Integer)placementX.get(i)).intValue();
        // The stack level is the largest count of below-placed families between the family's slot
        // and any of its parents' slots, both ends included, so nested connections get separate
        // levels.
        int stackSize = 0;
        for (NodeCursor nc = f.predecessors(); nc.ok(); nc.next()) {
          Node n = nc.node();
          int minI = Math.min(ifi, others.indexOf(n));
          int maxI = Math.max(ifi, others.indexOf(n));
          int localStackSize = 0;
          for(int j = minI; j <= maxI; j++)
          {
            localStackSize+=occupied[j];
          }
          stackSize = Math.max(localStackSize, stackSize);
        }
        NodeLayout fl = graph.getNodeLayout(f);
        // Level 1 sits offsetForFamilyNodes below maxY, and each further level adds height plus
        // offset; with maxY 25, offset 10, height 20 and stackSize 2 the top is at 25 + 10 + 30 =
        // 65.
        double nfy = maxY + offsetForFamilyNodes + (fl.getHeight()+offsetForFamilyNodes)*(stackSize-1) ;
        fl.setLocation(fl.getX(), nfy);
        maxX = Math.max(maxX, nfy+fl.getHeight());
      }
      // route the edges from persons to the stacked family nodes
      for(int i = 0; i < pendingNodes.size(); i++)
      {
        Node p = (Node)pendingNodes.get(i);
        int ifi = others.indexOf(p);
        int sameLevelFamilies = 0;
        EdgeList sl = new EdgeList();
        for (EdgeCursor ec = p.outEdges(); ec.ok(); ec.next())
        {
          Edge e = ec.edge();
          int rpi = occupied[others.indexOf(e.target())];
          if(rpi > 0) {
            sl.add(e);
            sameLevelFamilies++;
          }
        }
        if(sameLevelFamilies > 0)
        {
          // Exits are spread over the person's width in steps of width / (count + 1); a width of
          // 90 with two families gives exits 30 and 60 from the left edge.
          double dx = graph.getNodeLayout(p).getWidth() / (sameLevelFamilies + 1);
          int[] index = new int[sl.size()];
          double[] cx = new double[sl.size()];
          for(int j = 0; j < sl.size(); j++)
          {
            index[j] = others.indexOf(((Edge)sl.get(j)).target()) - ifi;
            if(index[j] > 0)
            {
              //family is on right side from p
              index[j] -= others.size() * 2;
            }
            cx[j] = dx;
            for(int k = 0; k < j; k++)
              if(index[j] > index[k])
              {
                cx[k] += dx;
              }
              else
              {
                cx[j]+=dx;
              }
          }
          for(int j = 0; j < sl.size(); j++)
          {
            Edge e = (Edge)sl.get(j);
            EdgeLayout el = graph.getEdgeLayout(e);
            el.clearPoints();
            el.setTargetPoint(new YPoint(0d, 0d));
            double pcx = cx[j];
            Node t = e.target();
            NodeLayout tl = graph.getNodeLayout(t);
            double tcy = tl.getY() + tl.getHeight()/2d;
            NodeLayout pl = graph.getNodeLayout(p);
            // The source point is relative to the person's center. The single bend lies below the
            // exit at the family's vertical center, so the edge drops and then runs straight to
            // the family's center.
            el.setSourcePoint(new YPoint(pcx-pl.getWidth()/2d, 0d));
            el.addPoint(pl.getX()+pcx, tcy);
          }
        }
      }
      YInsets i = (YInsets)groupInsetsMap.get(pendingNodes.get(0));
      double top = i.top;
      double bot = i.bottom;
      // With center alignment, the top inset equals the depth of the stacked families below the
      // persons, which keeps the persons in the vertical middle of the partition. With bottom
      // alignment, a negative bottom inset of the same depth makes the persons' bottoms the
      // partition's bottom.
      if(i != null && alignment == ALIGN_CENTER)
      {
        top = maxX - maxY;
      }
      else if(i != null && alignment == ALIGN_BOTTOM)
      {
        bot = maxY - maxX;
      }
      groupInsetsMap.set(getPartitionNode((Node)pendingNodes.get(0)), new YInsets(top, i.left, bot, i.right));
    }

    /**
     * Builds the left-to-right order in otherNodes2 outward from start. otherNodes holds the
     * family nodes not yet placed, and participants holds the persons not yet placed.
     */
    private void placeNodes(NodeList participants, NodeList otherNodes, NodeList otherNodes2, Node start) {
      NodeList familyChildren = new NodeList();
      ArrayList sequences = new ArrayList();
      for (NodeCursor nc = start.successors(); nc.ok(); nc.next()) {
        Node child = nc.node();
        // remove succeeds only the first time, so each family node is placed once even when
        // several of its parents are visited.
        if (otherNodes.remove(child)) {
          // The insertion keeps families sorted by ascending countAncestors result; equal counts
          // keep their discovery order.
          int fc = countAncestors(child, start, new NodeList(start));
          boolean added = false;
          for (int i = 0; i < sequences.size(); i++) {
            if (((Integer)sequences.get(i)).intValue() > fc) {
              sequences.add(i, new Integer(fc));
              familyChildren.add(i, child);
              added = true;
              break;
            }
          }
          if (!added) {
            sequences.add(new Integer(fc));
            familyChildren.add(child);
          }
        }
      }
      DataProvider familyType = start.getGraph().getDataProvider(DP_KEY_FAMILY_TYPE);
      boolean sortFamilyMember = false;
      // If start is the rightmost entry and has a single new family, that family goes to its right
      // instead of alternating.
      if(familyChildren.size() == 1 && otherNodes2.indexOf(start) == otherNodes2.size() - 1)
      {
        sortFamilyMember = true;
      }
      if (sortFamilyMembers == FEMALE_ALWAYS_FIRST || sortFamilyMembers == MALE_ALWAYS_FIRST)
      {
        for(int i = 0; i < familyChildren.size(); i++)
        {
          // In the ALWAYS modes a family goes to the far right when start's sex is the preferred
          // one and to the far left otherwise, so start's partner lands on the other side.
          if((sortFamilyMembers == MALE_ALWAYS_FIRST) ==  TYPE_MALE.equals(familyType.get(start)))
          {
            otherNodes2.add(familyChildren.get(i));
          }
          else
          {
            otherNodes2.add(0, familyChildren.get(i));
          }
        }
      }
      else if (sortFamilyMembers != DO_NOT_SORT_BY_SEX && otherNodes2.size() == 1 && familyChildren.size() == 1)
      {
        if ((sortFamilyMembers == MALE_FIRST) ==  TYPE_MALE.equals(familyType.get(start)))
        {
          otherNodes2.add(familyChildren.get(0));
        }
        else
        {
          otherNodes2.add(0, familyChildren.get(0));
        }
      }
      else
      {
        // Families alternate around start, even ones to its left and odd ones to its right. With
        // f0, f1, f2 and [s] the result is [f2, f0, s, f1], so the lowest counts stay nearest to
        // start.
        int i = otherNodes2.indexOf(start);
        int j = otherNodes2.indexOf(start) + 1;

        for (int k = 0; k < familyChildren.size(); k++) {
          if(k%2==0 && !sortFamilyMember){
            otherNodes2.add(i,familyChildren.get(k));
          }else{
          otherNodes2.add(j, familyChildren.get(k));
        }
          j++;
        }
      }

      NodeList removed = new NodeList();
      for (int i = 0; i < familyChildren.size(); i++) {
        Node fc = (Node)familyChildren.get(i);
        Node p = null;
        boolean familyPartner = false;
        // p is the first parent other than start, or the last parent seen; if start is the only
        // parent, nothing below applies.
        for (NodeCursor nc = fc.predecessors(); nc.ok(); nc.next()) {
          p = nc.node();
          if (p != start) {
            familyPartner = true;
            break;
          }
        }
        // A partner not placed yet goes on the far side of the family node from start.
        if (participants.remove(p)) {
          // place the partner next to the family node
          removed.add(p);
          int l = otherNodes2.indexOf(fc);
          if (otherNodes2.indexOf(start) > l) {
            otherNodes2.add(otherNodes2.indexOf(fc), p);
          } else {
            otherNodes2.add(otherNodes2.indexOf(fc) + 1, p);
          }
        } else if (familyPartner) {
          // move the familyNode behind its parents
          otherNodes2.remove(fc);
          // Both parents are already placed: the family node is reinserted directly left of
          // whichever parent is further right.
          int l = 0;
          for (NodeCursor nc = fc.predecessors(); nc.ok(); nc.next()) {
            l = Math.max(otherNodes2.indexOf(nc.node()), l);
          }
          otherNodes2.add(l, fc);
        }
      }
      // continue with the newly placed partners
      for (int i = 0; i < removed.size(); i++)
        placeNodes(participants, otherNodes, otherNodes2, (Node)removed.get(i));
    }

    /**
     * Returns 1 plus the results for the other families of this node's parents, skipping
     * forbidden. seen expands each parent once. A family whose other parent has one further family
     * with no other partner yields 2.
     */
    private int countAncestors(Node node, Node forbidden, NodeList seen) {
      int h = 1;
      for (NodeCursor nc = node.predecessors(); nc.ok(); nc.next()) {
        Node parent = nc.node();
        // Runs at most once because of the break; it skips the forbidden parent.
        for(; parent != forbidden;) {
          if (seen.indexOf(parent) == -1) {
            seen.add(parent);
            for (NodeCursor nc2 = parent.successors(); nc2.ok(); nc2.next()) {
              Node n = nc2.node();
              if (n != node) {
                h += countAncestors(n, parent, seen);
              }
            }
          }
          break;
        }
      }
      return h;
    }
  }

  private void removeDataProviders(LayoutGraph graph) {
    if (sourceGroupMap != null) {
      graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
      graph.disposeEdgeMap(sourceGroupMap);
      sourceGroupMap = null;
    }
    if (targetGroupMap != null) {
      graph.removeDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
      graph.disposeEdgeMap(targetGroupMap);
      targetGroupMap = null;
    }
    if (sourcePortConstraintMap != null) {
      graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
      graph.disposeEdgeMap(sourcePortConstraintMap);
      sourcePortConstraintMap = null;
    }
    if (targetPortConstraintMap != null) {
      graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
      graph.disposeEdgeMap(targetPortConstraintMap);
      targetPortConstraintMap = null;
    }
    if (groupInsetsMap != null) {
      graph.removeDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
      graph.disposeNodeMap(groupInsetsMap);
      groupInsetsMap = null;
    }
    if (nodeLayouterMap != null) {
      graph.removeDataProvider(LayoutMultiplexer.LAYOUTER_DPKEY);
      graph.disposeNodeMap(nodeLayouterMap);
      nodeLayouterMap = null;
    }
    if (nodeIdMap != null) {
      graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
      graph.disposeNodeMap(nodeIdMap);
      nodeIdMap = null;
    }
    if (parentIdMap != null) {
      graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      graph.disposeNodeMap(parentIdMap);
      parentIdMap = null;
    }
    if (groupMap != null) {
      graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
      graph.disposeNodeMap(groupMap);
      groupMap = null;
    }
    // components and dummyNodes are created together in assignComponents, so dummyNodes exists
    // here.
    if (components != null) {
      for (int i = 0; i < dummyNodes.size(); i++) {
        graph.removeNode((Node)dummyNodes.get(i));
      }
    }
    if (sequenceConstraintFactory != null) {
      sequenceConstraintFactory.dispose();
      sequenceConstraintFactory = null;
    }
  }
}
