/*
 * Diagram object holding a list of PackageImport elements; Association2, Classifier2, Package and
 * Type2 extend it.
 */
package com.velmetia.uml.diagrams.classifier;

import org.eclipse.emf.common.util.EList;

public abstract interface Namespace2 extends com.velmetia.diagrams.DiagramObject
{
  public abstract EList<PackageImport> getPackageImports();
}
