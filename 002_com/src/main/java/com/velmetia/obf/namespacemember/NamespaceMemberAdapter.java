/*
 * EMF adapter attached to a UML namespace that caches type members found by name, so repeated
 * lookups skip a scan of the namespace. The nested Factory serves both as an Eclipse
 * IAdapterFactory, which ReversePlugin.start registers for Namespace, and as an EMF adapter
 * factory. Through AdapterFactoryImpl.adapt it returns the adapter already on the namespace, or
 * creates and attaches one.
 */
package com.velmetia.obf.namespacemember;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.UMLPackage;

public class NamespaceMemberAdapter extends AdapterImpl {

   private final Namespace namespace;
   private Map<String, NamedElement> memberCache;


   public NamespaceMemberAdapter(Namespace namespace) {
      this.namespace = namespace;
   }

   /**
    * EMF matches existing adapters against the requested type through this check, which is what
    * lets adapt reuse one adapter per namespace.
    */
   @Override
   public boolean isAdapterForType(Object type) {
      if(type == NamespaceMemberAdapter.class) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * A cached element is returned only while its namespace still equals this one, so an element
    * moved elsewhere falls through to a fresh lookup. Lookups are case-sensitive and limited to
    * Type members. Null results are not cached. The WeakHashMap drops an entry once its key string
    * is no longer referenced elsewhere.
    */
   public NamedElement findType(String qualifiedName) {
      if(this.memberCache != null) {
         NamedElement namedElement = this.memberCache.get(qualifiedName);
         if(namedElement != null) {
            Namespace namespace = namedElement.getNamespace();
            if(this.namespace.equals(namespace)) {
               return namedElement;
            }
         }
      }

      NamedElement namedElement = this.namespace.getMember(qualifiedName, false, UMLPackage.Literals.TYPE);
      if(namedElement != null) {
         if(this.memberCache == null) {
            this.memberCache = new WeakHashMap<String, NamedElement>();
         }

         this.memberCache.put(qualifiedName, namedElement);
      }

      return namedElement;
   }

   public static class Factory extends AdapterFactoryImpl implements IAdapterFactory {

      private static final Class<?>[] adapterTypes = new Class[] { NamespaceMemberAdapter.class };


      public Object getAdapter(Object adaptableObject, Class adapterType) {
         return this.adapt(adaptableObject, adapterType);
      }

      public Class[] getAdapterList() {
         return adapterTypes;
      }

      @Override
      public boolean isFactoryForType(Object type) {
         if(type == NamespaceMemberAdapter.class) {
            return true;
         } else {
            return false;
         }
      }

      @Override
      protected Adapter createAdapter(Notifier target) {
         if(target instanceof Namespace) {
            return new NamespaceMemberAdapter((Namespace) target);
         } else {
            return null;
         }
      }

      /**
       * adapt calls resolve only for targets that are not EMF notifiers, so such objects get null.
       */
      @Override
      protected Object resolve(Object object, Object type) {
         return null;
      }

   }

}
