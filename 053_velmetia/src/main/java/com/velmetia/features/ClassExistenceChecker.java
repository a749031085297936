package com.velmetia.features;

public class ClassExistenceChecker extends StandardFactoryModule {

  @Override
  protected boolean canLoad(String className, ClassHandlerFactory handlerFactory) {
    try {
      handlerFactory.getClassHandler(className);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }
}
