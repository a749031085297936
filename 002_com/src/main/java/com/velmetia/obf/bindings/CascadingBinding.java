package com.velmetia.obf.bindings;

/**
 * Marks an element binding that takes other, not yet created element bindings as feature values
 * and resolves through them (imports, parameters, types, relationships, operations). Single
 * values are handed on to a binding only when it carries this mark.
 */
public interface CascadingBinding {

}
