package com.velmetia.obf.constraint;

/**
 * A constraint without parts, a leaf of the result viewer's tree.
 */
public interface ConstraintLeaf {
}
