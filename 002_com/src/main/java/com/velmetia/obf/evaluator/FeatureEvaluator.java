/*
 * Turns a variable or method reference into a Java value, using the node's cache key to look up
 * bindings and store assignments and its kind's feature handler to read a field or invoke a
 * method. Subclasses can supply a target for static methods through resolveStaticTarget and change
 * argument evaluation through evaluateArguments.
 */
package com.velmetia.obf.evaluator;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Method;
import com.velmetia.ast.Variable;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.uml.mapping.ElementBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Resolves a variable or method. It tries a value bound on infoNode, then a single store
 * assignment, then a field read or method call on the parent expression, or for a variable without
 * one a value bound on an enclosing node.
 */
public class FeatureEvaluator extends NodeEvaluator<Variable> {
    public FeatureEvaluator(EvaluatorRegistry evaluator) {
        super(evaluator);
    }

    @Override
    public Object evaluate(Variable expressible, InfoNode infoNode) throws EvaluationException {

        // The key is the cache's string form, the same key used for enclosing nodes below. A bound
        // ElementBinding is rejected here with an exception rather than returned.
        Object value = infoNode.getValues().get((expressible.getCache()).toString());
        if (value != null) {
            if (value instanceof ElementBinding) {
                throw new EvaluationException(expressible, "AboutToCreate found.", null);
            }
            return value;
        }

        // Only a SingleAssignment is used: its first value becomes a Boolean, an object of the
        // feature's type deserialized from its string form, or null. Any other assignment, or a
        // NullValue whose isNull is false, falls through.
        Assignment assignment = infoNode.getStore().getAssignment(expressible.getCache());
        if (assignment instanceof SingleAssignment) {
            Value assigned = ((SingleAssignment) assignment).firstAssignment();
            if (assigned instanceof BooleanValue) {
                return ((BooleanValue) assigned).isAssigned();
            }
            if (assigned instanceof StringValue) {
                return expressible.getKind().getFeatureHandler().getType().deserialize(assigned.asString());
            }
            if (assigned instanceof NullValue && ((NullValue) assigned).isNull()) {
                return null;
            }
        }

        Expressible parent = expressible.getReceiver();
        // With no bound value, no usable assignment and no parent, the variable is one of an
        // enclosing loop (the class of a member loop's element), bound in an enclosing node, or
        // cannot be resolved.
        for (InfoNode outer = infoNode.getParent(); parent == null && outer != null; outer = outer.getParent()) {
            Object bound = outer.getValues().get(expressible.getCache().toString());
            if (bound != null && !(bound instanceof ElementBinding))
                return bound;
        }
        if (parent == null) {
            throw new EvaluationException(expressible,
                    new StringBuilder().append("Variable '").append(expressible.getCache().toString()).append("' not found.").toString(), null);
        }

        // With a receiver, the kind's feature handler decides: a method handler needs a Method
        // node, and a field handler needs a non-null receiver value.
        FeatureHandler feature = expressible.getKind().getFeatureHandler();
        if (feature instanceof MethodHandler) {
            MethodHandler methodHandler = (MethodHandler) feature;
            if (expressible instanceof Method) {
                Object object = null;
                // Static methods take their target from resolveStaticTarget, and the receiver
                // expression is not evaluated.
                if (methodHandler.isStatic()) {
                    object = resolveStaticTarget(parent, feature);
                } else {
                    object = evaluator.evaluate(parent, infoNode);
                    if (object == null) {
                        throw new EvaluationException(expressible, "Nullevaluation", null);
                    }
                }
                return methodHandler.invoke(object, evaluateArguments(expressible, infoNode));
            } else {
                throw new EvaluationException(expressible, "Expressible should be a method.", null);
            }

        } else if (feature instanceof FieldHandler) {
            FieldHandler fieldHandler = (FieldHandler) feature;
            Object object = evaluator.evaluate(parent, infoNode);
            if (object == null) {
                throw new EvaluationException(expressible, "Nullevaluation", null);
            }
            if (fieldHandler instanceof CollectionFieldHandler) {
                return ((CollectionFieldHandler) fieldHandler).getCollection(object);
            }
            return fieldHandler.read(object);
        } else {
            throw new EvaluationException(expressible, "Wrong feature handler.", null);
        }
    }

    /**
     * Returns null here, so static methods are invoked with a null target unless a subclass
     * overrides this.
     */
    protected Object resolveStaticTarget(Expressible target, FeatureHandler feature) {
        return null;
    }

    /**
     * Arguments are evaluated in parameter order against the same infoNode, and the first failure
     * aborts the call. The cast holds because evaluate calls this only for Method nodes.
     */
    protected Object[] evaluateArguments(Variable expressible, InfoNode infoNode) throws EvaluationException {
        List<Object> arguments = new ArrayList<Object>();
        for (ListIterator iterator = ((Method)expressible).parameterIterator(); iterator.hasNext();) {
            Expressible argument = (Expressible) iterator.next();
            arguments.add(evaluator.evaluate(argument, infoNode));
        }
        return arguments.toArray();
    }

}
