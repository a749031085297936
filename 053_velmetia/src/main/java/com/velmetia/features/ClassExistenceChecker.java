/*
 * Treats a class name as acceptable only when the factory returns a handler for it without
 * throwing ClassNotFoundException.
 */
package com.velmetia.features;

public class ClassExistenceChecker extends ClassHandlerFactoryRegistry {

  @Override
  protected boolean isAcceptable(String className, ClassHandlerFactory handlerFactory) {
    try {
      handlerFactory.getClassHandler(className);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }
}
