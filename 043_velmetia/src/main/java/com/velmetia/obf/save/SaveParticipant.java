package com.velmetia.obf.save;

import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.emf.util.StatusUtils;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * SaveParticipant listeners are adapters attached to a resource or to its resource set that are notified before
 * and after the resource is saved.
 */
public abstract class SaveParticipant extends AdapterImpl {

   /**
    * Method that runs before saving occurs.
    * @param resource Resource to be saved
    * @param monitor allow actions to display progress / status
    * @param info A IAdaptable instance that conveys contextual information about the save operation
    * @return Result of the model preparation
    */
   public IStatus preSave(
      Resource resource,
      IProgressMonitor monitor,
      IAdaptable info)
   throws CoreException {
      return Status.OK_STATUS;
   }

   /**
    * Method that runs after saving occurs.
    * @param resource Saved Resource
    * @param monitor allow actions to display progress / status
    * @param info A IAdaptable instance that conveys contextual information about the save operation
    * @return Result of the post-save processing
    */
   public IStatus postSave(
      Resource resource,
      IProgressMonitor monitor,
      IAdaptable info)
   throws CoreException {
      return Status.OK_STATUS;
   }


   /**
    * Answers true only for SaveParticipant.class itself; a query with a subclass or any other type
    * gets false.
    */
   @Override
   public boolean isAdapterForType(final Object type) {
      if (type == SaveParticipant.class) {
         return true;
      }
      return false;
   }

   /**
    * Returns a scheduling rule to apply for save operations.
    * @param resource Resource to determine scheduling rule for
    * @return Scheduling rule or null
    */
   public ISchedulingRule getSchedulingRule(final Resource resource) {
      // The default null adds nothing when rules are combined, so a participant that needs no lock
      // need not override this.
      return null;
   }

   /**
    * Combines the scheduling rules of all save participants of the given resource.
    * @param resource Resource whose participants are asked
    * @return The combined scheduling rule or null
    */
   public static ISchedulingRule combineSchedulingRules(final Resource resource) {
      // Starts at null, so the result stays null with no participants or when every participant
      // returns null. MultiRule.combine passes the other rule through when one side is null.
      // Example: rules A, null and B give a MultiRule of A and B.
      ISchedulingRule rule = null;
      for (final SaveParticipant participant : getSaveListeners(resource)) {
         rule = MultiRule.combine(rule, participant.getSchedulingRule(resource));
      }
      return rule;
   }

   /**
    * Runs the pre-save method of all save participants of the given resource. Stops at the first error.
    * @param resource Resource to be saved
    * @param monitor progress monitor
    * @param info contextual information about the save operation
    * @return The merged status of the participants
    */
   public static IStatus runPreSaveListeners(final Resource resource, final IProgressMonitor monitor, final IAdaptable info) {
      IStatus status = null;
      // 100 ticks in all: 2 for collecting the listeners, and 98 split evenly among them at one
      // tick each in the iteration monitor.
      final SubMonitor subMonitor = SubMonitor.convert(monitor, "Notifying save listeners", 100);

      final List<SaveParticipant> listeners = getSaveListeners(resource);
      subMonitor.worked(2); // done with calculating listeners
      // The first listener that returns ERROR or worse, or throws a CoreException itself, ends the
      // loop through this catch. Later listeners are not called, and that failure becomes the
      // result.
      try {
         if (!listeners.isEmpty()) {

            final SubMonitor iterationMonitor = SubMonitor.convert(subMonitor.newChild(98), listeners.size());

            for (final SaveParticipant listener : listeners) {
               status = invokePreSave(listener, resource, status, iterationMonitor.newChild(1), info);

            }
         }
      } catch (final CoreException ex) {
         return StatusUtils.throwableToStatus(ex);
      }

      // Both null (no listener returned a status) and OK collapse to Status.OK_STATUS. Merged
      // warnings or infos are returned as they are.
      return status != null && !status.isOK() ? status : Status.OK_STATUS;
   }

   /**
    * Method that invokes the prepare save of the specified listener.  This method handles error and exception processing
    */
   private static IStatus invokePreSave(final SaveParticipant listener, final Resource resource, final IStatus status, final IProgressMonitor monitor, final IAdaptable info)
      throws CoreException {
      final IStatus listenerStatus = listener.preSave(resource, monitor, info);
      // A null status from a listener leaves the accumulated status unchanged.
      if (listenerStatus != null) {
         // CANCEL also counts, since its severity is above ERROR.
         if (listenerStatus.getSeverity() >= IStatus.ERROR) {
            throw new CoreException(listenerStatus);
         }

         return StatusUtils.mergeStatuses(status, listenerStatus);
      }
      return status;
   }

   /**
    * Runs the post-save method of all save participants of the given resource. Errors are merged into the result.
    * @param resource Saved resource
    * @param monitor progress monitor
    * @param info contextual information about the save operation
    * @return The merged status of the participants
    */
   public static IStatus runPostSaveListeners(final Resource resource, final IProgressMonitor monitor, final IAdaptable info) {
      IStatus status = null;
      final SubMonitor subMonitor = SubMonitor.convert(monitor, "Notifying save listeners", 100);

      final List<SaveParticipant> listeners = getSaveListeners(resource);
      subMonitor.worked(2); // done with calculating listeners
      if (!listeners.isEmpty()) {
         final SubMonitor iterationMonitor = SubMonitor.convert(subMonitor.newChild(98), listeners.size());

         for (final SaveParticipant listener : listeners) {
            // Unlike pre-save, a failure does not stop the loop. Its status is merged and the
            // remaining listeners still run.
            try {
               status = invokePostSave(listener, resource, status, iterationMonitor.newChild(1), info);
            } catch (final CoreException ex) {
               status = StatusUtils.mergeStatuses(status, StatusUtils.throwableToStatus(ex));
            }
         }
      }
      return status != null && !status.isOK() ? status : Status.OK_STATUS;
   }

   /**
    * Method that invokes the post save of the specified listener.  This method handles error and exception processing
    */
   private static IStatus invokePostSave(final SaveParticipant listener, final Resource resource, final IStatus status, final IProgressMonitor monitor, final IAdaptable info)
      throws CoreException {
      final IStatus listenerStatus = listener.postSave(resource, monitor, info);
      if (listenerStatus != null) {
         // The thrown error is caught and merged by runPostSaveListeners, so it never reaches that
         // method's caller.
         if (listenerStatus.getSeverity() >= IStatus.ERROR) {
            throw new CoreException(listenerStatus);
         }

         return StatusUtils.mergeStatuses(status, listenerStatus);
      }
      return status;
   }

   /**
    * Collects the save participants attached to the resource and to its resource set.
    * @param resource Resource whose participants are collected
    * @return The save participants
    */
   public static List<SaveParticipant> getSaveListeners(final Resource resource) {
      // Resource participants come first, then resource-set participants not yet present. This
      // order is the order of invocation. contains() keeps a participant attached to both from
      // running twice.
      List<SaveParticipant> listeners = AdapterUtil.getAdaptersOfType(resource, SaveParticipant.class);
      final ResourceSet rs = resource.getResourceSet();
      if (rs != null) {
         final List<SaveParticipant> rsListeners = AdapterUtil.getAdaptersOfType(rs, SaveParticipant.class);
         if (rsListeners.isEmpty()) {
            return listeners;
         }
         if (listeners.isEmpty()) {
            return rsListeners;
         }

         for (final SaveParticipant listener : rsListeners) {
            if (!listeners.contains(listener)) {
               listeners.add(listener);
            }
         }
      }
      return listeners;
   }
}
