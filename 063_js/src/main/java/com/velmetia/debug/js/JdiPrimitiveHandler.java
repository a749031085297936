package com.velmetia.debug.js;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.PrimitiveClassHandler;

import java.util.Collections;
import java.util.Iterator;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;

/**
 * JDI-based implementation of <code>PrimitiveClassHandler</code> interface.
 *
 * @see com.velmetia.features.PrimitiveClassHandler eXFeatures PrimitiveClassHandler interface
 */
public class JdiPrimitiveHandler extends JdiClassHandler implements PrimitiveClassHandler {
   /**
    * Construsts new handlers.
    *
    * @param anObject JDI Type for this module
    * @param anHandler type handler,<br>which owns this type
    * @param aFactory factory of class handlers
    * @see JdiClassHandler#JdiClassHandler(IJavaType, FeatureAccessModule, ClassHandlerFactory)
    */
   public JdiPrimitiveHandler(IJavaType anObject,
                              DefaultFeatureAccessModule anHandler,
                              ClassHandlerFactory aFactory) throws DebugException {
      super(anObject, anHandler, aFactory);
   }

   /**
    * @see PrimitiveClassHandler#isPlain()
    */
   public boolean isPlain() {
      return true;
   }

   /**
    * @see Object#toString()
    */
   @Override
   public String toString() {
      return getName();
   }

   /**
    * No fields are defined for primitive types.
    */
   @Override
   public FieldHandler getField(final String aName) throws NoSuchFieldException {
      // A detailed exception is built only while debugging is enabled. Otherwise the same shared
      // instance is thrown on every call.
      if (this.getFeatureAccessModule().isDebuggingEnabled()) {
         throw new NoSuchFieldException(getName()+"."+aName);
      }
      throw AbstractClassHandler.noSuchFieldException;
   }

   /**
    * No properties are defined for primitive types.
    */
   public Iterator<FeatureHandler> iterator() {
      return Collections.emptyIterator();
   }

   /**
    * Diffent, non-<code>null</code> handlers are not assignable from any primitive type.
    */
   @Override
   public boolean isAssignableFrom(ClassHandler aHandler) {
      // Only the same primitive type by name matches, so no widening is allowed: int is not
      // assignable from short. A null aHandler throws.
      return getName().equals(aHandler.getName());
   }

   /**
    * Checks, whether the given JDI value has the signature of this primitive type.
    */
   @Override
   public boolean isInstance(Object anObject) {
      // Compares JDI type signatures, e.g. "I" for int. Any object that is not an IJavaValue
      // returns false. A DebugException becomes an IllegalStateException.
      if (anObject instanceof IJavaValue) {
         try {
           String signature = ((IJavaValue)anObject).getSignature();
           return getJavaType().getSignature().equals(signature);
         } catch (DebugException e) {
            throw new IllegalStateException(e);
         }
      } else {
         return false;
      }
   }
}
