/*
 * Marker interface with no members, implemented by StatelessComponent and BlockComment.
 */
package com.velmetia.obf.component;

public interface Ignorable {
}
