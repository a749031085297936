/*
 * Links a classifier to other classifiers and leaves the actual linking to subclasses. The
 * classifier is found in the info node's values under the first argument's literal. The
 * seven-argument handle delegates to the eight-argument one with no bindings. When pending
 * bindings are given, each one gets the classifier as its namespace. Otherwise each element of a
 * collection value is passed to linkClassifiers. The visitor path instead pairs a visited
 * classifier with every classifier in the given set through addClassifierRelation.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.uml.mapping.ElementBinding;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;

public abstract class AbstractClassifierHandler
    extends AbstractHandler
implements EObjectVisitor, SetHandler
{
    public Set<Assignment> handle(
            Object curLink, List<TreeNode> parameters, Value value, Variable var,
            InfoNode info, LoadState loadState, ResolverContext context)
    {
        return handle(
                curLink, parameters, value, null, var, info, loadState, context
        );
    }

    /**
     * Returns null when the looked-up object is not a Classifier, after the bindings are filled,
     * or when the value is not an ObjectValue holding a Collection. It returns an empty set only
     * after linking every element. Example: a collection of two classifiers causes two
     * linkClassifiers calls, each with c2 as the first argument.
     */
    public Set<Assignment> handle(
            Object curLink, List<TreeNode> args, Value value,
            Set<ElementBinding> match, Variable var, InfoNode info,
            LoadState loadState, ResolverContext context)
    {
        Expressible ex2 = (Expressible) args.get(0);
        Object context2 = info.getValues().get(
            ex2.getCache().getLiteral()
        );
        if (context2 instanceof Classifier) {
            Classifier c2 = (Classifier)context2;
            if (match != null) {
                // Each pending binding gets this classifier as its namespace
                Iterator<ElementBinding> it = match.iterator();
                while (it.hasNext()) {
                    ElementBinding eb = it.next();
                    eb.putValue("@namespace", new ObjectValue(c2));
                }
                return null;
            } else if (value instanceof ObjectValue) {
                Object v2 = ((ObjectValue)value).getValue();
                if (v2 instanceof Collection) {
                    Collection<Object> v2c = (Collection<Object>)v2;
                    Iterator<Object> it = v2c.iterator();
                    while (it.hasNext()) {
                        // Each element must be a Classifier, or this cast throws a
                        // ClassCastException.
                        linkClassifiers(c2, (Classifier)it.next());
                    }
                    return Collections.emptySet();
                }
            }
        }
        return null;
    }

    /**
     * Called once per collection element, with the looked-up classifier first and the element
     * second.
     */
    protected abstract void linkClassifiers(Classifier c2, Classifier v2);
    
    public void visit(EObject eo, Set<Object> set)
    {
        if (eo instanceof Classifier) {
            Classifier c1 = (Classifier)eo;
            // The set is reinterpreted without checking its elements, so every element is expected
            // to be a Classifier.
            Set<Classifier> set2 = (Set<Classifier>)(Set<?>)set;
            Iterator<Classifier> it = set2.iterator();
            while (it.hasNext()) {
                Classifier c2 = it.next();
                addClassifierRelation(c1, c2);
            }
        }
    }
    
    protected abstract void addClassifierRelation(Classifier c1, Classifier c2);
}
