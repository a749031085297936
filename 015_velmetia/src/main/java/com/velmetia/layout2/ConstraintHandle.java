package com.velmetia.layout2;

/**
 * A layer constraint as the registry hands it back to the caller that added it.
 */
public interface ConstraintHandle {
}
