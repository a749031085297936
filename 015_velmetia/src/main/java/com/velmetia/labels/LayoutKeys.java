package com.velmetia.labels;

/**
 * The keys under which layout algorithms and stages find data on a graph. Keys are plain strings.
 */
public interface LayoutKeys {
    /** Data: the partition (custom group) id of each node for the circular layout. */
    public static final Object CIRCULAR_GROUPS_KEY = "LayoutKeys.CIRCULAR_GROUPS_KEY";
    public static final Object GROUP_INSETS_KEY = "LayoutKeys.GROUP_INSETS_KEY";
    public static final Object GROUP_KEY = "LayoutKeys.GROUP_KEY";
    public static final Object GROUP_NODE_KEY = "LayoutKeys.GROUP_NODE_KEY";
    public static final Object INSETS_KEY = "LayoutKeys.INSETS_KEY";
    public static final Object LABEL_SIZES = "LayoutKeys.LABEL_SIZES";
    public static final Object NODE_ID_KEY = "LayoutKeys.NODE_ID_KEY";
    public static final Object NODE_ID = NODE_ID_KEY;
    public static final Object NODE_LABEL_KEY = "LayoutKeys.NODE_LABEL_KEY";
    public static final Object NODE_MARGINS = "LayoutKeys.NODE_MARGINS";
    public static final Object PARENT_ID_KEY = "LayoutKeys.PARENT_ID_KEY";
    public static final Object PARENT_ID = PARENT_ID_KEY;
    public static final Object REDIRECT_KEY = "LayoutKeys.REDIRECT_KEY";
    public static final Object ROW_NODE = "LayoutKeys.ROW_NODE";
    /** Data: the nodes a layout leaves out (true for each). */
    public static final Object excludedNodes = "LayoutKeys.EXCLUDED_NODES";
    /** Data: the node that stands for each node in a layout (its nearest enclosing group node). */
    public static final Object representativeMap = "LayoutKeys.REPRESENTATIVE_MAP";
    /** Data: the node that replaces each node in a layout. */
    public static final Object replacements = "LayoutKeys.REPLACEMENTS";
    public static final Object SAVED_EDGE_AFTER_KEY = "LayoutKeys.SAVED_EDGE_AFTER_KEY";
    public static final Object SAVED_EDGE_BEFORE_KEY = "LayoutKeys.SAVED_EDGE_BEFORE_KEY";
    /** Data: the lane (swimlane) descriptor of each node for the layered layout. */
    public static final Object SWIMLANE_DESCRIPTOR_KEY = "LayoutKeys.SWIMLANE_DESCRIPTOR_KEY";
    public static final Object SOURCE_EDGE_KEY = "LayoutKeys.SOURCE_EDGE_KEY";
    public static final Object SOURCE_GROUP_KEY = "LayoutKeys.SOURCE_GROUP_KEY";
    public static final Object SOURCE_PORT_KEY = "LayoutKeys.SOURCE_PORT_KEY";
    public static final Object SOURCE_PORT_STYLE_KEY = "LayoutKeys.SOURCE_PORT_STYLE_KEY";
    public static final Object TARGET_EDGE_KEY = "LayoutKeys.TARGET_EDGE_KEY";
    public static final Object TARGET_GROUP_KEY = "LayoutKeys.TARGET_GROUP_KEY";
    public static final Object TARGET_PORT_KEY = "LayoutKeys.TARGET_PORT_KEY";
    public static final Object TARGET_PORT_STYLE_KEY = "LayoutKeys.TARGET_PORT_STYLE_KEY";
}
