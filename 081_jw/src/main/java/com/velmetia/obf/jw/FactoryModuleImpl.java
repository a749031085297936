/*
 * Hands out the single ClassHandlerFactoryImpl of this module. The factory is created on first use
 * and then shared by every lookup.
 */
package com.velmetia.obf.jw;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FactoryModule;
import com.velmetia.features.DefaultFeatureAccessModule;

import org.eclipse.xtend.typesystem.Type;

public class FactoryModuleImpl implements FactoryModule {

  private final DefaultFeatureAccessModule featureAccessModule;
  
  public FactoryModuleImpl(DefaultFeatureAccessModule featureAccessModule) {
    this.featureAccessModule = featureAccessModule;
  }
  
  /**
   * Stays null until first use. Creating it runs ClassHandlerFactoryImpl's constructor, which
   * needs a started TypeSystemPlugin.
   */
  private ClassHandlerFactoryImpl factory;
  
  private ClassHandlerFactoryImpl getOrCreateFactory() {
    if (factory == null)
      factory = new ClassHandlerFactoryImpl(featureAccessModule);
    return factory;
  }
  
  /**
   * Any Xtend Type gets the shared factory, without checking whether that type can be handled.
   */
  public ClassHandlerFactory getClassHandlerFactoryForType(Object type) {
    if (type instanceof Type)
      return getOrCreateFactory();
    return null;
  }
  
  /**
   * Returns the factory only when a handler for typeName is already cached, which means a built-in
   * type resolved earlier. Otherwise it returns null, and a missing class also gives null.
   */
  public ClassHandlerFactory getClassHandlerFactory(String typeName) {
    try {
      ClassHandler ch = getOrCreateFactory().getClassHandler(typeName);
      if (ch == null)
        return null;
      return getOrCreateFactory();
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * The factory's getClassHandler(Object) returns null for every key, so this returns null as
   * well.
   */
  @Override
  public ClassHandlerFactory getClassHandlerFactory(Object type) {
    try {
      ClassHandler ch = getOrCreateFactory().getClassHandler(type);
      if (ch == null)
        return null;
      return getOrCreateFactory();
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
  
}
