package com.velmetia.obf.ast;

/**
 * Marker interface.
 */
public interface Element2 extends Container {

}
