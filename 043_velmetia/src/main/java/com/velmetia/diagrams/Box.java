package com.velmetia.diagrams;


/**
 * The model object <b>RelativeBendpointVisual</b> (EClass "RelativeBendpointVisual").
 */
public interface Box extends EdgeGeometry {
}
