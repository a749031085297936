/*
 * Toggles, per model, whether code-formatting details are copied when the model is stored. After
 * the user confirms on the UI thread, a job loads each selected model and flips the flag inside
 * UiRunner. It then either copies the code layout or deletes the copied details. The confirm
 * dialog runs asynchronously, so execute returns before the user answers.
 */
package com.velmetia.obf.reverse.action;

import com.velmetia.layout.CodeDetailsFiles;
import com.velmetia.codegen.ui.handlers.SelectionUtil;
import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.obf.ui.UiRunner;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.umllab.ui.ShellRunnable;
import com.velmetia.umllab.ui.UmlLabPlugin;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.uml2.uml.Package;

public class CopyCodeDetailsHandler extends AbstractHandler
{
  private static final String TITLE = "Copy Code Details";

  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    final List<IFile> files = SelectionUtil.getSelectedFiles(event);
    // A null or empty selection means nothing is asked and nothing is toggled.
    if(files == null || files.size() == 0)
    {
      return null;
    }

    UmlLabPlugin.runAsync(new ShellRunnable()
    {
      public void run()
      {
        if(MessageDialog.openConfirm(getShell(), TITLE, "UML Lab's Round-Trip-Engineering NG keeps information about code formatting and member ordering. This data is stored in the project's metadata directory. \nThere are however scenarios when sharing this information is required. In these cases UML Lab can create a copy of the data whenever the UML model is stored.\n\nWould you like to toggle this feature now?"))
        {
          BundleJob job = new BundleJob(ReversePlugin.getDefault(), TITLE)
          {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
              toggleCopyDetails(files, monitor);
              return Status.OK_STATUS;
            }
          };
          job.schedule();
        }
      }
    });

    return null;
  }

  private void toggleCopyDetails(List<IFile> files, IProgressMonitor monitor)
  {
    for(IFile file : files)
    {
      final Package p = SelectionUtil.loadModel(file, monitor);
      if(p != null)
      {
        // A one-element array carries the new value out of the anonymous Runnable, which cannot
        // assign to an outer local. If it were read before the runnable set it, the false default
        // would select deleting.
        final boolean[] copyCodeDetails = new boolean[1];
        UiRunner.run(new Runnable()
        {
          @Override
          public void run()
          {
            boolean newValue = CodeDetailsFiles.isCopyCodeDetailsEnabled(p);
            CodeDetailsFiles.setCopyCodeDetails(p, !newValue);
            copyCodeDetails[0] = !newValue;
          }
        },
          TITLE);
        
        // Each model is toggled on its own. Models with different settings flip to opposite
        // states: enabled ones lose their copied details, and disabled ones get a fresh copy.
        if(copyCodeDetails[0])
        {
          CodeDetailsFiles.copyCodeLayout(p);
        }
        else
        {
          CodeDetailsFiles.deleteCodeDetails(p);
        }
      }
    }
  }
}
