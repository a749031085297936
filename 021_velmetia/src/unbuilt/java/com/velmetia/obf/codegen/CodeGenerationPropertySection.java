/*
 * Shows and edits code-generation settings for the UML element(s) picked in a tabbed properties
 * view, with a read-only path field plus browse and reset buttons above a list of observed
 * round-trip folders with add, remove and cleanup buttons. A new selection flows through setInput,
 * which fills the inherited elements list and then calls refresh; refresh rebuilds both the path
 * text and the folder list from that list. Path changes run as a SetCodeGenPathCommand through
 * executeCommand followed by refresh. Folder changes are handed to ObservedFolderService inside
 * BackgroundTasks, and the list shows them only on a later refresh.
 */
package com.velmetia.obf.codegen;

import com.velmetia.obf.model.commands.SetCodeGenPathCommand;
import com.velmetia.obf.colors.ColorRegistry;
import com.velmetia.obf.properties.AbstractPropertySection;
import com.velmetia.obf.roundtrip.ObservedFolderService;
import com.velmetia.obf.naming.ElementNames;
import com.velmetia.obf.tasks.BackgroundTasks;
import com.velmetia.obf.util.ModelUtil;

import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;

import com.velmetia.codegen.ui.messages.CodegenMessages;

/**
 * This class provides the UI section on the properties view which allows the user to set the codegen output folder
 * and manage the observed Round-Trip-Engineering folders.
 * 
 *
 */
public class CodeGenerationPropertySection extends AbstractPropertySection<org.eclipse.uml2.uml.Element>
{
	/**
	 * Read-only field whose text, and gray styling, are rewritten by updateText on every refresh.
	 */
	private StyledText folderText;
	/**
	 * Multi-select list cleared and refilled from ObservedFolderService on every refresh; the
	 * remove button uses its item strings as the folder keys.
	 */
	private List observedFolders;
	
	/**
	 * Stacks the path row above the observed-folders area in a one-column grid.
	 */
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) 
	{
		super.createControls(parent, tabbedPropertySheetPage);
		
		Composite composite = getWidgetFactory().createComposite(parent);
		composite.setLayout(new GridLayout(1,false));
		
		createPathRow(composite);
		createFoldersGroup(composite);
	}
	
	private void createPathRow(Composite composite)
	{
		Composite pathRow = getWidgetFactory().createComposite(composite);
		// Four columns, one per control added below: label, path text, browse button, reset
		// button.
		pathRow.setLayout(new GridLayout(4, false));
		
		CLabel label = getWidgetFactory().createCLabel(pathRow, CodegenMessages.CodegenerationPropertySection_0);
		label.setLayoutData(new GridData());
		
		folderText = new StyledText(pathRow, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		// No horizontal grab, so the 300 pixel width hint fixes the field's width instead of
		// letting it stretch with the view.
		GridData pathData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		pathData.widthHint = 300;
		folderText.setLayoutData(pathData);
		
		Button pathButton = getWidgetFactory().createButton(pathRow,"...",SWT.NONE); //$NON-NLS-1$
		pathButton.setToolTipText(CodegenMessages.CodegenerationPropertySection_1); 
		// Browsing opens a container dialog and stores the chosen path as a command.
		pathButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) {
				browsePath();
			}
		});
		pathButton.setLayoutData(new GridData());
		
		Button resetButton = getWidgetFactory().createButton(pathRow,CodegenMessages.CodegenerationPropertySection_2,SWT.NONE);
		resetButton.setToolTipText(CodegenMessages.CodegenerationPropertySection_3); 
		// Reset clears the stored path by running a command with a null path.
		resetButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) {
				resetPath();
			}
		});
	}

	private void createFoldersGroup(Composite composite) {
		Composite top = getWidgetFactory().createComposite(composite);
		// Two columns with no spacing or margins: the folder group on the left, the button column
		// on its right.
		GridLayout layout = new GridLayout(2,false);
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		top.setLayout(layout);
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		// Taking extra vertical space lets the list grow in height, which works together with
		// shouldUseExtraSpace returning true.
		gridData.grabExcessVerticalSpace = true;
		top.setLayoutData(gridData);
		
		Group group = getWidgetFactory().createGroup(top, "Observed Round-Trip-Engineering Folders");
		group.setLayout(new FillLayout());
		// Multiple selection lets one remove action act on several folders.
		observedFolders = getWidgetFactory().createList(group, SWT.MULTI | SWT.V_SCROLL);
		observedFolders.setData(new ArrayList<String>());
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite buttonGroup = getWidgetFactory().createComposite(top);
		buttonGroup.setLayout(new GridLayout(1,false));
		GridData buttonData = new GridData();
		buttonData.verticalIndent = 2;
		buttonData.verticalAlignment = SWT.BEGINNING;
		buttonGroup.setLayoutData(buttonData);
		
		Button add = getWidgetFactory().createButton(buttonGroup, "Add Folder", SWT.PUSH);
		GridData addData = new GridData();
		addData.horizontalAlignment = GridData.FILL;
		addData.verticalAlignment = SWT.BEGINNING;
		add.setLayoutData(addData);
		add.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// With nothing selected the button does nothing; with several elements selected
				// only the first one gets the folder.
				if(elements.isEmpty())
					return;
				final Element element = elements.get(0);
				Shell shell = e.display.getActiveShell();
				String title = "Select a folder to observe for round-trip-engineering";
				IWorkspaceRoot root=ResourcesPlugin.getWorkspace().getRoot();
				
				// The dialog starts at the workspace root and, with the third argument true, also
				// lets the user type a new container name.
				ContainerSelectionDialog dlg = new ContainerSelectionDialog(shell, root, true, title);
				dlg.showClosedProjects(false);
				if(dlg.open() == Window.OK)
				{
					Object[] result = dlg.getResult();
					// Only a single chosen container is accepted; a cancelled or empty result ends
					// the action silently.
					if(result == null || result.length != 1)
						return;
					final IPath path = (IPath) result[0];
					
					Runnable task = new Runnable()
					{
						@Override
						public void run() {
							// The folder is stored as the string form of the workspace path the
							// dialog returned.
							ObservedFolderService.addFolder(path.toString(), element);
						}
					};
					BackgroundTasks.execute(task, "Add observed Folder");
				}
			}
		});
		
		Button rem = getWidgetFactory().createButton(buttonGroup, "Remove Folder", SWT.PUSH);
		GridData remData = new GridData();
		remData.horizontalAlignment = GridData.FILL;
		remData.verticalAlignment = SWT.BEGINNING;
		rem.setLayoutData(remData);
		rem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				// Same rule as adding: only the first selected element is used.
				if(elements.isEmpty())
					return;
				final Element element = elements.get(0);
				Runnable task = new Runnable()
				{
					@Override
					public void run() {
						// The indices are read when the background task runs, not when the button
						// is pressed, so they reflect the list's selection at that moment.
						int indices[]=observedFolders.getSelectionIndices();
						for(int index : indices)
						{
							// Each selected item's displayed text is passed as the folder to
							// remove.
							ObservedFolderService.removeFolder(observedFolders.getItem(index), element);
						}
					}
				};
				BackgroundTasks.execute(task, "Remove Observed Folder");
			}
		});
		
		
		Button cleanup = getWidgetFactory().createButton(buttonGroup, "Cleanup Associated Files...", SWT.PUSH);
		GridData cleanupData = new GridData();
		cleanupData.horizontalAlignment = GridData.FILL;
		cleanupData.verticalAlignment = SWT.BEGINNING;
		cleanup.setLayoutData(cleanupData);
		cleanup.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				if(elements.isEmpty())
					return;
				Element element = elements.get(0);
				// Cleanup works on the package that contains the first selected element, not on
				// the element itself.
				org.eclipse.uml2.uml.Package p = ModelUtil.getContainingPackage(element);
				Shell shell = getPart().getSite().getShell();
				CleanupDialog cleanupDialog = new CleanupDialog(shell, p);
				// The cleanup only runs if the dialog closes with OK.
				if(cleanupDialog.open() == Window.OK)
					cleanupDialog.execute();
			}
		});
	}

	


	/**
	 * This indicates that the section can use as much space as possible, which is appropriate if the section is a 
	 * container and is reasonably full.  
	 * 
	 * @returns true
	 */
	public boolean shouldUseExtraSpace()
	{
		return true;
	}
	
	/**
	 * A command is created to clear the codegen path.
	 */
	private void resetPath()
	{
		// The path is only reset for exactly one selected element; with zero or several, the click
		// does nothing.
		if(elements.size() == 1)
		{
			Element element = elements.get(0);
			SetCodeGenPathCommand command = new SetCodeGenPathCommand(element, null);
			executeCommand(command);
			refresh();
		}
	}
	
	/**
	 * The input models elements will be Elements.  All others will be ignored.
	 */
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection)
	{
		// Order matters: the base class takes the part and selection first, only Element instances
		// are then collected into elements, and refresh redraws the widgets from that new list.
		super.setInput(part, selection);
		collectElements(selection, Element.class, Element.class);
		refresh();
	}
	
	/**
	 * In addition to the basic refresh, the text representing the codegen path is partly styled gray
	 * if the folder cannot be found and is set to a special message if no path can be found.
	 */
	@Override
	public void refresh()
	{
		super.refresh();
		// The path text is updated before the folder list is rebuilt; both read the same elements
		// list.
		updateText();
		updateObservedFolders();
	}
		
	private void updateText()
	{
		// Only a single selection shows a real path; any other count shows message 6 instead.
		if(elements.size() == 1)
		{
			//Style to use if the path cannot be found.
			Color red = ColorRegistry.getInstance().getColors().get("colorGray"); //$NON-NLS-1$
			
			Element element = elements.get(0);
			// The call with true gives the path to display; a null result means no path is set and
			// the gray default message is shown.
			String path = ElementNames.getQualifiedName(element, true);
			if(path != null)
			{
				//If the path can't be found, append a gray note.
				StringBuffer buffer = new StringBuffer();
				buffer.append(path);
				StyleRange range = null;
				// A null result from the call with false makes the code append the not-found note
				// after the path.
				String folderName = ElementNames.getQualifiedName(element, false);
				if(folderName == null)
				{
					String notFound = CodegenMessages.CodegenerationPropertySection_4; 
					buffer.append(notFound);
					// The gray range begins right after the path: for a 12-character path and a
					// 10-character note, it starts at offset 12 and covers characters 12 to 21.
					range = new StyleRange(path.length(), notFound.length(), red, null);
				}
				folderText.setText(buffer.toString());
				if(range != null)
					folderText.setStyleRange(range);
			}
			else
			{
				//No Path, use default message and set it to gray.
				String folderName = new String(CodegenMessages.CodegenerationPropertySection_5);
				folderText.setText(folderName);
				// The whole default message is shaded gray, from offset 0 through its full length.
				StyleRange range = new StyleRange(0, folderName.length(), red, null);
				folderText.setStyleRange(range);
			}
		}
		else
		{
			//Not exactly one element.  Display message.
			folderText.setText(CodegenMessages.CodegenerationPropertySection_6);
		}

	}
	
	private void updateObservedFolders() {
		// The list is cleared first, so an empty selection leaves it empty instead of showing
		// stale folders.
		observedFolders.removeAll();
		if(elements.isEmpty())
			return;
		// Folders come from the first element only, even when more than one is selected.
		java.util.List<String> folderList = ObservedFolderService.getObservedFolders(elements.get(0));
		for(String folder : folderList)
			observedFolders.add(folder);
	}

	private void browsePath()
	{
		Shell shell = getPart().getSite().getShell();
		String codeGenPath = null;
		IContainer initialRoot = null;
		// The dialog opens at the first element's current path when one is stored.
		codeGenPath = ElementNames.getQualifiedName(elements.get(0), true);
		
		if(codeGenPath != null)
		{
			// The stored string is looked up relative to the workspace root; it is used as the
			// start only if it resolves to an accessible folder or project.
			IResource res = ResourcesPlugin.getWorkspace().getRoot().findMember(codeGenPath);
			if(res instanceof IContainer && res.isAccessible())
				initialRoot = (IContainer)res;	
		}
		
		if(initialRoot == null)
			initialRoot = ResourcesPlugin.getWorkspace().getRoot();
		

		ContainerSelectionDialog dlg = new ContainerSelectionDialog(shell, 
				initialRoot, 
				true, 
				CodegenMessages.CodegenerationPropertySection_7 
				);
		dlg.showClosedProjects(false);
		if(dlg.open() == Window.OK)
		{
			Object[] result = dlg.getResult();
			// A cancelled dialog or any result other than exactly one container leaves the stored
			// path unchanged.
			if(result == null || result.length != 1)
				return;
			IPath path = (IPath) result[0];
			// The chosen path is stored on the first element through a command.
			SetCodeGenPathCommand command = new SetCodeGenPathCommand(elements.get(0), path);
			executeCommand(command);
			// A refresh right after the command shows the new path and its styling.
			refresh();
		}
	}
}
