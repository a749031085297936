package com.velmetia.obf.reverse.action;

import com.velmetia.obf.app.AppRegistry;
import com.velmetia.obf.codegen.CodegenService;
import com.velmetia.obf.ui.IconUtils;
import com.velmetia.obf.reporting.ErrorReporter;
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
   * The reload runs in a user job with a freshly created reporter. The job's result is the status
   * returned by reload.
   */
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    Job job = new BundleJob(AppRegistry.getDefault(), "Reload Templates")
    {
      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
        ErrorReporter reporter = ErrorReporter.create();
        return CodegenService.getInstance()
          .getTemplateManager().reload(true, null, reporter, monitor);
      }
    };
    job.setUser(true);
    job.schedule();
    return null;
  }

  /**
   * The icon is chosen from the command parameters each time the UI element is updated.
   */
  public void updateElement(UIElement element, Map parameters)
  {
    element.setIcon(IconUtils.iconFromProperties(parameters));
  }

}
