/*
 * QVTo blackbox queries that find model elements related to a given element. One collects the
 * named elements at its source-code occurrences, taken from the reverse engineering API. The other
 * collects the namespaces that import it through element imports. Each returns an
 * insertion-ordered set, so a repeat keeps its first position.
 */
package com.velmetia.qvto.util;

import com.velmetia.codegen.api.SourceCodeRange;
import com.velmetia.codegen.reverse.api.ReverseEngineeringApi;
import com.velmetia.umllab.api.UMLLabAPI;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.emf.common.util.DiagnosticException;
import org.eclipse.m2m.qvt.oml.blackbox.java.Operation;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.UMLPackage;

public class OccurrencesUtil {

	@Operation(contextual = true, kind = Operation.Kind.QUERY)
	public static Collection<NamedElement> getNamedElementOccurrences(
			Element element) throws DiagnosticException {
		Collection<NamedElement> result = new LinkedHashSet<NamedElement>();

		// The double cast retypes the API's collection as SourceCodeRange items without a check,
		// so an item of another type would fail in this loop.
		for (SourceCodeRange range : (Collection<SourceCodeRange>) (Collection) ReverseEngineeringApi.INSTANCE
				.getOccurrences(element)) {
			Element occurrence = range.getElement();
			// Occurrences whose element is not a NamedElement or has no owner are left out.
			if (occurrence instanceof NamedElement
					&& ((NamedElement) occurrence).getOwner() != null) {
				result.add((NamedElement) occurrence);
			}
		}

		return result;
	}

	@Operation(contextual = true, kind = Operation.Kind.QUERY)
	public static Collection<Namespace> getImportingNamespaces(Element element) {
		Collection<Namespace> result = new LinkedHashSet<Namespace>();

		for (Object crossReference : UMLLabAPI.INSTANCE.getCrossReferences(
				element, UMLPackage.Literals.ELEMENT_IMPORT__IMPORTED_ELEMENT)) {
			// Other objects that refer through the imported-element feature are skipped.
			if (crossReference instanceof ElementImport) {
				ElementImport importingRelationship = (ElementImport) crossReference;
				result.add(importingRelationship.getImportingNamespace());
			}
		}

		return result;
	}
}
