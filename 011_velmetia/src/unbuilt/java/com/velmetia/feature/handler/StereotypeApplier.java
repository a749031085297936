/*
 * Applies or removes a stereotype or style on the object held in the variable named by the first
 * argument. The stereotype is named by the call's target function expression, and the boolean
 * argument says whether to apply it. An unbound variable, when applying, leads to a new object of
 * that class created through the evaluation context. A Collector has its class handler replaced. A
 * UML Element whose type does not already match either gets a style tracked in the call context's
 * applied-styles map, or has a UML stereotype applied or unapplied. Type conflicts are reported to
 * the problem handler rather than thrown.
 */
package com.velmetia.feature.handler;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.values.BooleanValue;
import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.bindings.BindingList;
import com.velmetia.obf.collectors.Collector;
import com.velmetia.obf.evaluation.CallContext;
import com.velmetia.obf.evaluation.EvalContext;
import com.velmetia.obf.evaluation.ProblemCode;
import com.velmetia.obf.evaluation.Scope;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.FunctionExpression;
import com.velmetia.obf.stereotypes.StereotypeClassHandler;
import com.velmetia.obf.stereotypes.StereotypeUtil;
import com.velmetia.obf.styles.StyleManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class StereotypeApplier extends AbstractFunction {

    @Override
    public Set<Binding> evaluate(final Object targetObject, final List<Expression2> arguments, final EvalResult stereotypeEvalResult, final FunctionExpression selfExpression, final EvalContext evaluationContext, final Scope resolutionScope, final CallContext callContext) {
        final FunctionExpression selfTypeExpression = (FunctionExpression)selfExpression.getTargetExpression();
        final String stereotypeName = selfTypeExpression.getName();
        final FeatureAccessModule fam = this.getFeatureAccessModule();
        ClassHandler classHandler;
        try {
            // Any checked failure in looking up the handler is rethrown unchecked.
            classHandler = fam.getClassHandler(stereotypeName);
        }
        catch (Exception e2) {
            throw new RuntimeException(e2);
        }
        // A plain handler needs no stereotype work, so the call succeeds with nothing bound.
        if (classHandler.isPlain()) {
            return Collections.emptySet();
        }
        final boolean isApplied = ((BooleanValue)stereotypeEvalResult).getBooleanValue();
        // When isApplied is false and the handler is not a stereotype handler, there is nothing to
        // remove, so the method falls through to an empty set.
        if (isApplied || classHandler instanceof StereotypeClassHandler) {
            final Map<String, Object> parameters = evaluationContext.getVariables();
            final FunctionExpression paramExpr = (FunctionExpression)arguments.get(0);
            final String paramExprValue = paramExpr.getToken().getLiteral();
            Object param = parameters.get(paramExprValue);
            // The "${style}" variable falls back to "${this}"; if that is also unbound, the call
            // does not apply.
            if (param == null && "${style}".equals(paramExprValue)) {
                param = parameters.get("${this}");
                if (param == null) {
                    return null;
                }
            }
            // Creation happens only when applying, and only with CREATE permission.
            if (param == null && isApplied) {
                if (!resolutionScope.allows(Scope.CREATE)) {
                    return null;
                }
                return this.createObjects(evaluationContext, paramExpr, stereotypeName, classHandler);
            }
            else {
                if (param instanceof Collector && isApplied) {
                    final Collector collector = (Collector)param;
                    final ClassHandler oldClassHandler = collector.getClassHandler();
                    // A collector that is not already stereotype-typed may not be switched to a
                    // stereotype handler; the call does not apply.
                    if (classHandler instanceof StereotypeClassHandler && !(oldClassHandler instanceof StereotypeClassHandler)) {
                        return null;
                    }
                    collector.setClassHandler(classHandler);
                    // The handler is replaced first. If the new handler is not assignable to the
                    // old one, TYPE_CHANGE is reported but the change stands.
                    if (!oldClassHandler.isAssignableFrom(collector.getClassHandler())) {
                        callContext.getProblemHandler().report(ProblemCode.TYPE_CHANGE, new Object[] { oldClassHandler, collector.getClassHandler() });
                    }
                }
                else if (param != null && !(param instanceof Collector)) {
                    try {
                        final ClassHandler targetingHandler = fam.getClassHandler(param);
                        // An object already matching the handler's type needs nothing. A mismatch
                        // is handled further only for stereotype handlers on UML elements;
                        // otherwise TYPE_MISMATCH is reported.
                        if (!classHandler.isAssignableFrom(targetingHandler)) {
                            if (classHandler instanceof StereotypeClassHandler && !(targetingHandler instanceof StereotypeClassHandler) && param instanceof Element) {
                                final Element element = (Element)param;
                                final Stereotype stereotype = ((StereotypeClassHandler)classHandler).getStereotype();
                                final ClassHandler styleHandler = fam.getClassHandler("UMLLabProfile::StyledElement");
                                // Handlers assignable to StyledElement are treated as styles. They
                                // go through the style manager and are tracked per element in the
                                // call context, not applied as UML stereotypes.
                                if (styleHandler.isAssignableFrom(classHandler)) {
                                    if (isApplied) {
                                        // Without CREATE permission, styles are still applied to
                                        // Classifiers but not to other elements.
                                        if (!resolutionScope.allows(Scope.CREATE) && !(element instanceof Classifier)) {
                                            return null;
                                        }
                                        final Map<Element, ClassHandler> appliedStereotypes = callContext.getAppliedStyles();
                                        final ClassHandler prevStereotype = appliedStereotypes.get(element);
                                        // A style conflicting with an earlier one on the same
                                        // element is not applied. TYPE_CHANGE is reported only
                                        // when neither handler is assignable from the other, so a
                                        // narrower earlier style is kept without a report.
                                        if (prevStereotype != null && !prevStereotype.isAssignableFrom(classHandler)) {
                                            if (prevStereotype != null && !classHandler.isAssignableFrom(prevStereotype)) {
                                                callContext.getProblemHandler().report(ProblemCode.TYPE_CHANGE, new Object[] { classHandler, prevStereotype });
                                            }
                                        }
                                        else {
                                            StyleManager.getInstance().applyStyle(element, stereotype);
                                            appliedStereotypes.put(element, classHandler);
                                        }
                                    }
                                    // Removing a style (isApplied false) does nothing here, and
                                    // the call still succeeds.
                                    return Collections.emptySet();
                                }
                                // The element is prepared with the stereotype's definition before
                                // applying or unapplying. Both steps are guarded by
                                // isStereotypeApplied, so repeated calls make no duplicate change.
                                StereotypeUtil.prepareElement(stereotype.getDefinition(), element);
                                if (isApplied) {
                                    if (!element.isStereotypeApplied(stereotype)) {
                                        element.applyStereotype(stereotype);
                                    }
                                }
                                else if (element.isStereotypeApplied(stereotype)) {
                                    element.unapplyStereotype(stereotype);
                                }
                                return Collections.emptySet();
                            }
                            callContext.getProblemHandler().report(ProblemCode.TYPE_MISMATCH, new Object[] { targetingHandler, classHandler });
                        }
                    }
                    catch (Exception e) {
                        // Every failure in this block is rethrown as a RuntimeException.
                        throw new RuntimeException(e);
                    }
                }
                else {
                    // Reached only when isApplied is false and the variable is unbound or a
                    // Collector; removal cannot be done then, so the call does not apply.
                    if (param == null || param instanceof Collector) {
                        return null;
                    }
                }
            }
        }
        return Collections.emptySet();
    }

    /**
     * Creates an object of the handler's class for paramExpr through the evaluation context. It
     * returns the bindings that creation produced, in their original order.
     */
    private Set<Binding> createObjects(final EvalContext evaluationContext, final FunctionExpression paramExpr, final String stereotypeName, final ClassHandler classHandler) {
        final BindingList bindings = new BindingList();
        final Object createdObject = evaluationContext.createObject(classHandler, paramExpr, bindings);
        if (createdObject != null) {
            final Set<Binding> out = new LinkedHashSet<Binding>();
            final Iterator iterator = bindings.iterator();
            while (iterator.hasNext()) {
                final Binding binding = (Binding)iterator.next();
                out.add(binding);
            }
            return out;
        }
        // When creation yields nothing, a stereotype handler gives null (no outcome), while any
        // other handler is an error.
        if (!(classHandler instanceof StereotypeClassHandler)) {
            if (classHandler != null) {
                throw new RuntimeException("Can't create object for class \"" + stereotypeName + "\" and expression \"" + paramExpr.getToken().getLiteral() + "\" - handler is of type " + classHandler.getClass().getName());
            }
            throw new NullPointerException("Handler is null.");
        }
        return null;
    }
}
