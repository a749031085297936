/*
 * Template provider that tracks workspace template files by their path relative to the source
 * folder that contains them. It keeps two inverse maps in step with the superclass registrations.
 * The ProjectResourceVisitor instances it creates report files through onFileAdded and
 * onFileRemoved, and findFile, resolvePath and findUrl answer lookups from the path map. The
 * constructor registers a ProfileRegistrationListener with Uml2AdapterPlugin, and setAutoRebuild
 * triggers a single contribution of all workspace profiles through that listener.
 */
package com.velmetia.codegen.oaw.ui;

import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.templates.WorkspaceTemplateProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.xtend.typesystem.uml2.ui.Uml2AdapterPlugin;

public class WorkspaceProfileCache extends WorkspaceTemplateProvider {

   private static final String PLATFORM_RESOURCE_PREFIX = "platform:/resource/"; //$NON-NLS-1$

   /**
    * Inverse maps, changed only by onFileAdded and onFileRemoved. When a path is already in
    * getEntries(), the maps keep the first file registered under it.
    */
   private final Map<String, IFile> filesByPath;
   private final Map<IFile, String> pathsByFile;

   private final ProfileRegistrationListener profileListener;

   /**
    * Set by the first setAutoRebuild call so that later calls return at once. It is cleared only
    * when joining the job is interrupted, which allows another attempt.
    */
   private final AtomicBoolean scheduled = new AtomicBoolean(false);

   public WorkspaceProfileCache() {
      super();
      filesByPath = new HashMap<String, IFile>();
      pathsByFile = new HashMap<IFile, String>();
      profileListener = new ProfileRegistrationListener();
      Uml2AdapterPlugin.getDefault().registerPluginListener(profileListener);
   }

   public IFile findFile(String filename) {
      return filesByPath.get(filename);
   }

   /**
    * For example, com/a/T.xpt registered from project tmpl yields "tmpl"; an unknown path yields
    * "".
    */
   public String resolvePath(String path) {
      final IFile file = filesByPath.get(path);
      if (file == null) {
         return "";
      }
      final IProject project = file.getProject();
      if (project == null) {
         return "";
      }
      return project.getName();
   }

   protected ProjectResourceVisitor newProjectVisitor(IJavaProject project) {
      return new ProjectResourceVisitor(this, project);
   }

   @Override
   public void setAutoRebuild(boolean asJob) {
      if (scheduled.getAndSet(true)) {
         return;
      }
      if (!asJob) {
         profileListener.contributeAll(null);
         return;
      }

      BundleJob contributeJob = new BundleJob(UiPlugin.getInstance(), "Contribute Workspace Profiles") {

         @Override
         protected IStatus run(IProgressMonitor monitor) {
            profileListener.contributeAll(monitor);
            return Status.OK_STATUS;
         }
      };
      contributeJob.schedule();
      // wait for the job unless the job manager is suspended, which would block forever
      if (!Job.getJobManager().isSuspended()) {
         try {
            contributeJob.join();
         } catch (InterruptedException e) {
            // Clearing the flag lets a later call schedule the contribution again. The interrupt
            // status is restored for the caller.
            scheduled.set(false);
            Thread.currentThread().interrupt();
         }
      }
   }

   protected URL findUrl(String name) {
      IFile file = filesByPath.get(name);
      if (file == null) {
         return null;
      }
      IPath path = file.getFullPath();
      try {
         return new URL(PLATFORM_RESOURCE_PREFIX + stripLeadingSlash(path.toPortableString()));
      } catch (MalformedURLException e) {
         return null;
      }
   }

   /**
    * Unknown files are ignored. Otherwise the superclass entry is dropped before both maps.
    */
   public void onFileRemoved(IFile file) {
      String templatePath = pathsByFile.get(file);
      if (templatePath == null) {
         return;
      }
      super.unregister(templatePath);
      filesByPath.remove(templatePath);
      pathsByFile.remove(file);
   }

   public void onFileAdded(IFile file) {
      String path = resolveTemplatePath(file);
      if (path == null) {
         return;
      }
      if (getEntries().containsKey(path)) {
         super.refresh(path);
         return;
      }
      filesByPath.put(path, file);
      pathsByFile.put(file, path);
      register(path);
   }

   /**
    * Returns the file path relative to the first package fragment root whose path is a prefix of
    * it. For example, root /proj/src and file /proj/src/com/a/T.xpt give com/a/T.xpt. Returns null
    * when no root matches or when an exception is thrown and logged.
    */
   private String resolveTemplatePath(IFile file) {
      IJavaProject packageFragmentRoot = JavaCore.create(file.getProject());
      try {
         IPackageFragmentRoot roots[] = packageFragmentRoot.getPackageFragmentRoots();
         for (IPackageFragmentRoot srcFolder : roots) {
            IPath path = srcFolder.getPath();
            String templatePath = null;
            IPath fullPath = file.getFullPath();
            if (path.isPrefixOf(fullPath)) {
               templatePath = fullPath.removeFirstSegments(path.segmentCount()).toString();
               return templatePath;
            }
         }
      } catch (Exception e) {
         ErrorReporter.getDefault().log(
               ErrorCategory.ERROR,
               "Error loading workspace template: " + e.getMessage(), e);
      }
      return null;
   }

   protected WorkspaceTemplateProvider.WorkspaceResourceVisitor createVisitor(IJavaProject project) {
      return newProjectVisitor(project);
   }

}
