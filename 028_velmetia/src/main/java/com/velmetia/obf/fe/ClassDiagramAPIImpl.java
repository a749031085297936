/*
 * Carries out class diagram requests either by building parameter objects and running them through
 * the shared operation executor, or by acting on the editor open for the diagram file. Adding
 * elements and layout first open the diagram with the class diagram editor id, and throw
 * IllegalArgumentException when the returned part has another type. Saving prefers a dirty open
 * editor and saves it in a scheduled job. Otherwise it saves the diagram's resource through a
 * command. Operation failures reach callers as unchecked RuntimeException through the private
 * execute helper.
 */
package com.velmetia.obf.fe;

import com.velmetia.diagrams.classdiagram.api.ClassDiagramAPI;
import com.velmetia.commands.AddElementsCommand;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.linking.LinkingFacade;
import com.velmetia.linking.LinkingPlugin;
import com.velmetia.obf.commands.CreateClassDiagramCommand;
import com.velmetia.obf.layoutjob.LayoutJob;
import com.velmetia.obf.workbench.UmlLabPlugin;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationJobs;
import com.velmetia.umllab.operation.SaveResourcesCommand;
import com.velmetia.umllab.operation.UmlCommand;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.uml2.uml.Element;

/**
 * API implementation.
 * 
 */
@SuppressWarnings("restriction")
public class ClassDiagramAPIImpl implements ClassDiagramAPI {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velmetia.diagrams.classdiagram.api.ClassDiagramAPI#
	 * createClassDiagram
	 * (org.eclipse.core.resources.IFile, org.eclipse.core.resources.IFile, boolean)
	 */
	@Override
	public void createClassDiagram(IFile diagramFile, IFile modelFile,
			boolean openAfterCreation) {
		// Creation runs first: if it fails, execute throws a RuntimeException and the editor is
		// never opened.
		execute(new CreateClassDiagramCommand.CreateClassDiagramParameters(modelFile, diagramFile));
		if (openAfterCreation) {
			DiagramUtils.openEditorForFile(diagramFile,
					"com.velmetia.diagrams.classdiagram.gef.editors.Editor");
		}

	}

	@Override
	public void addElementsToClassDiagram(IFile diagramFile, Collection<? extends Element> elements,
			Point point, boolean open) {
		// The returned part is type-checked, so a null or foreign editor for this file ends in
		// IllegalArgumentException rather than a ClassCastException.
		IEditorPart editorPart = DiagramUtils.openEditorForFile(
				diagramFile,
				"com.velmetia.diagrams.classdiagram.gef.editors.Editor");
		if (editorPart instanceof ClassDiagramEditor) {
			ClassDiagramEditor editor = (ClassDiagramEditor) editorPart;
			// The raw Collection cast drops the wildcard type to fit the parameters constructor.
			// The fourth argument is always false, while the caller's open flag is passed through
			// unchanged.
			execute(new AddElementsCommand.AddElementsParameters((DiagramEditor) editor, (Collection) elements,
					point, false, open));
		} else {
			throw new IllegalArgumentException(
					"Unexpected type of editor open for diagram file.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velmetia.diagrams.classdiagram.api.ClassDiagramAPI#
	 * layoutClassDiagram(org.eclipse.core.resources.IFile, boolean)
	 */
	@Override
	public void layoutClassDiagram(IFile diagramFile, boolean open) {
		// The routing options take a fixed false and the caller's open flag, and are handed
		// unchanged to the layout job.
		RoutingOptions messageInteractor = new RoutingOptions(
				false, open);
		IEditorPart editorPart = DiagramUtils.openEditorForFile(
				diagramFile,
				"com.velmetia.diagrams.classdiagram.gef.editors.Editor");
		// Layout only needs a GraphicalEditor, which is a wider check than the ClassDiagramEditor
		// check used when adding elements.
		if (editorPart instanceof GraphicalEditor) {
			LayoutJob.runLayout((GraphicalEditor) editorPart,
					messageInteractor);
		} else {
			throw new IllegalArgumentException(
					"Unexpected type of editor open for diagram file.");
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velmetia.diagrams.classdiagram.api.ClassDiagramAPI#saveClassDiagram
	 * (org.eclipse.core.resources.IFile)
	 */
	@Override
	public void saveClassDiagram(IFile diagramFile) throws IOException {
		// Only the active page is searched. When no editor for the file is found there, the
		// resource branch below is taken.
		IEditorPart openEditor = UmlLabPlugin.getActivePage().findEditor(new FileEditorInput(diagramFile));
		
		// A clean open editor also takes the resource branch, so the diagram is saved from its
		// loaded resource instead of through the editor.
		if (openEditor != null && openEditor.isDirty()) {
			// A final copy is needed so the anonymous job below can capture it.
			final IEditorPart editor = openEditor;
			BundleJob job = new BundleJob(ClassDiagramPlugin.getDefault(),
					"Save editor") {

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					editor.doSave(monitor);
					// The job reports OK whatever doSave does with the monitor.
					return Status.OK_STATUS;
				}
			};
			// Because the editor save runs as a scheduled job, it may still be pending when this
			// method returns.
			OperationJobs.scheduleJob(job, false);
		} else {
			Resource diagramResource = UmlLabUtil.getResource(diagramFile);
			execute(new SaveResourcesCommand.Parameters(diagramResource));
		}
	}

	/**
	 * The checked OperationException is rethrown unchecked with the original as cause, so the API methods need
	 * not declare it.
	 */
	private void execute(UmlCommand.UmlCommandArguments request) {
		try {
			OperationExecutor.getInstance().executeOperation(request, null);
		} catch (OperationExecutor.OperationException ex) {
			throw new RuntimeException(ex);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velmetia.diagrams.classdiagram.api.ClassDiagramAPI#getElementForEditPart
	 * (org.eclipse.gef.EditPart)
	 */
	@Override
	public EObject getElementForEditPart(EditPart editPart) {
		// A null part yields null, as the API contract allows a null argument.
		if (editPart == null) {
			return null;
		}
		Object model = editPart.getModel();
		// Only diagram element models yield an element; every other model gives null.
		if (model instanceof DiagramElement) {
			DiagramElement parsedElement = (DiagramElement) model;
			return parsedElement.getModelElement();
		} else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velmetia.diagrams.classdiagram.api.ClassDiagramAPI#
	 * openClassDiagramForElement
	 * (org.eclipse.uml2.uml.Element)
	 */
	@Override
	public void openClassDiagramForElement(Element element) {
		LinkingFacade handler = LinkingPlugin
				.getInstance().getFacade();
		handler.removeEnd(handler.resolveEnd(element));
	}

	@Override
	public boolean isEditorOpened(URI uri) {
		// The check is delegated entirely to the diagram utilities, so the class diagram editor
		// type plays no part in the answer.
		return DiagramUtils.isEditorOpened(uri);
	}

}
