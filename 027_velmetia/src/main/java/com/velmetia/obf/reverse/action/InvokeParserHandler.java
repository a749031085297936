package com.velmetia.obf.reverse.action;

import com.velmetia.obf.app.AppRegistry;
import com.velmetia.obf.codegen.CodegenService;
import com.velmetia.obf.context.ViewContext;
import com.velmetia.obf.errors.ObfException;
import com.velmetia.obf.parser.ParserInput;
import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.obf.project.ModelSource;
import com.velmetia.obf.project.ProjectItem;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.reporting.ReportSettings;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.viewer.ResultViewer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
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
    Job job = new BundleJob(ReversePlugin.getDefault(),
                                         "Invoke Parser and Display Result Viewer")
    {
      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
        ParserInput adapter = resolveAdapter(event);
        // A selection that adapts to no FileModel ends the job with an ERROR status instead of an
        // exception.
        if(adapter == null)
        {
          String message = "Cannot adapt to IFile/IClassFile";
          IStatus result = new Status(IStatus.ERROR, "com.velmetia.codegen.reverse.ui", message);
          return result;
        }

        // The codegen service is reset before the single-source parse.
        CodegenService.getInstance().reset(ErrorReporter.getDefault(), null);

        // Execute RE of single source.
        ProjectItem item = new ModelSource(false, true);
        AppRegistry registry = AppRegistry.getDefault();
        item.setConfiguration(registry.getProjectConfiguration());

        // Tracing is switched on only for the duration of this parse call.
        ErrorReporter.setTracing(true);
        registry.getTransformationEngine().parse(item, adapter, null,
                                                 ErrorReporter.forLevel(ReportSettings.LogLevel.TRACE));
        ErrorReporter.setTracing(false);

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
  private ParserInput resolveAdapter(final ExecutionEvent event)
  {
    ISelection selection = HandlerUtil.getCurrentSelection(event);
    Object first = ((IStructuredSelection)selection).getFirstElement();

    FileModel file = (FileModel)AdapterUtil.getAdapter(
                                         first, FileModel.class);
    if(file == null)
    {
      // We might have a IJavaElement selected.
      if(first instanceof IJavaElement)
      {
        file = (FileModel)AdapterUtil.getAdapter(
                                   ((IJavaElement)first).getResource(),
                                   FileModel.class);
      }
    }

    if(file != null)
    {
      try
      {
        return new ParserInput(file);
      }
      catch(FileModel.ResourceReadException e)
      {
        // An unreadable file is thrown out of the job as an ObfException rather than returned as a
        // status.
        throw new ObfException("Error reading file contents.", e);
      }
    }
    return null;
  }

  private void showResultViewer(ProjectItem item)
  {
    ViewContext context = AppRegistry.getDefault().getTransformationEngine().getViewContext();
    new ResultViewer(item, context, false).show();
  }

}
