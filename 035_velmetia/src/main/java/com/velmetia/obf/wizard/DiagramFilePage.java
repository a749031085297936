package com.velmetia.obf.wizard;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.resources.ResourceNames;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/**
 * Wizard page that specifies the path and name of the class diagram file to create, or that no class diagram is
 * to be created.
 */
public class DiagramFilePage extends WizardNewFileCreationPage
{

	/**
	 * name of this page
	 */
	public static final String PAGE_NAME = "DiagramPage"; //$NON-NLS-1$

	private static final String FILE_EXTENSION = "umlcd"; //$NON-NLS-1$

	private Button noDiagramButton;

	/**
	 * While true, validatePage reports the page complete without touching the file name. This
	 * keeps it from running before the controls exist.
	 */
	private boolean initializing;

	public DiagramFilePage(IStructuredSelection selection)
	{
		super(PAGE_NAME, selection);
		String title = NLS.bind(EditorMessages.NewDiagramWizard_0, Messages.ClassDiagramFilePage_0);
		String description = NLS.bind(EditorMessages.NewDiagramWizard_1, Messages.ClassDiagramFilePage_0);
		setTitle(title);
		setDescription(description);
		setFileExtension(FILE_EXTENSION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent)
	{
		initializing = true;
		final Composite topComposite = new Composite(parent, SWT.NONE);
		topComposite.setFont(parent.getFont());
		final GridLayout layout = new GridLayout(1, true);
		topComposite.setLayout(layout);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(topComposite);
		noDiagramButton = new Button(topComposite, SWT.CHECK);
		noDiagramButton.setText("Don't create Class Diagram");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(noDiagramButton);
		// The superclass builds its controls inside topComposite below the checkbox, so the loop
		// sees them as siblings of it.
		super.createControl(topComposite);
		// Only the first child other than the checkbox is handled (break). Its whole subtree is
		// toggled by the checkbox.
		for (Control control : topComposite.getChildren())
		{
			if (control == noDiagramButton)
			{
				// nothing more needs to be done here
			}
			else
			{
				GridDataFactory.fillDefaults().grab(true, true).applyTo(control);
				if (control instanceof Composite)
				{
					final Composite childComposite = (Composite) control;
					noDiagramButton.addSelectionListener(new SelectionAdapter()
					{

						private boolean[] previousStates;

						public void widgetSelected(SelectionEvent e)
						{
							boolean enable = !noDiagramButton.getSelection();
							Control[] children = collectControls(childComposite);
							// Sized on first use and regrown when disabling finds more controls.
							// Controls added while disabled have no saved state and are re-enabled to true.
							if (previousStates == null || (!enable && previousStates.length < children.length))
								previousStates = new boolean[children.length];
							setControlsEnabled(enable, children, previousStates);
							setPageComplete(validatePage());
						}
					});
				}
				break;
			}
		}
		topComposite.layout();
		// This class's setControl is a no-op. That keeps super.createControl from installing its
		// inner composite, so the outer composite is set here explicitly.
		super.setControl(topComposite);
		initializing = false;
		// Runs after initializing is cleared, so the file name is refreshed and validated for
		// real.
		setPageComplete(validatePage());
	}

	public void setVisible(boolean visible)
	{
		if (visible)
		{
			refreshFileName();
			validatePage();
		}
		super.setVisible(visible);
	}

	/**
	 * Collects parent first, then descendants breadth-first. The order is stable for an unchanged
	 * tree, so indices line up with previousStates between calls.
	 */
	static Control[] collectControls(Composite parent)
	{
		List<Control> collector = new ArrayList<Control>();
		List<Composite> compositeCollector = new LinkedList<Composite>();
		collector.add(parent);
		compositeCollector.add(parent);
		while (!compositeCollector.isEmpty())
		{
			Composite composite = compositeCollector.remove(0);
			for (Control next : composite.getChildren())
			{
				collector.add(next);
				if (next instanceof Composite)
				{
					compositeCollector.add((Composite) next);
				}
			}
		}
		return collector.toArray(new Control[collector.size()]);
	}

	/**
	 * Set the enabled state on a list of controls to a given value that if restoring it to the previous value if
	 * <code>true</code> or saving the existing value and setting the control to disabled if <code>false</code>.
	 * This is useful is you want to enable/disable a large subdialog while this setting remains pertinent.
	 * 
	 * @param enable
	 * @param children
	 */
	static void setControlsEnabled(boolean enable, Control[] children, boolean[] previousStates)
	{
		// Disabling saves the current states before clearing them. Two disables in a row would
		// overwrite the saved states with false.
		if (!enable)
		{
			int i = 0;
			for (Control next : children)
				previousStates[i++] = next.isEnabled();
			for (Control next : children)
				next.setEnabled(false);
		}
		else
		{
			for (int i = 0; i < children.length; i++)
			{
				if (i < previousStates.length)
					children[i].setEnabled(previousStates[i]);
				else
					children[i].setEnabled(true);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#validatePage()
	 */
	@Override
	protected boolean validatePage()
	{
		// With no diagram requested, the page is complete whatever the file name says.
		if (noDiagramButton.getSelection())
		{
			setErrorMessage(null);
			setMessage(null);
			return true;
		}
		if (!initializing)
		{

			refreshFileName();
			return super.validatePage();
		}
		return true;
	}

	private ModelFileCreationPage.ModelFileProvider getFileSource()
	{
		if (getWizard() instanceof IAdaptable)
		{
			Object obj = ((IAdaptable) getWizard()).getAdapter(ModelFileCreationPage.ModelFileProvider.class);
			if (obj != null)
				return (ModelFileCreationPage.ModelFileProvider) obj;
		}
		return null;
	}

	protected void setControl(Control control)
	{
		// No need; override as no-op
	}

	/**
	 * Rank of the source the name came from: 3 file source, 2 selection, 1 default. A source is
	 * only consulted while the rank is lower, so a name is recomputed only when a better source
	 * appears.
	 */
	private int nameSource = 0;

	/**
	 * Generate the best unique filename based on the file page or file source that was given to it. If it is used
	 * from a page in a wizard, the wizard will be queried for file source information. In the absence of the file
	 * source data, the file page information will be used or the selection. Finally, if no information at all is
	 * available, the wizard's default is used.
	 */
	public void refreshFileName()
	{
		IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
		IPath containerPath = null;
		String baseName = null;
		if (nameSource < 3)
		{
			// try getting name information from the file source, if available.
			ModelFileCreationPage.ModelFileProvider source = getFileSource();
			if (source != null)
			{
				IFile sourceFile = source.getFile();
				if (sourceFile != null)
				{
					nameSource = 3;
					containerPath = sourceFile.getParent().getFullPath();
					setContainerFullPath(containerPath);
					String name = sourceFile.getName();
					// Strips a trailing ".uml", e.g. "shop.uml" becomes "shop".
					baseName = name.replaceAll("\\." + "uml" + "$", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}
		if (nameSource < 2 && null == baseName && getWizard() instanceof IAdaptable)
		{
			Object obj = ((IAdaptable) getWizard()).getAdapter(IStructuredSelection.class);
			if (obj != null)
			{
				IStructuredSelection structured = (IStructuredSelection) obj;
				String selectionName = ResourceNames.getSelectedElementName(structured);
				if (selectionName != null)
				{
					nameSource = 2;
					containerPath = getContainerFullPath();
					IFile file = null;
					int count = 0;
					// Finds the first free model name, e.g. "shop.uml", then "shop2.uml". The base
					// then becomes "shop2".
					do
					{
						count++;
						String numeral = count > 1 ? Integer.toString(count) : ""; //$NON-NLS-1$
						file = wsRoot.getFile(containerPath.append(selectionName + numeral + "." + "uml")); //$NON-NLS-1$
					} while (file != null && file.exists());
					String name = file.getName();
					baseName = name.replaceAll("\\." + "uml" + "$", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}
		// use default values in the absence of anything else
		if (nameSource < 1 && null == baseName)
		{
			containerPath = getContainerFullPath();
			if (containerPath == null)
				return;
			nameSource = 1;
			baseName = "diagram"; //$NON-NLS-1$
		}
		if (baseName == null)
			return;
		IResource resource = wsRoot.findMember(containerPath);
		// The workspace root cannot hold files, so the current name is kept.
		if (resource instanceof IWorkspaceRoot)
		{
			return;
		}
		// generate a unique name and set it in the main dialog
		IFile file = null;
		int count = 0;
		// The diagram name gets an underscore suffix when taken, e.g. "shop.umlcd", then
		// "shop_2.umlcd".
		do
		{
			count++;
			String secondPart = ""; //$NON-NLS-1$
			if (count > 1)
				secondPart = "_" + Integer.toString(count); //$NON-NLS-1$
			setFileName(baseName + secondPart + "." + FILE_EXTENSION); //$NON-NLS-1$
			file = wsRoot.getFile(containerPath.append(getFileName()));
		} while (file != null && file.exists());
	}

	/**
	 * Get the diagram file being created. If no diagram is to be created, <code>null</code> is returned.
	 * 
	 * @return the initialized file, or <code>null</code>
	 */
	public IFile getFile()
	{
		// Refreshing first can change the file name field, so the handle reflects the latest
		// unique name.
		refreshFileName();
		return (noDiagramButton.getSelection())
				? null
				: createFileHandle(getContainerFullPath().append(getFileName()));
	}

}
