/*
 * Common supertype of the diagram's classifiers, with lists of association end pairs, owned
 * attributes and operations, template bindings, parents and dependencies.
 */
package com.velmetia.uml.diagrams.classifier;

import org.eclipse.emf.common.util.EList;

public abstract interface Classifier2
  extends com.velmetia.diagrams.OperationContainer, Namespace2
{
  /**
   * getVisibility returns a Package, the type setOwningPackage takes, while getOwningPackage
   * returns a ParameterableElement, the type setTemplateParameter takes. Go by these declared
   * types when pairing accessors.
   */
  public abstract Package getVisibility();
  
  public abstract void setOwningPackage(Package visibility);
  
  /**
   * ClassifierChangeAdapter reports boolean and package changes for every Classifier2 subtype as
   * CLASSIFIER2__ABSTRACT_CLASS and CLASSIFIER2__OWNING_PACKAGE.
   */
  public abstract boolean isAbstract();
  
  public abstract void setAbstractClass(boolean isAbstract);
  
  public abstract EList<AssociationEndPair> getAssociationEnds();
  
  public abstract EList<AssociationEndPair> getInheritedMembers();
  
  public abstract EList<Property2> getOwnedAttributes();
  
  public abstract EList<Operation2> getOwnedOperations();
  
  public abstract EList<TemplateBinding2> getTemplateBindingsList();
  
  public abstract EList<TemplateBinding2> getTemplateBindings();
  
  public abstract ParameterableElement getOwningPackage();
  
  public abstract void setTemplateParameter(ParameterableElement parameterableElement);
  
  public abstract Classifier2 getNamespaceOwner();
  
  public abstract void setNestingClass(Classifier2 classifier);
  
  /**
   * getAllParents holds Classifier2 values, getUsages holds Generalization2 and getGeneralizations
   * holds Dependency; rely on these element types.
   */
  public abstract EList<Classifier2> getAllParents();
  
  public abstract EList<Generalization2> getUsages();
  
  public abstract EList<Dependency> getGeneralizations();
  
  public abstract EList<Dependency> getRedefinedClassifiers();
  
  public abstract ConnectorKind getKind();
  
  public abstract void setPresentationStyle(ConnectorKind kind);
  
  public abstract boolean isLeaf();
  
  public abstract void setStaticClass(boolean leaf);
}
