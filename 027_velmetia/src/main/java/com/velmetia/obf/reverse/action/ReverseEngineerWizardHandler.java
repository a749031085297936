/*
 * Opens the new-diagram wizard for reverse engineering the current selection. When the wizard's
 * page flow is a reverse page flow, the selected resources are handed to it as the immediate
 * resources. The dialog then opens later on the active shell's display thread, with a minimum
 * size.
 */
package com.velmetia.obf.reverse.action;

import com.velmetia.obf.files.SourceFiles;
import com.velmetia.obf.wizard.ReverseWizardSupport;
import com.velmetia.diagram.wizard.ReverseEngineerPage;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.wizard.NewDiagramWizard;
import com.velmetia.obf.wizard.WizardFactory;
import com.velmetia.umllab.ui.UmlLabPlugin;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class ReverseEngineerWizardHandler extends AbstractHandler
{

  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    ISelection selection = HandlerUtil.getCurrentSelection(event);
    if(!(selection instanceof IStructuredSelection))
    {
      // A selection that is not structured ends the handler with an empty list as its result, and
      // no wizard opens.
      return Collections.emptyList();
    }

    final IStructuredSelection selected = (IStructuredSelection)selection;

    final NewDiagramWizard wizard = new NewDiagramWizard();
    WizardFactory.WizardHandler flowBase =
      wizard.getRegistry();
    if(flowBase instanceof ReverseWizardSupport.PageFlow)
    {
      // Hand the selected resources to the page flow.
      ReverseWizardSupport.PageFlow wizardFlowBase =
        (ReverseWizardSupport.PageFlow)flowBase;
      wizardFlowBase.setOverriddenStyle(new ReverseEngineerPage.SelectionProvider()
      {
        @Override
        public List<FileModel> getImmediateResources()
        {
          // The resources are recomputed from the selection on every call, and the background
          // resources are always empty.
          return SourceFiles.fromSelection(selected.iterator());
        }

        @Override
        public List<FileModel> getBackgroundResources()
        {
          return Collections.emptyList();
        }
      });
    }

    wizard.init(UmlLabPlugin.getActiveWorkbenchWindow()
      .getWorkbench(), selected);
    final Shell shell = UmlLabPlugin.findActiveShell();
    // asyncExec queues the dialog, so execute returns null before the wizard opens.
    shell.getDisplay().asyncExec(new Runnable()
    { 
      @Override
      public void run()
      {
        WizardDialog dialog = new WizardDialog(shell, wizard);
        dialog.create();
        // Enforce a minimum size of 400x600 for the wizard dialog.
        Point size = dialog.getShell().getSize();
        // Each dimension is raised separately: a 700x450 default becomes 700 wide and 600 high.
        dialog.getShell().setSize(Math.max(400, size.x) , Math.max(600, size.y));
        dialog.setBlockOnOpen(true);
        dialog.open();
      } 
    }); 
    
    return null;
  }

}
