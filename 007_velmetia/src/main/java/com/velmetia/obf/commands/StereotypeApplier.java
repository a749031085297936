/*
 * Applies or removes a stereotype, named by the call receiver, on the value bound to params[0].
 * The stereotype's class handler comes from the feature access module, and plain handlers are
 * skipped. Depending on what the argument is bound to, the command creates a new object, retypes
 * an existing ElementBinding, or applies the stereotype to a UML Element. On an Element it is
 * applied either as a style of a styled element or as a regular stereotype. handlersByElement in
 * the resolver context keeps the style handler applied to each element, so later style calls can
 * detect conflicts.
 */
package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.assignment.AssignmentMap;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.obf.jz.StereotypeClassHandler;
import com.velmetia.obf.jz.UmlHelper;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class StereotypeApplier extends AbstractHandler {

    public Set<Assignment> handle(Object collection, List<TreeNode> params, Value value, Variable call, InfoNode env,
                                    LoadState scope, ResolverContext context) {
        // The receiver must be a Variable, and its name is the stereotype name. Lookup failures
        // are rethrown unchecked.
        Variable expr = (Variable) call.getReceiver();
        String stereotypeName = expr.getName();

        FeatureAccessModule fac = getFeatureAccessModule();
        ClassHandler hndlr = null;
        try {
            hndlr = fac.getClassHandler(stereotypeName);
        } catch (Exception e1) {
            throw new RuntimeException(e1);
        }

        if (hndlr.isPlain()) {
            // skip plain stereotypes
            return Collections.emptySet();
        }

        // The value must be a BooleanValue: true applies the stereotype, false removes it.
        boolean beingSet = ((BooleanValue) value).asBoolean();
        // Removal is only handled for StereotypeClassHandler. Otherwise a false value ends with an
        // empty set.
        if (beingSet || (hndlr instanceof StereotypeClassHandler)) {
            Object object = null;
            Map globals = env.getValues();
            Variable argument = (Variable) params.get(0);
            String stereotypedArgName = argument.getCache().getLiteral();
            object = globals.get(stereotypedArgName);

            // "${style}" falls back to the value of "${this}"; with neither bound, the command
            // does not apply.
            if ((object == null) && "${style}".equals(stereotypedArgName)) {
                object = globals.get("${this}");
                if (object == null) {
                    return null;
                }
            }

            // When the argument is unbound while setting, the command waits until the load state
            // passes SIMPLE, then creates the object through createObject.
            if ((object == null) && beingSet) {
                if (!scope.isAfter(LoadState.SIMPLE)) {
                    return null;
                }
                return createObject(env, argument, stereotypeName, hndlr);
            } else if (object instanceof ElementBinding && beingSet) {
                ElementBinding hb = (ElementBinding) object;
                ClassHandler hbHndlr = hb.getHandler();
                // The handler is replaced unless a stereotype handler would replace one that is
                // not. For example, a binding of handler A retyped to B reports
                // CHANGE_AFTER_CREATION when A is not assignable from B.
                if (!(hndlr instanceof StereotypeClassHandler) || (hbHndlr instanceof StereotypeClassHandler)) {
                    hb.setHandler(hndlr);
                    if (!hbHndlr.isAssignableFrom(hb.getHandler())) {
                        context.getReporter().report(ReverseMessage.CHANGE_AFTER_CREATION,
                                new Object[] { hbHndlr, hb.getHandler() });
                    }
                    return Collections.emptySet();
                }
                // Returns null when a stereotype handler meets a binding whose handler is not a
                // stereotype handler.
                return null;
            } else if ((object != null) && !(object instanceof ElementBinding)) {
                try {
                    ClassHandler objHndlr = fac.getClassHandler(object);
                    // When the stereotype handler already covers the object's handler, nothing is
                    // changed and the empty set at the end is returned.
                    if (!hndlr.isAssignableFrom(objHndlr)) {
                        if ((hndlr instanceof StereotypeClassHandler) && !(objHndlr instanceof StereotypeClassHandler) && (object instanceof Element)) {
                            // element is not of the stereotype's class: apply the style or stereotype to it
                            Element modelObj = (Element) object;
                            Stereotype lookup = ((StereotypeClassHandler) hndlr).getStereotype();
                            ClassHandler styledElRazorHdlr = fac.getClassHandler("UMLLabProfile::StyledElement");
                            // Stereotypes assignable to the styled-element handler are applied as
                            // styles of the styled element instead of applyStereotype. Removing a
                            // style does nothing.
                            if (styledElRazorHdlr.isAssignableFrom(hndlr)) {
                                if (beingSet) {
                                    // Until SIMPLE has been passed, only classifiers take a style.
                                    if (!scope.isAfter(LoadState.SIMPLE)) {
                                        if (!(modelObj instanceof Classifier)) {
                                            return null;
                                        }
                                    }
                                    ClassHandler appliedHndlr = context.getHandlersByElement()
                                            .get(modelObj);
                                    // A style is set when none was recorded for the element, or
                                    // when the recorded handler is assignable from the new one;
                                    // the new handler is then recorded. If neither handler is
                                    // assignable from the other, a conflict is reported. If only
                                    // the new one covers the recorded one, nothing changes.
                                    if ((appliedHndlr == null) || appliedHndlr.isAssignableFrom(hndlr)) {
                                        // there wasn't a style with a different class handler
                                        UmlLabUtil.getInstance().setStyledElementStereotype(
                                                modelObj, lookup);
                                        context.getHandlersByElement().put(
                                                modelObj, hndlr);
                                    } else if ((appliedHndlr != null) && !hndlr.isAssignableFrom(appliedHndlr)) {
                                        if (appliedHndlr != null) {
                                            // there was a style with different class handler
                                            context.getReporter().report(ReverseMessage.CHANGE_AFTER_CREATION,
                                                    new Object[] { hndlr, appliedHndlr });
                                        }
                                    }
                                }
                            } else {
                                // apply regular stereotype
                                UmlHelper.applyClassProfile(lookup.getDefinition(), modelObj);
                                // The class profile is applied whether the stereotype is being set
                                // or removed. The stereotype itself is applied or unapplied only
                                // when its current state differs.
                                if (beingSet) {
                                    if (!modelObj.isStereotypeApplied(lookup)) {
                                        modelObj.applyStereotype(lookup);
                                    }
                                } else {
                                    if (modelObj.isStereotypeApplied(lookup)) {
                                        modelObj.unapplyStereotype(lookup);
                                    }
                                }
                            }
                            return Collections.emptySet();
                        } else {
                            // Incompatible types are only reported; control falls through to the
                            // final empty set.
                            context.getReporter().report(ReverseMessage.INCOMBATIBLE_TYPES,
                                    new Object[] { objHndlr, hndlr });
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                // Returns null when removing from an unbound argument or from a ElementBinding.
                return null;
            }
        }

        // Also reached when removing with a handler that is not a StereotypeClassHandler.
        return Collections.emptySet();
    }

    /**
     * Evaluates the argument through the handler, filling an AssignmentMap. If an object results,
     * every assignment of the builder is returned in iteration order. Otherwise a stereotype
     * handler yields null, so the command does not apply, and any other handler throws with the
     * class and expression in the message.
     */
    @SuppressWarnings("unchecked")
    private Set<Assignment> createObject(InfoNode env, Variable argument, String contextName, ClassHandler handler) {

        AssignmentMap builder = new AssignmentMap();
        Object object = env.evaluate(handler, argument, builder);
        if (object != null) {
            LinkedHashSet<Assignment> results = new LinkedHashSet<Assignment>();
            for (Iterator it = builder.assignmentIterator(); it.hasNext();) {
                results.add((Assignment) it.next());
            }
            return results;
        }

        if (handler instanceof StereotypeClassHandler) {
            return null;
        }

        if (handler == null) {
            throw new NullPointerException("Handler is null.");
        }

        throw new RuntimeException("Can't create object for class \"" + contextName + "\" and expression \""
                + argument.getCache().getLiteral() + "\" - handler is of type " + handler.getClass().getName());
    }
}
