/*
 * Declares factories that build a handler for a ClassHandler and report which ClassHandlers they
 * serve, plus the feature keys those handlers share.
 */
package com.velmetia.uml.mapping;

import com.velmetia.features.ClassHandler;
import com.velmetia.ast.Variable;
import com.velmetia.obf.matching.InfoNode;

import org.eclipse.uml2.uml.UMLPackage;

/**
 * This interface groups together methods that create a UML concept handler.
 */
public interface HandlerFactory
{
  public static String CONTAINER_FEATURE = "eContainer";
  public static String NAMESPACE_FEATURE = "@namespace";
  /**
   * These two keys are taken from the UML2 metamodel's owner and name features.
   */
  public static String OWNER_FEATURE = UMLPackage.eINSTANCE.getElement_Owner().getName();
  public static String NAME_FEATURE = UMLPackage.eINSTANCE.getNamedElement_Name().getName();
  
  public Object createHandler(ClassHandler handler, Variable variable, InfoNode node);
  
  public boolean accepts(ClassHandler clazz);
}
