/*
 * Tagged is a marker interface that adds no members to Container.
 */
package com.velmetia.obf.ast;

public interface Tagged extends Container {
}
