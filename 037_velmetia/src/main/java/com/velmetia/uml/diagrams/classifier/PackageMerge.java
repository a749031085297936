/*
 * Cell linking a merging Package to a merged Package.
 */
package com.velmetia.uml.diagrams.classifier;

import com.velmetia.diagrams.Cell;

public abstract interface PackageMerge extends Cell
{
  public abstract Package getMergingPackage();
  
  public abstract void setMergingPackage(Package value);
  
  public abstract Package getMergedPackage();
  
  public abstract void setMergedPackage(Package value);
}
