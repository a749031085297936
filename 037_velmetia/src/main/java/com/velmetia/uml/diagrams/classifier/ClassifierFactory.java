/*
 * EMF factory for the classifier diagram model, with one create method for each element type and
 * access to the ClassifierPackage these types belong to.
 */
package com.velmetia.uml.diagrams.classifier;

import com.velmetia.uml.diagrams.classifier.impl.ClassifierFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

public abstract interface ClassifierFactory extends EFactory
{
  /**
   * Set once, when the interface is initialized, from ClassifierFactoryImpl.getInstance(); every
   * reader of eINSTANCE gets that same object.
   */
  public static final ClassifierFactory eINSTANCE = ClassifierFactoryImpl.getInstance();
  
  /**
   * Create methods exist for supertypes such as Classifier2, Namespace2 and Behavior2 as well as
   * for their subtypes.
   */
  public abstract AssociationEndPair createAssociationEndPair();
  
  public abstract Property2 createProperty2();
  
  public abstract Realization createRealization();
  
  public abstract Comment createComment();
  
  public abstract Classifier2 createClassifier2();
  
  public abstract EnumerationLiteral createEnumerationLiteral();
  
  public abstract Enumeration2 createEnumeration2();
  
  public abstract Generalization2 createGeneralization2();
  
  public abstract Dependency createDependency();
  
  public abstract Behavior2 createBehavior2();
  
  public abstract Namespace2 createNamespace2();
  
  public abstract Annotation createAnnotation();
  
  public abstract Operation2 createOperation2();
  
  public abstract PackageImport createPackageImport();
  
  public abstract PackageMerge createPackageMerge();
  
  public abstract Package createPackage();
  
  public abstract Parameter2 createParameter2();
  
  public abstract Association2 createAssociation2();
  
  public abstract AssociationEnd createAssociationEnd();
  
  public abstract Type2 createType2();
  
  public abstract Extension2 createExtension2();
  
  public abstract TemplateBinding2 createTemplateBinding2();
  
  public abstract TemplateParameterSubstitution createTemplateParameterSubstitution();
  
  public abstract ParameterableElement createParameterableElement();
  
  public abstract Stereotype2 createStereotype2();
  
  /**
   * Returns this package's Class interface, not java.lang.Class.
   */
  public abstract Class createClass();
  
  public abstract Interface2 createInterface2();
  
  public abstract Activity createActivity();
  
  public abstract Attribute createAttribute();
  
  /**
   * Returns the package that describes these types; ClassifierChangeAdapter reads
   * ClassifierPackage.eINSTANCE directly instead.
   */
  public abstract ClassifierPackage getClassifierPackage();
}
