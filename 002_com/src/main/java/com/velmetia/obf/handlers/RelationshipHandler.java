/*
 * Sets the target end of a relationship, either on a pending ElementBinding or directly on a
 * Generalization or InterfaceRealization. The interface class handler is fetched once in the
 * constructor. It is used to force a pending contract binding to be created as an Interface. The
 * eight-argument handle ignores its bindings and delegates to the seven-argument one.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.RelationshipResolver;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;

public class RelationshipHandler
        extends AbstractHandler
        implements MarkerHandler, SetHandler {
    /**
     * Fetched at construction, so a missing Interface class aborts construction with a
     * RuntimeException.
     */
    private final ClassHandler interfaceClassHandler;

    public RelationshipHandler() {
        FeatureAccessModule fam = getFeatureAccessModule();
        try {
            interfaceClassHandler = fam.getClassHandler(Interface.class.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public Set<Assignment> handle(
            Object curLink,
            List<TreeNode> parameters,
            Value value, Variable var,
            InfoNode info,
            LoadState loadState,
            ResolverContext context) {
        // A pending relationship only records the value under its target feature. Null is still
        // returned here, as on every path that does not complete the link directly.
        if (curLink instanceof ElementBinding) {
            ((ElementBinding) curLink).putValue(RelationshipResolver.TARGET_FEATURE, value);
        } else if (value instanceof ObjectValue) {
            Object o2 = ((ObjectValue) value).getValue();
            if (o2 instanceof List) {
                List ol2 = (List) o2;
                // Only a list of exactly one element is handled; empty or longer lists fall
                // through to null.
                if (ol2.size() == 1) {
                    o2 = ol2.get(0);
                    if (o2 instanceof Classifier) {
                        Classifier c2 = (Classifier) o2;
                        if (curLink instanceof Generalization) {
                            ((Generalization) curLink).setGeneral(c2);
                            return Collections.emptySet();
                        } else if (curLink instanceof InterfaceRealization && c2 instanceof Interface) {
                            InterfaceRealization ir = (InterfaceRealization) curLink;
                            ir.getSuppliers().clear();
                            ir.setContract((Interface) c2);
                            return Collections.emptySet();
                        }
                    } else if (o2 instanceof ElementBinding && curLink instanceof InterfaceRealization) {
                        // The contract of a realization is created as an Interface
                        ((ElementBinding) o2).setHandler(interfaceClassHandler);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The bindings are not used, so this behaves exactly like the seven-argument handle.
     */
    @Override
    public Set<Assignment> handle(
            Object match, List<TreeNode> context,
            Value value, Set<ElementBinding> bindings, Variable variable,
            InfoNode info, LoadState loadState,
            ResolverContext resolverContext
    ) {
        return handle(
                match, context, value, variable, info,
                loadState, resolverContext
        );
    }
}
