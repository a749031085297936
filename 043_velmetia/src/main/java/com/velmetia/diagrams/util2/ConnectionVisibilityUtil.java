package com.velmetia.diagrams.util2;

import com.velmetia.diagrams.OperationContainer;
import com.velmetia.diagrams.OperationNode;

/**
 * Utility class for visibility status of various diagram elements.
 */
public class ConnectionVisibilityUtil extends ShapeBoundsUtil {
    /**
     * Inhibits instantiation.
     */
    protected ConnectionVisibilityUtil() {
    }

    /**
     * Returns <code>true</code> if the given operation node and both of its
     * operation containers are visible.
     * @return <code>true</code> if all of
     *         {@link ShapeBoundsUtil#isShapeVisible(com.velmetia.diagrams.EdgeElement)},
     *         {@link OperationNode#getReturnParameters()},
     *         {@link OperationContainer#isDirected()},
     *         {@link OperationNode#getParameters()},
     *         {@link OperationContainer#isDirected()} return <code>true</code>
     *         or a non-null value.
     */
    public static boolean isFullyVisible(OperationNode p) {
        // Both containers are fetched before isShapeVisible runs, so a null node throws
        // NullPointerException instead of returning false. A missing container of either kind
        // makes the node not fully visible.
        OperationContainer parameters = p.getReturnParameters(); 
        OperationContainer result = p.getParameters();
        return isShapeVisible(p)
            && parameters != null && parameters.isDirected()
            && result     != null && result.isDirected();
    }
}
