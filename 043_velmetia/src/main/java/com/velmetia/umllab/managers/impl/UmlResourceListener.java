/*
 * Keeps a model registry in step with its resource set. A resource added to the set gets a model
 * looked up or made for it, and a removed resource is detached from its model by URI. One shared
 * listener is created lazily and registered on the registry's resource set through the resource
 * adapter factory; the other callbacks do nothing.
 */
package com.velmetia.umllab.managers.impl;

import com.velmetia.obf.adapters.ResourceAdapterFactory;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ManagedModel;
import com.velmetia.umllab.managers.ModelRegistry;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 *
 * <code>UmlResourceListener</code>
 *
 */
public class UmlResourceListener implements ResourceAdapterFactory.ResourceListener {

   /**
    * Volatile, so the unsynchronized read in getInstance sees a listener that createInstance has
    * fully registered and published.
    */
   private static volatile UmlResourceListener instance;

   private final ModelRegistry manager;

   /**
    * @return the shared listener instance
    */
   public static UmlResourceListener getInstance() {
      if (instance == null) {
         // Two threads may both see null here. createInstance is synchronized and checks again, so
         // only one listener is registered.
         instance = createInstance();
      }
      return instance;
   }

   private static synchronized UmlResourceListener createInstance() {
      if (instance != null) {
         return instance;
      }

      final ModelRegistry manager = UmlLabPlugin.getInstance().getManagerService().getOwner();
      final ResourceSet resourceSet = manager.getResourceSet();
      final UmlResourceListener listener = new UmlResourceListener(manager);
      ResourceAdapterFactory.getOrCreateAdapterFactory(resourceSet).addListener(resourceSet, listener);
      // Calls getModels and drops the result before the instance is published.
      manager.getModels();
      // Assigned only after registration, so no caller gets a listener that is not yet attached to
      // the resource set.
      instance = listener;
      return listener;
   }

   /**
    * Creates an instance for the registration of the given managed model library.
    *
    * @param library The model library which resource will be associating.
    */
   protected UmlResourceListener(
      final ModelRegistry library) {
      this.manager = library;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void resourceSetAdded(
      final ResourceSet resourceSet,
      final Resource resource) {
      // Passes true to this lookup, while resourceSetRemoved passes false to its lookup by URI.
      this.manager.getModelForResource(resource, true);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void resourceLoaded(
      final Resource resource) {}

   /**
    * {@inheritDoc}
    */
   @Override
   public void modifiedChanged(
      final Resource resource,
      final boolean isModified) {}

   /**
    * {@inheritDoc}
    */
   @Override
   public void resourceSetRemoved(
      final ResourceSet resourceSet,
      final Resource resource) {
      final ManagedModel model = this.manager.getModelForUri(resource.getURI(), false);
      // A removed resource with no model for its URI is ignored.
      if (model != null) {
         model.setResource(null);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void timeStampChanged(
      final Resource resource,
      final long oldTimeStamp,
      final long newTimeStamp) {}

   /**
    * {@inheritDoc}
    */
   @Override
   public void resourceUnloaded(
      final Resource resource) {}
}
