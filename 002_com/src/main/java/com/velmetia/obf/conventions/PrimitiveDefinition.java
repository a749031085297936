/*
 * Checks whether a type named by a string is primitive-like against a boolean on the other side of
 * a binding. PrimitiveRule works in two directions: a boolean current value is compared with each
 * target's bound type name, or a string current value is resolved to a type name and compared with
 * a condition bound to the primary's literal. Type names are resolved through the plugin's
 * FeatureAccessModule. Primitive-like means a plain class or any subtype of java.lang.Number,
 * whose handler is looked up once in the constructor and shared by all rules.
 */
package com.velmetia.obf.conventions;

import com.velmetia.codegen.util.Utility;
import com.velmetia.features.ArrayHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Method;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.rules.Rule;
import com.velmetia.obf.rules.RuleDefinition;
import com.velmetia.obf.rules.Transform;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.uml2.uml.Type;

public class PrimitiveDefinition extends RuleDefinition
{
    /**
     * Inner, non-static class, so checkPrimitive can reach the outer numberClassHandler and
     * lookupClass.
     */
    private class PrimitiveRule extends Rule
    {
        public PrimitiveRule(List<Expressible> aTargetList, Literal literal, List<Transform> aTransformList)
        {
            super(aTargetList, literal, aTransformList);
        }


        public PrimitiveRule(Expressible aTarget, Literal literal, List<Transform> aTransformList)
        {
            super(aTarget, literal, aTransformList);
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
                WalkContext aContext, boolean isCalled) throws MatchException
        {
            // Boolean case: the value says whether the targets must name primitive types, and each
            // target's bound string is the type name.
            if (aCurrentValue instanceof BooleanValue)
            {
                BooleanValue curValueAccess = (BooleanValue)aCurrentValue;

                boolean curValue = curValueAccess.asBoolean();

                for (Expressible curTarget : getTargets())
                {
                    String valueToCheck = resolveString(
                            curTarget,
                            aRemainingExpr,
                            aParseResult,
                            aContext,
                            isCalled);

                    // Targets without a string binding are skipped rather than failing.
                    if (valueToCheck == null) continue;

                    checkPrimitive(
                            valueToCheck,
                            curValue,
                            curTarget,
                            aParseResult,
                            aContext);
                }
            }
            else if (aCurrentValue instanceof StringValue)
            {
                // String case: the boolean comes from a condition bound to the primary's literal,
                // and the string value itself is the type name.
                ConditionExpression condition = findAttribute(
                        getPrimary().getCache(),
                        aRemainingExpr,
                        aParseResult,
                        aContext,
                        isCalled);

                // Without such a condition there is nothing to compare against, so the rule does
                // not fire.
                if (condition == null) return;

                boolean value = condition.isTruthValue();

                StringValue curValueAccess = (StringValue)aCurrentValue;

                String curValue = curValueAccess.asString();

                // The value is mapped through the owner as in BoundRule; a null result, including
                // the case where no owner is set, ends the check.
                String literal = resolveValue(curValue, getOwner());

                if (literal == null) return;

                checkPrimitive(
                        literal,
                        value,
                        getPrimary(),
                        aParseResult,
                        aContext);
            }
        }


        /**
         * Throws when whether the named type is primitive-like disagrees with value; a name that
         * cannot be resolved passes silently.
         */
        private void checkPrimitive(
                String valueToCheck,
                boolean value,
                Expressible anExpressible,
                ParseResultView aParseResult,
                WalkContext aContext) throws MatchException
        {
            ClassHandler classHandler;

            // Lookup order is the name as given, then with java.lang., then with java.math.: a
            // bare Integer not found as given is tried as java.lang.Integer, and BigDecimal ends
            // as java.math.BigDecimal.
            classHandler = lookupClass(valueToCheck);

            if (classHandler == null)
            {
                classHandler = lookupClass("java.lang." + valueToCheck);
            }

            if (classHandler == null)
            {
                classHandler = lookupClass("java.math." + valueToCheck);
            }

            if (classHandler == null)
            {
                // Unknown type: nothing to check
                return;
            }

            // Arrays are judged by their component type, one level only, so an array of a
            // primitive-like type counts as primitive-like.
            if (classHandler instanceof ArrayHandler)
            {
                ArrayHandler arrayHandler = (ArrayHandler)classHandler;

                classHandler = arrayHandler.getComponentType();
            }

            // With value true the type must be plain or a Number subtype; java.lang.Integer passes
            // because Number is assignable from it.
            if (value)
            {
                if (!classHandler.isPlain() && !numberClassHandler.isAssignableFrom(classHandler))
                {
                    // As in BoundRule, verbose mode attaches a message and the node, and otherwise
                    // the shared instance is thrown.
                    if (aContext.isVerbose())
                    {
                        String name = this.getClass().getName();
                        Object id = anExpressible.getCache();

                        String message = "Assignment for ''{0}'' is not a primitive (in ''{1}'')";
                        message = MessageFormat.format(message, id, name);

                        throw new MatchException(message, (TreeNode)anExpressible, aParseResult);
                    }
                    else
                    {
                        throw MatchException.INSTANCE;
                    }
                }
            }
            else
            {
                // With value false the test is inverted, so a Number subtype such as
                // java.math.BigDecimal makes the check fail.
                if (classHandler.isPlain() || numberClassHandler.isAssignableFrom(classHandler))
                {
                    if (aContext.isVerbose())
                    {
                        String name = this.getClass().getName();
                        Object id = anExpressible.getCache();

                        String message = "Assignment for ''{0}'' should not be a primitive (in ''{1}'')";
                        message = MessageFormat.format(message, id, name);

                        throw new MatchException(message, (TreeNode)anExpressible, aParseResult);
                    }
                    else
                    {
                        throw MatchException.INSTANCE;
                    }
                }
            }
        }
    }

    /**
     * The class handler for <code>java.lang.Number</code>.
     */
    private final transient ClassHandler numberClassHandler;

    private static final long serialVersionUID = 1L;


    public PrimitiveDefinition()
    {
        // Bound to Utility.isPrimitive taking a UML Type, so HandlerSource resolves the handler
        // from that signature.
        super(Utility.class, "isPrimitive", Type.class);

        try
        {
            // Fetched once per definition and used by every PrimitiveRule it creates; if Number
            // cannot be resolved, construction aborts with a RuntimeException.
            numberClassHandler = Activator.getDefault().getFeatureAccessModule().getClassHandler(
                    Number.class.getName());
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }


    /**
     * @param aClassName the class name to lookup
     * @return the class handler for the given class name or <code>null</code>
     *         if no such class exists.
     */
    private ClassHandler lookupClass(String aClassName)
    {
        // Turns ClassNotFoundException into null so checkPrimitive can continue down its chain of
        // prefixes.
        try
        {
            FeatureAccessModule fam = Activator.getDefault().getFeatureAccessModule();

            return fam.getClassHandler(aClassName);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }


    @Override
    public Rule createRule(List<Expressible> aTargetList, Literal literal, List<Transform> aTransformList)
    {
        return new PrimitiveRule(aTargetList, literal, aTransformList);
    }


    @Override
    public Rule createRule(Expressible aTarget, Literal literal, List<Transform> aTransformList)
    {
        return new PrimitiveRule(aTarget, literal, aTransformList);
    }


    /**
     * Unlike the other definitions, the target is an access to the argument's name member rather
     * than the argument itself, so a call f(x) yields x.name.
     */
    @Override
    public Expressible targetOf(Variable forTarget)
    {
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
                Variable varAccess = new Variable();
                varAccess.setName("name");
                // Only a duplicate of the call's argument is attached; the argument node itself
                // stays where it is.
                Expressible tmp = firstParameter.duplicateAsExpressible();

                // The duplicate is set both as receiver and as child node of the new Variable.
                varAccess.setReceiver(tmp);
                varAccess.addChild((TreeNode)tmp);

                return varAccess;
            }
        }
    }


    @Override
    public Expressible adjust(Expressible argument, boolean isCalled)
    {
        return argument;
    }


    /**
     * Only a single primary target is supported, not a target list.
     */
    @Override
    public boolean allowsSingleTarget()
    {
        return true;
    }


    @Override
    public boolean allowsMultipleTargets()
    {
        return false;
    }
}
