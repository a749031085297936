/*
 * Applies to a UML element the stereotype derived from another model object, first removing any
 * stereotype with that qualified name already on the element. The source object arrives wrapped in
 * an ObjectValue. The name lookup and the application both go through the model service singleton.
 */
package com.velmetia.uml.handlers;

import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.obf.umlmodel.UmlModelService;
import com.velmetia.values.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class ReapplyStereotype extends AbstractUmlOperation {

	@Override
	public Set<OperationResult> apply(Object object, List<Node> elements,
			Value value, Variable current, InfoNode data,
			EvaluationOptions options, Diagnostics diag) {

		if (value instanceof ObjectValue) {
			Object o = ((ObjectValue) value).getValue();
			if (object instanceof Element && o instanceof EObject) {
				EObject elt = (EObject) o;

				Element uml = (Element) object;

				// An element paired with itself is left alone but still counted as handled.
				if (elt == uml) {
					return Collections.emptySet();
				}

				Stereotype ster = uml.getAppliedStereotype(UmlModelService
						.getInstance().getStereotypeQualifiedName(elt));
				// The stereotype is found by the qualified name derived from elt and is unapplied
				// only if the element actually has it applied.
				if (ster != null) {
					uml.unapplyStereotype(ster);
				}

				UmlModelService.getInstance().applyStereotype(elt, uml);
				return Collections.emptySet();
			}
		}
		// Null, unlike the empty set, means value was not an ObjectValue to an EObject or object was
		// not an Element.
		return null;
	}
}
