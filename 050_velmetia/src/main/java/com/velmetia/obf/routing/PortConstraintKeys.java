/*
 * String constants that serve as keys for source and target port constraints and source and target
 * group ids.
 */
package com.velmetia.obf.routing;

public interface PortConstraintKeys {
    Object spcKey = "y.layout.PortConstraintKeys.PortConstraintKeys.SPC_KEY";
    Object tpcKey = "y.layout.PortConstraintKeys.PortConstraintKeys.TPC_KEY";
    Object sourceGroupIdKey = "y.layout.PortConstraintKeys.SOURCE_GROUPID_KEY";
    Object targetGroupIdKey = "y.layout.PortConstraintKeys.TARGET_GROUPID_KEY";
}
