/*
 * Navigates to a MODEL link's element by its qualified name. perform first scans the active page's
 * open editors for a DiagramEditor on the link's path whose package holds a matching element that
 * is shown on the diagram. If it finds one, it reveals the element and activates that editor.
 * Otherwise it shows the tree view and selects the matches from the first registry package that
 * has any.
 */
package com.velmetia.linking;

import com.velmetia.obf.processing.Handler;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.linking.LinkUtil;
import com.velmetia.obf.navigator.TreeView;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.util.UMLUtil;

public class ElementLinkHandler extends Handler {
	
	@Override
	protected boolean accepts(LinkEnd link) {
		if (link == null || link.getType() != getCategory()) {
			return false;
		}
		return true;
	}
	
	public ElementType getCategory() {
		return ElementType.MODEL;
	}

	@Override
	protected void perform(LinkEnd link) {

		// Links that LinkUtil rejects are ignored, and no navigation happens.
		if (LinkUtil.isValidEndpoint(link)) {

			String fragment = link.getFragment();
			
			NamedElement element;
			IEditorReference[] editorReferences = com.velmetia.obf.workbench.UmlLabPlugin
					.getActivePage().getEditorReferences();
			for (IEditorReference editorReference : editorReferences) {
				// Passing false returns the editor only if it is already instantiated, so editors
				// that are not yet restored are skipped rather than created here.
				IEditorPart editor = editorReference.getEditor(false);

				if (editor instanceof DiagramEditor) {
					DiagramEditor diagramEditor = (DiagramEditor) editor;
					if (diagramEditor.isEditorFor(link.getPath())) {
						org.eclipse.uml2.uml.Package root = diagramEditor.getPackage();
						if (root != null) {
							Collection namedElements = UMLUtil.findNamedElements(
									root.eResource(), fragment);
							// Several elements can share the fragment; the first one displayed on
							// the diagram wins.
							if (namedElements != null && !namedElements.isEmpty()) {
								
								for (Object object : namedElements) {
									element = (NamedElement) object;
									
									if (com.velmetia.diagram.ui.DiagramUtils
											.isDisplayedAs(diagramEditor, element, false,
											DiagramElement.class)) {
										diagramEditor.revealElement(element);
										// Restores the chosen editor part before it is activated.
										editorReference.getEditor(true);
										com.velmetia.obf.workbench.UmlLabPlugin
												.getActiveWorkbenchWindow2().getActivePage().activate(
												editor);
										// Returning here skips the tree view fallback.
										return;
									}
								}
							}
						}
					}
				}
			}
			
			// locate in tree view
			TreeView treeView = null;
			try {		
				// showView opens the tree view or brings it forward; if the view cannot be
				// created, the error is rethrown unchecked.
				treeView = (TreeView) PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage().showView(
								"com.velmetia.umllab.views.treeview");			
			} catch (PartInitException e) {
				throw new RuntimeException(e);
			}
			
			if(treeView != null){
				// Packages are searched in registry order, and only the first package with a match
				// is used, so matches in the second and third packages select only the second's.
				for (Object rootPackage : com.velmetia.obf.registry.ModelRegistry
						.getInstance().getModel().getPackages()) {
					Collection namedElements = UMLUtil.findNamedElements(
							((org.eclipse.uml2.uml.Package) rootPackage).eResource(), fragment);
					if (namedElements != null && !namedElements.isEmpty()) {
						IStructuredSelection selection = new StructuredSelection(
								namedElements.toArray());
						// Selects every match in that package and reveals it.
						treeView.getCommonViewer().setSelection(selection, true);
						return;
					}
				}			
			}
		}
	}
}
