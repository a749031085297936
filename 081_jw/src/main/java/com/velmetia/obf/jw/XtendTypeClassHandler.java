/*
 * Bridges an Xtend type to the abstract class-handler model. Loading fields, methods or
 * constructors triggers a one-time pass that turns the type's operations into cached method
 * handlers and its properties into cached field handlers. Named lookups then run that pass and
 * read the caches. The handler registers itself with the module under its Xtend type during
 * construction. Instance-level operations such as serialization, instance tests and deletion are
 * unsupported.
 */
package com.velmetia.obf.jw;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.error.SerializationNotSupportedException;
import com.velmetia.features.DefaultFeatureAccessModule;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.internal.xtend.type.baseimpl.OperationImpl;
import org.eclipse.internal.xtend.type.baseimpl.PropertyImpl;
import org.eclipse.xtend.typesystem.Callable;
import org.eclipse.xtend.typesystem.Type;

/**
 * Subclasses may override registerFeatures to add features and should call the superclass version
 * to keep the type's own features.
 */
public abstract class XtendTypeClassHandler extends AbstractClassHandler {

  private final Type xtendType;
  
  protected XtendTypeClassHandler(Type xtendType, DefaultFeatureAccessModule featureAccessModule, ClassHandlerFactory classHandlerFactory) {
    super(featureAccessModule, classHandlerFactory, xtendType.getName());
    this.xtendType = xtendType;
    // This runs before subclass constructors and their field initializers, so a subclass's fields
    // are not set yet when the module receives this handler.
    featureAccessModule.registerClassHandlerType(this, xtendType);
  }
  
  public Type getXtendType() {
    return xtendType;
  }

  /**
   * doLoadFields, doLoadMethods and doLoadConstructors all lead into the same one-time feature registration.
   */
  @Override
  protected void doLoadFields() {
    ensureInitialized();
  }
  
  @Override
  protected void doLoadMethods() {
    ensureInitialized();
  }
  
  @Override
  protected void doLoadConstructors() {
    ensureInitialized();
  }

  private boolean initialized = false;
  /**
   * Registers features at most once. The flag is set only after registerFeatures completes, so a
   * run that throws is repeated on the next call. exit() runs in finally, whatever the outcome.
   */
  private void ensureInitialized() {
    enter();
    try {
      if (initialized)
        return;
      try {
        registerFeatures();
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
      initialized = true;
    } finally {
      exit();
    }
  }
  protected void registerFeatures() throws ClassNotFoundException {
    // The raw cast reads the features as Callables. Any feature that is neither an operation nor a
    // property aborts registration.
    Set<Callable> features = (Set<Callable>) (Set) getXtendType().getAllFeatures();
    for (Callable f: features) {
      if (f instanceof OperationImpl) {
        OperationImpl operation = (OperationImpl) f;
        OperationMethodHandler methodHandler = new OperationMethodHandler(operation, this);
        // The key is the operation name plus the parameter handler names, which is the same form
        // doLoadMethod builds from requested handlers.
        AbstractClassHandler.MethodSignature signature = fillSignature(new AbstractClassHandler.MethodSignature(), operation.getName(), methodHandler.getParameterTypes());
        methodHandler.setSignature(signature);
        cacheDeclaredMethod(signature, methodHandler);
      } else if (f instanceof PropertyImpl) {
        PropertyImpl property = (PropertyImpl) f;
        // The property's return type is resolved through the factory, so built-in types get the
        // factory's cached handlers.
        ClassHandler propertyType = getClassHandlerFactory().getClassHandlerForType(property.getReturnType());
        PropertyFieldHandler fieldHandler = new PropertyFieldHandler(this, property, propertyType);
        cacheField(property.getName(), fieldHandler);
      } else {
        throw new UnsupportedOperationException("Unsupported: " + f);
      }
    }
  }

  /**
   * No superclasses are loaded for Xtend types.
   */
  @Override
  protected void doLoadSuperClasses() {
  }

  @Override
  public ClassHandler getDeclaringClass() {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ConstructorHandler createConstructor(List<ClassHandler> parameterTypes) throws NoSuchMethodException {
    throw new UnsupportedOperationException();
  }

  @Override
  protected FieldHandler loadField(String name) throws NoSuchFieldException {
    ensureInitialized();
    FieldHandler fieldHandler = getCachedField(name);
    if (fieldHandler == null)
      throw noSuchFieldException;
    return fieldHandler;
  }

  @Override
  protected MethodHandler doLoadMethod(String name, List<ClassHandler> parameterTypes) throws NoSuchMethodException {
    ensureInitialized();
    // A request matches a cached method only when the name and the ordered parameter handler names
    // equal those built in registerFeatures.
    AbstractClassHandler.MethodSignature signature = fillSignatureFromClasses(new AbstractClassHandler.MethodSignature(), name, parameterTypes);
    MethodHandler methodHandler = attach(signature);
    if (methodHandler == null)
      throw noSuchMethodException;
    return methodHandler;
  }
  
  @Override
  public void deleteInstance(Object o) throws ClassCastException, IllegalStateException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object deserialize(String str) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isAbstract() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isInstance(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isInterface() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isSingleton() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void serialize(Object instance, Appendable out) throws IOException, SerializationNotSupportedException, ClassCastException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterator<Annotation> iteratorOfAnnotations() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isAssignableFrom(ClassHandler classHandler) throws UnsupportedOperationException {
    if (classHandler instanceof XtendTypeClassHandler) {
      XtendTypeClassHandler ah = (XtendTypeClassHandler) classHandler;
      return xtendType.isAssignableFrom(ah.getXtendType());
    }
    return super.isAssignableFrom(classHandler);
  }
}
