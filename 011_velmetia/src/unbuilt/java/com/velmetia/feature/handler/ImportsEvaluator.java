/*
 * Takes a list of imports from the argument for the model element held in the variable named by
 * the first argument, and records them in two places. A list of dotted import names goes under the
 * "imports" property of the evaluation context. The raw list goes into the model through the model
 * updater, at the index given by the fifth argument. collectImports builds the names from entries
 * that are Collectors describing an imported element, model EObjects or plain Strings. The
 * contributions overload runs the plain evaluation only while no "imports" property is set, and
 * returns null in every case.
 */
package com.velmetia.feature.handler;

import com.velmetia.codegen.util.Utility;
import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.values.StringValue;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.core.CorePlugin;
import com.velmetia.obf.evaluation.EvalContext;
import com.velmetia.obf.evaluation.ObjectValue;
import com.velmetia.obf.evaluation.Scope;
import com.velmetia.obf.evaluation.CallContext;
import com.velmetia.obf.collectors.Collector;
import com.velmetia.obf.collectors.ExtensionHook;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.Expression3;
import com.velmetia.obf.statements.FunctionExpression;
import com.velmetia.obf.statements.IntLiteral;
import com.velmetia.obf.model.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

@SuppressWarnings("deprecation")
public class ImportsEvaluator extends AbstractFunction implements FunctionProvider, ContainerProvider {

    @Override
    public Set<Binding> evaluate(final Object targetObject, final List<Expression2> arguments, final EvalResult argument, final FunctionExpression selfExpression, final EvalContext evaluationContext, final Scope resolutionScope, final CallContext callContext) {
        final Model model = evaluationContext.getModel();
        // Nothing can be updated without a model, so the call does not apply.
        if (model == null) {
            return null;
        }
        if (!(argument instanceof ObjectValue)) {
            return null;
        }
        final Object value = ((ObjectValue)argument).getObject();
        // Only a List value is handled; any other object, or a non-ObjectValue argument, gives
        // null.
        if (!(value instanceof List)) {
            return null;
        }
        final List imports = (List)value;
        final Expression3 target = (Expression3)arguments.get(0);
        final Map<String, Object> parameters = evaluationContext.getVariables();
        final Object targetElement = parameters.get(target.getToken().getLiteral());
        if (targetElement instanceof EObject) {
            final List translatedImports = this.collectImports(imports, resolutionScope, targetElement);
            // A null list from collectImports leaves the property unset, yet the model update
            // below still runs with the raw import list.
            if (translatedImports != null) {
                evaluationContext.getProperties().put("imports", translatedImports);
            }
            final EObject element = (EObject)targetElement;
            // The fifth argument is cast to IntLiteral without a check; its value is the index
            // handed to the model updater.
            final IntLiteral idxLiteral = (IntLiteral)arguments.get(4);
            evaluationContext.getModelUpdater().update(model, element, idxLiteral.getValue().intValue(), value, callContext.getProblemHandler());
            // Success is an empty set; results travel through the context property and the model,
            // not through bindings.
            return Collections.emptySet();
        }
        return null;
    }

    @Override
    public Set<Binding> evaluate(final Object targetObject, final List<Expression2> arguments, final EvalResult argument, final Set<Collector> contributions, final FunctionExpression selfExpression, final EvalContext evaluationContext, final Scope resolutionScope, final CallContext callContext) {
        // Once a name list has been stored, later contribution passes skip the work entirely.
        if (evaluationContext.getProperties().get("imports") == null) {
            this.evaluate(targetObject, arguments, argument, selfExpression, evaluationContext, resolutionScope, callContext);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
	private List<String> collectImports(final List<Object> imports, final Scope resolutionScope, final Object targetElement) {
        final List<String> translatedImports = new ArrayList();
        for (final Object impObj : imports) {
            if (impObj instanceof Collector) {
                final Map<String, Object> impParams = ((Collector)impObj).getParameters();
                final Object imp = impParams.get("importedElement");
                if (!(imp instanceof ObjectValue)) {
                    return null;
                }
                final Object refObject = ((ObjectValue)imp).getObject();
                // A Collector entry whose imported element is not itself a Collector is skipped
                // and adds no name.
                if (refObject instanceof Collector) {
                    final Collector collector = (Collector)refObject;
                    final Map<String, Object> parameters = collector.getParameters();
                    final Object eContainer = parameters.get("eContainer");
                    final Object eName = parameters.get(ExtensionHook.NAME);
                    // Each referenced collector gets the target element as its "@namespace"
                    // parameter, even when no name can be built for it below.
                    collector.setParameter("@namespace", new ObjectValue(targetElement));
                    if (eContainer instanceof ObjectValue && eName instanceof StringValue) {
                        final Object eContainerElement = ((ObjectValue)eContainer).getObject();
                        // Joins the container's dot-separated qualified name and the element's
                        // name; a container named a.b and a name C give a.b.C. The container
                        // object is cast to NamedElement without a check.
                        final String importedName = Utility.getQualifiedName((NamedElement)eContainerElement, ".") + "." + ((StringValue)eName).getStringValue();
                        translatedImports.add(importedName);
                    }
                }
            }
            else if (impObj instanceof EObject) {
                // A model object is first mapped to its named element through the core plugin's
                // element mapper, and that element is what gets named.
                final NamedElement namedElement = CorePlugin.getDefault().getElementMapper().lookup((EObject)impObj).getNamedElement();
                String importedName = Utility.getQualifiedName(namedElement, ".");
                // A UML Package gets ".*" appended, giving a wildcard form such as a.b.*; other
                // elements keep the plain qualified name.
                if (namedElement instanceof org.eclipse.uml2.uml.Package) {
                    importedName += ".*";
                }
                translatedImports.add(importedName);
            }
            else {
                if (!(impObj instanceof String)) {
                    throw new UnsupportedOperationException();
                }
                // String entries are taken verbatim as import names.
                translatedImports.add((String)impObj);
            }
        }
        return translatedImports;
    }
}
