package com.velmetia.obf.wizard;

import com.velmetia.umllab.operation.OperationJobs;
import com.velmetia.obf.commands.CreateModelAndClassDiagramOperation;
import com.velmetia.umllab.ui.ShellRunnable;
import com.velmetia.umllab.ui.UmlLabPlugin;
import com.velmetia.diagrams.plugin.DiagramPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Wizard that creates a new model together with a class diagram.
 */
public class NewDiagramWizard extends Wizard implements IAdaptable, INewWizard
{

	public static final String ICON_PATH = "/src/resources/new-reverse-engeneering-model-big.gif";

	private IStructuredSelection selection;

	private IWizardPage filePage;

	private IWizardPage classDiagramPage;

	private final WizardFactory.WizardHandler contributionRegistry;

	/**
	 * Creates the wizard.
	 */
	public NewDiagramWizard()
	{
		setDefaultPageImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.velmetia.codegen.reverse.ui", //$NON-NLS-1$
						ICON_PATH));
		// One handler per wizard instance. It supplies the diagram page and the contributed pages,
		// and builds the creation parameters.
		this.contributionRegistry = DiagramPlugin.getInstance().getNewWizardConfigurator().newHandler();
	}

	/**
	 * @return the handler for the contributed pages
	 */
	public WizardFactory.WizardHandler getRegistry()
	{
		return contributionRegistry;
	}

	@Override
	public void addPages()
	{
		filePage = createFirstPage();
		// The diagram page is looked up by DiagramFilePage.PAGE_NAME. Page order is model file,
		// then diagram, then contributions.
		classDiagramPage = contributionRegistry.createPage(DiagramFilePage.PAGE_NAME, getSelection());
		addPage(filePage);
		addPage(classDiagramPage);
		for (IWizardPage page : contributionRegistry.listPages(this))
			addPage(page);
	}

	protected IWizardPage createFirstPage()
	{
		return new ModelFileCreationPage(selection);
	}

	/**
	 * Only the first two pages are checked, so contributed pages never block finishing.
	 */
	public boolean canFinish()
	{
		// sufficient to flag to the editor that creation is acceptable.
		if (filePage.isPageComplete() && classDiagramPage.isPageComplete())
			return true;
		return false;
	}

	@Override
	public boolean performFinish()
	{
		// we need to report out the file that we are supposed to use in this wizard; if this wasn't specified,
		// exit with a failure.
		IFile file = getFileSource().getFile();
		if (file == null)
		{
			// Returning false after the error keeps the wizard open.
			UmlLabPlugin.runSync(new ShellRunnable()
			{
				@Override
				public void run()
				{
					String title = "Error Creating Model and Diagram";
					String message = "Cannot access model file. Model and Diagram creation failed.";
					MessageDialog.openError(getShell(), title, message);
				}
			});
			return false;
		}
		// Parameters are built from the model file. The diagram file is taken from the handler's
		// own pages.
		CreateModelAndClassDiagramOperation.Parameters params = contributionRegistry.buildResult(file);
		OperationJobs.scheduleRequest(DiagramPlugin.getInstance(), params);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#createPageControls(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPageControls(Composite pageContainer)
	{
		super.createPageControls(pageContainer);
		// Reset only after every page has created its controls.
		contributionRegistry.reset(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench iworkbench, IStructuredSelection structuredSelection)
	{
		this.selection = structuredSelection;
	}

	/**
	 * Get the selection from the method <code>init</code>. Will be used to evaluate workbench-wide selection for
	 * various effects.
	 * 
	 * @return the selection
	 */
	public IStructuredSelection getSelection()
	{
		return selection;
	}

	/**
	 * Null when the first page offers no FileSource adapter.
	 */
	private ModelFileCreationPage.ModelFileProvider getFileSource()
	{
		if (filePage instanceof IAdaptable)
		{
			Object obj = ((IAdaptable) filePage).getAdapter(ModelFileCreationPage.ModelFileProvider.class);
			if (obj != null)
				return (ModelFileCreationPage.ModelFileProvider) obj;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	@Override
	public Object getAdapter(Class desiredType)
	{
		// DiagramFilePage queries these two adapters for its name. Any other type yields null.
		if (desiredType == IStructuredSelection.class)
		{
			return getSelection();
		}
		if (desiredType == ModelFileCreationPage.ModelFileProvider.class)
			return getFileSource();
		return null;
	}

}
