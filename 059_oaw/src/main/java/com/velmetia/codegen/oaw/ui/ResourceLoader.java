/*
 * Resolves an Xtend or Xpand resource by id and type within one project. It returns the project's
 * resource only when the located storage is a workspace file in a project that is not hidden, and
 * null otherwise.
 */
package com.velmetia.codegen.oaw.ui;

import com.velmetia.obf.loader.ResourceLoaderSpi;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.xtend.expression.Resource;
import org.eclipse.xtend.shared.ui.Activator;
import org.eclipse.xtend.shared.ui.core.IXtendXpandProject;
import org.eclipse.xtend.shared.ui.core.internal.ResourceID;

public class ResourceLoader implements ResourceLoaderSpi {

   private final IXtendXpandProject project;

   public ResourceLoader(IXtendXpandProject project) {
      this.project = project;
   }

   public Resource loadResource(String id, String type) {
      IStorage st = Activator.findStorage(project.getProject(), new ResourceID(id, type), false);
      if (st == null)
         return null;
      if (st instanceof IFile) {
         IFile file = (IFile) st;
         // Files in hidden projects are treated as not found.
         if (file.getProject().isHidden()) {
            return null;
         }
         return project.findExtXptResource(id, type);
      }
      return null;
   }
}
