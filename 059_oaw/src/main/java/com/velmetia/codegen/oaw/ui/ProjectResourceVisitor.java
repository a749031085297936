/*
 * Feeds .ext and .xpt template files into a WorkspaceProfileCache. A full resource walk registers
 * every template file it finds. A delta walk unregisters removed files and registers added or
 * changed ones only when they are on the Java project's classpath. Both visit methods return true,
 * so traversal always continues into children. When the class is loaded, the static initializer
 * starts the org.eclipse.xtend.shared.ui bundle if it is not already active or starting.
 */
package com.velmetia.codegen.oaw.ui;

import com.velmetia.obf.templates.WorkspaceTemplateProvider;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class ProjectResourceVisitor implements WorkspaceTemplateProvider.WorkspaceResourceVisitor, IResourceDeltaVisitor, IResourceVisitor {

   /**
    * Not final: when the constructor receives null, getJavaProject fills it from the first file's
    * project and reuses it for every later file.
    */
   private IJavaProject javaProject;

   private final WorkspaceProfileCache contributor;

   private final List<String> extensions;

   static {
      Bundle bundle = Platform.getBundle("org.eclipse.xtend.shared.ui");
      switch (bundle.getState()) {
      case Bundle.ACTIVE:
      case Bundle.STARTING:
         break;
      default:
         try {
            bundle.start();
         } catch (BundleException e) {
            // A start failure is only logged, so class loading still completes.
            UiPlugin.getInstance().getLog().log(
                  new Status(
                        IStatus.ERROR,
                        UiPlugin.PLUGIN_ID,
                        "Error starting required bundle org.eclipse.xtend.shared.ui",
                        e));
         }
         break;
      }
   }

   public ProjectResourceVisitor(WorkspaceProfileCache contributor, IJavaProject javaProject) {
      this.contributor = contributor;
      this.javaProject = javaProject;
      this.extensions = Arrays.asList("ext", "xpt");
   }

   public boolean visit(IResourceDelta delta) throws CoreException {
      IResource res = delta.getResource();
      // Returning true for non-template resources lets the walk descend into folders and projects.
      if (!isTemplateFile(res)) {
         return true;
      }
      IFile file = (IFile) res;
      switch (delta.getKind()) {
      case IResourceDelta.REMOVED:
         contributor.onFileRemoved(file);
         break;
      case IResourceDelta.CHANGED:
      case IResourceDelta.ADDED:
         // onFileAdded refreshes a path that is already registered, so CHANGED and ADDED can share
         // this branch. Unlike the full visit, deltas skip files that are off the classpath.
         if (getJavaProject(file).isOnClasspath(res)) {
            contributor.onFileAdded(file);
         }
         break;
      }
      return true;
   }

   public boolean visit(IResource res) {
      if (isTemplateFile(res)) {
         contributor.onFileAdded((IFile) res);
      }
      return true;
   }

   private boolean isTemplateFile(IResource res) {
      if (!(res instanceof IFile)) {
         return false;
      }
      IFile file = (IFile) res;
      // Rejects a file only when its project is open and not a template project; a file in a
      // closed project passes this check.
      if (!contributor.isTemplateProject(file.getProject()) && res.getProject().isOpen()) {
         return false;
      }
      // getFileExtension has no leading dot and returns null for a file without an extension,
      // which matches neither entry.
      if (!extensions.contains(file.getFileExtension()))
         return false;
      if (getJavaProject(file) == null)
         return false;
      return true;
   }

   private IJavaProject getJavaProject(IFile file) {
      if (javaProject == null) {
         javaProject = JavaCore.create(file.getProject());
      }
      return javaProject;
   }

}
