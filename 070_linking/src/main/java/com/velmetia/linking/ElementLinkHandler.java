package com.velmetia.linking;

import com.velmetia.diagrams.ClassDiagramElement;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.util.UMLUtil;

import com.velmetia.obf.editor.DiagramEditor;
import com.velmetia.obf.link.DiagramLink;
import com.velmetia.obf.link.LinkType;
import com.velmetia.obf.linkutil.LinkChecks;
import com.velmetia.obf.treeview.TreeViewPart;

/**
 * Opens a model-element link by selecting the element in an open diagram editor showing its file.
 * If none shows it, the element is selected in the tree view instead.
 */
public class ElementLinkHandler extends LinkHandler {
	
	@Override
	protected boolean isHandled(DiagramLink link) {
		if (link == null || link.getLinkType() != getLinkType()) {
			return false;
		}
		return true;
	}
	
	public LinkType getLinkType() {
		return LinkType.MODEL_ELEMENT;
	}

	@Override
	protected void openLink(DiagramLink link) {

		// Links that fail the validity check are ignored.
		if (LinkChecks.isValid(link)) {

			String fragment = link.getElementName();
			
			NamedElement element;
			IEditorReference[] editorReferences = com.velmetia.obf.workbench.WorkbenchAccess
					.getActivePage().getEditorReferences();
			for (IEditorReference editorReference : editorReferences) {
				// With false, only editors that are already instantiated are returned; other
				// references yield null and are skipped.
				IEditorPart editor = editorReference.getEditor(false);

				if (editor instanceof DiagramEditor) {
					DiagramEditor diagramEditor = (DiagramEditor) editor;
					if (diagramEditor.isShowingFile(link.getPath())) {
						org.eclipse.uml2.uml.Package root = diagramEditor.getRootPackage();
						if (root != null) {
							Collection namedElements = UMLUtil.findNamedElements(
									root.eResource(), fragment);
							if (namedElements != null && !namedElements.isEmpty()) {
								
								for (Object object : namedElements) {
									element = (NamedElement) object;
									
									// The first match displayed as a class diagram element wins.
									// Remaining matches and editors are not examined.
									if (com.velmetia.obf.selection.ElementSelectionChecks
											.isDisplayed(diagramEditor, element, false,
											ClassDiagramElement.class)) {
										diagramEditor.selectElement(element);
										editorReference.getEditor(true);
										com.velmetia.obf.workbench.WorkbenchAccess
												.getActiveWindow().getActivePage().activate(
												editor);
										return;
									}
								}
							}
						}
					}
				}
			}
			
			// locate in tree view
			TreeViewPart treeView = null;
			try {		
				treeView = (TreeViewPart) PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage().showView(
								"com.velmetia.umllab.views.treeview");			
			} catch (PartInitException e) {
				throw new RuntimeException(e);
			}
			
			if(treeView != null){
				for (Object rootPackage : com.velmetia.obf.project.ProjectModel
						.getInstance().getModelManager().getRootPackages()) {
					Collection namedElements = UMLUtil.findNamedElements(
							((org.eclipse.uml2.uml.Package) rootPackage).eResource(), fragment);
					// Only the first root package with matches is used. All of its matches are
					// selected together and revealed.
					if (namedElements != null && !namedElements.isEmpty()) {
						IStructuredSelection selection = new StructuredSelection(
								namedElements.toArray());
						treeView.getCommonViewer().setSelection(selection, true);
						return;
					}
				}			
			}
		}
	}
}
