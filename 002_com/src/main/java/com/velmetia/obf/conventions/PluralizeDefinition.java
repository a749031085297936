/*
 * Ties a naming rule to Utility.pluralize. targetOf takes the first argument of a call as the
 * single target, and createRule wraps it in a BoundRule that receives this definition. That
 * BoundRule then checks the bound value against the resolved literal through the
 * PluralizeTransform returned by getTransform.
 */
package com.velmetia.obf.conventions;

import com.velmetia.codegen.util.Utility;
import com.velmetia.codegen.util.Utility;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Method;
import com.velmetia.ast.Variable;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.rules.Rule;
import com.velmetia.obf.rules.RuleDefinition;
import com.velmetia.obf.rules.Transform;

import java.util.List;

/**
 * Rules compare names through Utility.pluralize, bound to Utility.pluralize(String).
 */
public class PluralizeDefinition extends RuleDefinition
{
    /**
     * Each call hands the name to Utility.pluralize and returns its result; this is the transform
     * BoundRule applies in checkAssignment.
     */
    public final static class PluralizeTransform implements Transform
    {
        private static final long serialVersionUID = 1L;


        @Override
        public String transform(String aName)
        {
            return Utility.pluralize(aName);
        }
    }

    /**
     * One stateless instance is shared by every rule this definition creates.
     */
    private static final Transform TRANSFORM = new PluralizeTransform();

    private static final long serialVersionUID = 1L;


    public PluralizeDefinition()
    {
        // Looks up Utility.pluralize with a single String parameter; construction fails with a
        // RuntimeException if it is absent.
        super(Utility.class, "pluralize", String.class);
    }


    @Override
    public Transform getTransform()
    {
        return TRANSFORM;
    }


    @Override
    public boolean allowsMultipleTargets()
    {
        return false;
    }


    @Override
    public boolean allowsSingleTarget()
    {
        return true;
    }


    @Override
    public Expressible targetOf(Variable forTarget)
    {
        // A non-method variable, or a call whose first argument is not a Variable, has no target
        // and yields null.
        if (!(forTarget instanceof Method))
        {
            return null;
        }
        else
        {
            Method call = (Method)forTarget;

            Expressible firstParameter = call.getFirstParameter();

            if (!(firstParameter instanceof Variable))
            {
                return null;
            }
            else
            {
                return (Variable)firstParameter;
            }
        }
    }


    @Override
    public Rule createRule(Expressible aTarget, Literal literal, List<Transform> aTransforms)
    {
        return new BoundRule(this, aTarget, literal, aTransforms);
    }


    @Override
    public Rule createRule(List<Expressible> aTargetList, Literal literal, List<Transform> aTransformList)
    {
        return new BoundRule(this, aTargetList, literal, aTransformList);
    }


    /**
     * The argument is returned unchanged regardless of isCalled.
     */
    @Override
    public Expressible adjust(Expressible argument, boolean isCalled)
    {
        return argument;
    }
}
