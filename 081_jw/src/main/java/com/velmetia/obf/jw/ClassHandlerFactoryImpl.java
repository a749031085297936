/*
 * Maps Xtend types to class handlers for the feature-access layer. Types that are not built in are
 * looked up in the feature access module by name. Built-in types get their own handlers, which are
 * created on first request and cached by type name. Each cached handler wraps the handlers of one
 * or more matching Java classes. The constructor needs TypeSystemPlugin to have been started,
 * because it reads the type system to add a compareTo operation and a metaType field to the
 * handler for Object.
 */
package com.velmetia.obf.jw;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.internal.xpand2.type.IteratorType;
import org.eclipse.internal.xtend.type.baseimpl.types.BooleanTypeImpl;
import org.eclipse.internal.xtend.type.baseimpl.types.BuiltinBaseType;
import org.eclipse.internal.xtend.type.baseimpl.types.CollectionTypeImpl;
import org.eclipse.internal.xtend.type.baseimpl.types.IntegerTypeImpl;
import org.eclipse.internal.xtend.type.baseimpl.types.ObjectTypeImpl;
import org.eclipse.internal.xtend.type.baseimpl.types.RealTypeImpl;
import org.eclipse.internal.xtend.type.baseimpl.types.StringTypeImpl;
import org.eclipse.internal.xtend.type.baseimpl.types.VoidType;
import org.eclipse.xtend.expression.TypeSystem;
import org.eclipse.xtend.type.impl.java.JavaTypeImpl;
import org.eclipse.xtend.typesystem.Type;

public class ClassHandlerFactoryImpl implements ClassHandlerFactory {
  
  /**
   * Resolves handlers by Java class name. It is also handed to every handler this factory creates.
   */
  private final DefaultFeatureAccessModule featureAccessModule;
  
  /**
   * Registration runs during construction, so a missing class fails the constructor with an
   * unchecked exception instead of a checked one.
   */
  public ClassHandlerFactoryImpl(DefaultFeatureAccessModule featureAccessModule) {
    this.featureAccessModule = featureAccessModule;
    try {
      registerBuiltinTypes();
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
  
  public DefaultFeatureAccessModule getFeatureAccessModule() {
    return featureAccessModule;
  }
  
  /**
   * Decides whether classHandlerFor builds and caches its own handler (true) or delegates to the
   * module by name (false).
   */
  boolean isBuiltinType(Type type) {
    if (type instanceof BuiltinBaseType)
      return true;
    if (type instanceof IteratorType)
      return true;
    if (type instanceof VoidType)
      return true;
    return false;
  }
  
  /**
   * TypeSystemPlugin.getInstance() is null until the plugin's start has run, so this needs a
   * started plugin. compareTo is keyed by two parameter names, both "java.lang.Object", and
   * returns the Integer handler. metaType is a name-only field whose type is the handler for the
   * type system's type-type.
   */
  private void registerBuiltinTypes() throws ClassNotFoundException {
    TypeSystem ts = TypeSystemPlugin.getInstance().getTypeSystem();
                    
    String name = Object.class.getName();
    ClassHandler objectClassHandler = featureAccessModule.getClassHandler(name);
    
    String methodName = "compareTo";
    ClassHandler integerClassHandler = featureAccessModule.getClassHandler(Integer.class.getName());
    List<ClassHandler> parameterTypes = new LinkedList<>();
    parameterTypes.add(objectClassHandler);
    parameterTypes.add(objectClassHandler);
    objectClassHandler.setMethodHandler(new OperationMethodHandler(methodName, integerClassHandler, parameterTypes, objectClassHandler), methodName, new String[] { name, name });
  
    String fieldName = "metaType";
    ClassHandler metaTypeHandler = classHandlerFor(ts.getTypeType());
    PropertyFieldHandler propertyFieldHandler = new PropertyFieldHandler(objectClassHandler, fieldName, metaTypeHandler);
    objectClassHandler.setFieldHandler(fieldName, propertyFieldHandler);
  }
  
  /**
   * Field initializers run before the constructor body, so this map already exists when
   * registerBuiltinTypes calls classHandlerFor. Keys are Xtend type names, and only built-in types
   * are stored here.
   */
  private Map<String, ClassHandler> typeHandlers = new LinkedHashMap<>();
  
  public ClassHandler classHandlerFor(Type type) throws ClassNotFoundException {
    // Java types use "::" as a separator, so for example "java::util::List" is looked up as
    // "java.util.List".
    if (!isBuiltinType(type)) {
      String name = type.getName();
      if (type instanceof JavaTypeImpl) {
        name = name.replace("::", ".");
      }
      return featureAccessModule.getClassHandler(name); 
    }
    String typeName = type.getName();
    
    // A cache hit returns the same handler instance for every later request for this type name.
    ClassHandler classHandler = typeHandlers.get(typeName);
    if (classHandler != null)
      return classHandler;
    if (type instanceof BuiltinBaseType) {
      
      // Collection types get a CollectionClassHandler with no wrapped Java classes, so they have
      // no primary handler.
      if (type instanceof CollectionTypeImpl) {
        try {
          CollectionClassHandler typeHandler = new CollectionClassHandler((CollectionTypeImpl) type, this);
          typeHandlers.put(typeName, typeHandler);
          return typeHandler;
        } catch (ClassNotFoundException e) {
          throw new RuntimeException(e);
        }
      } else if (type instanceof BooleanTypeImpl) {
        return registerHandler(type, typeName, Boolean.class, Boolean.TYPE);
      } else if (type instanceof IntegerTypeImpl) {
        // The first class listed becomes the primary handler. For the integer type that is
        // Integer, so deserialize and isPlain follow Integer's handler.
        return registerHandler(type, typeName, Integer.class, BigInteger.class, Byte.class, Long.class, Short.class, Integer.TYPE);
      } else if (type instanceof RealTypeImpl) {
        return registerHandler(type, typeName, Double.class, Float.class, BigDecimal.class, Double.TYPE, Float.TYPE);
      } else if (type instanceof StringTypeImpl) {
        return registerHandler(type, typeName, String.class, StringBuffer.class, Character.class);
      } else if (type instanceof ObjectTypeImpl) {
        return registerHandler(type, typeName, Object.class);
      } else {
        return registerHandler(type, typeName);
      }
    } else if (type instanceof VoidType) {
      return registerHandler(type, typeName, Void.class);
    } else if (type instanceof IteratorType) {
      return registerHandler(type, typeName);
    } else
      throw new IllegalArgumentException("Unsupported type: '" + type + "' (key: 'typeName').");
  }
  
  /**
   * Builds a MultiClassHandler over the given Java classes and caches it under typeName. A missing
   * class is rethrown unchecked.
   */
  private ClassHandler registerHandler(Type type, String typeName, Class<?> ... registeredClasses) {
    try {
      MultiClassHandler typeHandler = new MultiClassHandler(type, this, registeredClasses);
      typeHandlers.put(typeName, typeHandler);
      return typeHandler;
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * @see com.velmetia.features.ClassHandlerFactory#getClassHandler(java.lang.String)
   */
  public ClassHandler getClassHandler(String key) throws ClassNotFoundException {
    // Reads the cache only and never creates anything, so it returns null for names that
    // classHandlerFor has not yet built.
    ClassHandler classHandler = typeHandlers.get(key);
    if (classHandler != null)
      return classHandler;
    return null;
  }

  /**
   * Only Xtend Type objects are handled. Any other object gives null.
   */
  @Override
  public ClassHandler getClassHandlerForType(Object type) throws ClassNotFoundException {
    if (type instanceof Type)
      return this.classHandlerFor((Type) type);
    return null;
  }

  /**
   * Returns null for every key.
   */
  @Override
  public ClassHandler getClassHandler(Object key) throws ClassNotFoundException {
    return null;
  }
  
}
