package com.velmetia.diagrams.util;


/**
 * The model object <b>Rectangle</b>.
 */
public interface Rectangle extends Sized, Located {
}
