package com.velmetia.diagrams;


/**
 * The model object <b>UsageVisual</b> (EClass "UsageVisual").
 */
public interface Lifeline extends Dependency {
}
