package com.velmetia.diagrams.ink;


/**
 * The model object <b>Gesture</b> (EClass "Gesture").
 */
public interface InkStyle extends InkGroup {
}
