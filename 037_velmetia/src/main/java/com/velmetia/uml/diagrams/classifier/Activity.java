/*
 * Activity kind of Behavior2 that declares no members of its own.
 */
package com.velmetia.uml.diagrams.classifier;

public abstract interface Activity
  extends Behavior2
{}
