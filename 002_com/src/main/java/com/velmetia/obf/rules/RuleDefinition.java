package com.velmetia.obf.rules;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Variable;
import com.velmetia.expressions.Literal;

import java.util.List;

/**
 * This class is responsible for creating {@link Rule}s.
 */
public abstract class RuleDefinition extends HandlerSource
{
    private static final long serialVersionUID = 1L;

    /**
     * The handler named aName on the receiver type is resolved here. See HandlerSource for the
     * lookup order.
     */
    public RuleDefinition(Object aReceiverCommentedBy, String aName, Object... aParameterCommentedBy)
    {
        super(aReceiverCommentedBy, aName, aParameterCommentedBy);
    }

    /**
     * @param aTargetList
     * the list where to assign the values on
     * @param literal
     * the literal used to access the values
     * @param aTransformList
     * the list of transformations to apply
     * @return
     * an instance of the Rule interface created to deal with the given
     * arguments
     */
    abstract public Rule createRule(List<Expressible> aTargetList, Literal literal, List<Transform> aTransformList);

    /**
     * @param target
     * the target to assign the value on
     * @param literal
     * the literal used to access the values
     * @param aTransformList
     * the list of transformations to apply 
     * @return
     * an instance of the Rule interface created to deal with the given arguments
     */
    abstract public Rule createRule(Expressible target, Literal literal, List<Transform> aTransformList);

    /**
     * BoundRule applies this transform in every check, so definitions used with BoundRule must
     * return a non-null transform.
     */
    public Transform getTransform()
    {
        return null;
    }

    /**
     * @param forTarget
     *            the variable to find the target for
     * @return an expressible that represents the target or <code>null</code> if this
     *         rule does not support such a target
     */
    abstract public Expressible targetOf(Variable forTarget);


    /**
     * @param aVariable
     * the variable to adjust
     * @param isCalled
     * flag describing how the variable is used
     * @return
     * the adjusted variable representing the target of the rule
     */
    abstract public Expressible adjust(Expressible aVariable, boolean isCalled);

    abstract public boolean allowsSingleTarget();

    abstract public boolean allowsMultipleTargets();
}
