package com.velmetia.layout2;

/**
 * A row of the partition grid. Compared only by index, which PartitionGrid assigns and may
 * renumber, like its cells.
 */
public class Item implements Comparable {

    private PartitionGrid partitionGrid;
    private double minimumHeight;
    private double spacingBefore;
    private double spacingAfter;
    private double location;
    private double size;
    private double ratio;
    private int index;
    private boolean resizable;

    Item(int index, PartitionGrid partitionGrid) {
        this.resizable = true;
        this.index = index;
        this.partitionGrid = partitionGrid;
    }

    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public int compareTo(Object object) {
        return Integer.compare(index, ((Item) object).index);
    }

    public double getMinimumHeight() {
        return minimumHeight;
    }

    public void setMinimumHeight(double minimumHeight) {
        if (minimumHeight < 0.0D) {
            throw new IllegalArgumentException();
        }
        this.minimumHeight = minimumHeight;
    }

    public double getSpacingBefore() {
        return spacingBefore;
    }

    public void setSpacingBefore(double spacingBefore) {
        if (spacingBefore < 0.0D) {
            throw new IllegalArgumentException();
        }
        this.spacingBefore = spacingBefore;
    }

    public double getSpacingAfter() {
        return spacingAfter;
    }

    public void setSpacingAfter(double spacingAfter) {
        this.spacingAfter = spacingAfter;
    }

    public double getLocation() {
        return location;
    }

    public void setLocation(double location) {
        this.location = location;
    }

    /**
     * The height the layout gave the row (its extent from its location).
     */
    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
}
