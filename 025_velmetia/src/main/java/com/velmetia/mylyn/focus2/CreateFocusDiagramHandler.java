package com.velmetia.mylyn.focus2;

import com.velmetia.diagrams.DiagramModel;
import com.velmetia.obf.focus.FocusDiagramHelper;
import com.velmetia.obf.creation.DiagramCreator;
import com.velmetia.obf.editor.DiagramEditor;
import com.velmetia.obf.layout.LayoutAlgorithm;
import com.velmetia.obf.layoututil.LayoutUtil;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Package;

public class CreateFocusDiagramHandler extends AbstractTaskDiagramHandler {

	@Override
	protected void populateDiagram(IProgressMonitor monitor, Package pkg, URI uri) {
		// When cancelled, the package is left without a diagram.
		if (monitor.isCanceled())
			return;

		// The package must already belong to a resource; the diagram is created at uri in that
		// resource set.
		DiagramCreator.create(ClassifierFactory.eINSTANCE.getDiagramDefinition(), pkg.eResource().getResourceSet(),
				uri, pkg);
	}

	@Override
	protected void afterLayout(DiagramEditor editor) {
		final DiagramModel diagramModel = editor.getDiagramModel();
		/*
		 * Assign the package found for the diagram, then lay it out
		 */
		Package focussedPackage = FocusDiagramHelper.getPackageForDiagram(diagramModel);
		// The diagram keeps its current package when none is found; the layout is applied in
		// either case.
		if (focussedPackage != null)
			diagramModel.setPackage(focussedPackage);
		LayoutUtil.applyLayout(editor, new LayoutAlgorithm());
	}

}
