/*
 * Lets one Xtend type stand for several Java classes. The handler of the first listed class, the
 * primary, answers deserialize and isPlain. Equality and assignability also accept a match with
 * any of the wrapped handlers. With no classes listed, every one of these calls falls back to the
 * Xtend type handler.
 */
package com.velmetia.obf.jw;

import com.velmetia.features.ClassHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.xtend.typesystem.Type;

public class MultiClassHandler extends XtendTypeClassHandler {
  
  /**
   * Holds one handler per registered class, in the order the classes were given.
   */
  private final List<ClassHandler> classHandlers = new ArrayList<>();

  /**
   * Holds the handler of the first registered class, or null when none was given.
   */
  private final ClassHandler primaryHandler; 
  
  public MultiClassHandler(Type type, ClassHandlerFactoryImpl classHandlerFactory, Class<?> ... registeredClasses) throws ClassNotFoundException {
    // The superclass constructor registers this handler with the module before the loop below
    // fills classHandlers.
    super(type, classHandlerFactory.getFeatureAccessModule(), classHandlerFactory);
    
    ClassHandler primary = null;
    try {
      for (Class<?> cls: registeredClasses) {
        String classHandlerName = cls.getName(); 
        ClassHandler ch = getFeatureAccessModule().getClassHandler(classHandlerName);
        if (primary == null)
          primary = ch;
        classHandlers.add(ch);
      }
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Classloader problems?", e);
    }
    primaryHandler = primary;
  }
  
  /**
   * For the real type, for example, the Double handler parses the string.
   */
  @Override
  public Object deserialize(String str) {
    if (primaryHandler == null)
      return super.deserialize(str);
    return primaryHandler.deserialize(str);
  }

  @Override
  public boolean isPlain() {
    if (primaryHandler == null)
      return super.isPlain();
    return primaryHandler.isPlain();
  }

  /**
   * The handler for the integer type counts as equal to the Long class handler, because Long is
   * one of the classes it wraps.
   */
  @Override
  public boolean equals(Object o) {
    if (super.equals(o))
      return true;
    if (o instanceof ClassHandler) {
      for (ClassHandler ch: classHandlers) {
        if (ch.equals(o))
          return true;
      }
    }
    return false;
  }
  
  /**
   * @see com.velmetia.features.ClassHandler#isAssignableFrom(com.velmetia.features.ClassHandler)
   */
  @Override
  public boolean isAssignableFrom(ClassHandler classHandler)
    throws UnsupportedOperationException
  {
    // Assignable when the Xtend type check passes or any wrapped Java handler accepts the
    // argument.
    if (super.isAssignableFrom(classHandler))
      return true;
    for (ClassHandler ch: classHandlers)
      if (ch.isAssignableFrom(classHandler))
        return true;
    return false;
  }
  
}
