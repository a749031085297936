package com.velmetia.umllab.managers.impl;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.logging.StatusLog;
import com.velmetia.umllab.operation.CloseResourcesOperation;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * <code>ResourceCloser</code>
 *
 */
public class ResourceCloser {

   /**
    *
    * <code>CloseState</code>
    *
    */
   public enum CloseState {
      /** Resource cannot be unloaded. */
      DELETED(false, false),

      CLOSED(false, false),

      /** Resource can be unloaded. */
      CLOSING(true, true);

      private final boolean unloadable;

      private final boolean pending;

      CloseState(
         final boolean unloadable,
         final boolean pending) {
         this.unloadable = unloadable;
         this.pending = pending;
      }

      /**
       * @return the pending flag of this state.
       */
      public boolean getPending() {
         return this.pending;
      }

      /**
       * Indicates whether models in the closed resource(s) will be unloaded.
       * @return {@code true} if the resources can be unloaded. {@code false} otherwise.
       */
      public boolean getUnloadable() {
         return this.unloadable;
      }

   }

   /**
    *
    * <code>CloseHandler</code>
    * Interface to handle the closing of resources.
    *
    */
   public interface CloseHandler {
      /**
       *
       * @param resources Resources to be closed.
       * @param closeState Type of close state to close the resources to.
       * @return True if closing was successful.  False otherwise.
       */
      boolean handleClose(
         Collection<Resource> resources,
         CloseState closeState);
   }

   /**
    *
    * @param resources Resources to be closed.
    * @param closeState Indicates the type of close being performed
    * @return True if the close operation was performed for all the given resources or false if it was denied and the
    * operation did not occur.
    */
   public static boolean closeResources(
      final Collection<Resource> resources,
      final CloseState closeState) {
      // A registered front end takes over the whole close, and its answer is returned. The local
      // fallback runs only when there is none.
      final CloseHandler handler = UmlLabPlugin.getInstance().getCloseResourceFrontend();
      if (handler != null) {
         return handler.handleClose(resources, closeState);
      }
      return closeWithoutHandler(resources, closeState);
   }

   /**
    * Always returns true. A failure of the close operation is logged in saveResources and does not
    * reach the caller.
    */
   private static boolean closeWithoutHandler(
      final Collection<Resource> resources,
      final CloseState closeState) {

      //retrieve all top level elements affected
      final Set<org.eclipse.uml2.uml.Package> packages = new LinkedHashSet<>();
      final Set<DiagramGraph> diagrams = new LinkedHashSet<>();


      // Only direct contents of each resource are inspected. The LinkedHashSets drop duplicates
      // and keep first-seen order.
      for (final Resource resource : resources) {
         final EList<EObject> elst = resource.getContents();
         for (final EObject ol : elst) {
            if (ol instanceof org.eclipse.uml2.uml.Package) {
               packages.add((org.eclipse.uml2.uml.Package)ol);
            } else if (ol instanceof DiagramGraph) {
               diagrams.add((DiagramGraph)ol);
            }
         }
      }

      final Set<org.eclipse.uml2.uml.Package> dependentPackages = new LinkedHashSet<>();

      final Set<DiagramGraph> diagramsToClose = new LinkedHashSet<>();
      final Set<Resource> resourcesToUnload = new LinkedHashSet<>();


      if (packages != null) {
         for (final org.eclipse.uml2.uml.Package p : packages) {
            // Referenced packages of all selected packages are gathered first. The selected ones
            // are then removed, so each package is collected only once.
            dependentPackages.addAll(UmlLabUtil.getInstance().getReferencedPackages(p, true));
         }

         //remove initially selected packages from dependentPackages
         dependentPackages.removeAll(packages);

         //collect resources and diagrams of the selected packages
         for (final org.eclipse.uml2.uml.Package p : packages) {
            // Selected packages are collected before dependent ones, and resourcesToUnload keeps
            // that order.
            collectPackageResources(p, diagramsToClose, resourcesToUnload);
         }

         //collect resources and diagrams of the dependent packages
         for (final org.eclipse.uml2.uml.Package p : dependentPackages) {
            collectPackageResources(p, diagramsToClose, resourcesToUnload);
         }
      }



      saveResources(resourcesToUnload);

      return true;
   }



   private static void saveResources(
      final Set<Resource> resourcesToUnload) {
      try {
         // The set is copied into a list in its insertion order.
         final CloseResourcesOperation.CloseResourcesData data = new CloseResourcesOperation.CloseResourcesData(new ArrayList<Resource>(resourcesToUnload), null, true);
         OperationExecutor.getInstance().runDelegated(data, (StatusLog) null, null);
      } catch (final OperationExecutor.OperationException ex) {
         StatusLog.getCurrent().log(ex.getStatus());
      }
   }

   private static void collectPackageResources(
      final org.eclipse.uml2.uml.Package p,
      final Set<DiagramGraph> diagrams,
      final Set<Resource> resources) {

      getLoadedResource(p, resources);
      diagrams.addAll(UmlLabUtil.getInstance().getDiagrams(p));

   }

   /**
    * Retrieves the {@code Resource} of the given element if it has been loaded, and adds it to the
    * {@code resources} set if it was available.
    *
    * @param element The element to obtain the resource from.
    * @param resources Set of resources.
    * @return The {@code Resource}, or null if the resource is not loaded.
    */
   public static Resource getLoadedResource(
      final EObject element,
      final Set<Resource> resources) {
      // Elements whose resource is absent or not loaded are neither added nor returned, so such
      // resources are left out of the close.
      final Resource resource = element.eResource();
      if (resource != null && resource.isLoaded()) {
         resources.add(resource);
         return resource;
      }

      return null;
   }

}
