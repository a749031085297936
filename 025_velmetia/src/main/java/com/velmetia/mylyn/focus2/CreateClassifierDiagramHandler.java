/*
 * Fills the context package for a new classifier diagram by adding a newly created realization to
 * the resource at the diagram URI, within the package's resource set, unless the job was
 * cancelled.
 */
package com.velmetia.mylyn.focus2;

import com.velmetia.obf.umlio.DiagramFileUtil;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Package;

/**
 * Handles the creation of a context classifier diagram.
 * 
 */
public class CreateClassifierDiagramHandler extends AbstractTaskDiagramHandler {

	@Override
	protected void populateDiagram(IProgressMonitor monitor, Package pkg, URI uri) {
		if (monitor.isCanceled())
			return;

		DiagramFileUtil.addToResource(ClassifierFactory.eINSTANCE.createRealization(), pkg.eResource().getResourceSet(),
				uri, pkg);
	}
}
