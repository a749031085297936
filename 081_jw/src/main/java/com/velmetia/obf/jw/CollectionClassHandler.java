/*
 * Handles Xtend collection types. It keeps the features the type itself declares and adds the
 * higher-order collection operations on top. Each added operation takes one String-typed parameter
 * and is cached under a signature built from its name and that parameter, so doLoadMethod can find
 * it like any other method. No Java classes are wrapped, so deserialize and isPlain fall back to
 * XtendTypeClassHandler.
 */
package com.velmetia.obf.jw;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.AbstractClassHandler;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.internal.xtend.type.baseimpl.types.CollectionTypeImpl;
import org.eclipse.xtend.expression.TypeSystem;
import org.eclipse.xtend.typesystem.Type;

public class CollectionClassHandler extends MultiClassHandler {

  public CollectionClassHandler(CollectionTypeImpl type, ClassHandlerFactoryImpl classHandlerFactory, Class<?> ... registeredClasses) throws ClassNotFoundException {
    super(type, classHandlerFactory, registeredClasses);
  }
  
  public CollectionTypeImpl getCollectionTypeImpl() {
    return (CollectionTypeImpl) super.getXtendType();
  }
  
  @Override
  protected void registerFeatures() throws ClassNotFoundException {
    super.registerFeatures();
    // The type's own features are registered first and the extra operations are added after them.
    // collect, select, reject and typeSelect return a collection with no inner type. selectFirst
    // returns the inner type, sortBy returns a collection of the inner type, and exists, notExists
    // and forAll return boolean.
    TypeSystem ts = this.getCollectionTypeImpl().getTypeSystem();
    addCollectionOperation("collect", ts.getCollectionType(null));
    addCollectionOperation("select", ts.getCollectionType(null));
    addCollectionOperation("selectFirst", this.getCollectionTypeImpl().getInnerType());
    addCollectionOperation("reject", ts.getCollectionType(null));
    addCollectionOperation("exists", ts.getBooleanType());
    addCollectionOperation("notExists", ts.getBooleanType());
    addCollectionOperation("forAll", ts.getBooleanType());
    addCollectionOperation("sortBy", ts.getCollectionType(this.getCollectionTypeImpl().getInnerType()));
    addCollectionOperation("typeSelect", ts.getCollectionType(null));
  }
  
  /**
   * The return type is resolved through the module. The signature is set on the handler before it
   * is cached, because getSignature and toString read it.
   */
  private void addCollectionOperation(String operationName, Type returnType) throws ClassNotFoundException {
    ClassHandler returnTypeHandler = this.getFeatureAccessModule().getClassHandlerForType(returnType);
    List<ClassHandler> parameterTypes = new LinkedList<>();
    parameterTypes.add(this.getFeatureAccessModule().getClassHandler(String.class.getName()));
    OperationMethodHandler operationMethodHandler = new OperationMethodHandler(operationName, returnTypeHandler, parameterTypes, this);
    AbstractClassHandler.MethodSignature methodHandlerKey = fillSignatureFromClasses(new AbstractClassHandler.MethodSignature(), operationName, parameterTypes);
    operationMethodHandler.setSignature(methodHandlerKey);
    cacheDeclaredMethod(methodHandlerKey, operationMethodHandler);
  } 
  
  /**
   * Returns the narrowed collection type that the superclass stored.
   */
  @Override
  public Type getXtendType() {
    return this.getCollectionTypeImpl();
  }
  
  
}
