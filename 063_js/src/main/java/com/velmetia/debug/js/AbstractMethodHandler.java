/*
 * Base for method handlers of debuggee classes that keeps parameter type handlers and parameter
 * names set by subclasses after construction. The constructor does not store the parameter type
 * names it receives, so until setParameterTypeHandlers is called the method reports zero
 * parameters. getSignature builds the call signature from the name and the parameter type names
 * and caches it on first use.
 */
package com.velmetia.debug.js;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ParameterizedFeatureHandler;
import com.velmetia.features.AbstractClassHandler;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractMethodHandler extends AbstractJavaMember
         implements ParameterizedFeatureHandler
{

   private List<ClassHandler> parameterTypes;

   private List<String> parameterNames;

   /**
    * Filled on the first getSignature call and not reset by setParameterTypeHandlers, so parameter
    * types must be set before the signature is first read.
    */
   private String cachedSignature;

   AbstractMethodHandler(ClassHandler ownerModule, String name,
            String... parameterTypes)
   {
      super(name, ownerModule);
   }

   public Iterator<ClassHandler> iteratorOfParameterTypes()
   {
      return parameterTypes != null ? parameterTypes.iterator()
                                    : Collections.<ClassHandler> emptyIterator();
   }

   public int sizeOfParameterTypes()
   {
      return parameterTypes != null ? parameterTypes.size() : 0;
   }

   /**
    * Collects the names in iteration order; for example handlers named int and java.lang.String
    * give the array {"int", "java.lang.String"}.
    */
   public String[] getParameterTypes()
   {
      String[] typeNames = new String[sizeOfParameterTypes()];
      int i = 0;
      for (Iterator<ClassHandler> iter = iteratorOfParameterTypes(); iter
               .hasNext();) {
         ClassHandler next = iter.next();
         typeNames[i++] = next.getName();
      }
      return typeNames;
   }

   /**
    * When no names were set the caller gets UnsupportedOperationException rather than an empty
    * iterator.
    */
   public Iterator<String> iteratorOfParameterNames()
            throws UnsupportedOperationException
   {
      if (parameterNames != null)
         return parameterNames.iterator();
      else
         throw new UnsupportedOperationException();
   }

   public String getSignature()
   {
      if (cachedSignature == null) {
         cachedSignature = AbstractClassHandler.MethodSignature
                  .formatCall(
                           getName(), getParameterTypes());
      }
      return cachedSignature;
   }

   protected List<String> getParameterNames()
   {
      return parameterNames;
   }

   protected void setParameterNames(List<String> parameterNames)
   {
      this.parameterNames = parameterNames;
   }

   protected List<ClassHandler> getParameterTypeHandlers()
   {
      return this.parameterTypes;
   }

   protected void setParameterTypeHandlers(
            List<ClassHandler> parameterTypes)
   {
      this.parameterTypes = parameterTypes;
   }
}
