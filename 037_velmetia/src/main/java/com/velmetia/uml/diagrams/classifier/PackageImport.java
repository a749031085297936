/*
 * Cell linking an importing Package to an imported Namespace2, which may be any Namespace2, not
 * only a Package.
 */
package com.velmetia.uml.diagrams.classifier;

import com.velmetia.diagrams.Cell;

public abstract interface PackageImport extends Cell
{
  public abstract Package getPackage();
  
  public abstract void setPackage(Package value);
  
  public abstract Namespace2 getImportedPackage();
  
  public abstract void setImportedPackage(Namespace2 value);
}
