/*
 * Defines the camel-case-to-upper-case convention: rules built here compare a bound value after
 * passing it through Utility.camelToUpperCase. Only a call whose first argument is a variable is
 * accepted, and that argument becomes the rule's single target. The handler for that Utility
 * method is looked up at construction, so the BoundRule this creates can recognise values coming
 * straight from that call.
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
 * Rule definition for names derived using the camel case to upper case convention.
 */
public class CamelUpperDefinition extends RuleDefinition
{
    /**
     * Delegates each name to Utility.camelToUpperCase; BoundRule.checkAssignment reaches it
     * through getTransform.
     */
    private final static class CamelUpperTransform implements Transform
    {
        private static final long serialVersionUID = 1L;


        @Override
        public String transform(String aName)
        {
            return Utility.camelToUpperCase(aName);
        }
    }

    /**
     * The transform holds no state, so one shared instance serves every rule made from this
     * definition.
     */
    private static final Transform TRANSFORM = new CamelUpperTransform();

    private static final long serialVersionUID = 1L;


    public CamelUpperDefinition()
    {
        // Binds the handler to Utility.camelToUpperCase(String); HandlerSource throws a
        // RuntimeException if that method cannot be found.
        super(Utility.class, "camelToUpperCase", String.class);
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
        // Only method calls have a target: any other variable, or a call whose first argument is
        // not a variable, yields null.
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
     * The argument is used as given, whatever isCalled says.
     */
    @Override
    public Expressible adjust(Expressible argument, boolean isCalled)
    {
        return argument;
    }
}
