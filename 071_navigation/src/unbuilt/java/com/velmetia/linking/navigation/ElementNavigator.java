/*
 * Navigates to a MODEL link end whose path names a model resource and whose fragment is a
 * qualified name. It first scans the open editors of the active page for a DiagramEditor on that
 * path whose package resource holds a named element with that name shown as a DiagramElement, then
 * reveals the element and activates that editor. If no editor qualifies, it opens the model tree
 * view and selects the matches from the first registered package whose resource contains any.
 */
package com.velmetia.linking.navigation;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.obf.processing.Handler;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.linking.LinkUtil;
import com.velmetia.obf.registry.ModelRegistry;
import com.velmetia.obf.workbench.UmlLabPlugin;
import com.velmetia.obf.navigator.TreeView;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.util.UMLUtil;

public class ElementNavigator extends Handler {

	@Override
	protected boolean accepts(LinkEnd descriptor) {
		if (descriptor != null && descriptor.getType() == getCategory()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ElementType getCategory() {
		return ElementType.MODEL;
	}

	@Override
	protected void perform(LinkEnd descriptor) {
		if (!LinkUtil.isValidEndpoint(descriptor)) {
			return;
		}
		final String name = descriptor.getFragment();
		final IWorkbenchPage page = UmlLabPlugin.getActivePage();
		// getEditor(false) does not restore editors that were never materialized, so those give
		// null and fail the instanceof test.
		for (final IEditorReference reference : page.getEditorReferences()) {
			final IEditorPart editor = reference.getEditor(false);
			if (editor instanceof DiagramEditor) {
				DiagramEditor diagramEditor = (DiagramEditor)editor;
				if (diagramEditor.isEditorFor(descriptor.getPath())) {

					org.eclipse.uml2.uml.Package resource = diagramEditor.getPackage();
					if (resource == null) {
						continue;
					}
					final Collection elements = UMLUtil.findNamedElements(resource.eResource(), name);
					if (elements != null && !elements.isEmpty()) {
						for (Object object : elements) {
							NamedElement element = (NamedElement)object;

							// The first match that the diagram shows as a DiagramElement wins, and
							// the method returns at once; matches not on the diagram are passed
							// over.
							if (DiagramUtils.isDisplayedAs(diagramEditor, element, false, DiagramElement.class)) {
								diagramEditor.revealElement(element);
								// Reveal it.
								reference.getEditor(true);

								UmlLabPlugin.getActiveWorkbenchWindow2().getActivePage().activate(editor);
								return;
							}
						}
					}

				}
			}
		}

		// Fall back to selecting the element in the model tree view
		TreeView navigatorView = null;
		try {
			navigatorView = (TreeView) PlatformUI.getWorkbench()
			.getActiveWorkbenchWindow().getActivePage().showView(
			"com.velmetia.umllab.views.treeview");
		} catch (PartInitException e) {
			throw new RuntimeException(e);
		}

		if (navigatorView != null) {
			// Packages are tried in registry order and the search stops at the first one with
			// matches, so later packages holding the same name are not selected.
			for (org.eclipse.uml2.uml.Package pkg : ModelRegistry.getInstance().getModel().getPackages()) {
				final Collection elements = UMLUtil.findNamedElements(pkg.eResource(), name);
				if (elements != null && !elements.isEmpty()) {
					navigatorView.getCommonViewer().setSelection(new StructuredSelection(elements.toArray()), true);
					break;
				}

			}
		}

	}
}
