/*
 * Loads workspace UML profiles into UmlLabPlugin as Uml2AdapterPlugin reports them. contributeAll
 * registers every file model synchronously with the caller's monitor. profileLoaded registers a
 * single file in a background system job. The registering flag they share makes profileLoaded
 * ignore callbacks that arrive while contributeAll is reading the file models. Both paths end in
 * registerProfile, which turns the file's full path into a platform resource URI and hands
 * UmlLabPlugin.loadProfile to ThreadRunner.execute.
 */
package com.velmetia.codegen.oaw.ui;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.threading.ThreadRunner;
import com.velmetia.emf.util.BundleJob;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.xtend.typesystem.uml2.ui.Uml2AdapterPlugin;
import org.eclipse.xtend.typesystem.uml2.ui.UmlPluginListener;

public class ProfileRegistrationListener implements UmlPluginListener {
   
   /**
    * Reset in a finally block, so an exception from getFileModels cannot leave later profileLoaded
    * callbacks suppressed.
    */
   private AtomicBoolean registering = new AtomicBoolean(false);

   public void contributeAll(IProgressMonitor monitor) {
      final Map<?, ?> contributedProfiles;
      // profileLoaded callbacks fired while the file models are loaded are ignored
      try {
         registering.set(true);
         contributedProfiles = Uml2AdapterPlugin.getFileModels();
      } finally {
         registering.set(false);
      }
      if (contributedProfiles == null) {
         return;
      }
      for (Map.Entry<?, ?> entry : contributedProfiles.entrySet()) {
         // Each key is cast to IResource and registered synchronously; monitor may be null when
         // the caller passes none.
         registerResource((IResource) entry.getKey(), false, monitor);
      }
   }

   public void profileLoaded(IFile file, Profile profile) {
      if (registering.get()) {
         return;
      }
      NullProgressMonitor monitor = new NullProgressMonitor();
      // On this asynchronous path the given monitor is not used, because the job passes its own
      // monitor to registerProfile.
      registerResource(file, true, monitor);
   }

   private void registerResource(IResource resource, boolean async, IProgressMonitor monitor) {
      IPath path = resource.getFullPath();
      // Encodes the workspace path as a platform resource URI. For example, /proj/m/a.uml becomes
      // platform:/resource/proj/m/a.uml.
      final String profileUri = URI.createPlatformResourceURI(path.toString(), true).toString();
      if (!async) {
         registerProfile(profileUri, monitor);
      } else {
         BundleJob registerJob = new BundleJob(UiPlugin.getInstance(), "Registering profile " + path) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
               registerProfile(profileUri, monitor);
               return Status.OK_STATUS;
            }
         };
         // Using the file as the scheduling rule keeps the job from running alongside jobs that
         // hold a conflicting rule on that resource.
         registerJob.setRule(resource);
         registerJob.setSystem(true);
         registerJob.setPriority(Job.SHORT);
         registerJob.schedule();
      }
   }

   private void registerProfile(final String profileUri, final IProgressMonitor monitor) {
      ThreadRunner.execute(new Runnable() {

         public void run() {
            UmlLabPlugin pm = UmlLabPlugin.getInstance();
            pm.loadProfile(profileUri, monitor);
         }
      });
   }
}
