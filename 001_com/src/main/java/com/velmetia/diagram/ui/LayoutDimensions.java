/*
 * Groups fixed int sizes for compartments, labels, nodes, ports, headers, items, icons, arrows and
 * spacing. They are compile-time constants, so changing one requires recompiling its users.
 */
package com.velmetia.diagram.ui;

/**
 * Layout constants.
 */
public interface LayoutDimensions {

    public static final int COMPARTMENT_MIN_HEIGHT = 50;
    public static final int COMPARTMENT_PADDING = 10;

    public static final int LABEL_MAX_WIDTH = 150;

    public static final int NODE_MIN_WIDTH = 80;

    public static final int PORT_SIZE = 8;

    public static final int HEADER_HEIGHT = 40;
    public static final int ITEM_HEIGHT = 30;
    public static final int NODE_HEIGHT = 60;
    
    public static final int ICON_BOX_SIZE = 30;
    public static final int ARROW_SIZE = 15;
    
    public static final int MIN_HEIGHT = 40;
    public static final int SPACING = 30;
    
}
