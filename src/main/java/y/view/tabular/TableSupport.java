package y.view.tabular;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YInsets;
import y.view.Bend;
import y.view.BendCursor;
import y.view.BendList;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.HierarchyManager;
import y.view.tabular.TableGroupNodeRealizer.ColumnContainer;
import y.view.tabular.TableGroupNodeRealizer.RowContainer;

/**
 * Utility class that supports manipulation operations on the contents of 
 * {@link y.view.tabular.TableGroupNodeRealizer}s.
 */
public class TableSupport {
  /**
   * Defaults to true: every bend in an affected area moves, not only bends of edges whose ends
   * both move.
   */
  private boolean moveSingleBends = true;
  
  public TableSupport() {
  }

  private Graph2D graphOf(TableGroupNodeRealizer r) {
    Node tableNode = r.getNode();
    return tableNode == null ? null : (Graph2D) tableNode.getGraph();
  }
  
  private boolean isAutoBoundsEnabled(TableGroupNodeRealizer r) {
    AutoBoundsFeature abf = r.getAutoBoundsFeature();
    return abf != null && abf.isAutoBoundsEnabled();
  }

  private void setAutoBoundsEnabled(TableGroupNodeRealizer r, boolean enabled) {
    AutoBoundsFeature abf = r.getAutoBoundsFeature();
    if (abf != null) {
      abf.setAutoBoundsEnabled(enabled);
    }
  }

  /**
   * Moves all nodes of the given <code>NodeList</code> and all bends of the given 
   * <code>BendList</code> in the given <code>Graph2D</code> horizontally and vertically by the given 
   * amount.
   * @param graph the graph that contains the nodes and the bends.
   * @param nodes the node list with all nodes to be moved.
   * @param bends the bend list with all bends to be moved.
   * @param tx the horizontal translation.
   * @param ty the vertical translation.
   */
  public void moveContents(Graph2D graph, NodeList nodes, BendList bends, double tx, double ty) {
    if (!nodes.isEmpty()) {
      for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        graph.getRealizer(nc.node()).moveBy(tx, ty);
      }
    }
    if (!bends.isEmpty()) {
      for (BendCursor bc = bends.bends(); bc.ok(); bc.next()) {
        Bend bend = bc.bend();
        bend.setLocation(bend.getX() + tx, bend.getY() + ty);
      }
    }
  }

  /**
   * Given a tabular node, collects all the nodes contained within the specified bounding box.
   * @param group the tabular node to inspect for contents.
   * @param bounds the bounding box to look in for contents.
   * @param nodes output parameter for the nodes found so far.
   */
  public void collectContents(Node group, Rectangle2D bounds, Collection nodes) {
    Graph2D graph = group == null ? null : (Graph2D) group.getGraph();
    HierarchyManager hm = graph == null ? null : HierarchyManager.getInstance(graph);
    // Nothing is collected when group is null, has no graph or hierarchy manager, or when bounds
    // or nodes is null.
    if (hm != null && bounds != null && nodes != null) {
      collectGroupNodes(hm, group, bounds, nodes);
    }
  }

  /**
   * Collects all bends within the given bounding rectangle <code>bounds</code>.
   * @param graph       the graph to collect from.
   * @param bounds      the search rectangle.
   * @param bends       output parameter for the bends found.
   */
  public void collectBends(Graph2D graph, Rectangle2D bounds, Collection bends) {
    if (graph != null && bounds != null && bends != null) {
      // Every bend of every edge in the graph is tested, whether or not its edge touches the
      // table.
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        EdgeRealizer edgeRealizer = graph.getRealizer(ec.edge());
        for (BendCursor bc = edgeRealizer.bends(); bc.ok(); bc.next()) {
          final Bend bend = bc.bend();
          if (bounds.contains(bend.getX(), bend.getY())) {
            bends.add(bend);
          }
        }
      }
    }
  }

  /**
   * Collects all the contents of the tabular node whose centers lie within the specified bounds.
   * @param group the tabular node to inspect for contents.
   * @param bounds the bounding box to look in for contents.
   * @param nodes output parameter for the descendant nodes found so far.
   * @param bends output parameter for the edge bends found so far.
   * @see #moveContents(y.view.Graph2D, y.base.NodeList, y.view.BendList, double, double)
   */
  private void collectContentsAndBends(Node group, Rectangle2D bounds, Collection nodes, Collection bends) {
    collectContents(group, bounds, nodes);
    Graph2D graph = group == null ? null : (Graph2D) group.getGraph(); 
    if (isMoveSingleBends()) {
      collectBends(graph, bounds, bends);
    } else {
      if (graph != null && bounds != null && nodes != null && bends != null) {
        // The nodes are copied into a set for quick lookup. A bend is taken only if it lies in
        // bounds and both ends of its edge were collected.
        Set nodeSet = new HashSet(nodes);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          if (nodeSet.contains(e.source()) && nodeSet.contains(e.target())) {
            for (BendCursor bc = graph.getRealizer(e).bends();
                 bc.ok(); bc.next()) {
              final Bend bend = bc.bend();
              if (bounds.contains(bend.getX(), bend.getY())) {
                bends.add(bend);
              }
            }
          }
        }
      }
    }
  }

  // Recursively collects the descendants of group whose centers lie within bounds.
  private void collectGroupNodes(HierarchyManager hm, Node group, Rectangle2D bounds, Collection nodes) {
    Graph2D graph = (Graph2D) group.getGraph();
    for (NodeCursor nc = hm.getChildren(group); nc.ok(); nc.next()) {
      Node childCandidate = nc.node();
      if (hm.isGroupNode(childCandidate)) {
        NodeCursor grandChildren = hm.getChildren(childCandidate);
        if (grandChildren.ok()) {
          // A group with children is judged by its children, so they are collected first into a
          // separate ordered set.
          Collection tmpNodes = new LinkedHashSet();
          collectGroupNodes(hm, childCandidate, bounds, tmpNodes);
          boolean isChildMinimal = true;
          for (; isChildMinimal && grandChildren.ok(); grandChildren.next()) {
            if (!tmpNodes.contains(grandChildren.node())) {
              isChildMinimal = false;
            }
          }
          // The group is kept only if every direct child was collected. A group reaching partly
          // out of bounds is thus left out while its inner nodes still go in. A kept group comes
          // before its descendants.
          if (isChildMinimal) {
            nodes.add(childCandidate);
          }
          nodes.addAll(tmpNodes);
        } else {
          // A group node without children is judged by its center, like any other node.
          NodeRealizer r = graph.getRealizer(childCandidate);
          if (bounds.contains(r.getCenterX(), r.getCenterY())) {
            nodes.add(childCandidate);
          }
        }
      } else {
        // Only the center counts. Rectangle2D.contains leaves out points on the right and bottom
        // edges.
        NodeRealizer r = graph.getRealizer(childCandidate);
        if (bounds.contains(r.getCenterX(), r.getCenterY())) {
          nodes.add(childCandidate);
        }
      }
    }
  }

  /**
   * This method initiates the given <code>Column</code> reparenting.
   * The transfer takes place into the given container
   * @param column the column to reparent.
   * @param columnContainer the new parent/container node for the given column.
   * @see Column#setParent(y.view.tabular.TableGroupNodeRealizer.ColumnContainer)
   */
  public void setParent(TableGroupNodeRealizer.Column column, TableGroupNodeRealizer.ColumnContainer columnContainer) {
    TableGroupNodeRealizer r = TableGroupNodeRealizer.findColumnRealizer(column);
    Graph2D graph = graphOf(r);
    // Without a graph only the table model changes: nothing is moved and no events fire.
    // Auto-bounds is switched off meanwhile so the node's bounds are not recomputed in between,
    // and the finally block restores it even if setParent throws.
    if (graph == null) {
      boolean autoBounds = isAutoBoundsEnabled(r);
      if (autoBounds) {
        setAutoBoundsEnabled(r, false);
      }
      try {
        column.setParent(columnContainer);
      } finally {
        if (autoBounds) {
          setAutoBoundsEnabled(r, autoBounds);
        }
      }
    } else {
      // This <code>Column</code> was changed while it was attached to a graph.
      // Events need to be fired and the size of the enclosing table needs to
      // be adjusted.
      graph.firePreEvent();
      try {
        Node node = r.getNode();
        // The table node's realizer is backed up inside the pre/post event pair, so the realizer
        // change falls between the two events.
        graph.backupRealizers(new NodeList(node).nodes());
        NodeRealizer realizer = unproxiedRealizer(graph, node);
        // The column belongs to r, but the node may now carry a different table realizer, such as
        // a proxy's delegate. Then the column and container are looked up there by index path, and
        // the change is made in that realizer. If the node's realizer is neither r nor a table
        // realizer, nothing changes.
        if (realizer == r) {
          reparentColumn(r, column, columnContainer);
        } else if (realizer instanceof TableGroupNodeRealizer) {
          TableGroupNodeRealizer nested = (TableGroupNodeRealizer) realizer;
          // Both lookups share one buffer. Each clears it first, and its result does not depend on
          // the buffer afterwards.
          List buffer = new ArrayList(); // reused for both lookups
          reparentColumn(nested,
              findColumnUsing(column, nested, buffer),
              findColumnContainerUsing(columnContainer, nested, buffer));
        }
      } finally {
        graph.firePostEvent();
      }
    }
  }

  private void reparentColumn(TableGroupNodeRealizer r, TableGroupNodeRealizer.Column column, TableGroupNodeRealizer.ColumnContainer columnContainer) {
    boolean autoBounds = isAutoBoundsEnabled(r);
    if (autoBounds) {
      setAutoBoundsEnabled(r, false);
    }
    try {
      NodeList movedNodes = new NodeList();
      BendList movedBends = new BendList();
      // The bounds and contents of the moved column are taken before setParent, while its nodes
      // still sit at the old place.
      Rectangle2D movedColumnBounds = column.calculateBounds();
      collectContentsAndBends(r.getNode(), movedColumnBounds, movedNodes, movedBends);
      double rowSubdivision = r.columnHeaderHeight();
      NodeList nodes = new NodeList();
      BendList bends = new BendList();
      // Everything below the column header is also collected now, since the header height may
      // differ after the move. If it does, this set shifts by the difference; a header growing
      // from 20 to 40 moves it down 20.
      collectContentsAndBends(r.getNode(),
          new Rectangle2D.Double(
              r.getX(),
              r.getY() + rowSubdivision,
              r.getWidth(),
              r.getHeight() - rowSubdivision), nodes, bends);
      // target and source columns
      ColumnContainer sourceContainer = column.getParent();
      double sourceWidth = 0.0d;
      boolean sourceSingle = false;
      double sourceShift = 0.0d;
      if (sourceContainer instanceof TableGroupNodeRealizer.Column) {
        TableGroupNodeRealizer.Column c = (TableGroupNodeRealizer.Column) sourceContainer;
        sourceWidth = c.getWidth();
        // Read before setParent, while the old parent still counts the moved column.
        sourceSingle = c.columnCount() == 1;
      }
      ColumnContainer cc = columnContainer;
      double targetWidth = 0.0d;
      if (cc instanceof TableGroupNodeRealizer.Column) {
        TableGroupNodeRealizer.Column c = (TableGroupNodeRealizer.Column) cc;
        targetWidth = c.getWidth();
      }  
      double movedColumnWidth = column.getWidth();
      column.setParent(cc);
      double columnWidth = column.getWidth();
      // sourceShift is the space freed at the source. It is the whole column width when the column
      // leaves the table's top level, otherwise how much the old parent column shrank.
      if (sourceContainer instanceof TableGroupNodeRealizer.Table) {
        sourceShift = movedColumnWidth;
      } else if (sourceContainer instanceof TableGroupNodeRealizer.Column) {
        TableGroupNodeRealizer.Column c = (TableGroupNodeRealizer.Column) sourceContainer;
        sourceShift = sourceWidth - c.getWidth();
      }
      double targetShift = 0.0d;
      boolean targetSingle = false;
      // targetShift is the space gained at the target. It is the column width at the top level,
      // otherwise how much the new parent column grew.
      if (cc instanceof TableGroupNodeRealizer.Table) {
        targetShift = columnWidth;
      } else if (cc instanceof TableGroupNodeRealizer.Column) {
        TableGroupNodeRealizer.Column c = (TableGroupNodeRealizer.Column) cc;
        targetShift = c.getWidth() - targetWidth;
        targetSingle = c.columnCount() == 1;
      }
      shiftReparentedContents(r, movedNodes, movedBends,
          cc, columnWidth,
          sourceSingle, targetSingle,
          sourceShift, targetShift,
          column.calculateBounds(), movedColumnBounds, true);
      double newSubdivision = r.columnHeaderHeight();
      if (newSubdivision != rowSubdivision) {
        shiftMembers(r, nodes, bends, newSubdivision - rowSubdivision, false);
      }
    } finally {
      if (autoBounds) {
        setAutoBoundsEnabled(r, autoBounds);
      }
    }
  }

  /**
   * This method initiates the given <code>Row</code> reparenting.
   * The transfer takes place into the given container
   * @param row the row to reparent.
   * @param rowContainer the new parent/container node for the given row.
   * @see Row#setParent(y.view.tabular.TableGroupNodeRealizer.RowContainer)
   */
  public void setParent(TableGroupNodeRealizer.Row row, TableGroupNodeRealizer.RowContainer rowContainer) {
    TableGroupNodeRealizer r = TableGroupNodeRealizer.findRowRealizer(row);
    Graph2D graph = graphOf(r);
    if (graph == null) {
      boolean autoBounds = isAutoBoundsEnabled(r);
      if (autoBounds) {
        setAutoBoundsEnabled(r, false);
      }
      try {
        row.setParent(rowContainer);
      } finally {
        if (autoBounds) {
          setAutoBoundsEnabled(r, autoBounds);
        }
      }
    } else {
      // This <code>Row</code> was changed while it was attached to a graph.
      // Events need to be fired and the size of the enclosing table needs to
      // be adjusted.
      graph.firePreEvent();
      try {
        Node node = r.getNode();
        graph.backupRealizers(new NodeList(node).nodes());
        NodeRealizer realizer = unproxiedRealizer(graph, node);
        if (realizer == r) {
          reparentRow(r, row, rowContainer);
        } else if (realizer instanceof TableGroupNodeRealizer) {
          TableGroupNodeRealizer nested = (TableGroupNodeRealizer) realizer;
          List buffer = new ArrayList(); // reused for both lookups
          reparentRow(nested,
              findRowUsing(row, nested, buffer),
              findRowContainerUsing(rowContainer, nested, buffer));
        }
      } finally {
        graph.firePostEvent();
      }
    }
  }

  private void reparentRow(TableGroupNodeRealizer r, TableGroupNodeRealizer.Row row, TableGroupNodeRealizer.RowContainer rowContainer) {
    boolean autoBounds = isAutoBoundsEnabled(r);
    if (autoBounds) {
      setAutoBoundsEnabled(r, false);
    }
    try {
      NodeList movedNodes = new NodeList();
      BendList movedBends = new BendList();
      Rectangle2D movedRowBounds = row.calculateBounds();
      collectContentsAndBends(r.getNode(), movedRowBounds, movedNodes, movedBends);
      double columnSubdivision = r.rowHeaderWidth();
      NodeList nodes = new NodeList();
      BendList bends = new BendList();
      collectContentsAndBends(r.getNode(),
          new Rectangle2D.Double(
              r.getX() + columnSubdivision,
              r.getY(),
              r.getWidth() - columnSubdivision,
              r.getHeight()), nodes, bends);
      // The target and the source rows
      RowContainer sourceContainer = row.getParent();
      double sourceHeight = 0.0d;
      boolean sourceSingle = false;
      double sourceShift = 0.0d;
      if (sourceContainer instanceof TableGroupNodeRealizer.Row) {
        TableGroupNodeRealizer.Row r2 = (TableGroupNodeRealizer.Row) sourceContainer;
        sourceHeight = r2.getHeight();
        sourceSingle = r2.rowCount() == 1;
      }
      RowContainer rc = rowContainer;
      double targetHeight = 0.0d;
      if (rc instanceof TableGroupNodeRealizer.Row) {
        TableGroupNodeRealizer.Row r2 = (TableGroupNodeRealizer.Row) rc;
        targetHeight = r2.getHeight();
      }  
      double movedRowHeight = row.getHeight();
      row.setParent(rc);
      double rowHeight = row.getHeight();
      if (sourceContainer instanceof TableGroupNodeRealizer.Table) {
        sourceShift = movedRowHeight;
      } else if (sourceContainer instanceof TableGroupNodeRealizer.Row) {
        TableGroupNodeRealizer.Row r2 = (TableGroupNodeRealizer.Row) sourceContainer;
        sourceShift = sourceHeight - r2.getHeight();
      }
      double targetShift = 0.0d;
      boolean targetSingle = false;
      if (rc instanceof TableGroupNodeRealizer.Table) {
        targetShift = rowHeight;
      } else if (rc instanceof TableGroupNodeRealizer.Row) {
        TableGroupNodeRealizer.Row r2 = (TableGroupNodeRealizer.Row) rc;
        targetShift = r2.getHeight() - targetHeight;
        targetSingle = r2.rowCount() == 1;
      }
      shiftReparentedContents(r, movedNodes, movedBends,
          rc, rowHeight,
          sourceSingle, targetSingle,
          sourceShift, targetShift,
          row.calculateBounds(), movedRowBounds, false);
      double newSubdivision = r.rowHeaderWidth();
      if (newSubdivision != columnSubdivision) {
        shiftMembers(r, nodes, bends, newSubdivision - columnSubdivision, true);
      }
    } finally {
      if (autoBounds) {
        setAutoBoundsEnabled(r, autoBounds);
      }
    }
  }

  /**
   * The four cases combine two conditions: whether the old parent held only the moved object, and
   * whether the new parent now holds only it. newStart > oldStart means it moved right, or down
   * when horizontal is false. Collection works by position, so swapping a collect with a shift can
   * change what a strip picks up.
   */
  private void shiftReparentedContents(TableGroupNodeRealizer r, NodeList movedNodes, BendList movedBends, Object targetContainer,
      double movedObjectSize, boolean sourceSingle, boolean targetSingle,
      double sourceShift, double targetShift,
      Rectangle2D newRect, Rectangle2D oldRect, boolean horizontal) {
    double newStart = getStart(newRect, horizontal);
    double oldStart = getStart(oldRect, horizontal);
    double newEnd = getEnd(newRect, horizontal);
    double oldEnd = getEnd(oldRect, horizontal);
    double realizerEnd = getEnd(r, horizontal);
    if (sourceSingle) {
      if (targetSingle) {
        // targetStart is the target container's end minus its growth, the point where its end lay
        // before the move. Example: a target ending at 300 after growing by 50 gives 250.
        double targetStart = getEnd(getBounds(targetContainer, horizontal), horizontal) - targetShift;
        if (newStart > oldStart) {
          NodeList nodes = new NodeList();
          BendList bends = new BendList();
          collectStrip(r, targetStart, realizerEnd - targetStart, nodes, bends, horizontal);
          shiftMembers(r, nodes, bends, targetShift, horizontal);
          shiftMembers(r, movedNodes, movedBends, newStart - oldStart, horizontal);
        } else {
          shiftMembers(r, movedNodes, movedBends, newStart - oldStart, horizontal);
          NodeList nodes = new NodeList();
          BendList bends = new BendList();
          collectStrip(r, targetStart, realizerEnd - targetStart, nodes, bends, horizontal);
          shiftMembers(r, nodes, bends, targetShift, horizontal);
        }
      } else {
        if (newStart > oldStart) {
          NodeList nodes = new NodeList();
          BendList bends = new BendList();
          collectStrip(r, newStart, realizerEnd - newStart, nodes, bends, horizontal);
          shiftMembers(r, nodes, bends, movedObjectSize, horizontal);
          shiftMembers(r, movedNodes, movedBends, newStart - oldStart, horizontal);
        } else {
          NodeList nodes = new NodeList();
          BendList bends = new BendList();
          collectStrip(r, newStart, oldStart - newStart, nodes, bends, horizontal);
          shiftMembers(r, movedNodes, movedBends, newStart - oldStart, horizontal);
          // This second strip joins the same lists and is shifted by the moved size together with
          // the first. It is collected only after the moved contents have left their old place.
          collectStrip(r, oldEnd, realizerEnd - oldEnd, nodes, bends, horizontal);
          shiftMembers(r, nodes, bends, movedObjectSize, horizontal);
        }
      }
    } else {
      if (targetSingle) {
        double targetStart = getEnd(getBounds(targetContainer, horizontal), horizontal) - targetShift;
        if (newStart > oldStart) {
          NodeList nodes = new NodeList();
          BendList bends = new BendList();
          collectStrip(r, oldEnd, targetStart - oldEnd + sourceShift, nodes, bends, horizontal);
          shiftMembers(r, nodes, bends, -sourceShift, horizontal);
          // Cleared so the second strip does not shift the first strip's members again.
          nodes.clear();
          bends.clear();
          collectStrip(r, targetStart + sourceShift, realizerEnd - targetStart, nodes, bends, horizontal);
          shiftMembers(r, nodes, bends, targetShift - sourceShift, horizontal);
          shiftMembers(r, movedNodes, movedBends, newStart - oldStart, horizontal);
        } else {
          NodeList nodes = new NodeList();
          BendList bends = new BendList();
          collectStrip(r, targetStart, oldStart - targetStart, nodes, bends, horizontal);
          shiftMembers(r, nodes, bends, targetShift, horizontal);
          shiftMembers(r, movedNodes, movedBends, newStart - oldStart, horizontal);
          nodes.clear();
          bends.clear();
          collectStrip(r, oldEnd, realizerEnd + sourceShift - targetShift - oldEnd, nodes, bends, horizontal);
          shiftMembers(r, nodes, bends, targetShift - sourceShift, horizontal);
        }
      } else {
        if (newStart > oldStart) {
          NodeList nodes = new NodeList();
          BendList bends = new BendList();
          collectStrip(r, oldEnd, newEnd - oldEnd, nodes, bends, horizontal);
          shiftMembers(r, movedNodes, movedBends, newStart - oldStart, horizontal);
          shiftMembers(r, nodes, bends, -movedObjectSize, horizontal);
        } else {
          NodeList nodes = new NodeList();
          BendList bends = new BendList();
          collectStrip(r, newStart, oldStart - newStart, nodes, bends, horizontal);
          shiftMembers(r, nodes, bends, movedObjectSize, horizontal);
          shiftMembers(r, movedNodes, movedBends, newStart - oldStart, horizontal);
        }
      }
    }
  }

  private static double getStart(Rectangle2D rect, boolean horizontal) {
    return horizontal ? rect.getX() : rect.getY();
  }
  
  private static double getEnd(Rectangle2D rect, boolean horizontal) {
    return horizontal ? rect.getMaxX() : rect.getMaxY();
  }
  
  private static double getEnd(NodeRealizer r, boolean horizontal) {
    return horizontal ? r.getX() + r.getWidth() : r.getY() + r.getHeight();
  }
  
  private static Rectangle2D getBounds(Object o, boolean horizontal) {
    return horizontal ? ((TableGroupNodeRealizer.Column) o).calculateBounds() : ((TableGroupNodeRealizer.Row) o).calculateBounds();
  }
  
  /**
   * The strip spans size from start along the axis and the whole table on the other axis. A zero
   * or negative size gives an empty rectangle, which contains nothing.
   */
  private void collectStrip(TableGroupNodeRealizer r, double start, double size, NodeList nodes, BendList bends, boolean horizontal) {
    if (horizontal) {
      collectContentsAndBends(r.getNode(), new Rectangle2D.Double(start, r.getY(), size, r.getHeight()), nodes, bends);
    } else {
      collectContentsAndBends(r.getNode(), new Rectangle2D.Double(r.getX(), start, r.getWidth(), size), nodes, bends);
    }
  }
  
  /**
   * Moves the given nodes and bends by shift along x when horizontal is true, otherwise along y.
   * Does nothing when the table has no graph.
   */
  private void shiftMembers(TableGroupNodeRealizer r, NodeList list, BendList blist, double shift, boolean horizontal) {
    BendList bl = new BendList();
    Graph2D graph = graphOf(r);
    if (graph == null) {
      // nothing to move without a graph
      return;
    }
    graph.firePreEvent();
    try {
      graph.backupRealizers(list.nodes());
      Set ownedBends = new HashSet();
      EdgeList el2 = new EdgeList();
      Map vEdgeRealizers = new HashMap();
      // A null key is entered up front so that a bend whose getEdge() returns null counts as
      // already seen and is never looked up or backed up.
      vEdgeRealizers.put(null, null);
      for (BendCursor bc = blist.bends(); bc.ok(); bc.next()) {
        Bend bend = bc.bend();
        ownedBends.add(bend);
        Edge edge = bend.getEdge();
        if (!vEdgeRealizers.containsKey(edge)) {
          vEdgeRealizers.put(edge, graph.getRealizer(edge));
          el2.add(edge);
        }
      }
      // Each edge enters el2 only on its first collected bend, so its realizer is backed up once.
      graph.backupRealizers(el2.edges());
      // map the collected bends to the bends of the current edge realizers
      for (EdgeCursor ec = el2.edges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        BendCursor bc1 = graph.getRealizer(e).bends();
        // Bends were collected from the realizer each edge had before the backup, and the graph's
        // current realizer may be a different object. The two bend lists are walked in step, and a
        // current bend is taken when the bend at the same position was collected. The walk stops
        // at the end of the shorter list.
        for (BendCursor bc2 = ((EdgeRealizer) vEdgeRealizers.get(e)).bends();
             bc2.ok() && bc1.ok(); bc1.next(), bc2.next()) {
          if (ownedBends.contains(bc2.bend())) {
            bl.add(bc1.bend());
          }
        }
      }
    } finally {
      graph.firePostEvent();
    }
    if (horizontal) {
      moveContents(graph, list, bl, shift, 0.0d);
    } else {
      moveContents(graph, list, bl, 0.0d, shift);
    }
  }

  /**
   * This method initiates a {@link Column} move, namely the {@link Column} is moved
   * to the given index of its parent.
   * @param column the column to reindex.
   * @param index the new index for the given column.
   */
  public void setIndex(TableGroupNodeRealizer.Column column, int index) {
    TableGroupNodeRealizer r = TableGroupNodeRealizer.findColumnRealizer(column);
    Graph2D graph = graphOf(r);
    int oldIndex = column.getIndex();
    // An unchanged index returns before any event fires or any realizer is backed up.
    if (oldIndex == index) {
      return;
    }
    if (graph == null) {
      column.setIndex(index);
      return;
    }
    graph.firePreEvent();
    try {
      Node node = r.getNode();
      graph.backupRealizers(new NodeList(node).nodes());
      NodeRealizer realizer = unproxiedRealizer(graph, node);
      if (realizer == r) {
        reindexColumn(r, column, oldIndex, index);
      } else if (realizer instanceof TableGroupNodeRealizer) {
        TableGroupNodeRealizer nested = (TableGroupNodeRealizer) realizer;
        reindexColumn(nested, findColumn(column, nested), oldIndex, index);
      }
    } finally {
      graph.firePostEvent();
    }
  }

  private void reindexColumn(TableGroupNodeRealizer r, TableGroupNodeRealizer.Column column, int oldIndex, int newIndex) {
    boolean autoBounds = isAutoBoundsEnabled(r);
    if (autoBounds) {
      setAutoBoundsEnabled(r, false);
    }
    try {
      Rectangle2D oldBounds = column.calculateBounds();
      column.setIndex(newIndex);
      moveOnIndexChange(r, column.getWidth(), oldIndex, newIndex, oldBounds, column.calculateBounds(), true);
    } finally {
      if (autoBounds) {
        setAutoBoundsEnabled(r, autoBounds);
      }
    }
  }  

  /**
   * This method initiates a {@link y.view.tabular.TableGroupNodeRealizer.Row} move,
   * namely the row is moved to the given index of its parent.
   * @param row the row to reindex.
   * @param index the new index for the given row.
   */
  public void setIndex(TableGroupNodeRealizer.Row row, int index) {
    TableGroupNodeRealizer r = TableGroupNodeRealizer.findRowRealizer(row);
    Graph2D graph = graphOf(r);
    int oldIndex = row.getIndex();
    if (oldIndex == index) {
      return;
    }
    if (graph == null) {
      row.setIndex(index);
      return;
    }
    graph.firePreEvent();
    try {
      Node node = r.getNode();
      graph.backupRealizers(new NodeList(node).nodes());
      NodeRealizer realizer = unproxiedRealizer(graph, node);
      if (realizer == r) {
        reindexRow(r, row, oldIndex, index);
      } else if (realizer instanceof TableGroupNodeRealizer) {
        TableGroupNodeRealizer nested = (TableGroupNodeRealizer) realizer;
        reindexRow(nested, findRow(row, nested), oldIndex, index);
      }
    } finally {
      graph.firePostEvent();
    }
  }  
  
  private void reindexRow(TableGroupNodeRealizer r, TableGroupNodeRealizer.Row row, int oldIndex, int newIndex) {
    boolean autoBounds = isAutoBoundsEnabled(r);
    if (autoBounds) {
      setAutoBoundsEnabled(r, false);
    }
    try {
      Rectangle2D oldBounds = row.calculateBounds();
      row.setIndex(newIndex);
      moveOnIndexChange(r, row.getHeight(), oldIndex, newIndex, oldBounds, row.calculateBounds(), false);
    } finally {
      if (autoBounds) {
        setAutoBoundsEnabled(r, autoBounds);
      }
    }
  }
  
  /**
   * height is the size of the moved column or row along the axis of the move. The contents at the
   * old bounds are collected before anything moves.
   */
  private void moveOnIndexChange(TableGroupNodeRealizer r, double height, int oldIndex, int newIndex, Rectangle2D oldBounds, Rectangle2D newBounds, boolean horizontal) {
    double newStart = getStart(newBounds, horizontal);
    double oldStart = getStart(oldBounds, horizontal);
    double oldEnd = getEnd(oldBounds, horizontal);
    double newEnd = getEnd(newBounds, horizontal);

    NodeList nodes = new NodeList();
    BendList bends = new BendList();
    collectContentsAndBends(r.getNode(), oldBounds, nodes, bends);
    // Moving to a higher index, the contents between the old end and the new end slide back by the
    // moved size, and the moved contents jump forward. Example: a column at 100–150 moved past a
    // neighbour 80 wide lands at 180–230. The strip 150–230 moves by -50 and the moved contents by
    // +80.
    if (newIndex > oldIndex) {
      NodeList t = new NodeList();
      BendList b = new BendList();
      collectContentsAndBends(r.getNode(), stripRect(oldBounds, oldEnd, newEnd - oldEnd, horizontal), t, b);
      shiftMembers(r, t, b, -height, horizontal);
      shiftMembers(r, nodes, bends, newStart - oldStart, horizontal);
    } else {
      // Moving to a lower index, the strip from the new start to the old start slides forward by
      // the moved size.
      if (newIndex < oldIndex) {
        NodeList t = new NodeList();
        BendList b = new BendList();
        collectContentsAndBends(r.getNode(), stripRect(oldBounds, newStart, oldStart - newStart, horizontal), t, b);
        shiftMembers(r, t, b, height, horizontal);
      }
      shiftMembers(r, nodes, bends, newStart - oldStart, horizontal);
    }   
  }

  private static Rectangle2D stripRect(Rectangle2D oldBounds, double start, double size, boolean horizontal) {
    if (horizontal) {
      return new Rectangle2D.Double(start, oldBounds.getY(), size, oldBounds.getHeight());
    } else {
      return new Rectangle2D.Double(oldBounds.getX(), start, oldBounds.getWidth(), size);
    }
  }

  // ----------------------------------------------------------------
  // Convenience methods for initializing Columns/Rows
  // ----------------------------------------------------------------

  /**
   * This method initiates a {@link Column} addition, it adds a new
   * {@link y.view.tabular.TableGroupNodeRealizer.Column column} at the given 
   * <code>index</code> of its <code>columnContainer</code>, i.e. its parent.
   * @param columnContainer the container node to which the new
   * column will be added.
   * @param index the index where the new column has to be added in the given
   * <code>columnContainer</code>.
   * @return the new column.
   */
  public TableGroupNodeRealizer.Column addColumn(TableGroupNodeRealizer.ColumnContainer columnContainer, int index) {
    TableGroupNodeRealizer r = TableGroupNodeRealizer.findColumnContainerRealizer(columnContainer);
    Graph2D graph = graphOf(r);
    if (graph == null) {
      return insertColumn(r, columnContainer, index);
    }
    graph.firePreEvent();
    try {
      Node node = r.getNode();
      graph.backupRealizers(new NodeList(node).nodes());
      NodeRealizer realizer = unproxiedRealizer(graph, node);
      if (realizer == r) {
        return insertColumn(r, columnContainer, index);
      } else if (realizer instanceof TableGroupNodeRealizer) {
        TableGroupNodeRealizer nested = (TableGroupNodeRealizer) realizer;
        return insertColumn(nested, findColumnContainer(columnContainer, nested), index);
      } else {
        // A node whose realizer is neither r nor a table realizer is an error here. setParent, by
        // contrast, changes nothing in that case.
        throw new IllegalStateException();
      }
    } finally {
      graph.firePostEvent();
    }
  }

  private TableGroupNodeRealizer.Column insertColumn(TableGroupNodeRealizer r, ColumnContainer cc, int idx) {
    boolean autoBounds = isAutoBoundsEnabled(r);
    if (autoBounds) {
      setAutoBoundsEnabled(r, false);
    }
    try {
      // The table end and header height are read before addColumn, since adding may change both.
      double realizerEnd = r.getX() + r.getWidth();
      double heightSubdivision = r.columnHeaderHeight();
      double targetWidth = cc instanceof TableGroupNodeRealizer.Column ? ((TableGroupNodeRealizer.Column) cc).getWidth() : 0.0d;
      TableGroupNodeRealizer.Column column = cc.addColumn(idx);
      double newTargetWidth = cc instanceof TableGroupNodeRealizer.Column ? ((TableGroupNodeRealizer.Column) cc).getWidth() : 0.0d;
      double newHeightSubdivision = r.columnHeaderHeight();
      
      if (graphOf(r) != null) {
        // With siblings present, everything from the new column's left edge to the old table end
        // moves right by the new column's width. Example: a new column 80 wide at x = 200 moves
        // contents from 200 to the old end by 80.
        if (cc.columnCount() > 1) {
          Rectangle2D newBounds = column.calculateBounds();
          NodeList movedNodes = new NodeList();
          BendList movedBends = new BendList();
          collectContentsAndBends(r.getNode(), 
            new Rectangle2D.Double(newBounds.getX(), r.getY(), realizerEnd - newBounds.getX(), r.getHeight()), 
            movedNodes, movedBends); 
          shiftMembers(r, movedNodes, movedBends, column.getWidth(), true);
        } else {
          // When it is the container's only column, the contents right of it move by how much the
          // container grew. For the table itself that is zero.
          Rectangle2D newBounds = column.calculateBounds();
          NodeList movedNodes = new NodeList();
          BendList movedBends = new BendList();
          collectContentsAndBends(r.getNode(), 
            new Rectangle2D.Double(newBounds.getMaxX(), r.getY(), realizerEnd - newBounds.getMaxX(), r.getHeight()), 
            movedNodes, movedBends); 
          shiftMembers(r, movedNodes, movedBends, newTargetWidth - targetWidth, true);
        }
        // A changed header height shifts everything below the old header by the difference.
        if (newHeightSubdivision != heightSubdivision) {
          NodeList movedNodes = new NodeList();
          BendList movedBends = new BendList();
          collectContentsAndBends(r.getNode(),
                                  new Rectangle2D.Double(r.getX(),
                                                         r.getY() + heightSubdivision,
                                                         r.getWidth(),
                                                         r.getHeight() -
                                                         heightSubdivision),
                                  movedNodes, movedBends);
          shiftMembers(r, movedNodes, movedBends, newHeightSubdivision - heightSubdivision, false);
        }
      }

      return column;
    } finally {
      if (autoBounds) {
        setAutoBoundsEnabled(r, autoBounds);
      }
    }
  }

  /**
   * This method initiates a {@link Row} addition, it adds a new
   * {@link y.view.tabular.TableGroupNodeRealizer.Row Row} at the given <code>index</code>
   * of its <code>rowContainer</code>, i.e. its parent.
   * @param rowContainer the container node to which the new row will be added.
   * @param index the index where the new row has to be added in the given <code>rowContainer</code>.
   * @return the new row.
   */
  public TableGroupNodeRealizer.Row addRow(TableGroupNodeRealizer.RowContainer rowContainer,
      int index) {
    TableGroupNodeRealizer r = TableGroupNodeRealizer.findRowContainerRealizer(rowContainer);
    Graph2D graph = graphOf(r);
    if (graph == null) {
      return insertRow(r, rowContainer, index);
    }
    graph.firePreEvent();
    try {
      Node node = r.getNode();
      graph.backupRealizers(new NodeList(node).nodes());
      NodeRealizer realizer = unproxiedRealizer(graph, node);
      if (realizer == r) {
        return insertRow(r, rowContainer, index);
      } else if (realizer instanceof TableGroupNodeRealizer) {
        TableGroupNodeRealizer nested = (TableGroupNodeRealizer) realizer;
        return insertRow(nested, findRowContainer(rowContainer, nested), index);
      } else {
        throw new IllegalStateException();
      }
    } finally {
      graph.firePostEvent();
    }
  }

  private TableGroupNodeRealizer.Row insertRow(TableGroupNodeRealizer r, TableGroupNodeRealizer.RowContainer rc, int idx) {
    boolean autoBounds = isAutoBoundsEnabled(r);
    if (autoBounds) {
      setAutoBoundsEnabled(r, false);
    }
    try {
      // Row counterpart of insertColumn; a change in row header width shifts the contents right of
      // the old header along x.
      double realizerEnd = r.getY() + r.getHeight();
      double widthSubdivision = r.rowHeaderWidth();
      double targetHeight = rc instanceof TableGroupNodeRealizer.Row ? ((TableGroupNodeRealizer.Row) rc).getHeight() : 0.0d;
      TableGroupNodeRealizer.Row row = rc.addRow(idx);
      double newTargetHeight = rc instanceof TableGroupNodeRealizer.Row ? ((TableGroupNodeRealizer.Row) rc).getHeight() : 0.0d;
      double newWidthSubdivision = r.rowHeaderWidth();
      if (graphOf(r) != null) {
        if (rc.rowCount() > 1) {
          Rectangle2D newBounds = row.calculateBounds();
          NodeList movedNodes = new NodeList();          
          BendList movedBends = new BendList();          
          collectContentsAndBends(r.getNode(), 
            new Rectangle2D.Double(r.getX(), newBounds.getY(), r.getWidth(), realizerEnd - newBounds.getY()),
            movedNodes, movedBends); 
          shiftMembers(r, movedNodes, movedBends, row.getHeight(), false);
        } else {
          Rectangle2D newBounds = row.calculateBounds();
          NodeList movedNodes = new NodeList();          
          BendList movedBends = new BendList();          
          collectContentsAndBends(r.getNode(), 
            new Rectangle2D.Double(r.getX(), newBounds.getMaxY(), r.getWidth(), realizerEnd - newBounds.getMaxY()), 
            movedNodes, movedBends); 
          shiftMembers(r, movedNodes, movedBends, newTargetHeight - targetHeight, false);
        }
        if (newWidthSubdivision != widthSubdivision) {
          NodeList movedNodes = new NodeList();          
          BendList movedBends = new BendList();          
          collectContentsAndBends(r.getNode(),
              new Rectangle2D.Double(r.getX() + widthSubdivision, r.getY(), r
                                     .getWidth() - widthSubdivision,
                                     r.getHeight()), movedNodes, movedBends);
          shiftMembers(r, movedNodes, movedBends, newWidthSubdivision - widthSubdivision, true);
        }
      }
      
      
      return row;
    } finally {
      if (autoBounds) {
        setAutoBoundsEnabled(r, autoBounds);
      }
    }
  }

  /**
  * This method resizes the given row, i.e. its height is set on
  * the given value and all the subsequent parents are resized accordingly. While a row is
  * resized, the move applies to all content below the row being set up.
  * If the <code>height</code> is less than the height the row can be shrunk to,
  * nothing is changed and <code>false</code> is returned,
  * otherwise <code>true</code> is returned;
  * @param row the row to resize.
  * @param height the height the row should be set on.
  * @param preservePosition whether the contents of the row itself are moved along with the
  * contents below it.
  * @return true if the resizing of the row succeeded.
  * @see Row#setHeight(double)
  **/ 
  public boolean setHeight(TableGroupNodeRealizer.Row row, double height, boolean preservePosition) {
    TableGroupNodeRealizer r = TableGroupNodeRealizer.findRowRealizer(row);
    // A request below the smallest allowed height is refused before any event is fired, and
    // nothing changes.
    double spare = spareHeight(row);
    if (spare > height) {
      // Don't shrink rows below their minimum height
      return false;
    }
    Graph2D graph = graphOf(r);
    if (graph == null) {
      resizeRow(r, row, height, preservePosition);
      return true;
    }
    graph.firePreEvent();
    try {
      Node node = r.getNode();
      graph.backupRealizers(new NodeList(node).nodes());
      NodeRealizer realizer = unproxiedRealizer(graph, node);
      if (realizer == r) {
        resizeRow(r, row, height, preservePosition);
        return true;
      }
      if (realizer instanceof TableGroupNodeRealizer) {
        TableGroupNodeRealizer nested = (TableGroupNodeRealizer) realizer;
        resizeRow(nested, findRow(row, nested), height, preservePosition);
        return true;
      }
      throw new IllegalStateException();
    } finally {
      graph.firePostEvent();
    }
  }

  private void resizeRow(TableGroupNodeRealizer r, TableGroupNodeRealizer.Row row, double height, boolean preservePosition) { 
    boolean autoBounds = isAutoBoundsEnabled(r);
    if (autoBounds) {
      setAutoBoundsEnabled(r, false);
    }
    try {
      double dh = height - row.getHeight(); // compute (positive or negative) delta
      Rectangle2D bounds = row.calculateBounds();
      // resize rows
      for (RowContainer rc = row; rc instanceof TableGroupNodeRealizer.Row; ) {
        TableGroupNodeRealizer.Row r2 = (TableGroupNodeRealizer.Row) rc;
        r2.setHeight(r2.getHeight() + dh);
        rc = r2.getParent();
      }
      // move contents
      NodeList nodes = new NodeList();
      // With preservePosition true the moved area starts at the row's top, so the row's own
      // contents shift by dh too. With false it starts at the row's bottom and only what lies
      // below moves. Example: a row at y 100–160 set from 60 to 90 gives dh = 30, and with false
      // the contents from y 160 on move down 30.
      double start = preservePosition ? bounds.getY() : bounds.getY() + bounds.getHeight();
      BendList bends = new BendList();
      collectContentsAndBends(r.getNode(),
          new Rectangle2D.Double(r.getX(), start, r.getWidth(),
          r.getHeight() - start + r.getY()), nodes, bends);
      shiftMembers(r, nodes, bends, dh, false);
      // resize table
      boolean oldAutoResize = r.isAutoResizeTable();
      r.setAutoResizeTable(false);
      r.setFrame(r.getX(), r.getY(), r.getWidth(), r.getHeight() + dh);
      r.setAutoResizeTable(oldAutoResize);
    } finally {
      if (autoBounds) {
        setAutoBoundsEnabled(r, autoBounds);
      }
    }

  }
  
  /**
   * Despite its name, this returns the smallest height the row may be given. Spare starts as the
   * row's room above its minimum. It is then narrowed at the row and at each parent row to what
   * that level can give up: no level may drop below its minimum height, nor below its children
   * plus insets. Example: a row 100 high with minimum 40 gives spare 60. A parent 150 high with
   * minimum 130 and children summing 150 needs max(130, 150 - 60) = 130, so spare becomes 20 and
   * the result is 80.
   */
  double spareHeight(TableGroupNodeRealizer.Row row) {
    double spare = row.getHeight() - row.getMinimumHeight();
    for (RowContainer rc = row; rc instanceof TableGroupNodeRealizer.Row; ) {
      TableGroupNodeRealizer.Row r = (TableGroupNodeRealizer.Row) rc;
      YInsets insets = r.getInsets();
      double h = 0.0d;
      for (Iterator it = r.getRows().iterator(); it.hasNext(); ) {
        h += ((TableGroupNodeRealizer.Row) it.next()).getHeight();
      }
      if (insets != null) {
        h += (insets.top + insets.bottom);
      }
      // At the row itself its own child rows count in full. At each ancestor the child sum is
      // reduced by spare, the amount the row would give up.
      if (r != row) {
        h -= spare;
      }
      double wrh = Math.max(r.getMinimumHeight(), h); // desired height for row
      spare = Math.max(0.0d, Math.min(spare, r.getHeight() - wrh));
      rc = r.getParent();
    }
    return row.getHeight() - spare;
  }
  
  /**
   * This method resizes the given column, i.e. its width is set on
   * the given value and all the subsequent parents are resized accordingly. While a column
   * is resized, the move applies to all content to the right of the column being set up.
   * If the <code>width</code> is less than the width the {@link Column} can be shrunk to,
   * nothing is changed and <code>false</code> is returned,
   * otherwise <code>true</code> is returned;
   * @param col the column to resize.
   * @param width the width the column should be set on.
   * @param preservePosition whether the contents of the column itself are moved along with the
   * contents to the right of it.
   * @see Column#setWidth(double)
   * @return true if the resizing of the column succeeded.
   */
  public boolean setWidth(TableGroupNodeRealizer.Column col, double width, boolean preservePosition) {
    TableGroupNodeRealizer r = TableGroupNodeRealizer.findColumnRealizer(col);
    double spare = spareWidth(col);
    if (spare > width) {
      // Don't shrink columns below their minimum width
      return false;
    }
    Graph2D graph = graphOf(r);
    if (graph == null) {
      resizeColumn(r, col, width, preservePosition);
      return true;
    }
    graph.firePreEvent();
    try {
      Node node = r.getNode();
      graph.backupRealizers(new NodeList(node).nodes());
      NodeRealizer realizer = unproxiedRealizer(graph, node);
      if (realizer == r) {
        resizeColumn(r, col, width, preservePosition);
        return true;
      }
      if (realizer instanceof TableGroupNodeRealizer) {
        TableGroupNodeRealizer nested = (TableGroupNodeRealizer) realizer;
        resizeColumn(nested, findColumn(col, nested), width, preservePosition);
        return true;
      }
      throw new IllegalStateException();
    } finally {
      graph.firePostEvent();
    }
  }

  private void resizeColumn(TableGroupNodeRealizer r, TableGroupNodeRealizer.Column col, double width, boolean preservePosition) { 
    boolean autoBounds = isAutoBoundsEnabled(r);
    if (autoBounds) {
      setAutoBoundsEnabled(r, false);
    }
    try {
      double dw = width - col.getWidth();
      Rectangle2D bounds = col.calculateBounds();
      // resize columns
      for (ColumnContainer cc = col; cc instanceof TableGroupNodeRealizer.Column; ) {
        TableGroupNodeRealizer.Column c = (TableGroupNodeRealizer.Column) cc;
        c.setWidth(c.getWidth() + dw);
        cc = c.getParent();
      }
      // move contents
      NodeList nodes = new NodeList();
      // As in resizeRow, along x: true moves the column's own contents as well, false only what
      // lies to its right.
      double start = preservePosition ? bounds.getX() : bounds.getX() + bounds.getWidth();
      BendList bends = new BendList();
      collectContentsAndBends(r.getNode(),
          new Rectangle2D.Double(start, r.getY(), r.getWidth() - start +
          r.getX(), r.getHeight()), nodes, bends);
      shiftMembers(r, nodes, bends, dw, true);
      // resize table
      boolean oldAutoResize = r.isAutoResizeTable();
      r.setAutoResizeTable(false);
      r.setFrame(r.getX(), r.getY(), r.getWidth() + dw, r.getHeight());
      r.setAutoResizeTable(oldAutoResize);
    } finally {
      if (autoBounds) {
        setAutoBoundsEnabled(r, autoBounds);
      }
    }
  }
  
  /**
   * Same narrowing as spareHeight, along x and with left and right insets. It returns the smallest
   * width the column may be given.
   */
  double spareWidth(TableGroupNodeRealizer.Column col) {
    double spare = col.getWidth() - col.getMinimumWidth();
    for (ColumnContainer cc = col; cc instanceof TableGroupNodeRealizer.Column; ) {
      TableGroupNodeRealizer.Column c = (TableGroupNodeRealizer.Column) cc;
      YInsets insets = c.getInsets();
      double w = 0.0d;
      for (Iterator it = c.getColumns().iterator(); it.hasNext(); ) {
        w += ((TableGroupNodeRealizer.Column) it.next()).getWidth();
      }
      if (insets != null) {
        w += (insets.left + insets.right);
      }
      if (c != col) {
        w -= spare;
      }
      double wfc = Math.max(c.getMinimumWidth(), w); // desired width for column
      spare = Math.max(0.0d, Math.min(spare, c.getWidth() - wfc));
      cc = c.getParent();
    }
    return col.getWidth() - spare;
  }

  /**
   * Returns <code>true</code> if all bends within the affected area are moved with the
   * {@link y.view.tabular.TableGroupNodeRealizer.Column}s and
   * {@link y.view.tabular.TableGroupNodeRealizer.Row}s.
   * <code>false</code> if only bends of edges whose source and target are moved as well
   * are moved.
   */
  public boolean isMoveSingleBends() {
    return moveSingleBends;
  }

  /**
   * Specifies whether all bends within the affected area 
   * are moved with the {@link Column}s and {@link Row}s, or only bends of edges
   * whose source and target are moved as well.
   */
  public void setMoveSingleBends(boolean move) {
    moveSingleBends = move;
  }
  
  // ---- utility methods -----------------------------------------------------

  static TableGroupNodeRealizer.Column findColumn(TableGroupNodeRealizer.Column column, TableGroupNodeRealizer r) {
    return findColumnUsing(column, r, new ArrayList());
  }

  /**
   * Finds the column at the same place in another table realizer. The path runs from the column up
   * to its topmost parent column and is then replayed by index from nestedRealizer's table
   * downward. Example: column 2 inside top-level column 0 resolves to getColumn(0).getColumn(2).
   * Both tables need the same column structure along that path.
   */
  static TableGroupNodeRealizer.Column findColumnUsing(TableGroupNodeRealizer.Column column, TableGroupNodeRealizer nestedRealizer, List pathBuffer) {
    // Cleared first, so one buffer can serve several lookups in turn.
    pathBuffer.clear();
    {
      pathBuffer.add(column);
      for (ColumnContainer c = column.getParent(); c instanceof TableGroupNodeRealizer.Column; ) {
        pathBuffer.add(c);
        c = ((TableGroupNodeRealizer.Column) c).getParent();
      }
    }
    {
      ColumnContainer cc = nestedRealizer.getTable();
      for (ListIterator it = pathBuffer.listIterator(pathBuffer.size()); it.hasPrevious();) {
        TableGroupNodeRealizer.Column c = (TableGroupNodeRealizer.Column) it.previous();
        cc = cc.getColumn(c.getIndex());
      }
      return (TableGroupNodeRealizer.Column) cc;
    }
  }

  static TableGroupNodeRealizer.ColumnContainer findColumnContainer(TableGroupNodeRealizer.ColumnContainer columnContainer, TableGroupNodeRealizer r) {
    return findColumnContainerUsing(columnContainer, r, new ArrayList());
  }

  static TableGroupNodeRealizer.ColumnContainer findColumnContainerUsing(TableGroupNodeRealizer.ColumnContainer columnContainer, TableGroupNodeRealizer nestedRealizer, List pathBuffer) {
    // A Table container maps directly to the other realizer's table.
    return columnContainer instanceof TableGroupNodeRealizer.Table ?
        (TableGroupNodeRealizer.ColumnContainer) nestedRealizer.getTable() :
        findColumnUsing((TableGroupNodeRealizer.Column) columnContainer, nestedRealizer, pathBuffer);
  }

  static TableGroupNodeRealizer.Row findRow(TableGroupNodeRealizer.Row row, TableGroupNodeRealizer r) {
    return findRowUsing(row, r, new ArrayList());
  }

  /**
   * Same path lookup as findColumnUsing, for rows.
   */
  static TableGroupNodeRealizer.Row findRowUsing(TableGroupNodeRealizer.Row row, TableGroupNodeRealizer nestedRealizer, List pathBuffer) {
    pathBuffer.clear();
    {
      pathBuffer.add(row);
      for (RowContainer c = row.getParent(); c instanceof TableGroupNodeRealizer.Row; ) {
        pathBuffer.add(c);
        c = ((TableGroupNodeRealizer.Row) c).getParent();
      }
    }
    {
      RowContainer cc = nestedRealizer.getTable();
      for (ListIterator it = pathBuffer.listIterator(pathBuffer.size()); it.hasPrevious();) {
        TableGroupNodeRealizer.Row c = (TableGroupNodeRealizer.Row) it.previous();
        cc = cc.getRow(c.getIndex());
      }
      return (TableGroupNodeRealizer.Row) cc;
    }
  }

  static TableGroupNodeRealizer.RowContainer findRowContainer(TableGroupNodeRealizer.RowContainer rowContainer, TableGroupNodeRealizer r) {
    return findRowContainerUsing(rowContainer, r, new ArrayList());
  }

  static TableGroupNodeRealizer.RowContainer findRowContainerUsing(TableGroupNodeRealizer.RowContainer rowContainer, TableGroupNodeRealizer nestedRealizer, List pathBuffer) {
    return rowContainer instanceof TableGroupNodeRealizer.Table ?
        (TableGroupNodeRealizer.RowContainer) nestedRealizer.getTable() :
        findRowUsing((TableGroupNodeRealizer.Row) rowContainer, nestedRealizer, pathBuffer);
  }

  static NodeRealizer unproxiedRealizer(Graph2D g, Node v) {
    NodeRealizer r = g.getRealizer(v); 
    return r instanceof ProxyShapeNodeRealizer ? ((ProxyShapeNodeRealizer) r).getRealizerDelegate() : r;
  }
  
}
