package com.velmetia.obf.fe;

import com.velmetia.diagrams.classdiagram.api.ClassDiagramAPI;
import com.velmetia.diagrams.s;
import com.velmetia.obf.ic.o;
import com.velmetia.obf.it.f;
import com.velmetia.obf.kl.e;
import com.velmetia.obf.kl.g;
import com.velmetia.obf.mq.v;
import com.velmetia.obf.mq.y;
import com.velmetia.obf.mq.z;
import com.velmetia.obf.ni.c;
import com.velmetia.obf.ol.ac;
import com.velmetia.obf.ol.ae;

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
		// If the create request fails, the exception propagates and the diagram is not opened.
		execute(new com.velmetia.obf.ls.a.a_2(modelFile, diagramFile));
		if (openAfterCreation) {
			o.b(diagramFile,
					"com.velmetia.diagrams.classdiagram.gef.editors.Editor");
		}

	}

	@Override
	public void addElementsToClassDiagram(IFile diagramFile, Collection<? extends Element> elements,
			Point point, boolean open) {
		IEditorPart editorPart = o.b(
				diagramFile,
				"com.velmetia.diagrams.classdiagram.gef.editors.Editor");
		// A null result also fails this check, so any outcome other than this editor type ends in
		// the exception below.
		if (editorPart instanceof com.velmetia.obf.fi.a) {
			com.velmetia.obf.fi.a editor = (com.velmetia.obf.fi.a) editorPart;
			// The fourth argument is always false; only the caller's flag is passed through. The
			// raw cast drops the wildcard element type.
			execute(new com.velmetia.obf.ie.b.b_2((com.velmetia.obf.gz.a) editor, (Collection) elements,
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
		f messageInteractor = new f(
				false, open);
		IEditorPart editorPart = o.b(
				diagramFile,
				"com.velmetia.diagrams.classdiagram.gef.editors.Editor");
		// A null or differently typed editor is rejected below rather than laid out.
		if (editorPart instanceof GraphicalEditor) {
			com.velmetia.obf.iv.a.a((GraphicalEditor) editorPart,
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
		IEditorPart openEditor = c.aBA().findEditor(new FileEditorInput(diagramFile));
		
		// A dirty open editor saves its own state, so unsaved edits are written. Otherwise the
		// file's resource is saved through a request.
		if (openEditor != null && openEditor.isDirty()) {
			final IEditorPart editor = openEditor;
			ac job = new ac(ClassDiagramPlugin.getDefault(),
					"Save editor") {

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// Always reports OK, whatever the save did.
					editor.doSave(monitor);
					return Status.OK_STATUS;
				}
			};
			z.a(job, false);
		} else {
			Resource diagramResource = ae.R(diagramFile);
			execute(new com.velmetia.obf.mq.ac.b(diagramResource));
		}
	}

	/**
	 * The checked y.e is rethrown unchecked with the original as cause, so the API methods need
	 * not declare it.
	 */
	private void execute(v.e request) {
		try {
			y.azs().b(request, null);
		} catch (y.e ex) {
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
		// Null input gives null without touching the part.
		if (editPart == null) {
			return null;
		}
		Object model = editPart.getModel();
		// Only models of type s yield an element; every other model gives null.
		if (model instanceof s) {
			s parsedElement = (s) model;
			return parsedElement.GT();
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
		g handler = e
				.amr().cL();
		handler.f(handler.cu(element));
	}

	@Override
	public boolean isEditorOpened(URI uri) {
		return o.isEditorOpened(uri);
	}

}
