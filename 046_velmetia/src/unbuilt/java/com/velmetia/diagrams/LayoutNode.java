/*
 * A Bounds subtype that declares no members of its own.
 */
package com.velmetia.diagrams;

public abstract interface LayoutNode extends Bounds {}
