/*
 * Reparses, in one background job, the code files of each model loaded from the selected files.
 * For each model, it gathers the files the code-writing manager already knows. When the model
 * preference for reversing new files is true, it also adds source files from the model's source
 * folders that pass the path filter and are not yet known. Models with no files are left out, and
 * the rest go together into a single parse operation.
 */
package com.velmetia.obf.reverse.action;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.roundtrip.AbstractRoundTripOperation;
import com.velmetia.obf.constraints.ResourceCollector;
import com.velmetia.obf.constraints.ResourceFilter;
import com.velmetia.obf.elements.ElementResolver;
import com.velmetia.codegen.ui.handlers.SelectionUtil;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.emf.util.BundleJob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Package;

/**
 * Handler which reparses all files of the UML model used by the command.
 */
public class ReparseAllHandler extends AbstractHandler
{

  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    final List<IFile> files = SelectionUtil.getSelectedFiles(event);
    
    BundleJob job = new BundleJob(ReversePlugin.getInstance(), "Reparsing all files")
    {
      @Override
      protected IStatus run(final IProgressMonitor monitor)
      {
        return reparseFiles(files, monitor);
      }
    };
    job.schedule();
    return null;
  }
  

  /**
   * Reparses the files already known for each model and, if enabled in the project
   * preferences, the new source files as well.
   */
  private IStatus reparseFiles(List<IFile> files, IProgressMonitor monitor)
  {
    Map<Package, Collection<FileModel>> toUpdate = new LinkedHashMap<Package, Collection<FileModel>>();
    for(IFile file : files)
    {
      Package p = SelectionUtil.loadModel(file, monitor);
      if(p != null)
      {
        // Files already known for the model.
        Collection<FileModel> knownFiles = ResourceCollector.adaptCollection(
          CodegenPlugin.getDefault().getCodeWritingManager().getFiles(p));

        // Calculate new files.
        Collection<FileModel> allFiles;
        try
        {
          // The preference defaults to false, so unless it is set, only already known files are
          // reparsed.
          if (ReversePlugin.getInstance().getModelPreferences(p)
            .getBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles", false))
          {
            // Add new files.
            Collection<FileModel> allSourceFiles;
            allSourceFiles = findSourceFiles(p);
            Collection<FileModel> newFiles = new ArrayList<FileModel>();
            for(FileModel source : allSourceFiles)
            {
              // Only source files whose full path passes the filter become candidates for new
              // files.
              if(ResourceFilter.matchesPath(source.getFullPath(), true))
              {
                newFiles.add(source);
              }
            }
            
            // Known files are removed from the candidates in a LinkedHashSet, which keeps folder
            // order and drops duplicates. For example, candidates A, B, C with B known leave A, C.
            Set<FileModel> allFileSet = new LinkedHashSet<FileModel>(newFiles);
            allFileSet.removeAll(knownFiles);
            allFiles = allFileSet;
          }
          else
          {
            allFiles = Collections.emptyList();
          }
        }
        catch(CoreException e)
        {
          // A CoreException in this block aborts the whole run with its status, even when earlier
          // models were already collected, so nothing is parsed.
          return e.getStatus();
        }

        // Join both collections of files.
        List<FileModel> filesToReparse = new ArrayList<FileModel>(
          ResourceCollector.union(knownFiles, allFiles));

        // A model with neither known nor new files is left out of the map, so it gets no parse
        // work.
        if(!filesToReparse.isEmpty())
        {
          toUpdate.put(p, filesToReparse);
        }
      }
    }
            
    // With no model left, the job ends OK without building an operation.
    if(toUpdate.isEmpty())
    {
      return Status.OK_STATUS;
    }
    
    // One operation built from the map parses all models, in selection order kept by the
    // LinkedHashMap. A failing operation becomes the returned status.
    try
    {
      // Now execute reverse engineering.
      return OperationExecutor.getInstance().runOperation(
          AbstractRoundTripOperation.buildParseOperation(toUpdate), monitor, null);
    }
    catch(OperationExecutor.OperationException e)
    {
      return e.getStatus();
    }
  }

  /**
   * The files in the model's source folders (the code generation folders of its packages).
   */
  private static Collection<FileModel> findSourceFiles(Package p) throws CoreException
  {
    List<IResource> folders = new ArrayList<IResource>();
    // Source paths that name no workspace member are skipped. Each folder found is refreshed to
    // full depth first, so files changed on disk outside the workspace are picked up.
    for(String path : ElementResolver.getSourcePaths(p))
    {
      IResource folder = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
      if(folder != null)
      {
        folder.refreshLocal(IResource.DEPTH_INFINITE, null);
        folders.add(folder);
      }
    }
    return ResourceCollector.adaptCollection(folders);
  }

}
