package com.velmetia.diagrams.classdiagram.api;

import com.velmetia.obf.fe.ClassDiagramPlugin;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.uml2.uml.Element;

/**
 * Class diagram module' API.
 * 
 */
public interface ClassDiagramAPI {

	/**
	 * Evaluated once, when this interface is first used: the plugin must already be started, or
	 * getDefault() returns null and this throws a NullPointerException. After the plugin stops,
	 * this field keeps the old implementation, while the plugin itself drops its cached one and
	 * builds a fresh one on next request.
	 */
	ClassDiagramAPI INSTANCE = ClassDiagramPlugin.getDefault()
			.getClassDiagramAPI();

	/**
	 * Creates and (optionally) opens a new class diagram for the passed
	 * model file.
	 * 
	 * @param diagramFile
	 *            diagram file
	 * @param modelFile
	 *            model file
	 * @param open
	 *            if diagram should be open after creation.
	 */
	public void createClassDiagram(IFile diagramFile, IFile modelFile,
			boolean open);

	/**
	 * Adds <code>elements</code> to the diagram opened in its editor (in
	 * case diagram is not open it will be first opened).
	 * 
	 * @param diagramFile
	 *            diagram file
	 * @param elements
	 *            elements to be added.
	 * @param point
	 *            point where element should be placed in diagram
	 * @param open
	 *            flag passed on to the add request
	 */
	public void addElementsToClassDiagram(IFile diagramFile,
			Collection<? extends Element> elements, Point point, boolean open);

	/**
	 * Invokes to layout the diagram in range of diagram elements.
	 * 
	 * @param diagramFile
	 *            diagram file
	 * @param open
	 *            flag passed on to the layout request
	 */
	public void layoutClassDiagram(IFile diagramFile, boolean open);

	/**
	 * Saves diagram, through its open editor if that one is dirty.
	 * 
	 * @param diagramFile
	 *            diagram file
	 * @throws IOException
	 *             if something went wrong.
	 */
	public void saveClassDiagram(IFile diagramFile) throws IOException;

	/**
	 * Returns EObject related to edit part in the class diagram editor, or
	 * <code>null</code> if there is none.
	 * 
	 * @param part
	 *            edit part, may be <code>null</code>
	 * @return related element or <code>null</code>
	 */
	public EObject getElementForEditPart(EditPart part);

	/**
	 * Opens class diagram containing passed <code>element</code>.
	 * 
	 * @param element
	 *            element contained in the opened diagram.
	 */
	public void openClassDiagramForElement(Element element);

	/**
	 * Returns true if, and only if, the editor is opened with the input from
	 * the specified URI.
	 * 
	 * @param uri
	 *            input URI
	 */
	public boolean isEditorOpened(URI uri);

}
