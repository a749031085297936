/*
 * Specializes the new-diagram wizard for class diagrams. configureFilePage fills the file page
 * with a title, description, icon and default file name, all bound to the class-diagram label, and
 * fixes the extension to umlcd. getEditorID names the editor that opens the result, and
 * getInitialContents builds the file's first contents from the page the user filled in.
 */
package com.velmetia.obf.wizard;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.newdiagram.NewDiagramFilePage;
import com.velmetia.obf.newdiagram.NewDiagramWizard;
import com.velmetia.obf.umlio.DiagramFileUtil;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;

import java.io.InputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Wizard that creates a new class diagram file.
 */
public class ClassDiagramFileCreator extends NewDiagramWizard
{

	private static final String FILE_EXTENSION = "umlcd"; //$NON-NLS-1$

	@Override
	protected void configureFilePage(NewDiagramFilePage page)
	{
		String name = Messages.ClassDiagramFilePage_0;
		// messages
		String title = NLS.bind(EditorMessages.NewDiagramWizard_0, name);
		page.setTitle(title);
		String desc = NLS.bind(EditorMessages.NewDiagramWizard_1, name);
		page.setDescription(desc);
		ImageDescriptor imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.velmetia.diagrams.classdiagram.gef", //$NON-NLS-1$
				"/icons/newClassdiagram1.gif"); //$NON-NLS-1$
		page.setImageDescriptor(imageDescriptor);
		// load up the UI with names appropriate for the element being created
		String fileName = NLS.bind(EditorMessages.NewDiagramWizard_2, name);
		page.setFileName(fileName);
		page.setFileExtension(FILE_EXTENSION);
	}

	@Override
	protected String getEditorID()
	{
		return "com.velmetia.diagrams.classdiagram.gef.editors.Editor"; //$NON-NLS-1$
	}
	
	@Override
	public InputStream getInitialContents()
	{
		NewDiagramFilePage page = (NewDiagramFilePage) getPage("specifyClassdiagramFile"); //$NON-NLS-1$
		NullProgressMonitor progMonitor = new NullProgressMonitor();
		// The target path is the page's container plus its file name, converted to an OS path. A
		// fresh realization from ClassifierFactory, the wizard's root package and the page's model
		// path are passed along with a progress monitor that reports nowhere.
		return DiagramFileUtil.createInitialContentsFor(ClassifierFactory.eINSTANCE.createRealization(), getRootPackage(), page.getContainerFullPath().append(
				page.getFileName()).toOSString(), page.getModelPath(), progMonitor);
	}

}
