/*
 * Checks a string value against what its bound targets hold, using the owning definition's
 * transform as the naming convention. CamelUpperDefinition and PluralizeDefinition create it.
 * apply resolves the current value through the rule's owner, fetches each target's bound string
 * from the parse result, runs the rule's own transforms, and compares the two through
 * checkAssignment. Only one of the target list and the single primary is set, because Rule's
 * public constructors pass null for the other. A mismatch is reported as a MatchException, while a
 * match or an unresolved value returns quietly.
 */
package com.velmetia.obf.conventions;

import com.velmetia.features.FeatureHandler;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.rules.Rule;
import com.velmetia.obf.rules.RuleDefinition;
import com.velmetia.obf.rules.Transform;

import java.text.MessageFormat;
import java.util.List;

public class BoundRule extends Rule
{
    /**
     * The definition that created this rule: its handler lets resolveValue accept values directly,
     * and its transform is the convention that checkAssignment applies.
     */
    private final RuleDefinition definition;

    private static final long serialVersionUID = 1L;


    public BoundRule(RuleDefinition aRuleDefinition, List<Expressible> aTargetList, Literal literal, List<Transform> aTransformList)
    {
        super(aTargetList, literal, aTransformList);

        definition = aRuleDefinition;
    }


    public BoundRule(RuleDefinition aRuleDefinition, Expressible aTarget, Literal literal, List<Transform> aTransforms)
    {
        super(aTarget, literal, aTransforms);

        definition = aRuleDefinition;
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
    @Override
    public void apply(
            Value aCurrentValue,
            LocalVariableAccess aRemainingExpr,
            ParseResultView aParseResult,
            WalkContext aContext,
            boolean isCalled) throws MatchException
    {
        // Only string values can be compared by name, so any other value kind makes the rule a
        // no-op.
        if (!(aCurrentValue instanceof StringValue)) return;

        StringValue curValueAccess = (StringValue)aCurrentValue;

        String curValue = curValueAccess.asString();

        // Maps the value through the owner; with no owner set, findHandler receives null and this
        // yields null, so the rule does nothing.
        String literal = resolveValue(curValue, getOwner());

        if (literal == null) return;

        if (getTargets() != null)
        {
            for (Expressible curTarget : getTargets())
            {
                String valueToCheck = resolveString(
                        curTarget,
                        aRemainingExpr,
                        aParseResult,
                        aContext,
                        isCalled);

                // A target with no string binding in the parse result is skipped rather than
                // failing the match.
                if (valueToCheck == null) continue;

                if (getTransforms() != null)
                {
                    for (Transform curTransform : getTransforms())
                    {
                        // Transforms run in list order, each on the previous result; a transform
                        // that returns null makes the check below skip this target.
                        valueToCheck = curTransform.transform(valueToCheck);
                    }
                }

                if (valueToCheck == null) continue;

                // The target's bound value is passed as curValue, so the definition transform D is
                // applied to it. With literal L, bound value V and rule transforms t1, t2, the
                // test is L.equals(D(t2(t1(V)))).
                checkAssignment(
                        aContext,
                        literal,
                        valueToCheck,
                        curTarget,
                        aParseResult);
            }
        }
        else if (getPrimary() != null)
        {
            String valueToCheck = resolveString(
                    getPrimary(),
                    aRemainingExpr,
                    aParseResult,
                    aContext,
                    isCalled);

            // In the primary case the rule's transforms run on the resolved literal instead of on
            // the bound value.
            String primary = literal;

            if (getTransforms() != null)
            {
                for (Transform curTransform : getTransforms())
                {
                    primary = curTransform.transform(primary);
                }
            }

            if (valueToCheck == null) return;

            // The arguments are swapped against the target case: the bound primary value V is the
            // expected string, and the test is V.equals(D(t2(t1(L)))).
            checkAssignment(
                    aContext,
                    valueToCheck,
                    primary,
                    getPrimary(),
                    aParseResult);
        }
    }


    /**
     * Unlike the base version, a value whose expressible carries this definition's own handler is
     * returned unchanged. An expressible with no handler yields null before the base class can
     * match it against the rule's literal, and other handlers fall through to the resolver chain.
     */
    @Override
    protected String resolveValue(String aLiteral, Expressible anExpressible)
    {
        {
            FeatureHandler handler = findHandler(anExpressible);

            if (handler == null) return null;

            if (handler == definition.getHandler())
            {
                return aLiteral;
            }
        }

        return super.resolveValue(aLiteral, anExpressible);
    }


    private void checkAssignment(
            WalkContext aContext,
            String literal,
            String curValue,
            Expressible anExpressible,
            ParseResultView aParseResult) throws MatchException
    {
        // The comparison is exact and case-sensitive through String.equals; apply passes a
        // non-null literal in both branches.
        String valueToCheck = definition.getTransform().transform(curValue);

        boolean matches = literal.equals(valueToCheck);

        if (!matches)
        {
            // Verbose mode builds a message naming the expressible's cached literal and this
            // class; in MessageFormat each doubled single quote prints as one quote around the
            // argument.
            if (aContext.isVerbose())
            {
                String name = this.getClass().getName();
                Object id = anExpressible.getCache();

                String message = "Assignment's value != calculated value for ''{0}'' (in ''{1}'')";
                message = MessageFormat.format(message, id, name);

                throw new MatchException(message, (TreeNode)anExpressible, aParseResult);
            }
            else
            {
                // Without verbose mode a shared exception instance is thrown, so no message or
                // node is attached.
                throw MatchException.INSTANCE;
            }
        }
    }
}
