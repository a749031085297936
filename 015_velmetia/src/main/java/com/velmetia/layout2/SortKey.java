/*
 * Wraps a key compared either by its own Comparable ordering or by a supplied Comparator, together
 * with layout values such as minimum and maximum width, ratio, weight, offset, spacing before, a
 * resizable flag and an index. compareTo uses this instance's comparator, not the other key's, and
 * falls back to the key's natural order when none is set.
 */
package com.velmetia.layout2;

import java.util.Comparator;

public class SortKey implements Comparable {

    private Object key;
    private Comparator comparator;
    private double minimumWidth;
    private double ratio;
    private double maximumWidth;
    private double offset;
    private int index;
    private double spacingBefore;
    private double weight;
    private boolean resizable;

    /**
     * A null key, or a non-Comparable key with no comparator, raises NullPointerException; the
     * index starts at -1 and resizable at true.
     */
    public SortKey(Object key, Comparator comparator) {
        index = -1;
        resizable = true;
        if (key == null) {
            throw new NullPointerException();
        }
        if (!(key instanceof Comparable) && comparator == null) {
            throw new NullPointerException();
        } else {
            this.key = key;
            this.comparator = comparator;
            return;
        }
    }

    /**
     * The Comparable form always leaves the comparator null, so ordering comes from the key itself
     * until setComparator is called.
     */
    public SortKey(Comparable key) {
        index = -1;
        resizable = true;
        if (key == null) {
            throw new NullPointerException();
        } else {
            this.key = key;
            comparator = null;
            return;
        }
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public void setKey(Object key) {
        // With a comparator set any key is accepted, null included; without one, null fails the
        // instanceof test and raises IllegalArgumentException.
        if (getComparator() == null && !(key instanceof Comparable)) {
            throw new IllegalArgumentException("Object must be Comparable if no comparator is set!");
        } else {
            this.key = key;
            return;
        }
    }

    public Object getKey() {
        return key;
    }

    /**
     * Weight must lie within 0..1 inclusive, whereas ratio and the widths only need to be
     * non-negative.
     */
    public void setWeight(double weight) {
        if (weight < 0.0D || weight > 1.0D)
            throw new IllegalArgumentException();
        this.weight = weight;
    }

    public double getWeight() {
        return weight;
    }

    public void setComparator(Comparator comparator) {
        // Null is rejected here, so once set the comparator can be replaced but not cleared.
        if (comparator == null)
            throw new NullPointerException();
        this.comparator = comparator;
    }

    public Comparator getComparator() {
        return comparator;
    }

    public double getMinimumWidth() {
        return minimumWidth;
    }

    public void setMinimumWidth(double minimumWidth) {
        if (minimumWidth < 0.0D) {
            throw new IllegalArgumentException();
        } else {
            this.minimumWidth = minimumWidth;
            return;
        }
    }

    public double getRatio() {
        return ratio;
    }

    public double getMaximumWidth() {
        return maximumWidth;
    }

    public void setRatio(double ratio) {
        if (ratio < 0.0D) {
            throw new IllegalArgumentException();
        } else {
            this.ratio = ratio;
            return;
        }
    }

    public void setMaximumWidth(double maximumWidth) {
        if (maximumWidth < 0.0D) {
            throw new IllegalArgumentException();
        } else {
            this.maximumWidth = maximumWidth;
            return;
        }
    }

    void setSpacingBefore(double spacingBefore) {
        this.spacingBefore = spacingBefore;
    }

    public double getSpacingBefore() {
        return spacingBefore;
    }

    void setOffset(double offset) {
        this.offset = offset;
    }

    public double getOffset() {
        return offset;
    }

    /**
     * Package-private, like the offset and spacing setters, so only code in this package fills
     * these values; the index stays -1 until set.
     */
    void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * For Integer keys 3 and 5 with no comparator this returns Integer's negative result; with a
     * comparator set, that comparator alone decides.
     */
    public int compareTo(Object object) {
        SortKey other = (SortKey) object;
        Comparator comparator = getComparator();
        if (comparator == null) {
            return ((Comparable) getKey()).compareTo(other.getKey());
        } else {
            return comparator.compare(getKey(), other.getKey());
        }
    }

}
