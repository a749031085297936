/*
 * Presents an Xtend operation as a method handler. It is created either from a type-system
 * Operation, which can be invoked, or from a name, return handler and parameter handlers only,
 * which cannot. Parameter handlers and their names are kept in parallel, and the names act as the
 * parameter-type key. The signature must be set through setSignature after construction, because
 * getSignature and toString depend on it. Equality compares name, owner, return type and parameter
 * names, not the operation or the signature.
 */
package com.velmetia.obf.jw;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.pg.ChainedIterator;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.internal.xtend.type.baseimpl.types.TypeTypeImpl;
import org.eclipse.xtend.typesystem.Operation;
import org.eclipse.xtend.typesystem.Type;

/**
 * Reports every operation as public and non-abstract. Static means the owner's Xtend type is the
 * type-type.
 */
public class OperationMethodHandler implements MethodHandler {

  private final String name;
  private final ClassHandler classHandler;
  private final List<ClassHandler> parameters;
  /**
   * Kept in the same order as parameters, one handler name per entry.
   */
  private final String[] parameterTypeNames;
  private final ClassHandler returnType;
  /**
   * Stays null until setSignature is called.
   */
  private AbstractClassHandler.MethodSignature signature;
  /**
   * Null for handlers built by name, which makes invoke unsupported for them.
   */
  private org.eclipse.xtend.typesystem.Operation operation;
  
  /**
   * Each return and parameter type is resolved through the owner's feature access module. A type
   * that cannot be resolved fails construction with ClassNotFoundException.
   */
  public OperationMethodHandler(Operation operation, ClassHandler classHandler) throws ClassNotFoundException {
    FeatureAccessModule fas = classHandler.getFeatureAccessModule();
    this.operation = operation;
    this.classHandler = classHandler;
    name = operation.getName();
    returnType = fas.getClassHandlerForType(operation.getReturnType());
    List<Type> parameterTypes = operation.getParameterTypes();
    parameters = new LinkedList<>();
    parameterTypeNames = new String[parameterTypes.size()]; 
    int i = 0;
    for (Type type: parameterTypes) {
      ClassHandler ch = fas.getClassHandlerForType(type);
      parameters.add(ch);
      parameterTypeNames[i++] = ch.getName(); 
    }
  }
  
  /**
   * The list is stored as given, while the names are copied into an array now, so later changes to
   * the list do not reach parameterTypeNames.
   */
  public OperationMethodHandler(String name, ClassHandler returnType, List<ClassHandler> parameterTypes, ClassHandler classHandler) {
    this.classHandler = classHandler;
    this.name = name;
    this.returnType = returnType;
    this.parameters = parameterTypes;
    this.parameterTypeNames = new String[parameterTypes.size()];
    int i = 0;
    for (ClassHandler ch: parameterTypes) {
      parameterTypeNames[i++] = ch.getName();
    }
  }
  
  /**
   * Two handlers match when name, owning handler and return type are equal (null only matching
   * null) and the parameter names agree position by position. For any other object the check falls
   * back to Object identity.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof OperationMethodHandler) {
      OperationMethodHandler omh = (OperationMethodHandler) o;
      if (name == null) {
        if (omh.getName() != null)
          return false;
      } else if (!name.equals(omh.getName()))
        return false;
      if (classHandler == null) {
        if (omh.getClassHandler() != null)
          return false;
      } else if (!classHandler.equals(omh.getClassHandler()))
        return false;
      if (returnType == null) {
        if (omh.getType() != null)
          return false;
      } else if (!returnType.equals(omh.getType()))
        return false;
      String[] omhPTs = omh.getParameterTypes();
      if (parameters.size() != omhPTs.length)
        return false;
      int i = 0;
      for (ClassHandler ch: parameters) {
        if (!ch.getName().equals(omhPTs[i++]))
          return false;
      }
      return true;
    }
    return super.equals(o);
  }

  public String getName() {
    return name;
  }

  public ClassHandler getType() {
    return returnType;
  }

  public Visibility getVisibility() {
    return Visibility.PUBLIC;
  }

  public boolean isAbstract() {
    return false;
  }

  public boolean isStatic() {
    // The cast throws ClassCastException if the owner is not an XtendTypeClassHandler.
    XtendTypeClassHandler xtendHandler = (XtendTypeClassHandler) classHandler;
    return xtendHandler.getXtendType() instanceof TypeTypeImpl;
  }

  public String[] getParameterTypes() {
    return parameterTypeNames;
  }
  
  public void setSignature(AbstractClassHandler.MethodSignature signature) {
    this.signature = signature;
  }

  /**
   * Throws NullPointerException if setSignature has not been called.
   */
  public String getSignature() {
    return signature.toString();
  }

  public Iterator<ClassHandler> iteratorOfParameterTypes() {
    return parameters.iterator();
  }

  public int sizeOfParameterTypes() {
    return parameters.size();
  }

  public ClassHandler getClassHandler() {
    return classHandler;
  }

  /**
   * Operations carry no parameter names here.
   */
  public Iterator<String> iteratorOfParameterNames() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object invoke(Object instance, Object... args) throws InvocationException {
    if (operation != null) {
      // A static call with no instance evaluates against the operation's owner type instead.
      if (instance == null && this.isStatic()) {
        return operation.evaluate(operation.getOwner(), args);
      } else {
        return operation.evaluate(instance, args);
      }
    } else {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
    return Collections.emptyIterator();
  }

  @Override
  public FieldHandler getAccessedField() {
    return null;
  }

  @Override
  public Iterator<MethodHandler> iteratorOfOverriddenFeatures() {
    return Collections.emptyIterator();
  }

  /**
   * Chains declared annotations with those of overridden features. Both iterators are empty here,
   * so the result is empty.
   */
  @Override
  public Iterator<Annotation> iteratorOfAnnotations() {
    ChainedIterator iterator = new ChainedIterator(new Iterator[] { this.iteratorOfDeclaredAnnotations() });
    Iterator<MethodHandler> ofo = this.iteratorOfOverriddenFeatures();
    while (ofo.hasNext()) {
      MethodHandler mh = ofo.next();
      iterator.append(mh.iteratorOfDeclaredAnnotations());
    }
    return iterator;
  }
  
  @Override
  public String toString() {
    // The result looks like "method " + owner name + "." + signature, so it needs a signature.
    StringBuilder builder = new StringBuilder("method ");
    builder.append(this.getClassHandler().getName());
    builder.append(".");
    builder.append(getSignature());
    return builder.toString();
  }
  
}
