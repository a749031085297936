package com.velmetia.obf.model;

/**
 * A model of a parse result, which its compartments lie in; the result viewer filters nodes by
 * it.
 */
public interface CodegenModel {
}
