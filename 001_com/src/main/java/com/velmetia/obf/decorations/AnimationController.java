package com.velmetia.obf.decorations;

/**
 * A running animation of decoration figures that can be stopped before it ends.
 *
 * @param <T> the kind of figures animated
 */
public interface AnimationController<T extends DecorationFigure> {

	void cancelAnimation();
}
