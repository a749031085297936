/*
 * Marker interface with no members, implemented by comment and literal matchers.
 */
package com.velmetia.obf.component;

public interface Skippable {
}
