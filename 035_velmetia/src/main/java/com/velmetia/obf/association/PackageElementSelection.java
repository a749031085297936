/*
 * Builds a selection model from one diagram editor. The available set holds the named elements
 * behind the nodes shown in the diagram. The selected set holds each element owned under the
 * editor's resolved package that is not among them.
 */
package com.velmetia.obf.association;

import com.velmetia.diagrams.DiagramNode;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.util.ClassifierUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.uml2.uml.NamedElement;

/**
 * Adapts elements that are viewed within a single diagram into the Selection Model
 */
public class PackageElementSelection extends SelectionModel<NamedElement> {
	private final DiagramEditor context;

	/** constructor */
	public PackageElementSelection(DiagramEditor context) {
		this.context = context;
	}

	@Override
	protected Set<NamedElement> computeSelected() {
		org.eclipse.uml2.uml.Package root = ClassifierUtil.resolve(context.getResolvedPackage());

		final Set<NamedElement> result = new LinkedHashSet<NamedElement>();

		DiagramUtils.ElementAction visitor = new DiagramUtils.ElementAction() {
			@Override
			public void apply(NamedElement el) {
				// getAvailable is cached after its first call, so this membership test does not
				// rescan the diagram for each visited element.
				if (getAvailable().contains(el)) return;
				result.add(el);
			}};
			DiagramUtils.visitOwnedElements(root,visitor);

			return result;
	}

	@Override
	protected Set<NamedElement> computeAvailable() {
		Set<NamedElement> result = new LinkedHashSet<NamedElement>();
		for (Object next : context.getDiagram().getNodes()) {
			DiagramNode node = (DiagramNode)next;
			// Hidden nodes are skipped, and so are nodes whose model element is not a
			// NamedElement.
			if (!DiagramUtils.isShown(node)) continue;

			Object element = context.getLayout().getElementFor(node);
			if (!(element instanceof NamedElement)) continue;

			result.add((NamedElement)element);
		}
		return result;
	}

}
