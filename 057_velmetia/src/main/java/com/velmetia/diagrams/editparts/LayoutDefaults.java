/*
 * Sizes for node layout: minimum and default node dimensions, padding, handle size, and heights
 * for headers, compartments, labels and separators. All of them are implicitly public static final
 * ints.
 */
package com.velmetia.diagrams.editparts;

public interface LayoutDefaults {

    public final static int minNodeWidth = 50;

    public static final int nodePadding = 10;

    public static final int defaultNodeWidth = 150;

    public static final int defaultNodeHeight = 80;

    public static final int handleSize = 8;

    public static final int minNodeHeight = 40;

    public static final int headerHeight = 30;

    public static final int wideNodeWidth = 60;

    public static final int compartmentHeight = 30;

    public static final int labelHeight = 15;

    public static final int tallNodeHeight = 40;

    public static final int separatorHeight = 30;
}
