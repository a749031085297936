/*
 * Diagram package with owned Classifier2 types, nested packages and a nesting parent, a name, and
 * lists of package merges and imports.
 */
package com.velmetia.uml.diagrams.classifier;

import com.velmetia.diagrams.ClassifierNode;

import org.eclipse.emf.common.util.EList;

public abstract interface Package extends ClassifierNode, Namespace2
{
  public abstract EList<Classifier2> getOwnedTypes();
  
  public abstract boolean isURI();
  
  public abstract void setDisplayContents(boolean value);
  
  public abstract EList<PackageMerge> getPackageMergeList();
  
  public abstract EList<PackageMerge> getPackageMerges();
  
  public abstract String getName();
  
  public abstract void setName(String value);
  
  /**
   * getNestedPackages and getNestingPackage link a package to its children and to its parent.
   */
  public abstract EList<Package> getNestedPackages();
  
  public abstract Package getNestingPackage();
  
  public abstract void setNestingPackage(Package value);
  
  public abstract EList<PackageImport> getPackageImportList();
}
