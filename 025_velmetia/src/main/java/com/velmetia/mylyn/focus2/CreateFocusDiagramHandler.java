/*
 * Creates the diagram content like the classifier variant and, once focusing has run, points the
 * diagram at its focused package and lays it out.
 */
package com.velmetia.mylyn.focus2;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.obf.focus.FocusDiagramUtil;
import com.velmetia.obf.history.CommandHistory;
import com.velmetia.obf.layout.LayoutRequest;
import com.velmetia.obf.umlio.DiagramFileUtil;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Package;

public class CreateFocusDiagramHandler extends AbstractTaskDiagramHandler {

	@Override
	protected void populateDiagram(IProgressMonitor monitor, Package pkg, URI uri) {
		if (monitor.isCanceled())
			return;

		DiagramFileUtil.addToResource(ClassifierFactory.eINSTANCE.createRealization(), pkg.eResource().getResourceSet(),
				uri, pkg);
	}

	@Override
	protected void afterLayout(DiagramEditor editor) {
		final DiagramGraph diagramModel = editor.getDiagram();
		/*
		 * Assign the package found for the diagram, then lay it out
		 */
		Package focussedPackage = FocusDiagramUtil.getFocusedPackage(diagramModel);
		if (focussedPackage != null)
			diagramModel.setModelElement(focussedPackage);
		// Layout runs even when no focused package was found, in which case the diagram keeps its
		// previous model element.
		CommandHistory.applyLayout(editor, new LayoutRequest());
	}

}
