/*
 * Provides the wizard page that creates a new file with the uml extension. The first time the page
 * is shown and still incomplete, it proposes a file name based on the selection's project that is
 * not yet taken in the target folder. Other code can ask the page, as an adapter, for a provider
 * that builds a handle to the chosen file.
 */
package com.velmetia.obf.wizard;

import com.velmetia.obf.ui.UiHelper;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class ModelFileCreationPage extends WizardNewFileCreationPage implements IAdaptable {

	public static final String PAGE_NAME = "ModelPage"; //$NON-NLS-1$

	public static final String FILE_EXTENSION = "uml";

	private final IStructuredSelection selection;

	public ModelFileCreationPage(IStructuredSelection selection) {
		super(PAGE_NAME, selection);
		this.selection = selection;

		setTitle("New UML Model");
		setDescription("Create a new UML Model");
		setFileExtension(FILE_EXTENSION);
	}
	
	/**
	 * Set by generateFileName so that showing the page again keeps the user's name;
	 * getModelFileProvider returns null while it is false.
	 */
	private boolean fileNameInitialized = false;

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			
			// A name is only proposed on the first showing, and only when the entered values do
			// not already complete the page.
			if (!fileNameInitialized && !isPageComplete())
				generateFileName();
		}
		
		super.setVisible(visible);
	}
	
	protected void generateFileName() {
		fileNameInitialized = true;

		String projectName = UiHelper.getProjectName(selection);
		IPath containerFullPath = getContainerFullPath();
		
		// Without a project name or target folder there is nothing to check for collisions, so a
		// fixed name is used.
		if (projectName == null || containerFullPath == null) {
			setFileName("model.uml");
			return;
		}
		
		// Example: for project "demo", tries "demo.uml", then "demo2.uml", "demo3.uml", and so on
		// until no file of that name exists.
		int i = 0;
		IFile file = null;
		
		// append a counter until the file name is not taken yet
		do {
			i++;
			setFileName(projectName + (i > 1 ? Integer.toString(i) : "") + "." + FILE_EXTENSION);
			file = createFileHandle(containerFullPath.append(getFileName()));
			
		} while (file != null && file.exists());
		
	}
	
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == ModelFileProvider.class)
			return getModelFileProvider();

		return null;
	}

	/**
	 * The provider reads folder and name again on each getFile call, so it follows later edits on
	 * the page.
	 */
	public ModelFileProvider getModelFileProvider() {
		if (fileNameInitialized == false || getContainerFullPath() == null || getFileName() == null)
			return null;
		return new ModelFileProvider() {

			@Override
			public IFile getFile() {
				return createFileHandle(getContainerFullPath().append(getFileName()));
			}
		};
	}

	public static interface ModelFileProvider {
		IFile getFile();
	}
}
