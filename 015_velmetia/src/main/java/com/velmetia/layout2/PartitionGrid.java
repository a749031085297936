/*
 * Keeps an ordered list of cells (columns) and rows that partition a graph's layout area, and
 * builds Partition objects that select ranges of them. A grid is found on a graph through the data
 * map under partitionKey, while each node's Partition is read from the map under partitionCellKey;
 * both maps must be registered for getPartitionGrid to return the grid. assignPartitionIndices
 * reads the node-to-partition map to renumber cells or rows so that non-resizable ones come first,
 * reordering the graph's nodes through NodeOrderer on the way. applyLocations and
 * applyAlternateLocations move stored cell and row locations through a PartitionOrientationStage
 * point transformer.
 */
package com.velmetia.layout2;

import com.velmetia.labeling.NodeOrderer;
import com.velmetia.obf.stages.PartitionOrientationStage;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.compaction.CompactionGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class PartitionGrid {

    /**
     * Data-map key whose value, looked up with the graph itself as key, is the PartitionGrid.
     */
    public static final Object partitionKey = "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_DPKEY";
    /**
     * Data-map key that maps each node to its Partition; nodes without an entry take no part in
     * renumbering.
     */
    public static final Object partitionCellKey = "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_CELL_DPKEY";
    /**
     * Key of the data map holding the PartitionOrientationStage, also looked up with the graph as
     * key.
     */
    private static final String orientationKey = "PARTITION_ORIENTATION_DPKEY";

    /**
     * Cells and rows in insertion order; getCell and getRow search these by stored index, which
     * renumbering can make differ from list position.
     */
    private EdgeList2 cells;
    private EdgeList2 rows;
    private boolean rowPartitioningEnabled;
    private boolean columnPartitioningEnabled;

    /**
     * Starts empty with both row and column partitioning enabled.
     */
    public PartitionGrid() {
        cells = new EdgeList2();
        rows = new EdgeList2();
        rowPartitioningEnabled = true;
        columnPartitioningEnabled = true;
    }


    public PartitionGrid(int cellCount, int rowCount) {
        this(cellCount, rowCount, 0.0, 0.0, 0.0, 0.0);
    }


    /**
     * Each cell takes its minimum width from the fifth argument and spacing before and after from
     * the third, while each row takes its minimum height from the sixth and spacing from the
     * fourth. For example (2, 1, 5, 3, 40, 20) gives two cells of minimum width 40 and spacing 5,
     * and one row of minimum height 20 and spacing 3. A negative third or fifth argument throws
     * IllegalArgumentException from the cell setters.
     */
    public PartitionGrid(int cellCount, int rowCount, double spacing, double minimumWidth, double minimumHeight, double spacing2) {
        int bs = HierarchicLayouter.mode;
        cells = new EdgeList2();
        rows = new EdgeList2();
        rowPartitioningEnabled = true;
        columnPartitioningEnabled = true;
        int cellNr = 0;
        do {
            if (cellNr >= cellCount)
                break;
            PartitionCell cell = addCell();
            cell.setMinimumWidth(minimumHeight);
            cell.setSpacingBefore(spacing);
            cell.setSpacingAfter(spacing);
            cellNr++;
        } while (bs == 0);
        for (int rowNr = 0; rowNr < rowCount; rowNr++) {
            Item row = addRow();
            row.setMinimumHeight(spacing2);
            row.setSpacingBefore(minimumWidth);
            row.setSpacingAfter(minimumWidth);
            if (bs != 0)
                return;
        }
    }

    public boolean getRowPartitioningEnabled() {
        return rowPartitioningEnabled;
    }

    public void setRowPartitioningEnabled(boolean enabled) {
        rowPartitioningEnabled = enabled;
    }

    public boolean getColumnPartitioningEnabled() {
        return columnPartitioningEnabled;
    }

    public void setColumnPartitioningEnabled(boolean enabled) {
        columnPartitioningEnabled = enabled;
    }

    /**
     * Returns the orientation byte of the stage stored under orientationKey, or 0 when the graph
     * has no such map.
     */
    byte getPartitionOrientation(Graph graph) {
        DataMap2 orientationMap = graph.getDataMap(orientationKey);
        return orientationMap != null ? ((PartitionOrientationStage) orientationMap.get(graph)).getOrientation() : 0;
    }

    /**
     * True only when an orientation stage is registered and it reports its own orientation value
     * as a set flag.
     */
    boolean isHorizontalPartition(Graph graph) {
        DataMap2 orientationMap = graph.getDataMap(orientationKey);
        if (orientationMap != null) {
            PartitionOrientationStage orientation = (PartitionOrientationStage) orientationMap.get(graph);
            return orientation.isFlagSet(orientation.getOrientation());
        } else {
            return false;
        }
    }

    /**
     * Partition of every cell and the one row found by index; a row index that matches nothing
     * puts null in the row list.
     */
    public Partition getRowPartition(int row) {
        ArrayList rowList = new ArrayList();
        rowList.add(getRow(row));
        return new Partition(getCells(), rowList);
    }

    /**
     * Both ranges are inclusive and matched by stored index, so (0, 1, 2, 1) selects cells 0 to 2
     * in row 1. A first index above the second yields an empty list, and an index with no cell or
     * row adds null.
     */
    public Partition getPartitionRange(int firstCellIndex, int firstRowIndex, int secondCellIndex, int secondRowIndex) {
        int bs = HierarchicLayouter.mode;
        ArrayList rowList = new ArrayList();
        int rowIndex = firstRowIndex;
        do {
            if (rowIndex > secondRowIndex)
                break;
            rowList.add(getRow(rowIndex));
            rowIndex++;
        } while (bs == 0);
        ArrayList cellList = new ArrayList();
        int cellIndex = firstCellIndex;
        do {
            if (cellIndex > secondCellIndex)
                break;
            cellList.add(getCell(cellIndex));
            cellIndex++;
        } while (bs == 0);
        return new Partition(cellList, rowList);
    }

    public Partition createPartition(Collection cellList, Collection rowList) {
        return new Partition(cellList, rowList);
    }

    /**
     * Reads the corners' current indices, so the range follows any renumbering done since they
     * were created.
     */
    public Partition getPartitionBetween(PartitionCell firstCell, Item firstRow, PartitionCell secondCell, Item secondRow) {
        return getPartitionRange(firstCell.getIndex(), firstRow.getIndex(), secondCell.getIndex(), secondRow.getIndex());
    }

    /**
     * Passes the grid's row list itself together with a one-cell list.
     */
    public Partition getColumnPartition(int column) {
        ArrayList cellList = new ArrayList();
        cellList.add(getCell(column));
        return new Partition(cellList, getRows());
    }

    /**
     * Returns null unless both the grid map and the node-to-partition map are registered on the
     * graph.
     */
    public static PartitionGrid getPartitionGrid(Graph graph) {
        DataMap2 partitionMap = graph.getDataMap(partitionKey);
        return partitionMap != null && graph.getDataMap(partitionCellKey) != null ? (PartitionGrid) partitionMap.get(graph) : null;
    }

    /**
     * A new cell gets the current list size as index, so the first is 0; addRow numbers rows the
     * same way.
     */
    public PartitionCell addCell() {
        PartitionCell cell = new PartitionCell(cells.size(), this);
        cells.add(cell);
        return cell;
    }

    public Item addRow() {
        Item row = new Item(rows.size(), this);
        rows.add(row);
        return row;
    }

    /**
     * Compares cell indices: returns true as soon as two non-group nodes lie in different cells,
     * where a node without a Partition counts as cell -1. The sentinel -2 marks that no node has
     * been seen yet. For nodes in cells 0, 0, 1 it returns true at the third; if every node lacks
     * a partition, each reads -1 and the result is false. Grids with fewer than two cells skip the
     * scan.
     */
    public static boolean hasMixedRowOrientation(Graph graph) {
        int bs = HierarchicLayouter.mode;
        PartitionGrid grid = getPartitionGrid(graph);
        if (grid != null) {
            // Used only to tell group nodes apart; it is disposed on each exit once created,
            // including the early true return.
            CompactionGraph cg = new CompactionGraph(graph);
            if (grid.getCells().size() > 1) {
                int cell = -2;
                DataMap2 partitionCellMap = graph.getDataMap(partitionCellKey);
                NodeCursor nCur = graph.nodeCursor();
                do {
                    if (!nCur.valid())
                        break;
                    Node n = nCur.node();
                    if (cg == null || !cg.isGroupNode(n)) {
                        Partition p = (Partition) partitionCellMap.get(n);
                        int newCell = p != null ? p.getCell().getIndex() : -1;
                        if (cell != -2) {
                            if (cell != newCell) {
                                cg.dispose();
                                return true;
                            }
                        } else {
                            cell = newCell;
                        }
                    }
                    nCur.next();
                } while (bs == 0);
            }
            cg.dispose();
        }
        return false;
    }

    /**
     * Linear search by stored index rather than list position, because renumbering can reorder
     * indices; returns null when no cell carries pos.
     */
    public PartitionCell getCell(int pos) {
        int bs = HierarchicLayouter.mode;
        PathCursor cur = cells.cursor();
        do {
            if (!cur.valid())
                return null;
            PartitionCell cell = (PartitionCell) cur.current();
            if (cell.getIndex() == pos)
                return cell;
            cur.next();
        } while (bs == 0);
        return null;
    }

    /**
     * Same index search over rows, with null when none matches.
     */
    public Item getRow(int pos) {
        int bs = HierarchicLayouter.mode;
        PathCursor cur = rows.cursor();
        do {
            if (!cur.valid())
                return null;
            Item current = (Item) cur.current();
            if (current.getIndex() == pos)
                return current;
            cur.next();
        } while (bs == 0);
        return null;
    }

    public EdgeList2 getCells() {
        return cells;
    }

    public EdgeList2 getRows() {
        return rows;
    }

    public Partition createCellRowPartition(PartitionCell cell, Item row) {
        return new Partition(cell, row);
    }

    /**
     * Either part is null when its index matches no cell or row.
     */
    public Partition getCellAndRowPartition(int cellIndex, int rowIndex) {
        return new Partition(getCell(cellIndex), getRow(rowIndex));
    }

    /**
     * Renumbers cells only while column partitioning is enabled; applyRowPartitioning does the
     * same for rows.
     */
    void applyCellPartitioning(Graph graph) {
        if (columnPartitioningEnabled) {
            assignPartitionIndices(graph, true);
        }
    }

    void applyRowPartitioning(Graph graph) {
        if (rowPartitioningEnabled) {
            assignPartitionIndices(graph, false);
        }
    }

    /**
     * Each row's location is placed on the x axis (the y axis when the stage swaps dimensions),
     * rotated by t, and the result's x kept; each cell's location goes on the other axis and the
     * rotated y is kept. With no swap, a row at 30 takes the x of t.rotate at (30, 0).
     */
    public void applyLocations(final PartitionOrientationStage orientation, final PartitionOrientationStage.PointTransformer t) {
        int bs = HierarchicLayouter.mode;
        boolean alternate = orientation.swapsDimensions();
        Item item;
        PartitionCell partitioncell;
        for (PathCursor cursor = getRows().cursor(); cursor.valid(); cursor.next()) {
            item = (Item) cursor.current();
            item.setLocation(t.rotate(createRowOffset(item, alternate)).getX());
            if (bs != 0)
                break;
        }

        for (PathCursor cursor1 = getCells().cursor(); cursor1.valid(); cursor1.next()) {
            partitioncell = (PartitionCell) cursor1.current();
            partitioncell.setLocation(t.rotate(createCellOffset(partitioncell, alternate)).getY());
            if (bs != 0)
                break;
        }

    }

    /**
     * Maps stored locations through t.unrotate: a row location goes in as x and the result's y is
     * kept if the stage swaps dimensions, otherwise its x; a cell location goes in as y and the
     * result's x or y is kept the same way. Rows are handled first, then the same cursor variable
     * is switched to the cell list.
     */
    public void applyAlternateLocations(final PartitionOrientationStage orientation, final PartitionOrientationStage.PointTransformer t) {
        int bs = HierarchicLayouter.mode;
        boolean alternate = orientation.swapsDimensions();
        Item item1 = null;
        PartitionCell partitioncell = null;

        PathCursor cursor = getRows().cursor();

        while (true) {
            if (cursor.valid()) {
                item1 = (Item) cursor.current();
                final Point pt = t.unrotate(new Point(item1.getLocation(), 0));
                item1.setLocation(alternate ? pt.getY() : pt.getX());
                cursor.next();
                if (bs != 0)
                    break;
            } else {
                cursor = getCells().cursor();
                break;
            }
        }
        do {
            if (cursor.valid()) {
                partitioncell = (PartitionCell) cursor.current();
                final Point pt2 = t.unrotate(new Point(0, partitioncell.getLocation()));
                partitioncell.setLocation(alternate ? pt2.getX() : pt2.getY());
                cursor.next();
                if (bs != 0)
                    break;
            } else
                break;
        } while (true);
    }

    /**
     * Puts the cell location on y normally and on x when dimensions are swapped; createRowOffset
     * uses the opposite axes.
     */
    private Point createCellOffset(PartitionCell cell, boolean alternate) {
        return alternate ? new Point(cell.getLocation(), 0) : new Point(0, cell.getLocation());
    }

    private Point createRowOffset(Item row, boolean alternate) {
        return alternate ? new Point(0, row.getLocation()) : new Point(row.getLocation(), 0);
    }

    /**
     * Renumbers cells (forCells true) or rows so that those which are not resizable take the
     * lowest indices. Each node's Partition contributes its cell or row, and the first node met
     * for a given cell or row creates one NodeOrderer.Placement shared by all its nodes through
     * orderMap. Nothing is renumbered unless at least one cell or row met this way is not
     * resizable.
     */
    private void assignPartitionIndices(Graph graph, final boolean forCells) {
        int bs = HierarchicLayouter.mode;
        DataMap2 partitionCellMap = graph.getDataMap(partitionCellKey);
        // Without the node-to-partition map the grid keeps its indices.
        if (partitionCellMap != null) {
            NodeMap orderMap = graph.createNodeMap();
            Map ndToOrdering = new HashMap();
            EdgeList2 sortedList = new EdgeList2();
            boolean needSorting = false;

            Node n;
            Partition p;
            NodeOrderer.Placement order;
            NodeCursor nCur = graph.nodeCursor();

            while (nCur.valid()) {
                n = nCur.node();
                p = (Partition) partitionCellMap.get(n);
                if (bs != 0)
                    break;
                // Nodes with no Partition are skipped and keep no entry in orderMap.
                if (p != null) {
                    if (forCells) {
                        PartitionCell cell = p.getCell();
                        // ndToOrdering is keyed by the cell object, so sortedList receives each
                        // cell once, in order of first appearance among the nodes.
                        if (!ndToOrdering.containsKey(cell)) {
                            sortedList.add(cell);
                            // The placement starts at position 0, filled in after sorting, and is
                            // built with the negated resizable flag.
                            order = new NodeOrderer.Placement(0, !cell.isResizable());
                            orderMap.set(n, order);
                            ndToOrdering.put(cell, order);
                            if (bs != 0)
                                orderMap.set(n, (NodeOrderer.Placement) ndToOrdering.get(cell));
                        } else {
                            orderMap.set(n, (NodeOrderer.Placement) ndToOrdering.get(cell));
                        }
                        needSorting = needSorting || !cell.isResizable();
                        // In cell mode the cursor advances here, so the row handling below is
                        // skipped.
                        if (bs == 0) {
                            nCur.next();
                            continue;
                        }
                    }
                    Item row = p.getRow();
                    if (!ndToOrdering.containsKey(row)) {
                        sortedList.add(row);
                        order = new NodeOrderer.Placement(0, !row.isResizable());
                        orderMap.set(n, order);
                        ndToOrdering.put(row, order);
                        if (bs != 0)
                            orderMap.set(n, (NodeOrderer.Placement) ndToOrdering.get(row));
                    } else {
                        orderMap.set(n, (NodeOrderer.Placement) ndToOrdering.get(row));
                    }
                    needSorting = needSorting || !row.isResizable();
                }
                nCur.next();
                if (bs == 0)
                    continue;
                break;
            }

            if (needSorting) {
                if (forCells) {
                    // Non-resizable cells sort before resizable ones and among themselves by
                    // current index; two resizable cells compare equal.
                    sortedList.sort(new Comparator() {

                        public int compare(Object e1, Object e2) {
                            PartitionCell c1 = (PartitionCell) e1;
                            PartitionCell c2 = (PartitionCell) e2;
                            if (c1.isResizable()) {
                                return c2.isResizable() ? 0 : 1;
                            } else {
                                return c2.isResizable() ? -1 : c1.compareTo(e2);
                            }
                        }

                    });
                } else {
                    // Same ordering for rows, with Item.compareTo deciding between two
                    // non-resizable rows.
                    sortedList.sort(new Comparator() {

                        public int compare(Object e1, Object e2) {
                            Item i1 = (Item) e1;
                            Item i2 = (Item) e2;
                            if (i1.isResizable()) {
                                return i2.isResizable() ? 0 : 1;
                            } else {
                                return i2.isResizable() ? -1 : i1.compareTo(e2);
                            }
                        }

                    });
                }
                // Positions 0, 1, 2 and so on follow the sorted order and go into the shared
                // placements, so every node of a cell sees the same value.
                int index = 0;
                PathCursor cur = sortedList.cursor();
                while (true) {
                    if (!cur.valid())
                        break;
                    NodeOrderer.Placement ordering = (NodeOrderer.Placement) ndToOrdering.get(cur.current());
                    ordering.setPosition(index++);
                    cur.next();
                    if (bs != 0)
                        break;
                }
                // Reorders the graph's nodes from the per-node placements before the positions are
                // read back below.
                NodeOrderer.reorder(graph, orderMap, 5, 2);
                // Cells or rows that no node referred to get indices after those in use, in grid
                // order. Example: cells A (0, resizable), B (1, fixed), C (2, fixed) and D (3,
                // unused), met by nodes as A, C, B, sort to B, C, A, so with the positions as set
                // before reorder B becomes 0, C 1, A 2, and D takes 3.
                int nextFree = sortedList.size();
                if (forCells) {
                    PathCursor cur1 = getCells().cursor();
                    while (true) {
                        if (!cur1.valid())
                            break;
                        PartitionCell cell = (PartitionCell) cur1.current();
                        order = (NodeOrderer.Placement) ndToOrdering.get(cell);
                        if (bs != 0)
                            return;
                        if (order != null) {
                            cell.setIndex(order.getPosition());
                            if (bs != 0)
                                cell.setIndex(nextFree++);
                        } else {
                            cell.setIndex(nextFree++);
                        }
                        cur1.next();
                        if (bs == 0)
                            continue;
                        break;
                    }
                } else {
                    PathCursor cur1 = getRows().cursor();
                    while (true) {
                        if (!cur1.valid())
                            break;
                        Item row = (Item) cur1.current();
                        order = (NodeOrderer.Placement) ndToOrdering.get(row);
                        if (bs != 0)
                            return;
                        if (order != null) {
                            row.setIndex(order.getPosition());
                            if (bs != 0)
                                row.setIndex(nextFree++);
                        } else {
                            row.setIndex(nextFree++);
                        }
                        cur1.next();
                        if (bs == 0)
                            continue;
                        break;
                    }
                }
            }
            // The node map is released whether or not any renumbering happened.
            graph.disposeNodeMap(orderMap);
        }
    }

}
