/*
 * Base of every naming check: holds a literal, either a deduplicated target list or a single
 * primary, transforms and an owner, and gives subclasses the lookups apply needs. resolveString
 * finds the string bound to a target in the parse result and passes it to resolveValue.
 * resolveValue accepts it when the target is the rule's literal, or else follows Resolver entries
 * registered with ReversePlugin whose handler matches the target's. The literal is transient: it
 * is written as its text and looked up again in ExpressionCache on read. An owner can be set only
 * once.
 */
package com.velmetia.obf.rules;

import com.velmetia.features.FeatureHandler;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.messages.AnalysisMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A rule instance bound to a literal, its targets (or a single primary target) and
 * the transforms to apply.
 */
public abstract class Rule implements Serializable
{
    /**
     * Compared by reference in resolveValue, so the instance matters and not only its text.
     */
    private transient Literal literal;
    private final Transform[] transforms;
    private final Expressible primary;
    /**
     * Null when the rule was built with a primary; otherwise each element has a distinct cached
     * literal.
     */
    private final Expressible[] targets;
    /**
     * Set at most once to a non-null value through setOwner; subclasses resolve the current value
     * through it.
     */
    private Expressible owner;

    private static final long serialVersionUID = 1L;


    public Rule(List<Expressible> aTargetList, Literal literal, List<Transform> aTransformList)
    {
        this(null, aTargetList, literal, aTransformList);
    }


    public Rule(Expressible aPrimary, Literal literal, List<Transform> aTransformList)
    {
        this(aPrimary, null, literal, aTransformList);
    }


    /**
     * From the public constructors, only one of aPrimary and aTargetList is non-null.
     */
    private Rule(Expressible aPrimary, List<Expressible> aTargetList, Literal literal, List<Transform> aTransformList)
    {
        this.literal = literal;

        if (aTargetList != null)
        {
            ArrayList<Expressible> targetListCopy = new ArrayList<Expressible>();
            // Targets are deduplicated by their cached literal, keeping the first occurrence and
            // the input order: a, b, a2, where a2 shares a's literal, become [a, b].
            Set<Literal> aTargetSet = new LinkedHashSet<Literal>();

            boolean add;

            for (Expressible curTarget : aTargetList)
            {
                add = aTargetSet.add(curTarget.getCache());

                if (add)
                {
                    targetListCopy.add(curTarget);
                }
            }

            targets = targetListCopy.toArray(new Expressible[targetListCopy.size()]);
        }
        else
        {
            targets = null;
        }

        // An empty transform list is stored as null, so callers only need a null check before
        // iterating.
        if (aTransformList != null && aTransformList.size() != 0)
        {
            transforms = aTransformList.toArray(new Transform[aTransformList.size()]);
        }
        else
        {
            transforms = null;
        }

        primary = aPrimary;
    }


    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();

        // A presence flag precedes the text so readObject can restore a null literal; writeUTF
        // throws UTFDataFormatException when the text encodes to more than 65535 bytes.
        out.writeBoolean(literal != null);

        if (literal != null) out.writeUTF(literal.getLiteral());
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        if (in.readBoolean())
        {
            String literalTmp = in.readUTF();

            ExpressionCache cache = ExpressionCache.getInstance();

            // The literal is obtained again from the shared ExpressionCache by its text instead of
            // being read as an object.
            literal = cache.getExpression(literalTmp);
        }
    }


    /**
     * Checks the given value against this rule.
     * 
     * @param aCurrentValue
     *            the current value the rule might apply to
     * @param aRemainingExpr
     *            the current expression to match with the value given
     * @param aParseResult
     *            the parse result of the current expression
     * @param aContext
     *            the walk context to use
     * @param isCalled 
     *            flag passed on to the binding lookups
     * @throws MatchException
     */
    public abstract void apply(
            Value aCurrentValue,
            LocalVariableAccess aRemainingExpr,
            ParseResultView aParseResult,
            WalkContext aContext,
            boolean isCalled) throws MatchException;


    /**
     * Yields null when the target's literal has no single-variable binding or the bound value is
     * not a string; otherwise yields whatever resolveValue makes of that string.
     */
    protected String resolveString(
            Expressible aTarget,
            LocalVariableAccess aRemainingExpr,
            ParseResultView aParseResult,
            WalkContext aContext,
            boolean isCalled)
    {
        SingleVariableAccess access = findLiteralBinding(
                aTarget.getCache(),
                aRemainingExpr,
                aParseResult,
                aContext,
                isCalled);

        if (access != null)
        {
            Value value = access.getValue();

            if (value instanceof StringValue)
            {
                String literal = ((StringValue)value).asString();

                return resolveValue(literal, aTarget);
            }
        }

        return null;
    }


    /**
     * Walks from an expressible toward the rule's literal, recursing on the entry from the first
     * Resolver whose handler is identical and which yields one. It ends with aLiteral once an
     * expressible's cached literal is this rule's literal, and with null when there is no handler
     * or no resolver yields an entry.
     */
    protected String resolveValue(String aLiteral, Expressible forExpressible)
    {
        if (forExpressible.getCache() == literal)
        {
            return aLiteral;
        }
        else
        {
            FeatureHandler handler = findHandler(forExpressible);

            if (handler == null) return null;

            List<Resolver> resolvers = ReversePlugin.getInstance().getReverseEvaluators().getListeners();

            for (Resolver curResolver : resolvers)
            {
                FeatureHandler curHandler = curResolver.getHandler();

                if (handler == curHandler)
                {
                    Map.Entry<Expressible, String> entry = curResolver.resolveEntry(
                            aLiteral,
                            forExpressible);

                    // The first non-null entry decides the result, even if the recursive call then
                    // returns null; later resolvers are not tried.
                    if (entry != null)
                    {
                        return resolveValue(
                                entry.getValue(),
                                entry.getKey());
                    }
                }
            }
        }

        return null;
    }


    /**
     * Only Variables carry a feature binding; any other expressible, including null, yields null.
     */
    protected FeatureHandler findHandler(Expressible forExpressible)
    {
        if (!(forExpressible instanceof Variable))
        {
            // TODO: Handle other Expressible
            return null;
        }
        else
        {
            Variable curVar = (Variable)forExpressible;

            FeatureBinding binding = curVar.getKind();

            if (binding == null)
            {
                return null;
            }
            else
            {
                return binding.getFeatureHandler();
            }
        }
    }


    protected SingleVariableAccess findBinding(
            Expressible forExpressible,
            ParseResultView aParseResult,
            WalkContext aContext,
            boolean isCalled)
    {
        // A missing parse result means there is no binding, not an error.
        if (aParseResult == null) return null;

        if (forExpressible instanceof Variable)
        {
            Variable curValue = (Variable)forExpressible;

            Expression access = aParseResult.getBindingFor(curValue, aContext);

            if (access instanceof SingleVariableAccess)
            {
                return (SingleVariableAccess)access;
            }
            else
            {
                // TODO: Handle other types
                return null;
            }
        }
        else
        {
            // TODO: Handle other types
            return null;
        }
    }


    /**
     * Finds the expression bound to a literal at the current point; only a SingleVariableAccess
     * counts as a binding here.
     */
    protected SingleVariableAccess findLiteralBinding(
            Literal forLiteral,
            LocalVariableAccess aRemainingExpr,
            ParseResultView aParseResult,
            WalkContext aContext,
            boolean isCalled)
    {
        Expression access = aParseResult.findBinding(forLiteral, aRemainingExpr, aContext);

        if (!(access instanceof SingleVariableAccess))
        {
            // TODO: Handle other access types
            return null;
        }
        else
        {
            return (SingleVariableAccess)access;
        }
    }


    /**
     * Same lookup as findLiteralBinding, but only a condition expression is accepted, since it
     * carries the truth value PrimitiveDefinition needs.
     */
    protected ConditionExpression findAttribute(
            Literal forAttribute,
            LocalVariableAccess aRemainingExpr,
            ParseResultView aParseResult,
            WalkContext aContext,
            boolean isCalled)
    {
        Expression access = aParseResult.findBinding(forAttribute, aRemainingExpr, aContext);

        if (!(access instanceof ConditionExpression))
        {
            // TODO: Handle other access types
            return null;
        }
        else
        {
            return (ConditionExpression)access;
        }
    }

    protected <T extends TreeNode> T castArgument(
            TreeNode root,
            int idx,
            Class<T> expectedClass,
            WalkContext context)
    {
        // An index past the last child is reported through the context's reporter and yields null;
        // idx 2 on a node with two children is such a case.
        if (root.getChildCount() <= idx)
        {
            context.getReporter().report(
                    AnalysisMessage.ABSTRACT_METHOD_EVALUATOR,
                    new Object[] { idx, root });

            return null;
        }

        TreeNode argument = root.getChildAt(idx);

        // A child of the wrong type yields null without a report.
        if (expectedClass.isInstance(argument))
        {
            return expectedClass.cast(argument);
        }
        else
        {
            return null;
        }
    }

    /**
     * Setting the same owner again returns null and changes nothing, while setting any other owner
     * when one exists throws IllegalStateException, so a call that returns always returns null.
     */
    public Expressible setOwner(Expressible forOwner)
    {
        if (owner == forOwner) return null;

        Expressible retval = owner;

        if (retval != null) throw new IllegalStateException();

        owner = forOwner;

        return retval;
    }

    public Expressible getOwner()
    {
        return owner;
    }

    /**
     * Null when no transforms were given.
     */
    public Transform[] getTransforms()
    {
        return transforms;
    }

    public Expressible getPrimary()
    {
        return primary;
    }

    /**
     * Null for a rule built with a primary; BoundRule tests this first to choose the target-list
     * branch.
     */
    public Expressible[] getTargets()
    {
        return targets;
    }
}
