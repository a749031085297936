/*
 * Holds one column of a PartitionGrid: its minimum sizes, spacing, location, ratio, weight,
 * offset, a resizable flag and an index that orders cells. The setters for minimum width, minimum
 * height and spacing before reject negative values, and ratio must lie in 0..1. The grid creates
 * cells through addCell, starting them resizable, and may later renumber their index.
 */
package com.velmetia.layout2;

public class PartitionCell implements Comparable {

    private PartitionGrid partitionGrid;
    private double minimumWidth;
    private double minimumHeight;
    private double spacingBefore;
    private double spacingAfter;
    private double location;
    private double ratio;
    private int index;
    private boolean resizable;
    private double weight;
    private double offset;

    /**
     * Cells start resizable; the index passed in is the grid's current cell count when created
     * through addCell.
     */
    PartitionCell(int index, PartitionGrid partitionGrid) {
        this.resizable = true;
        this.index = index;
        this.partitionGrid = partitionGrid;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Package-private so only the grid's renumbering can change a cell's place in the order.
     */
    void setIndex(int index) {
        this.index = index;
    }

    /**
     * Orders by index alone, returning -1, 0 or 1, so a cell at index 1 sorts before one at index
     * 2.
     */
    public int compareTo(Object object) {
        int otherIndex = ((PartitionCell) object).index;
        return index >= otherIndex ? index != otherIndex ? 1 : 0 : -1;
    }

    public double getMinimumWidth() {
        return minimumWidth;
    }

    public void setMinimumWidth(double minimumWidth) {
        if (minimumWidth < 0.0D) {
            throw new IllegalArgumentException();
        }
        this.minimumWidth = minimumWidth;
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

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getLocation() {
        return location;
    }

    public void setLocation(double location) {
        this.location = location;
    }

    public double getRatio() {
        return ratio;
    }

    /**
     * Both ends are allowed, so 0.0 and 1.0 pass while 1.01 throws IllegalArgumentException.
     */
    public void setRatio(double ratio) {
        if (ratio < 0.0D || ratio > 1.0D) {
            throw new IllegalArgumentException();
        }
        this.ratio = ratio;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
}
