/*
 * Applies the stereotype of a stereotype builder to a UML element and records which stereotype
 * handler each element carries in the diagnostics. A new stereotype is applied when the element
 * has none yet or when the recorded one is assignable from the new one. Handlers unrelated in both
 * directions are reported as incompatible. The builder's holder is then pointed at the element,
 * and the builder-based overload delegates to the same logic.
 */
package com.velmetia.uml.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.operations.OperationResult;
import com.velmetia.obf.stereotypes.PackageUtils;
import com.velmetia.obf.jz.StereotypeClassHandler;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.obf.umlmodel.UmlModelService;
import com.velmetia.values.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class StereotypeApplier extends AbstractUmlOperation implements ActionHandler {

    @Override
    public Set<OperationResult> apply(    Object object,
                                          List<Node> arguments,
                                          Value argumentValue,
                                          Variable variable,
                                          InfoNode infoNode,
                                          EvaluationOptions options,
                                          Diagnostics diagnostics) {
        Expressible expressible = (Expressible) arguments.get(0);
        String arg = expressible.getStringLiteral().getLiteral();
        // The first argument's literal names the element in the node's values.
        Object element = infoNode.getValues().get(arg);

        if (argumentValue instanceof ObjectValue) {
            Object target = ((ObjectValue) argumentValue).getValue();

            if (element instanceof Element && target instanceof ParameterizedBuilder) {
                Element umlElement = (Element) element;
                ParameterizedBuilder stereotypeBuilder = (ParameterizedBuilder) target;
                // The builder's handler is cast to StereotypeClassHandler, so any other handler
                // type fails with a ClassCastException.
                StereotypeClassHandler handler = (StereotypeClassHandler) stereotypeBuilder.getHandler();

                if (handler != null) {
                    Object nearestPackage = PackageUtils.getNearestPackage(umlElement);
                    // An element with no nearest package gets no stereotype, and the call returns
                    // null.
                    if (nearestPackage == null)
                        return null;

                    Stereotype stereotype = handler.getStereotype();

                    // The diagnostics map holds the handler last applied per element, and it is
                    // shared across calls.
                    ClassHandler appliedStereotype = (ClassHandler) diagnostics.getAppliedHandlers().get(umlElement);

                    // Applies and records the new handler when none is recorded or the recorded
                    // one is assignable from it. For example, a recorded general handler gives way
                    // to a more specific one.
                    if (appliedStereotype == null || appliedStereotype.isAssignableFrom(handler)) {
                        UmlModelService.getInstance().applyStereotype(umlElement, stereotype);
                        diagnostics.getAppliedHandlers().put(umlElement, handler);
                    } else if (appliedStereotype != null && !handler.isAssignableFrom(appliedStereotype)) {
                        diagnostics.getProblemReporter().report(ReverseMessage.INCOMBATIBLE_TYPES, new Object[]{handler, appliedStereotype});
                    }

                    // The holder is pointed at the element even when the stereotype was not
                    // applied.
                    stereotypeBuilder.getHolder().setValue(umlElement);

                    return Collections.emptySet();
                }
            }
        }

        return null;
    }

    /**
     * Ignores affectedBuilders and gives the same result as the value-based apply.
     */
    @Override
    public Set<OperationResult> apply(Object obj, List<Node> args, Value argValue, Set<ParameterizedBuilder> affectedBuilders, Variable arg, InfoNode node, EvaluationOptions options, Diagnostics diagnostics) {
        return apply(obj, args, argValue, arg, node, options, diagnostics);
    }

}
