/*
 * Diagram graph type for realizations that declares no members of its own.
 */
package com.velmetia.uml.diagrams.classifier;

public abstract interface Realization extends com.velmetia.diagrams.DiagramGraph
{}
