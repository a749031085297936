/*
 * An EMF adapter that reports itself only for the CodeModelMapping type and holds one mapping for
 * its target, which must be a UML Package.
 */
package com.velmetia.obf.codemapping;

import org.eclipse.uml2.uml.Package;

public class CodeModelMappingAdapter extends org.eclipse.emf.common.notify.impl.AdapterImpl
{
   private CodeModelMapping mapping;

   /**
    * Adapts only to {@link CodeModelMapping}.
    */
   @Override
   public boolean isAdapterForType(Object type)
   {
      if (type == CodeModelMapping.class)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public CodeModelMapping getMapping()
   {
      // The mapping is created on the first call and reused on later calls.
      if (mapping == null)
         mapping = new CodeModelMapping((Package) target);

      return mapping;
   }
}
