/*
 * Element picker titled Replace Occurrences and shown as a flat table. It offers the namespace's
 * filtered owned elements plus its imported types, with a category filter restricted to classes,
 * components and data types. getSelectedType returns the single chosen type.
 */
package com.velmetia.diagrams.filter;

import com.velmetia.diagram.ui.DiagramUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Type;

public class ReplaceOccurrencesDialog extends ElementSelectionDialog
{
	public ReplaceOccurrencesDialog(Namespace namespace, String message, Shell parentShell) {
		super(namespace, "Replace Occurrences", message, false, parentShell);
	}

	@Override
	protected Collection<Element> collectElements() {
		final Set<Element> result = new LinkedHashSet<Element>();
		// Owned elements first pass through the default filter from DiagramUtils; imported
		// elements are added afterwards, but only those that are Types.
		DiagramUtils.visitOwnedElementsFiltered(super.namespace, new DiagramUtils.DefaultElementFilter(), new DiagramUtils.ElementAction(){
			@Override
			public void apply(NamedElement element) {
				result.add(element);
			}
		});
		for (ElementImport elementImport : super.namespace.getElementImports()) {
			PackageableElement type = elementImport.getImportedElement();
			if(type instanceof Type) {
				result.add(type);
			}
		}
		return result;
	}

	protected CategoryFilter createDefaultFilter() {
		return new CategoryFilter(true, 
				ElementCategory.ALL, ElementCategory.CLASSES, ElementCategory.COMPONENTS, ElementCategory.DATATYPES);
	}

	public Type getSelectedType() {
		Set<Element> selected = getSelectedElements();
		// Returns null unless exactly one element was chosen and that element is a Type.
		if(selected.size() == 1) {
			Element element = selected.iterator().next();
			if(element instanceof Type) {
				return (Type) element;
			}
		}
		return null;
	}

	@Override
	protected ControlledViewerFilter createFilterProvider() {
		return createDefaultFilter();
	}
}
