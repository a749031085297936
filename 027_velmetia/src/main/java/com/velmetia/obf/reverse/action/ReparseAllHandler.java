package com.velmetia.obf.reverse.action;

import com.velmetia.obf.app.AppRegistry;
import com.velmetia.obf.app.CollectionUtils;
import com.velmetia.obf.codegen.CodegenService;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.roundtrip.AbstractRoundTripOperation;
import com.velmetia.obf.files.FileFilters;
import com.velmetia.obf.files.SourceFiles;
import com.velmetia.codegen.ui.handlers.SelectionUtil;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.sources.SourceScanner;
import com.velmetia.emf.util.BundleJob;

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
    // The selection is read from the event before the job starts.
    final List<IFile> files = SelectionUtil.getSelectedFiles(event);
    
    BundleJob job = new BundleJob(AppRegistry.getDefault(), "Reparsing all files")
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
    // A LinkedHashMap reparses models in selection order. If two files give the same package key,
    // the later file list replaces the earlier one.
    Map<Package, List<FileModel>> toUpdate = new LinkedHashMap<Package, List<FileModel>>();
    for(IFile file : files)
    {
      Package p = SelectionUtil.loadModel(file, monitor);
      if(p != null)
      {
        // Files already known for the model.
        Collection<FileModel> knownFiles = 
          CodegenService.getInstance().getFileRegistry().getFiles(p);

        // Calculate new files.
        Collection<FileModel> allFiles;
        try
        {
          // The preference defaults to false, so normally only files already known for the model
          // are reparsed.
          if (AppRegistry.getDefault().getPreferences(p)
            .getBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles", false))
          {
            // Add new files.
            Collection<FileModel> allSourceFiles;
            allSourceFiles = SourceScanner.findSourceFiles(p);
            Collection<FileModel> newFiles = 
                FileFilters.filterFiles(allSourceFiles, true);
            
            // Scanned files minus known ones, in scan order without duplicates. With 10 scanned
            // files of which 7 are known, 3 new files remain.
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
          // A CoreException for any model ends the whole run, so models collected before it are
          // not reparsed either.
          return e.getStatus();
        }

        // Join both collections of files.
        List<FileModel> filesToReparse = CollectionUtils.toList(
          SourceFiles.join(knownFiles, allFiles));

        // Models with no files to reparse get no entry.
        if(!filesToReparse.isEmpty())
        {
          toUpdate.put(p, filesToReparse);
        }
      }
    }
            
    // Nothing to reparse gives OK without creating a command.
    if(toUpdate.isEmpty())
    {
      return Status.OK_STATUS;
    }
    
    try
    {
      // Now execute reverse engineering.
      UmlCommand.Group command = AbstractRoundTripOperation.createReparseCommand(toUpdate);
      return OperationExecutor.getInstance().execute(
          command, monitor, ErrorReporter.getDefault());
    }
    catch(OperationExecutor.OperationException e)
    {
      return e.getStatus();
    }
  }

}
