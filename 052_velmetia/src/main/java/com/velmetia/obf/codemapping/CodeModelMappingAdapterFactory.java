package com.velmetia.obf.codemapping;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;

/**
 * The adapter factory for the model.
 * 
 */
public class CodeModelMappingAdapterFactory extends org.eclipse.emf.common.notify.impl.AdapterFactoryImpl
{
   /**
    * Creates an adapter factory for this model.
    *
    */
   public CodeModelMappingAdapterFactory()
   {
      // do nothing.
   }

   /**
    * super.adapt reuses an adapter of this type that is already attached to the notifier, so a
    * package keeps a single mapping. It must call super, because adapt delegates here and would
    * otherwise recurse.
    */
   public CodeModelMappingAdapter adaptToMapping(final Notifier notifier, final Object type)
   {
      return (CodeModelMappingAdapter) super.adapt(notifier, type);
   }

   /**
    * Creates an adapter for the <code>target</code>.
    * 
    * @param target
    *            the object to adapt.
    * @return the adapter for the <code>target</code>.
    */
   protected Adapter createAdapter(Notifier target)
   {
      // The target is not bound here. CodeModelMappingAdapter reads it from the adapter's target
      // once attached.
      return new CodeModelMappingAdapter();
   }

   /**
    * Returns whether this factory is applicable for the type of the object.
    * @param type the type of the object.
    * @return whether this factory is applicable for the type of the object.
    */
   public boolean isFactoryForType(Object type)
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

   /**
    * Delegates to {@link #adaptToMapping(Notifier, Object)}.
    */
   @Override
   public Adapter adapt(Notifier notifier, Object type)
   {
      // Every adapt call goes through adaptToMapping, so callers always get a
      // CodeModelMappingAdapter back.
      return adaptToMapping(notifier, type);
   }
}
