package com.velmetia.layout2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The cells and rows of the partition grid that a node is placed in. Its cell and row are the
 * first of each as given (the lowest indices for a range).
 */
public class Partition {

    private final List cells;
    private final List rows;

    Partition(Collection cells, Collection rows) {
        this.cells = new ArrayList(cells);
        this.rows = new ArrayList(rows);
    }

    Partition(PartitionCell cell, Item row) {
        this.cells = new ArrayList();
        this.rows = new ArrayList();
        cells.add(cell);
        rows.add(row);
    }

    public PartitionCell getCell() {
        return cells.isEmpty() ? null : (PartitionCell) cells.get(0);
    }

    public Item getRow() {
        return rows.isEmpty() ? null : (Item) rows.get(0);
    }
}
