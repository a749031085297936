/*
 * Names which end of a connection a request acts on.
 */
package com.velmetia.obf.bendpoint;

public enum ConnectionEnd {

	SOURCE,

	TARGET;

}
