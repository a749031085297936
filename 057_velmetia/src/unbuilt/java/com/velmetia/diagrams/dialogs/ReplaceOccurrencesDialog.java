/*
 * Shows a flat-table selection dialog for choosing a replacement type, with the search text shown
 * as its message. The candidates are the namespace's named elements plus any Types it brings in
 * through element imports. createCustomizer routes to createFilter, which restricts the listing to
 * a fixed set of categories. getSingleSelectedType returns a result only for a selection of
 * exactly one Type.
 */
package com.velmetia.diagrams.dialogs;

import com.velmetia.diagram.ui.DiagramUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Type;

public class ReplaceOccurrencesDialog extends ElementSelectionDialog {

	public ReplaceOccurrencesDialog(Namespace namespace, String search, Shell shell) {
		super(namespace, "Replace Occurrences", search, false, shell); //$NON-NLS-1$
	}

	@Override
	protected Collection<Element> collectElements() {
		final Set<Element> elements = new LinkedHashSet<Element>();
		// Unlike the base class, this traversal is given a TraversalOptions instance.
		DiagramUtils.visitNamedElements(namespace, new DiagramUtils.TraversalOptions(), new DiagramUtils.ESP() {

			@Override
			public void visit(NamedElement element) {
				elements.add(element);
			}
		});

		Iterator<ElementImport> eis = namespace.getElementImports().iterator();
		while( eis.hasNext() ) {
			ElementImport ei = eis.next();
			PackageableElement importedElement = ei.getImportedElement();
			// Only imported Types are added, and instanceof also rejects a null imported element.
			if( importedElement instanceof Type ) {
				elements.add(importedElement);
			}
		}

		return elements;
	}

	protected CategoryFilter createFilter() {
		return new CategoryFilter(true,
				ElementCategory.ALL,
				ElementCategory.CLASSES,
				ElementCategory.COMPONENTS,
				ElementCategory.DATATYPES);
	}

	/**
	 * Returns the selected element, if exactly one type was selected.
	 */
	public Type getSingleSelectedType() {
		Set<Element> elements = getSelectedElements();
		// Returns null when the selection is empty, has several elements, or is a single non-Type.
		if( elements.size() == 1 ) {
			Element first = elements.iterator().next();
			if( first instanceof Type ) {
				return (Type) first;
			}
		}
		return null;
	}

	@Override
	protected ConfigurableFilter createCustomizer() {
		// The filter comes from createFilter, so subclasses can override either method.
		return createFilter();
	}
}
