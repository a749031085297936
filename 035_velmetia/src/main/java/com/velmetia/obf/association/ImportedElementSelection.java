/*
 * Divides the model into two sets. The available set is a namespace's element imports. The
 * selected set is the candidates it could import, found by visiting the owned elements of every
 * package in the model set. The namespace itself and the elements it already imports are left out
 * of the candidates.
 */
package com.velmetia.obf.association;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

/** Selects Imported elements */
public class ImportedElementSelection extends SelectionModel<Element> {

	private final Namespace namespace;

	/** constructor */
	public ImportedElementSelection(Namespace namespace) {
		this.namespace = namespace;
	}

	@Override
	protected Set<Element> computeSelected() {
		final Set<Element> imported = new LinkedHashSet<Element>();
		// Each import is resolved to its imported element, so the check in apply compares elements
		// rather than ElementImport objects.
		for (Element el : getAvailable()) {
			if ((el instanceof ElementImport)) {
				imported.add(((ElementImport)el).getImportedElement());
			} else {
				imported.add(el);
			}
		}

		final Set<Element> elements = new LinkedHashSet<Element>();
		DiagramUtils.ElementAction visitor = new DiagramUtils.ElementAction() {

			@Override
			public void apply(NamedElement el) {
				// An identity check keeps the namespace from listing itself as a candidate.
				if (namespace == el) return;
				if (imported.contains(el)) return;
				elements.add(el);

			}};
			DiagramUtils.ElementFilter filter =
				new DiagramUtils.DefaultElementFilter() {
					@Override
					public boolean acceptsNamespace(Namespace namespace) {
						// The filter refuses the namespace being configured; any other namespace
						// gets the default decision.
						if (ImportedElementSelection.this.namespace == namespace) return false;
						return super.acceptsNamespace(namespace);
					}
			};
			// Visits every package of the model set.
			Iterator<?> i = UmlLabPlugin.getInstance().getManagerService().getPackages().iterator();
			while (i.hasNext()) {
				org.eclipse.uml2.uml.Package next = (org.eclipse.uml2.uml.Package)i.next();
				DiagramUtils.visitOwnedElementsFiltered(next,filter,visitor);
			}

			return elements;
	}

	@Override
	protected Set<Element> computeAvailable() {
		Set<Element> result = new LinkedHashSet<Element>();
		// The import list is copied into a new set, so select and deselect do not alter the
		// namespace's own list.
		result.addAll(getElementImports());
		return result;
	}

	private EList<ElementImport> getElementImports() {
		return namespace.getElementImports();
	}

}
