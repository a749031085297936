/*
 * Splits a qualified name on its last "::" into a simple name and a namespace path, then gives a
 * pending builder that name and a container for the path. resolveNamespace finds or builds that
 * container. An empty path maps to the root package; otherwise a classifier is created through the
 * factory once per path and cached in the data values under "@create_" plus the path. A cached
 * builder is shared afterwards through its holder. Non-builder operands are left unchanged.
 */
package com.velmetia.uml.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.obf.umlmodel.UmlModelService;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.obf.umlelements.ValueMapping;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.values.StringValue;
import com.velmetia.values.Value;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.UMLPackage;

public class NamespaceResolver extends AbstractUmlOperation implements ClassifierActionMarker {

	@Override
	public Set<OperationResult> apply(Object operand, List<Node> lhs,
			Value newVal, Variable current, InfoNode data,
			EvaluationOptions options, Diagnostics diag) {
		
		String value = newVal.getStringValue();
		int index = value.lastIndexOf("::");

		// Example: "a::b::C" gives name "C" and ns "a::b"; plain "C" gives name "C" and an empty
		// ns.
		String name = index != -1 ? value.substring(index + "::".length()) : value;
		String ns = "";
		if (index != -1) {
			ns = value.substring(0, index);
		}
		
		if (operand instanceof ParameterizedBuilder){

			ParameterizedBuilder builder = (ParameterizedBuilder) operand;
			builder.putParameter(ValueMapping.NAME_KEY, new StringValue(name));
			String handlerName = builder.getHandler().getName();
			// Only builders whose handler name ends in "Property" or "Type" get a container; any
			// other handler throws after the name has been set.
			if (handlerName.endsWith("Property") || handlerName.endsWith("Type")) {		
				try {
					ClassHandler uclass = UmlLabPlugin.getInstance()
							.getFeatureAccessModule().getClassHandlerForType(
									UMLPackage.Literals.CLASSIFIER);
					// The classifier handler is what the factory receives, so a namespace that has
					// to be created is built with that handler.
					ObjectValue namespace = resolveNamespace(ns, uclass, data.getPackage(),
							data);
					if (namespace == null) {
						// A null from the resolver, for example with no root package, makes the
						// whole operation return null even though the name parameter is already
						// set.
						return null;
					}

					builder.putParameter("eContainer", namespace);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException("Classloader problems", e);
				}
			} else {
				throw new UnsupportedOperationException("Class not supported.");
			}
			
			
		}
		
		return Collections.emptySet();
	}

	public ObjectValue resolveNamespace(String path, ClassHandler valueHandler, org.eclipse.uml2.uml.Package rootNS, InfoNode node) {
		// Without a root package, no path can be resolved.
		if (rootNS == null) {
			return null;
		}
		// An empty path places the element directly in the root package.
		if (path.isEmpty()) {
			return new ObjectValue(rootNS);
		}

		Map<Object, Object> values = node.getValues();
		
		// Example: path "a::b" uses key "@create_a::b", so every element in that namespace
		// resolves to the same cached object.
		String key = "@create_" + path;		
		Object oref = values.get(key);
		
		if (oref == null){		
			oref = getFactory().create(valueHandler, null,
					node);

			if (oref == null) {
				return null;			
			}			
			
			values.put(key, oref);
			
			// A factory result that is not a builder is already cached and is returned wrapped as
			// it is.
			if (!(oref instanceof ParameterizedBuilder)){
				return new ObjectValue(oref);
			}
						
			ParameterizedBuilder pb = (ParameterizedBuilder) oref;
			
			int lastSep = path.lastIndexOf("::");
			String namespace = path;
			
			Namespace ref = rootNS;		
			// Example: for path "a::b", lastSep is 1, so the container is found from "a" and the
			// builder is named "b"; for path "b", the container stays rootNS and the name is "b".
			if (lastSep > 0) {
				ref = UmlModelService.getInstance().findNamespace(
						rootNS, path.substring(0, lastSep), true, true);
				namespace = path.substring(lastSep + "::".length());		
			}
	
			pb.putParameter("eContainer", new ObjectValue(ref));
			
			pb.putParameter(ValueMapping.NAME_KEY, new StringValue(namespace));				
			ObjectValue nsref = new ObjectValue(pb);
			// The holder lets later lookups return this same ObjectValue, and lets other handlers
			// redirect it.
			pb.setHolder(nsref);
			
			return nsref;
		} else if (oref instanceof ParameterizedBuilder) {
			// A cached builder returns its holder, the same ObjectValue handed out when it was
			// created.
			return ((ParameterizedBuilder) oref).getHolder();
		} 
		
		// A cached non-builder gets a fresh ObjectValue on each call.
		return new ObjectValue(oref);
	}

}
