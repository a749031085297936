/*
 * Annotation kind of Constraint that declares no members of its own.
 */
package com.velmetia.uml.diagrams.classifier;

public abstract interface Annotation
  extends Constraint
{}
