package com.velmetia.obf.reverse.action;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.frontend.DefaultResultContainer;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.results.ResultViewerFactory;
import com.velmetia.obf.roundtrip.TemplateUpdateJob;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.umllab.operation.OperationExecutor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class InvokeParserHandler extends AbstractHandler
{

  /**
   * The first selected element is parsed with trace logging in a user job, and the parsed item is
   * shown in a result viewer.
   */
  public Object execute(final ExecutionEvent event) throws ExecutionException
  {
    Job job = new BundleJob(ReversePlugin.getInstance(),
                                         "Invoke Parser and Display Result Viewer")
    {
      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
        TextSource adapter = resolveAdapter(event);
        // A selection that adapts to no FileModel ends the job with an ERROR status instead of an
        // exception.
        if(adapter == null)
        {
          String message = "Cannot adapt to IFile/IClassFile";
          return new Status(IStatus.ERROR, "com.velmetia.codegen.reverse.ui", message);
        }

        // The reverse engine's templates are brought up to date before the single-source parse.
        try
        {
          OperationExecutor.getInstance().runOperation(
            new TemplateUpdateJob.TemplateUpdateArgs(null, false), monitor, null);
        }
        catch(OperationExecutor.OperationException e)
        {
          return e.getStatus();
        }

        // Execute RE of single source: the engine's parse, its result kept whole for the viewer.
        ResultContainer item = new DefaultResultContainer(false, true);
        item.setSource(ReversePlugin.getInstance().getReverseTemplateSetCache());

        // Tracing is switched on only for this parse call: a reporter of all categories.
        ErrorReporter.Configuration tracing = new ErrorReporter.Configuration();
        for(ErrorCategory category : ErrorCategory.values())
        {
          tracing.setEnabled(category, true);
        }
        ReversePlugin.getInstance().getOperationRunner().process(item, adapter,
                                                 SubMonitor.convert(monitor), ErrorReporter.create(tracing));

        showResultViewer(item);

        return Status.OK_STATUS;
      }
    };
    job.setUser(true);
    job.schedule();
    return null;
  }

  /**
   * The selection is cast to IStructuredSelection and only its first element is used. If that
   * element does not adapt, the resource of an IJavaElement is tried. The result is null when
   * neither adapts.
   */
  private TextSource resolveAdapter(final ExecutionEvent event)
  {
    ISelection selection = HandlerUtil.getCurrentSelection(event);
    if(!(selection instanceof IStructuredSelection))
    {
      return null;
    }
    Object first = ((IStructuredSelection)selection).getFirstElement();

    FileModel file = AdapterUtil.adapt(
                                         first, FileModel.class);
    if(file == null)
    {
      // We might have a IJavaElement selected.
      if(first instanceof IJavaElement)
      {
        file = AdapterUtil.adapt(
                                   ((IJavaElement)first).getResource(),
                                   FileModel.class);
      }
    }

    if(file != null)
    {
      try
      {
        return new TextSource(file);
      }
      catch(FileModel.ResourceReadException e)
      {
        // An unreadable file is thrown out of the job as an exception rather than returned as a
        // status.
        throw new IllegalStateException("Error reading file contents.", e);
      }
    }
    return null;
  }

  /**
   * The result goes to the viewer that the reverse engine's UI contributor offers (none where no
   * viewer factory is contributed).
   */
  private void showResultViewer(ResultContainer item)
  {
    ResultViewerFactory factory = ReversePlugin.getInstance().getResultViewerFactory();
    if(factory != null)
    {
      factory.createViewer(item, false).show();
    }
  }

}
