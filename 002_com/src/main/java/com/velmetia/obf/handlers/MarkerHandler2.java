/*
 * A marker interface that adds no members to ActionHandler and only tags a handler type.
 */
package com.velmetia.obf.handlers;

public interface MarkerHandler2 extends ActionHandler {

}
