/*
 * Maps the tables of a Graph2D onto a PartitionGrid before a hierarchic layout, and writes the
 * computed grid sizes back into the tables afterwards. prepareAll measures each top-level table's
 * rows and columns and creates grid lines for leaf rows and columns, plus border and spacer lines.
 * It also assigns leaf nodes inside tables to cells by their centers and installs the grid and
 * cell map as data providers. restoreAll must follow the layout: it turns computed line sizes into
 * row heights and column widths, reinstates the earlier data providers and re-enables
 * auto-resizing. The fields carry state from prepare to restore.
 */
package y.view.tabular;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YInsets;
import y.layout.hierarchic.incremental.ColumnDescriptor;
import y.layout.hierarchic.incremental.PartitionCellId;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.RowDescriptor;
import y.util.DataProviders;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.hierarchy.HierarchyManager;

public class TableLayoutConfigurator {
    private TableIndex tableIndex;
    /**
     * Grid cell id per node: a span over the table's lines for each table node, a cell for the
     * leaves inside a table, and one shared cell for nodes outside tables. The map is disposed in
     * restoreTableSizes.
     */
    private NodeMap cellIds;
    /**
     * Providers registered under the partition grid and cell keys before layoutTables replaced
     * them; restoreTableSizes puts them back, or leaves the key empty if there was none.
     */
    private DataProvider savedGridProvider;
    private DataProvider savedCellProvider;
    /**
     * Maps a leaf row or column to the Adjustment that records its grid line and the amounts to
     * subtract from the computed line size: ancestor insets, later also header and footer
     * corrections.
     */
    private Map insetMap;
    /**
     * When true, grid lines are sized from each leaf's minimum height or width instead of its
     * current one.
     */
    private boolean compactionEnabled = true;
    /**
     * Grid built by layoutTables; restoreTableSizes reads the computed line sizes from it after
     * the layout.
     */
    private PartitionGrid partitionGrid;
    /**
     * Maps a table to the DimensionState from measuring its rows (columnLayouts does the same for
     * columns); both are cleared after restoring.
     */
    private Map rowLayouts;
    private Map columnLayouts;
    /**
     * False, the default, means vertical: tables sit side by side in blocks of grid columns and
     * share the grid rows. True swaps the roles of rows and columns.
     */
    private boolean horizontalLayout;
    
    /**
     * When enabled, tables get their grid blocks in the order of their current centers across the
     * stacking axis instead of TableIndex order.
     */
    private boolean fromSketchMode = false;
    public boolean isFromSketchModeEnabled() {
        return fromSketchMode;
    }
    public void setFromSketchModeEnabled(boolean value) {
        fromSketchMode = value;
    }
    
    /**
     * Used as the minimum size of the spacer line between adjacent table blocks, and of the line
     * separating the tables from the nodes outside them.
     */
    private double tableToTableDistance = 30.0;

    /**
     * Realizers whose auto-resize flag prepareAutoResizeTables switched off;
     * restoreAutoResizeTables switches it back on and drops the set.
     */
    private HashSet autoResizeTables;
    
    /**
     * Returns the distance between adjacent tables in layouts.
     */
    public double getTableToTableDistance() {
        return tableToTableDistance;
    }

    /**
     * Sets the distance between adjacent tables in layouts.
     * The default is 30.0.
     */
    public void setTableToTableDistance(double d) {
        this.tableToTableDistance = d;
    }


    public boolean isHorizontalLayoutConfiguration() {
        return horizontalLayout;
    }

    public void setHorizontalLayoutConfiguration(boolean b) {
        horizontalLayout = b;
    }

    public boolean isCompactionEnabled() {
        return compactionEnabled;
    }

    public void setCompactionEnabled(boolean b) {
        compactionEnabled = b;
    }

    /**
     * Auto-resizing is switched off before the grid is built, and restoreAll undoes the two steps
     * in reverse order after the layout.
     */
    public void prepareAll(Graph2D graph) {
        prepareAutoResizeTables(graph);
        prepareTables(graph);
    }

    /**
     * Only top-level group nodes are checked. A graph without a hierarchy manager leaves the set
     * empty, so restoring then changes nothing.
     */
    public void prepareAutoResizeTables(final Graph2D graph) {
        this.autoResizeTables = new HashSet();
        if (graph.getHierarchyManager() == null) {
            return;
        }
        for (NodeCursor nc = graph.getHierarchyManager().getChildren(null); nc.ok(); nc.next()) {
            Node node = nc.node();
            if (graph.getHierarchyManager().isGroupNode(node)) {
                NodeRealizer nr = findRealizer(graph, node);
                if (nr instanceof TableGroupNodeRealizer) {
                    TableGroupNodeRealizer tgnr = (TableGroupNodeRealizer) nr;
                    if (tgnr.isAutoResizeTable()) {
                        // Remembering the realizer ensures restoreAutoResizeTables re-enables only
                        // tables whose flag was on.
                        tgnr.setAutoResizeTable(false);
                        autoResizeTables.add(tgnr);
                    }
                }
            }
        }
    }

    /**
     * tableIndex stays null when there is no hierarchy manager or no top-level table. In that case
     * no grid or data provider is installed and restoreTables does nothing.
     */
    public void prepareTables(Graph2D graph) {
        tableIndex = TableIndex.create(graph);
        if (tableIndex != null) {
            layoutTables(graph);
        }
    }

    /**
     * Builds the grid in two passes over the tables. The first pass measures rows and columns and
     * reserves a block of lines per table along the stacking axis. The second sizes the lines,
     * assigns leaf nodes to cells and records cell ids. The result is published as data providers
     * on the graph.
     */
    private void layoutTables(final Graph2D graph) {
        cellIds = graph.createNodeMap();
        insetMap = new HashMap();
        rowLayouts = new HashMap();
        columnLayouts = new HashMap();

        HashMap offsetMap = new HashMap();
        
        // In the vertical case rows are shared by all tables and each table owns a block of
        // columns; below, dim is the shared dimension and ds the owned one.
        final boolean vertical = !isHorizontalLayoutConfiguration();
        // collect table insets, number of table nodes, max horizontal span, max vertical span
        
        double beforeInset = 0.0;
        double afterInset = 0.0;
        int maxVBlocks = 0;
        int maxHBlocks = 0;
        int orthVOffset = 0;        
        int blockOffset = 0;
        int tableCount = 0;
        // Block offsets follow this list's order, so sorting it decides which table comes first
        // along the stacking axis.
        ArrayList tablesC = new ArrayList(tableIndex.getTables());
        if(fromSketchMode){
            Collections.sort(tablesC, new TableOrderComparator(vertical, tableIndex, graph));
        }
        for (Iterator i = tablesC.iterator(); i.hasNext();) {
            TableGroupNodeRealizer.Table table = (TableGroupNodeRealizer.Table) i.next();
            // Measuring flattens nested rows and columns into leaf items and computes the header
            // space each dimension needs across the other.
            DimensionState rowState = new DimensionState();
            DimensionAccessor rowDim = new RowDimension(null, rowState);
            measureItems(table.getRows(), rowDim, rowState);
            rowLayouts.put(table, rowState);

            DimensionState columnState = new DimensionState();
            DimensionAccessor columnDim = new ColumnDimension(null, columnState);
            measureItems(table.getColumns(), columnDim, columnState);
            columnLayouts.put(table, columnState);

            tableCount++;
            DimensionAccessor dim;
            DimensionState ds;
            // maxVBlocks or maxHBlocks tracks the largest leaf count in the shared dimension,
            // which fixes the number of shared lines; orthVOffset sums the leaf counts of the
            // owned dimension.
            if (vertical) {
                dim = rowDim;
                ds = columnState;
                if (maxVBlocks < rowState.items.size()) {
                    maxVBlocks = rowState.items.size();
                }
                orthVOffset += columnState.items.size();
            } else {
                dim = columnDim;
                ds = rowState;
                if (maxHBlocks < columnState.items.size()) {
                    maxHBlocks = columnState.items.size();
                }
                orthVOffset += rowState.items.size();
            }
            
            // Each block takes its leaf count plus three lines: a leading border, a trailing
            // border and a spacer before the next table. Example: tables with 2 and 3 leaf columns
            // get offsets 0 and 5.
            offsetMap.put(table, new Integer(blockOffset));
            // leave additional grid lines before and after each table block
            blockOffset += ds.items.size() + 3;
            
            YInsets ti = table.getInsets();
            // The shared first and last lines must fit the largest header and footer of any table,
            // so the maximum over all tables is kept. In the vertical case the header is the
            // table's top inset plus its column header size.
            if (beforeInset < ds.leadingSize + dim.getStartInset(ti)) {
                beforeInset = ds.leadingSize + dim.getStartInset(ti);
            }
            if (afterInset < ds.trailingSize + dim.getEndInset(ti)) {
                afterInset = ds.trailingSize + dim.getEndInset(ti);
            }
        }
        DimensionAccessor dim;
        if (vertical) {
            // Shared lines are one per leaf of the longest table plus two border lines. Owned
            // lines are the sum of leaf counts plus three per table, minus one because the last
            // table needs no spacer. For leaf counts 2 and 3 that is 5 + 6 - 1 = 10 columns.
            partitionGrid = new PartitionGrid(maxVBlocks + 2, orthVOffset
                    + 3 * tableCount - 1);
            RowDescriptor row = partitionGrid.getRow(0);
            row.setMinimumHeight(beforeInset);
            // Fixed indices keep these border lines where they are placed in the grid.
            row.setIndexFixed(true);
            row = partitionGrid.getRow(maxVBlocks + 1);
            row.setMinimumHeight(afterInset);
            row.setIndexFixed(true);
        } else {
            partitionGrid = new PartitionGrid(orthVOffset
                    + 3 * tableCount - 1, maxHBlocks + 2);
            ColumnDescriptor column = partitionGrid.getColumn(0);
            column.setMinimumWidth(beforeInset);
            column.setIndexFixed(true);
            column = partitionGrid.getColumn(maxHBlocks + 1);
            column.setMinimumWidth(afterInset);
            column.setIndexFixed(true);
        }

        ArrayList tables = new ArrayList(tableIndex.getTables());
        // Tables with more shared leaves are placed first. When a shorter table's last leaf
        // subtracts the minimum sizes of the remaining shared lines, those lines then already hold
        // the sizes set by longer tables.
        Collections.sort(tables, new Comparator() {
            public int compare(Object o1, Object o2) {
                TableGroupNodeRealizer.Table t1 = (TableGroupNodeRealizer.Table) o1;
                TableGroupNodeRealizer.Table t2 = (TableGroupNodeRealizer.Table) o2;
                int s1;
                int s2;
                if (vertical) {
                    s1 = ((DimensionState) rowLayouts.get(t1)).items.size();
                    s2 = ((DimensionState) rowLayouts.get(t2)).items.size();
                } else {
                    s1 = ((DimensionState) columnLayouts.get(t1)).items.size();
                    s2 = ((DimensionState) columnLayouts.get(t2)).items.size();
                }
                return s2 - s1;
            }
        });
        for (Iterator i = tables.iterator(); i.hasNext();) {
            TableGroupNodeRealizer.Table table = (TableGroupNodeRealizer.Table) i.next();
            int tableOffset = ((Integer) offsetMap.get(table)).intValue();
            // The line just before a block, left over by the previous table, becomes the spacer;
            // the first block has offset 0 and gets no spacer.
            if (tableOffset > 0) {
                if (vertical) {
                    partitionGrid.getColumn(tableOffset - 1).setMinimumWidth(getTableToTableDistance());
                } else {
                    partitionGrid.getRow(tableOffset - 1).setMinimumHeight(getTableToTableDistance());
                }
            }

            Node node = tableIndex.getTableNode(table);
            ArrayList nodes = new ArrayList();
            // Leaf nodes include plain nodes and empty groups at any depth under the table node.
            collectLeafNodes(HierarchyManager.getInstance(graph),node,nodes);
            NodeRealizer r = graph.getRealizer(node);
            Rectangle2D tableBounds = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());

            final DimensionState tableRows = (DimensionState) rowLayouts.get(table);
            final DimensionState tableColumns = (DimensionState) columnLayouts.get(table);

            // placeItems and placeTableItems consume nodes in list order, so nodes are sorted by
            // center along the dimension being placed, with the other center as tie-breaker.
            Collections.sort(nodes, new Comparator() {
                public int compare(Object o1, Object o2) {
                    double c1 = graph.getCenterY((Node) o1);
                    double c2 = graph.getCenterY((Node) o2);
                    if (c1 > c2) {
                        return 1;
                    } else if (c1 < c2) {
                        return -1;
                    }
                    c1 = graph.getCenterX((Node) o1);
                    c2 = graph.getCenterX((Node) o2);
                    if (c1 > c2) {
                        return 1;
                    } else if (c1 < c2) {
                        return -1;
                    }
                    return 0;
                }
            });
            HashMap rowDescMap = new HashMap();
            // The accessor is given the table's current bounds, which placement uses as start and
            // end positions.
            dim = new RowDimension(tableBounds, tableRows);
            // In the vertical case rows are shared, so placeItems merges them into lines used by
            // every table, starting after a header of the table's top inset plus its column header
            // size. Otherwise the rows go into this table's own block.
            if (vertical) {
                placeItems(dim, new RowGridAccessor(partitionGrid),
                        table.getInsets().top + tableColumns.leadingSize, nodes, rowDescMap, graph);
            } else {
                placeTableItems(dim, new RowGridAccessor(partitionGrid), table, tableOffset, nodes, tableColumns, rowDescMap, graph);
            }

            Collections.sort(nodes, new Comparator() {
                public int compare(Object o1, Object o2) {
                    double c1 = graph.getCenterX((Node) o1);
                    double c2 = graph.getCenterX((Node) o2);
                    if (c1 > c2) {
                        return 1;
                    } else if (c1 < c2) {
                        return -1;
                    }
                    c1 = graph.getCenterY((Node) o1);
                    c2 = graph.getCenterY((Node) o2);
                    if (c1 > c2) {
                        return 1;
                    } else if (c1 < c2) {
                        return -1;
                    }
                    return 0;
                }
            });
            HashMap columnDescMap = new HashMap();
            dim = new ColumnDimension(tableBounds, tableColumns);
            if (vertical) {
                placeTableItems(dim, new ColumnGridAccessor(partitionGrid), table, tableOffset, nodes, tableRows, columnDescMap, graph);
            } else {
                placeItems(dim, new ColumnGridAccessor(partitionGrid),
                        table.getInsets().left + tableRows.leadingSize, nodes, columnDescMap, graph);
            }
            
            // The table node spans all shared lines and its own block from the leading to the
            // trailing border, e.g. columns 5 to 9 for a three-column table at offset 5.
            if (vertical) {
                cellIds.set(node, partitionGrid.createCellSpanId(0, tableOffset, maxVBlocks + 1, tableOffset + tableColumns.items.size() + 1));
            } else {
                cellIds.set(node, partitionGrid.createCellSpanId(tableOffset, 0, tableOffset + tableRows.items.size() + 1, maxHBlocks + 1));
            }
            // Each leaf's cell combines the row and column descriptors recorded for it by the two
            // placement calls.
            for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
                Node leaf =  (Node) iterator.next();
                cellIds.set(leaf, partitionGrid.createCellId((RowDescriptor) rowDescMap.get(leaf), (ColumnDescriptor) columnDescMap.get(leaf)));
            }
        }
        // Nodes outside tables go below (vertical) or beside (horizontal) all tables. A spacer
        // line with the table distance comes first, then one new line whose cell at index 1 of the
        // shared lines holds every such node.
        if (!tableIndex.getNodes().isEmpty()) {
            if (vertical) {
                partitionGrid.addRow().setMinimumHeight(getTableToTableDistance());
                PartitionCellId cellId = partitionGrid.createCellId(partitionGrid.addRow(), partitionGrid.getColumn(1));
                for (Iterator i = tableIndex.getNodes().iterator(); i.hasNext();) {
                    Node node = (Node) i.next();
                    cellIds.set(node, cellId);
                }
            } else {
                partitionGrid.addColumn().setMinimumWidth(getTableToTableDistance());
                PartitionCellId cellId = partitionGrid.createCellId(partitionGrid.getRow(1), partitionGrid.addColumn());
                for (Iterator i = tableIndex.getNodes().iterator(); i.hasNext();) {
                    Node node = (Node) i.next();
                    cellIds.set(node, cellId);
                }
            }
        }
        // The existing providers are kept so restoreTableSizes can reinstate them; addDataProvider
        // replaces them while the layout runs.
        savedGridProvider = graph.getDataProvider(PartitionGrid.PARTITION_GRID_DPKEY);
        graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(partitionGrid));
        savedCellProvider = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
        graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cellIds);
    }

    private void placeItems(DimensionAccessor dim, GridAccessor grid, double beforeInset, List nodes, Map partDescMap, Graph2D graph) {
        final double initialBeforeInset = beforeInset;
        // indPos walks through the table's current geometry, starting at its top edge for rows or
        // its left edge for columns.
        double indPos = dim.getStart();
        Object colDesc = grid.getLine(0);
        if ( colDesc instanceof ColumnDescriptor) {
            ColumnDescriptor column = (ColumnDescriptor) colDesc;
            column.setOriginalWidth(column.getMinimumWidth());
            column.setOriginalPosition(indPos);
        } else {
            RowDescriptor row = (RowDescriptor) colDesc;
            row.setOriginalHeight(row.getMinimumHeight());
            row.setOriginalPosition(indPos);
        }
        int offInd = 0;
        int gridIndex = 1;
        Iterator colIter = dim.getItems().iterator();
        Object desc;
        double boundsPos;
        while (colIter.hasNext()) {
            final Object column = colIter.next();
            desc = grid.getLine(gridIndex);
            grid.setIndexFixed(desc, true);
            YInsets ti = dim.getInsets(column);
            double tleadingIns = dim.getStartInset(ti);
            // Negative item insets count as zero for sizing.
            if (tleadingIns < 0.0) {
                tleadingIns = 0.0;
            }
            double ttrailingIns = dim.getEndInset(ti);
            if (ttrailingIns < 0.0) {
                ttrailingIns = 0.0;
            }
            boolean compact = isCompactionEnabled();
            // Compaction sizes from the minimum, otherwise from the current size. Either way the
            // line must hold at least the item's own start and end insets.
            double gridSize = compact ? dim.getMinimumSize(column) : dim.getSize(column);
            if (gridSize < tleadingIns + ttrailingIns) {
                gridSize = tleadingIns + ttrailingIns;
            }
            // the last item leaves room for the minimum sizes of the remaining inner grid lines
            if (!colIter.hasNext()) {
                int lastLine = grid.getLineCount() - 1;
                for (int k = gridIndex + 1; k < lastLine; k++) {
                    gridSize -= grid.getMinimumSize(grid.getLine(k));
                }
            }
            // the first item shares the leading grid line
            if (gridIndex == 1) {
                gridSize -= grid.getMinimumSize(grid.getLine(0)) - initialBeforeInset;
            }
            double leading = tleadingIns;
            double trailing = ttrailingIns;
            YInsets ii = dim.getItemInsets(column);
            // Ancestor insets collected during measuring widen the line. They are remembered in
            // insetMap so fitting can remove them again from the computed size.
            if (ii != null) {
                double lleadingIns = dim.getStartInset(ii);
                double ltrailingIns = dim.getEndInset(ii);
                leading += lleadingIns;
                trailing += ltrailingIns;
                gridSize += lleadingIns + ltrailingIns;
                insetMap.put(column, new Adjustment(desc, lleadingIns, ltrailingIns));
            } else {
                insetMap.put(column, new Adjustment(desc, 0d, 0d));
            }
            // Shared lines keep the largest insets and minimum size requested by any table.
            if (grid.getLeadingInset(desc) < leading) {
                grid.setLeadingInset(desc, leading);
            }
            if (grid.getTrailingInset(desc) < trailing) {
                grid.setTrailingInset(desc, trailing);
            }
            final double size = grid.getMinimumSize(desc);
            if (size < gridSize) {
                grid.setMinimumSize(desc, gridSize);
            }
            boundsPos = indPos;
            boolean end = false;
            // The first step also skips the table's header (beforeInset). Ancestor insets count
            // toward the item's extent, while its own insets cancel out because they lie inside
            // its size. The last leaf always ends at the table's far edge.
            if (colIter.hasNext()) {
                indPos += beforeInset + leading - tleadingIns + dim.getSize(column) + trailing - ttrailingIns;
                beforeInset = 0.0;
            } else {
                end = true;
                indPos = dim.getEnd();
            }
            // Original size and position describe the current drawing: the item's size, ending
            // where its trailing ancestor insets begin.
            if (desc instanceof ColumnDescriptor) {
                ColumnDescriptor columnDesc = (ColumnDescriptor) desc;
                gridSize = dim.getSize(column);
                columnDesc.setOriginalWidth(gridSize);
                columnDesc.setOriginalPosition(indPos - gridSize - trailing + ttrailingIns);
            } else {
                RowDescriptor rowDesc = (RowDescriptor) desc;
                gridSize = dim.getSize(column);
                rowDesc.setOriginalHeight(gridSize);
                rowDesc.setOriginalPosition(indPos - gridSize - trailing + ttrailingIns);
            }
            final int orthLimit = nodes.size();
            // Nodes are taken in sorted order while their center lies before indPos. The first
            // line also takes nodes before the table's start, and the last line takes all
            // remaining nodes because end disables the upper bound.
            while (offInd < orthLimit) {
                Node node = (Node) nodes.get(offInd);
                double coordinate = dim.getCenter(graph, node);
                if ((gridIndex != 1 && boundsPos > coordinate)
                        || (!end && coordinate >= indPos)) {
                    break;
                }
                partDescMap.put(node, desc);
                offInd++;
            }
            gridIndex++;
        }
        // The line after the last leaf keeps its minimum size as its original size and starts at
        // the table's far edge.
        desc = grid.getLine(gridIndex);
        if (desc instanceof ColumnDescriptor) {
            ColumnDescriptor columnDesc = (ColumnDescriptor) desc;
            columnDesc.setOriginalWidth(columnDesc.getMinimumWidth());
            columnDesc.setOriginalPosition(indPos);
        } else {
            RowDescriptor rowDesc = (RowDescriptor) desc;
            rowDesc.setOriginalHeight(rowDesc.getMinimumHeight());
            rowDesc.setOriginalPosition(indPos);
        }
    }

    /**
     * Sizes this table's own block. The border lines at tableOffset and after the last leaf get
     * the table insets plus the other dimension's header sizes. Each leaf line is set directly,
     * since no other table uses it. Node assignment and original geometry follow placeItems.
     */
    private void placeTableItems(DimensionAccessor dim, GridAccessor grid, TableGroupNodeRealizer.Table table, int tableOffset, List nodes, DimensionState orthogonalState, Map partDescMap, Graph2D graph) {
        // Example in the vertical case: a left table inset of 10 and a row header size of 30 give
        // a leading border of 40.
        double beforeInset = dim.getStartInset(table.getInsets()) + orthogonalState.leadingSize;
        double indPos = dim.getStart();
        Object desc = grid.getLine(tableOffset);
        grid.setMinimumSize(desc, beforeInset);
        grid.setIndexFixed(desc, true);
        if (desc instanceof ColumnDescriptor) {
            ColumnDescriptor columnDesc = (ColumnDescriptor) desc;
            columnDesc.setOriginalWidth(beforeInset);
            columnDesc.setOriginalPosition(indPos);
        } else {
            RowDescriptor rowDesc = (RowDescriptor) desc;
            rowDesc.setOriginalHeight(beforeInset);
            rowDesc.setOriginalPosition(indPos);
        }
        int offInd = 0;
        int gridIndex = tableOffset + 1;
        double gridSize;
        double boundsPos;
        Iterator colIter = dim.getItems().iterator();
        while (colIter.hasNext()) {
            final Object column = colIter.next();
            desc = grid.getLine(gridIndex);
            grid.setIndexFixed(desc, true);
            YInsets ti = dim.getInsets(column);
            double tleadingIns = dim.getStartInset(ti);
            if (tleadingIns < 0.0) {
                tleadingIns = 0.0;
            }
            double ttrailingIns = dim.getEndInset(ti);
            if (ttrailingIns < 0.0) {
                ttrailingIns = 0.0;
            }
            boolean compact = isCompactionEnabled();
            gridSize = compact ? dim.getMinimumSize(column) : dim.getSize(column);
            if (gridSize < tleadingIns + ttrailingIns) {
                gridSize = tleadingIns + ttrailingIns;
            }
            double leading = tleadingIns;
            double trailing = ttrailingIns;
            YInsets ii = dim.getItemInsets(column);
            if (ii != null) {
                double lleadingIns = dim.getStartInset(ii);
                double ltrailingIns = dim.getEndInset(ii);
                leading += lleadingIns;
                trailing += ltrailingIns;
                gridSize += lleadingIns + ltrailingIns;
                insetMap.put(column, new Adjustment(desc, lleadingIns, ltrailingIns));
            } else {
                insetMap.put(column, new Adjustment(desc, 0d, 0d));
            }
            // Values are assigned, not maximized, because these lines belong to this table only.
            grid.setLeadingInset(desc, leading);
            grid.setTrailingInset(desc, trailing);
            grid.setMinimumSize(desc, gridSize);

            boundsPos = indPos;
            boolean end = false;
            if (colIter.hasNext()) {
                indPos += beforeInset + leading - tleadingIns + dim.getSize(column) + trailing - ttrailingIns;
                beforeInset = 0.0;
            } else {
                end = true;
                indPos = dim.getEnd();
            }
            if (desc instanceof ColumnDescriptor) {
                ColumnDescriptor columnDesc = (ColumnDescriptor) desc;
                gridSize = dim.getSize(column);
                columnDesc.setOriginalWidth(gridSize);
                columnDesc.setOriginalPosition(indPos - gridSize - trailing + ttrailingIns);
            } else {
                RowDescriptor rowDesc = (RowDescriptor) desc;
                gridSize = dim.getSize(column);
                rowDesc.setOriginalHeight(gridSize);
                rowDesc.setOriginalPosition(indPos - gridSize - trailing + ttrailingIns);
            }

            final int orthLimit = nodes.size();
            while (offInd < orthLimit) {
                Node node = (Node) nodes.get(offInd);
                double coordinate = dim.getCenter(graph, node);
                // The first leaf line of the block, tableOffset + 1, also accepts nodes lying
                // before the table's start.
                if (((gridIndex != tableOffset + 1) && boundsPos > coordinate)
                        || (!end && coordinate >= indPos)) {
                    break;
                }
                partDescMap.put(node, desc);
                offInd++;
            }
            gridIndex++;
        }
        desc = grid.getLine(gridIndex);
        // The trailing border is the table's end inset plus the largest trailing header size of
        // the other dimension, e.g. the right inset plus the rows' trailing size in the vertical
        // case.
        double afterInset = dim.getEndInset(table.getInsets()) + orthogonalState.trailingSize;
        grid.setMinimumSize(desc, afterInset);
        grid.setIndexFixed(desc, true);
        if (desc instanceof ColumnDescriptor) {
            ColumnDescriptor columnDesc = (ColumnDescriptor) desc;
            columnDesc.setOriginalWidth(afterInset);
            columnDesc.setOriginalPosition(indPos);
        } else {
            RowDescriptor rowDesc = (RowDescriptor) desc;
            rowDesc.setOriginalHeight(afterInset);
            rowDesc.setOriginalPosition(indPos);
        }

    }

    /**
     * Descends only into group nodes that have children, so empty groups are collected as leaves
     * like ordinary nodes.
     */
    private static void collectLeafNodes(final HierarchyManager hierarchy,
                                         final Node node, final Collection nodes) {
        for (NodeCursor nc = hierarchy.getChildren(node); nc.ok(); nc
                .next()) {
            Node child = nc.node();
            if (hierarchy.isGroupNode(child) && hierarchy.getChildren(child).ok()) {
                collectLeafNodes(hierarchy,child,nodes);
            } else {
                nodes.add(child);
            }
        }
    }

    /**
     * Resets the header sizes to the largest over the top-level items, because measureItem leaves
     * only the last item's values in state.
     */
    private void measureItems(final Collection items, final DimensionAccessor dim, final DimensionState state) {
        double maxBeforeInset = 0.0;
        double maxAfterInset = 0.0;
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            measureItem(iterator.next(), dim, state);
            if (maxBeforeInset < state.leadingSize) {
                maxBeforeInset = state.leadingSize;
            }
            if (maxAfterInset < state.trailingSize) {
                maxAfterInset = state.trailingSize;
            }
        }
        state.leadingSize = maxBeforeInset;
        state.trailingSize = maxAfterInset;
    }

    /**
     * Appends leaf items depth-first to state.items. It puts in leadingSize and trailingSize the
     * header space the item needs in the other dimension. offset and crossOffset carry the start
     * and end insets of enclosing items down to the leaves.
     */
    private void measureItem(final Object item, final DimensionAccessor dim, final DimensionState state) {
        final YInsets ti = dim.getInsets(item);
        if (dim.getChildCount(item) == 0) {
            // A leaf records the ancestor insets accumulated so far; for a row they become top and
            // bottom values.
            state.items.add(item);
            state.insetsByItem.put(item, dim.createInsets(state.offset, state.crossOffset));
            state.leadingSize = dim.getBeforeInset(ti);
            state.trailingSize = dim.getAfterInset(ti);
        } else {
            double maxBeforeInset = 0.0;
            double maxAfterInset = 0.0;
            final double offset = state.offset;
            final double crossOffset = state.crossOffset;
            boolean first = true;
            for (Iterator iterator = dim.getChildren(item).iterator(); iterator.hasNext();) {
                Object child = iterator.next();
                // Only the first child inherits the parent's start inset on top of what the parent
                // inherited, and only the last child its end inset. Example: a row with top inset
                // 5 and bottom inset 7 over rows A and B gives A insets 5 and 0, and B insets 0
                // and 7.
                if (first) {
                    first = false;
                    state.offset = offset + dim.getStartInset(ti);
                } else {
                    state.offset = 0.0;
                }
                if (!iterator.hasNext()) {
                    state.crossOffset = crossOffset + dim.getEndInset(ti);
                } else {
                    state.crossOffset = 0.0;
                }
                measureItem(child, dim, state);
                if (maxBeforeInset < state.leadingSize) {
                    maxBeforeInset = state.leadingSize;
                }
                if (maxAfterInset < state.trailingSize) {
                    maxAfterInset = state.trailingSize;
                }
            }
            // Restoring the offsets lets this item's siblings start from the values it received.
            state.offset = offset;
            state.crossOffset = crossOffset;
            // Header sizes nest: the deepest child header plus this item's own. Example: a row
            // with left inset 20 over rows with left inset 10 needs 30.
            state.leadingSize = maxBeforeInset + dim.getBeforeInset(ti);
            state.trailingSize = maxAfterInset + dim.getAfterInset(ti);
        }
    }

    /**
     * Undoes prepareAll in reverse order; the layout must have computed the grid sizes before this
     * runs.
     */
    public void restoreAll(Graph2D graph) {
        restoreTables(graph);
        restoreAutoResizeTables(graph);
    }

    /**
     * Does nothing when no prepare call recorded realizers, and clearing the set makes a second
     * call change nothing.
     */
    public void restoreAutoResizeTables(final Graph2D graph) {
        if (autoResizeTables != null) {
            for (Iterator i = autoResizeTables.iterator(); i.hasNext();) {
                ((TableGroupNodeRealizer) i.next()).setAutoResizeTable(true);
            }
        }
        this.autoResizeTables = null;
    }
    
    /**
     * Acts only when prepareTables found tables; clearing tableIndex makes later calls do nothing
     * until the next prepare.
     */
    public void restoreTables(Graph2D graph) {
        if (tableIndex != null) {
            restoreTableSizes(graph);
            tableIndex = null;
        }
    }

    /**
     * Turns computed line sizes into row heights and column widths. Header and footer space a
     * table does not need is moved into its first and last leaf, then each row and column tree is
     * fitted from its leaves. Finally the temporary data providers and node map are removed.
     */
    private void restoreTableSizes(Graph2D graph) {
        final boolean vertical = !isHorizontalLayoutConfiguration();
        double distance;
        if (vertical) {
            // distance is the computed size of the shared leading border, which holds every
            // table's header.
            distance = partitionGrid.getRow(0).getComputedHeight();
        } else {
            distance = partitionGrid.getColumn(0).getComputedWidth();
        }
        YList gridSizes = vertical ? partitionGrid.getRows() : partitionGrid.getColumns();
        // The spacer and the line for nodes outside tables come last, and must not count toward
        // any table's footer space.
        if (!tableIndex.getNodes().isEmpty()) {
            gridSizes.remove(gridSizes.size()-1);
            gridSizes.remove(gridSizes.size()-1);
        }
        for (Iterator i = tableIndex.getTables().iterator(); i.hasNext();) {
            TableGroupNodeRealizer.Table table = (TableGroupNodeRealizer.Table) i.next();
            Node node = tableIndex.getTableNode(table);
            if (vertical) {
                List items = ((DimensionState) rowLayouts.get(table)).items;
                int size = items.size();
                // fit table title if necessary
                TableGroupNodeRealizer tgnr = getTableRealizer(graph, node);
                // Example: a shared border of 40 and a header of 25 lower the first leaf's leading
                // adjustment by 15, so the first row ends up 15 taller.
                double headerHeight = tgnr.getHeaderHeight();
                if (headerHeight < distance) {
                    Object leadItem = items.get(0);
                    Adjustment adjustment = (Adjustment) insetMap.get(leadItem);
                    insetMap.put(leadItem, new Adjustment(adjustment.item, adjustment.leading - distance + headerHeight, adjustment.trailing));
                }
                // fit table footer if necessary
                ListCell cell = gridSizes.firstCell();
                for (int j = 0; j < size + 1; j++) {
                    cell = cell.succ();
                }
                double indistance = 0.0;
                while(cell != null) {
                    indistance += ((RowDescriptor)cell.getInfo()).getComputedHeight();
                    cell = cell.succ();
                }
                double footerHeight = tgnr.getFooterHeight();
                // Space beyond the footer goes to the last leaf, by lowering its trailing
                // adjustment by the difference.
                if (footerHeight < indistance) {
                    Object trailItem = items.get(size - 1);
                    Adjustment adjustment = (Adjustment) insetMap.get(trailItem);
                    insetMap.put(trailItem, new Adjustment(adjustment.item, adjustment.leading, adjustment.trailing - indistance + footerHeight));
                }
            } else {
                List items = ((DimensionState) columnLayouts.get(table)).items;
                int size = items.size();
                // fit table title if necessary
                TableGroupNodeRealizer tgnr = getTableRealizer(graph, node);
                double headerWidth = tgnr.getHeaderWidth();
                if (headerWidth < distance) {
                    Object leadItem = items.get(0);
                    Adjustment adjustment = (Adjustment) insetMap.get(leadItem);
                    insetMap.put(leadItem, new Adjustment(adjustment.item, adjustment.leading - distance + headerWidth, adjustment.trailing));
                }
                // fit table footer if necessary
                ListCell cell = gridSizes.firstCell();
                for (int j = 0; j < size + 1; j++) {
                    cell = cell.succ();
                }
                double indistance = 0.0;
                while (cell != null) {
                    indistance += ((ColumnDescriptor)cell.getInfo()).getComputedWidth();
                    cell = cell.succ();
                }
                double footerLength = tgnr.getFooterWidth();
                if (footerLength < indistance) {
                    Object trailItem = items.get(size - 1);
                    Adjustment adjustment = (Adjustment) insetMap.get(trailItem);
                    insetMap.put(trailItem, new Adjustment(adjustment.item, adjustment.leading, adjustment.trailing - indistance + footerLength));
                }
            }
            // Fitting runs after the header and footer corrections because leaf sizes read the
            // adjustments from insetMap.
            for (Iterator j = table.getRows().iterator(); j.hasNext();) {
                TableGroupNodeRealizer.Row row = (TableGroupNodeRealizer.Row) j.next();
                fitRowHeight(row);
            }
            for (Iterator j = table.getColumns().iterator(); j.hasNext();) {
                TableGroupNodeRealizer.Column column = (TableGroupNodeRealizer.Column) j.next();
                fitColumnWidth(column);
            }
        }
        rowLayouts = null;
        columnLayouts = null;

        // Removing first clears the temporary provider even when there was no earlier one to put
        // back.
        graph.removeDataProvider(PartitionGrid.PARTITION_GRID_DPKEY);
        if (savedGridProvider != null) {
            graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, savedGridProvider);
            savedGridProvider = null;
        }
        graph.removeDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
        graph.disposeNodeMap(cellIds);
        cellIds = null;
        if (savedCellProvider != null) {
            graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, savedCellProvider);
            savedCellProvider = null;
        }
    }

    /**
     * Leaf rows take the computed height of their grid row minus the recorded adjustments. Parent
     * rows take the sum of their fitted children plus their own top and bottom insets.
     */
    private void fitRowHeight(TableGroupNodeRealizer.Row row) {
        if (row.rowCount() == 0) {
            Adjustment adjustment = (Adjustment) insetMap.get(row);
            // Example: a computed height of 80 with adjustments 5 and 7 gives a height of 68.
            row.setHeight(((RowDescriptor) adjustment.item).getComputedHeight() - adjustment.leading - adjustment.trailing);
        } else {
            double gridSizeTotal = 0.0;
            for (Iterator rows = row.getRows().iterator(); rows.hasNext();) {
                TableGroupNodeRealizer.Row r = (TableGroupNodeRealizer.Row) rows.next();
                fitRowHeight(r);
                gridSizeTotal += r.getHeight();
            }
            row.setHeight(row.getInsets().top + gridSizeTotal + row.getInsets().bottom);
        }
    }

    /**
     * Mirrors fitRowHeight for widths, using left and right insets for parent columns.
     */
    private void fitColumnWidth(TableGroupNodeRealizer.Column column) {
        if (column.columnCount() == 0) {
            Adjustment adjustment = (Adjustment) insetMap.get(column);
            column.setWidth(((ColumnDescriptor) adjustment.item).getComputedWidth() - adjustment.leading - adjustment.trailing);
        } else {
            double gridSizeTotal = 0.0;
            for (Iterator columns = column.getColumns().iterator(); columns.hasNext();) {
                TableGroupNodeRealizer.Column c = (TableGroupNodeRealizer.Column) columns.next();
                fitColumnWidth(c);
                gridSizeTotal += c.getWidth();
            }
            column.setWidth(column.getInsets().left + gridSizeTotal + column.getInsets().right);
        }
    }

    private static TableGroupNodeRealizer getTableRealizer(Graph2D graph, Node tableNode) {
        return (TableGroupNodeRealizer) findRealizer(graph, tableNode);
    }

    /**
     * Tables are detected by the realizer TableSupport.unproxiedRealizer returns, not by
     * graph.getRealizer.
     */
    private static NodeRealizer findRealizer(final Graph2D graph, final Node node) {
        return TableSupport.unproxiedRealizer(graph, node);
    }

    // lightweight locator for table nodes in a graph
    private static final class TableIndex {
        /**
         * nodes holds top-level nodes outside tables and every descendant of non-table top-level
         * groups; tables and tableNodes link each table to its group node.
         */
        private final Collection nodes;
        private final Collection tables;
        private final Map tableNodes;

        TableIndex(Collection nodes, Collection tables, final Map tableNodes) {
            this.nodes = Collections.unmodifiableCollection(nodes);
            this.tables = Collections.unmodifiableCollection(tables);
            this.tableNodes = tableNodes;
        }

        public Collection getNodes() {
            return nodes;
        }

        Collection getTables() {
            return tables;
        }

        Node getTableNode(TableGroupNodeRealizer.Table table) {
            return (Node) tableNodes.get(table);
        }

        /**
         * Returns null when the graph has no hierarchy manager or no top-level table group, which
         * callers treat as nothing to do. Nodes inside tables are not listed here; layoutTables
         * collects them per table.
         */
        static TableIndex create(final Graph2D graph) {
            HierarchyManager manager = HierarchyManager.getInstance(graph);
            if (manager == null) {
                return null;
            }
            ArrayList nodes = new ArrayList();
            ArrayList tables = new ArrayList();
            HashMap tableNodes = new HashMap();
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node node = nc.node();
                if (manager.getParentNode(node) == null) {
                    if (manager.isGroupNode(node)) {
                        NodeRealizer nr = findRealizer(graph, node);
                        if (nr instanceof TableGroupNodeRealizer) {
                            TableGroupNodeRealizer tgnr = (TableGroupNodeRealizer) nr;
                            TableGroupNodeRealizer.Table table = tgnr.getTable();
                            tables.add(table);
                            tableNodes.put(table, node);
                        } else {
                            nodes.add(node);
                            // Walks the whole subtree of a non-table group with an explicit stack,
                            // so all its descendants join the node list.
                            ArrayList children = new ArrayList();
                            children.add(node);
                            while(!children.isEmpty()) {
                                NodeCursor childCursor = manager.getChildren(
                                        (Node) children.remove(children.size() - 1));
                                for (;childCursor.ok(); childCursor.next()) {
                                    nodes.add(childCursor.node());
                                    if (manager.isGroupNode(childCursor.node())) {
                                        children.add(childCursor.node());
                                    }
                                }
                            }
                        }
                    } else {
                        nodes.add(node);
                    }
                }
            }
            if (tables.isEmpty()) {
                return null;
            }
            return new TableIndex(nodes,tables,tableNodes);
        }
    }

    /**
     * Pairs a leaf row or column with its grid descriptor and the amounts to subtract at both ends
     * when converting the computed line size into the item's size.
     */
    private static final class Adjustment {
        final Object item;
        final double leading;
        final double trailing;

        Adjustment(final Object item, final double leading, final double trailing) {
            this.item = item;
            this.leading = leading;
            this.trailing = trailing;
        }
    }

    /**
     * Views rows as items: sizes are heights, start and end insets are top and bottom, and before
     * and after insets are left and right, the header space rows need across the columns. bounds
     * is null while measuring, when getStart and getEnd are not called.
     */
    private static final class RowDimension implements DimensionAccessor {
        private final Rectangle2D bounds;
        private final DimensionState state;

        RowDimension(final Rectangle2D bounds, final DimensionState state) {
            this.bounds = bounds;
            this.state = state;
        }

        public double getSize(final Object item) {
            return ((TableGroupNodeRealizer.Row) item).getHeight();
        }

        public void setSize(final Object item, final double size) {
            ((TableGroupNodeRealizer.Row) item).setHeight(size);
        }

        public double getMinimumSize(final Object item) {
            return ((TableGroupNodeRealizer.Row) item).getMinimumHeight();
        }

        public YInsets getInsets(final Object item) {
            return ((TableGroupNodeRealizer.Row) item).getInsets();
        }

        public int getChildCount(final Object item) {
            return ((TableGroupNodeRealizer.Row) item).rowCount();
        }

        public Collection getChildren(final Object item) {
            return ((TableGroupNodeRealizer.Row) item).getRows();
        }

        /**
         * Ancestor insets of a row lie along the direction rows are stacked, so they go into top
         * and bottom.
         */
        public YInsets createInsets(double before, double after) {
            return new YInsets(before, 0d, after, 0d);
        }

        public double getBeforeInset(final YInsets insets) {
            return insets.left;
        }

        public double getAfterInset(final YInsets insets) {
            return insets.right;
        }

        public double getStartInset(final YInsets insets) {
            return insets.top;
        }

        public double getEndInset(final YInsets insets) {
            return insets.bottom;
        }

        public double getStart() {
            return bounds.getY();
        }

        public double getEnd() {
            return bounds.getMaxY();
        }

        public double getCenter(Graph2D graph, Node node) {
            return graph.getCenterY(node);
        }

        public Collection getItems() {
            return state.items;
        }

        public YInsets getItemInsets(Object item) {
            return (YInsets) state.insetsByItem.get(item);
        }
    }

    /**
     * Mirror of RowDimension for columns: widths, left and right as start and end, top and bottom
     * as header space.
     */
    private static final class ColumnDimension implements DimensionAccessor {
        private final Rectangle2D bounds;
        private final DimensionState state;

        ColumnDimension(final Rectangle2D bounds, final DimensionState state) {
            this.bounds = bounds;
            this.state = state;
        }

        public double getSize(final Object item) {
            return ((TableGroupNodeRealizer.Column) item).getWidth();
        }

        public void setSize(final Object item, final double size) {
            ((TableGroupNodeRealizer.Column) item).setWidth(size);
        }

        public double getMinimumSize(final Object item) {
            return ((TableGroupNodeRealizer.Column) item).getMinimumWidth();
        }

        public YInsets getInsets(final Object item) {
            return ((TableGroupNodeRealizer.Column) item).getInsets();
        }

        public int getChildCount(final Object item) {
            return ((TableGroupNodeRealizer.Column) item).columnCount();
        }

        public Collection getChildren(final Object item) {
            return ((TableGroupNodeRealizer.Column) item).getColumns();
        }

        public YInsets createInsets(double before, double after) {
            return new YInsets(0d, before, 0d, after);
        }

        public double getBeforeInset(final YInsets insets) {
            return insets.top;
        }

        public double getAfterInset(final YInsets insets) {
            return insets.bottom;
        }

        public double getStartInset(final YInsets insets) {
            return insets.left;
        }

        public double getEndInset(final YInsets insets) {
            return insets.right;
        }

        public double getStart() {
            return bounds.getX();
        }

        public double getEnd() {
            return bounds.getMaxX();
        }

        public double getCenter(Graph2D graph, Node node) {
            return graph.getCenterX(node);
        }

        public Collection getItems() {
            return state.items;
        }

        public YInsets getItemInsets(Object item) {
            return (YInsets) state.insetsByItem.get(item);
        }
    }

    /**
     * Lets measuring and placement code treat rows and columns alike; start and end refer to the
     * direction items are stacked, before and after to the other direction.
     */
    private interface DimensionAccessor {
        double getSize(Object item);
        void setSize(Object item, double size);
        double getMinimumSize(Object item);
        YInsets getInsets(Object item);
        int getChildCount(Object item);
        Collection getChildren(Object item);
        YInsets createInsets(double before, double after);
        double getBeforeInset(YInsets insets);
        double getAfterInset(YInsets insets);
        double getStartInset(YInsets insets);
        double getEndInset(YInsets insets);
        double getStart();
        double getEnd();
        double getCenter(Graph2D graph, Node node);
        Collection getItems();
        YInsets getItemInsets(Object item);
    }

    /**
     * Adapts PartitionGrid rows to GridAccessor, so placement can work on lines without knowing
     * their orientation.
     */
    private static final class RowGridAccessor implements GridAccessor {
        private final PartitionGrid grid;

        RowGridAccessor(PartitionGrid grid) {
            this.grid = grid;
        }

        public void setIndexFixed(Object line, boolean fixed) {
            ((RowDescriptor) line).setIndexFixed(fixed);
        }

        public double getMinimumSize(Object line) {
            return ((RowDescriptor) line).getMinimumHeight();
        }

        public void setMinimumSize(Object line, double size) {
            ((RowDescriptor) line).setMinimumHeight(size);
        }

        public double getLeadingInset(Object line) {
            return ((RowDescriptor) line).getTopInset();
        }

        public void setLeadingInset(Object line, double size) {
            ((RowDescriptor) line).setTopInset(size);
        }

        public double getTrailingInset(Object line) {
            return ((RowDescriptor) line).getBottomInset();
        }

        public void setTrailingInset(Object line, double size) {
            ((RowDescriptor) line).setBottomInset(size);
        }

        public Object getLine(int index) {
            return grid.getRow(index);
        }

        public int getLineCount() {
            return grid.getRows().size();
        }
    }

    /**
     * Column counterpart of RowGridAccessor, using widths and left and right insets.
     */
    private static final class ColumnGridAccessor implements GridAccessor {
        private final PartitionGrid grid;

        ColumnGridAccessor(PartitionGrid grid) {
            this.grid = grid;
        }

        public void setIndexFixed(Object line, boolean fixed) {
            ((ColumnDescriptor) line).setIndexFixed(fixed);
        }

        public double getMinimumSize(Object line) {
            return ((ColumnDescriptor) line).getMinimumWidth();
        }

        public void setMinimumSize(Object line, double size) {
            ((ColumnDescriptor) line).setMinimumWidth(size);
        }

        public double getLeadingInset(Object line) {
            return ((ColumnDescriptor) line).getLeftInset();
        }

        public void setLeadingInset(Object line, double size) {
            ((ColumnDescriptor) line).setLeftInset(size);
        }

        public double getTrailingInset(Object line) {
            return ((ColumnDescriptor) line).getRightInset();
        }

        public void setTrailingInset(Object line, double size) {
            ((ColumnDescriptor) line).setRightInset(size);
        }

        public Object getLine(int index) {
            return grid.getColumn(index);
        }

        public int getLineCount() {
            return grid.getColumns().size();
        }
    }

    /**
     * Uniform access to the minimum size, insets and fixed index of a grid line, which is a
     * RowDescriptor or ColumnDescriptor.
     */
    private interface GridAccessor {
        void setIndexFixed(Object line, boolean fixed);
        double getMinimumSize(Object line);
        void setMinimumSize(Object line, double size);
        double getLeadingInset(Object line);
        void setLeadingInset(Object line, double size);
        double getTrailingInset(Object line);
        void setTrailingInset(Object line, double size);
        Object getLine(int index);
        int getLineCount();
    }

    /**
     * Working state for measuring one dimension of one table, kept in rowLayouts or columnLayouts
     * for placement and restoring.
     */
    private static final class DimensionState {
        /**
         * offset and crossOffset are the ancestor start and end insets passed down to the next
         * leaf; leadingSize and trailingSize are the header space measured for the current item.
         */
        double offset;
        double leadingSize;
        double crossOffset;
        double trailingSize;
        /**
         * Leaf items in depth-first order, which is also the order of their grid lines.
         */
        final List items = new ArrayList();
        final Map insetsByItem = new HashMap();
    }
    
    /**
     * Orders tables by center x in the vertical case, or by center y otherwise, so blocks follow
     * the current drawing. Equal centers compare as 0, leaving their order to the stable sort.
     */
    static class TableOrderComparator implements Comparator {
        private boolean vertical;
        private TableIndex tableIndex;
        private Graph2D graph;
        TableOrderComparator(boolean vertical, TableIndex tableIndex, Graph2D graph) {
            this.vertical = vertical;
            this.tableIndex = tableIndex;
            this.graph = graph;
        }
        public int compare(Object o1, Object o2) {
            TableGroupNodeRealizer.Table t1 = (TableGroupNodeRealizer.Table) o1;
            TableGroupNodeRealizer.Table t2 = (TableGroupNodeRealizer.Table) o2;

            Node tableNode1 = tableIndex.getTableNode(t1);
            Node tableNode2 = tableIndex.getTableNode(t2);

            double distPrio1;
            if(vertical){
                distPrio1 = graph.getCenterX(tableNode1) - graph.getCenterX(tableNode2);
            } else {
                distPrio1 = graph.getCenterY(tableNode1) - graph.getCenterY(tableNode2);
            }
            if(distPrio1 < 0){
                return -1;
            }
            if(distPrio1 > 0){
                return 1;
            }
            return 0;
        }
    }
}
