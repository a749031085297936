/*
 * Stereotype kind of Classifier2 that declares no members of its own.
 */
package com.velmetia.uml.diagrams.classifier;

public abstract interface Stereotype2
  extends Classifier2
{}
