package com.velmetia.layout2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The cells and rows of the partition grid that a node is placed in. Its cell and row (its anchor)
 * are the first of each as given (the lowest indices for a range); a partition of more than one
 * cell or row is composite, its members each pair of its cells and rows.
 */
public class Partition {

    /**
     * One cell of one row of a partition.
     */
    public static final class Member {
        public final PartitionCell cell;
        public final Item item;

        Member(PartitionCell cell, Item item) {
            this.cell = cell;
            this.item = item;
        }
    }

    private final List cells;
    private final List rows;

    Partition(Collection cells, Collection rows) {
        this.cells = new ArrayList(new LinkedHashSet(cells));
        this.rows = new ArrayList(new LinkedHashSet(rows));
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

    public Item getAnchor() {
        return getRow();
    }

    public boolean isComposite() {
        return cells.size() > 1 || rows.size() > 1;
    }

    public List getMembers() {
        List members = new ArrayList();
        for (int i = 0; i < cells.size(); i++) {
            for (int j = 0; j < rows.size(); j++) {
                members.add(new Member((PartitionCell) cells.get(i), (Item) rows.get(j)));
            }
        }
        return members;
    }
}
