/*
 * Attribute kind of Property2 that declares no members of its own.
 */
package com.velmetia.uml.diagrams.classifier;

public abstract interface Attribute
  extends Property2
{}
