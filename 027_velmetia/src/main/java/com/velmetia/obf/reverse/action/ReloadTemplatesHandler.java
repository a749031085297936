/*
 * Reloads the reverse engine's templates on demand, and gives the command's menu item an icon
 * taken from its parameters.
 */
package com.velmetia.obf.reverse.action;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.roundtrip.TemplateUpdateJob;
import com.velmetia.obf.ui.IconUtils;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.emf.util.BundleJob;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public class ReloadTemplatesHandler extends AbstractHandler implements IElementUpdater
{

  /**
   * The reload (the reverse engine's template update, forced, for no files) runs in a user job.
   * The job's result is the status returned by reload.
   */
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    Job job = new BundleJob(ReversePlugin.getInstance(), "Reload Templates")
    {
      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
        // An OperationException is turned into the job's result, so a failed reload shows up as
        // the job's status rather than as an uncaught exception.
        try
        {
          return OperationExecutor.getInstance().runOperation(
            new TemplateUpdateJob.TemplateUpdateArgs(null, true), monitor, null);
        }
        catch(OperationExecutor.OperationException e)
        {
          return e.getStatus();
        }
      }
    };
    // setUser marks the job as user-initiated, so the platform may show its progress to the user.
    job.setUser(true);
    job.schedule();
    return null;
  }

  public void updateElement(UIElement element, Map parameters)
  {
    // The icon comes only from the parameters passed to this update; the element's other
    // properties are left unchanged.
    element.setIcon(IconUtils.iconFromProperties(parameters));
  }

}
