/*
 * Behavior kind of Classifier2; Activity and Interface2 extend it.
 */
package com.velmetia.uml.diagrams.classifier;

public abstract interface Behavior2
  extends Classifier2
{}
