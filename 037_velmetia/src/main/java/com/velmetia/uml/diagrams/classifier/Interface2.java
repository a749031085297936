/*
 * Interface kind of Behavior2 that declares no members of its own.
 */
package com.velmetia.uml.diagrams.classifier;

public abstract interface Interface2
  extends Behavior2
{}
