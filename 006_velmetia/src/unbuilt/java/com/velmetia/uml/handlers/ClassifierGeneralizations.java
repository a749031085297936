/*
 * Links a classifier to its supertypes and removes those links again. The classifier is looked up
 * in the evaluation data by name. apply either hands it to pending builders as their namespace or,
 * given a collection, creates a generalization to each element; a class with an interface
 * supertype gets an interface realization instead. removeGeneralizations undoes this for each
 * removed value, destroying the generalization if one exists and otherwise the class's realization
 * of that interface.
 */
package com.velmetia.uml.handlers;

import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.values.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;

public class ClassifierGeneralizations extends AbstractUmlOperation implements GeneralizationOperation, ActionHandler {

	@Override
	public Set<OperationResult> apply(Object object, List<Node> elements,
			Value value, Variable current, InfoNode data,
			EvaluationOptions options, Diagnostics diag) {
		// The short form passes no builders, so the outcome depends only on value.
		return apply(object, elements, value, null, current, data, options, diag);
	}

	@Override
	public Set<OperationResult> apply(Object object, List<Node> elements, Value value,
			Set<ParameterizedBuilder> buildersToCleanup, Variable current,
			InfoNode data, EvaluationOptions options, Diagnostics diag) {
		Object target = null;

		// The first left-hand node names the variable, and its literal is the key under which the
		// target was stored in the data values.
		Expressible exp = (Expressible) elements.get(0);
		String name = exp.getLiteral3().getLiteral();
		target = data.getValues().get(name);

		if (target instanceof Classifier) {
			// Given builders take precedence and value is ignored; each builder gets the
			// classifier under "@namespace", and this path then falls through to return null.
			if (buildersToCleanup != null) {
				for (ParameterizedBuilder pb : buildersToCleanup) {
					pb.putParameter("@namespace", new ObjectValue(target));
				}
			} else if (value instanceof ObjectValue) {

				Object operand = ((ObjectValue) value).getValue();

				if (operand instanceof Collection) {

					Object o = null;

					for (Iterator<?> itor = ((Collection<?>) operand).iterator(); itor
							.hasNext();) {
						o = itor.next();

						// An interface target always takes generalizations, and so does any
						// non-interface supertype; only a non-interface target paired with an
						// interface gets a realization. The true flags ask UML2 to create the link
						// when it is missing.
						if (target instanceof Interface || !(o instanceof Interface)) {
							((Classifier) target).getGeneralization((Classifier) o, true);
						} else {
							((org.eclipse.uml2.uml.Class) target).getInterfaceRealization(
									null, (Interface) o, false, true);
						}
					}
					
					// The empty set means handled; a non-classifier target, a non-collection value
					// or the builder path all return null.
					return Collections.emptySet();
				}
			}
		}

		return null;
	}
	
	@Override
	public void removeGeneralizations(EObject object, Set<Object> removedSourceValues) {
		if (object instanceof Classifier) {
			Classifier src = (Classifier) object;
			org.eclipse.uml2.uml.Class target_class = (src instanceof org.eclipse.uml2.uml.Class) ? (org.eclipse.uml2.uml.Class) src : null;
			
			for (Classifier tgt : (Set<Classifier>) (Set<?>) removedSourceValues) {
				// A generalization to tgt is destroyed first; an interface realization is looked
				// up only when there is none and src is a class.
				Generalization g = src.getGeneralization(tgt);
				if (g != null) {
					g.destroy();
				} else if (target_class != null && tgt instanceof Interface){			
					// This lookup does not create anything, so a realization that does not exist
					// is simply skipped.
					InterfaceRealization ir = target_class.getInterfaceRealization(null,
							(Interface) tgt);
					if (ir != null){
						ir.destroy();						
					}
				}
			}
		}
	}

}
