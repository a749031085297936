/*
 * Describes a public, non-static constructor with no parameters for the class handler passed in,
 * and creates objects by delegating to that handler's newInstance. Parameter types, parameter
 * names, annotations and overridden features are all empty, so the signature is the simple class
 * name with an empty parameter list.
 */
package com.velmetia.obf.ecore;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;
import java.util.Collections;

import java.util.Iterator;

public class DefaultConstructorHandler implements ConstructorHandler {
  /**
   * Typed as the general ClassHandler although the constructor takes an EClassHandler;
   * getClassHandler and getType both return this same object.
   */
  private ClassHandler classHandler;
  
  public DefaultConstructorHandler(EClassHandler classHandler) {
    this.classHandler = classHandler;
  }

  /**
   * Any args are ignored. Each of the three checked failures from the handler's newInstance is
   * wrapped in an InvocationException, so callers deal with only one exception type.
   */
  public Object newInstance(Object... args) throws InvocationException {
    try {
      return classHandler.newInstance();
    } catch (IllegalAccessException e) {
      throw new InvocationException(e);
    } catch (InstantiationException e) {
      throw new InvocationException(e);
    } catch (NoSuchMethodException e) {
      throw new InvocationException(e);
    }
  }

  public String[] getParameterTypes() {
    return EClassHandler.EMPTY_STRING_ARRAY;
  }
  
  public Iterator<ClassHandler> iteratorOfParameterTypes() {
    return Collections.emptyIterator();
  }

  public Iterator<String> iteratorOfParameterNames() throws UnsupportedOperationException {
    return Collections.emptyIterator();
  }

  public int sizeOfParameterTypes() {
    return 0;
  }

  public ClassHandler getClassHandler() {
    return classHandler;
  }

  public String getName() {
    // The constructor is named after its class, as Java constructors are, and getSignature builds
    // on this name.
    return classHandler.getSimpleName();
  }

  public ClassHandler getType() {
    return classHandler;
  }

  public Visibility getVisibility() {
    return Visibility.PUBLIC;
  }

  public boolean isStatic() {
    return false;
  }

  public Iterator<? extends FeatureHandler> iteratorOfOverriddenFeatures() {
    return Collections.emptyIterator();
  }

  public Iterator<Annotation> iteratorOfAnnotations() {
    return Collections.emptyIterator();
  }

  public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
    return Collections.emptyIterator();
  }

  public String getSignature() {
    return AbstractClassHandler.MethodSignature.formatCall(getName(), getParameterTypes());
  }
  

}
