/*
 * Sorts the nodes within each item of a layer using the comparator set on this instance, giving
 * each item a newly built, sorted point list.
 */
package com.velmetia.obf.layout;

import com.velmetia.obf.graph.PointList;
import com.velmetia.labels.GraphLayoutBase;

import java.util.Comparator;

/**
 * Provides functionality to sort element in a Layer
 */
public class Sorter implements NodeOrderer {

    /**
     * Shared by every item in sortEach; the no-argument constructor leaves it null.
     */
    private Comparator comparator;
    public Sorter() {
        this(null);
    }

    /**
     * Creates a phase for sorting of elements in layers
     */
    public Sorter(Comparator comparator) {
        setComparator(comparator);
    }

    public Comparator getComparator() {
        return this.comparator;
    }

    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    public void sortEach(GraphLayoutBase graph, Layer layer, LayoutContext context, EdgeListener listener) {
        for (int counter = 0; counter < layer.size(); counter++) {
            // A new PointList is built from the item's points, sorted, then set back on the same
            // item.
            PointList sorted = new PointList(layer.get(counter).getPoints());
            sorted.sort(this.comparator);
            layer.get(counter).setPoints(sorted);
        }
    }
}
