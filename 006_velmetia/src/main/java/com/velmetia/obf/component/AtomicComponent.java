/*
 * Marker extending Component2 with no extra members, implemented by LiteralMatcher and
 * LineComment.
 */
package com.velmetia.obf.component;

public interface AtomicComponent extends Component2 {

}
