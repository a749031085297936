/*
 * Clears the stored code-writing details of each model loaded from the selected files. The work
 * runs in a background job, so the handler returns at once.
 */
package com.velmetia.obf.reverse.action;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.mapping.CodeModelMapping;
import com.velmetia.codegen.ui.handlers.SelectionUtil;
import com.velmetia.emf.util.BundleJob;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Package;

/**
 * Handler which clears persistent details about the source code.
 */
public class ClearCodeDetailsHandler extends AbstractHandler
{

  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    // The selection is read on the calling thread before the job is scheduled, and the job only
    // sees this captured list.
    final List<IFile> files = SelectionUtil.getSelectedFiles(event);

    BundleJob job = new BundleJob(ReversePlugin.getInstance(), "Clearing Code Details")
    {
      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
        // Files that load no model, and models with no recorded details, are skipped without any
        // status, so the job always ends OK.
        for(IFile file : files)
        {
          Package p = SelectionUtil.loadModel(file, monitor);
          if(p != null)
          {
            // Clear the code details of the model: the files known to it.
            CodeModelMapping details = CodegenPlugin.getDefault().getCodeWritingManager().getInfos(p);
            if(details != null)
            {
              details.clear();
            }
          }
        }

        return Status.OK_STATUS;
      }
    };
    job.schedule();

    return null;
  }

}
