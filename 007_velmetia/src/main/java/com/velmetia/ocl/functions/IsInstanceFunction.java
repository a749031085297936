/*
 * Defines an isInstance function on the type type, taking one object-typed argument, and the rule
 * built for its calls. On apply, the rule looks up the condition bound to the call in the
 * environment. It then walks the environment and each parent view, searching the bindings for
 * another isInstance call with an equal first argument. Every outcome of that search ends with
 * apply returning. The definition accepts only a single target, and both targetOf and adjust
 * return null.
 */
package com.velmetia.ocl.functions;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Method;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.expressions.Literal;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.jw.TypeSystemPlugin;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.rules.Rule;
import com.velmetia.obf.rules.RuleDefinition;
import com.velmetia.obf.rules.Transform;

import java.util.Iterator;
import java.util.List;

public class IsInstanceFunction extends RuleDefinition {
    private static final long serialVersionUID = 1L;

    /**
     * Keeps no fields of its own; each apply reads the owner call and the environment afresh.
     */
    private class IsInstanceCheck extends Rule {

        /**
         * Both constructors only forward to Rule; unlike the length and prefix checks, nothing is
         * parsed from the function up front.
         */
        public IsInstanceCheck(List<Expressible> targets, Literal parentKey, List<Transform> afterConverters) {
            super(targets, parentKey, afterConverters);
        }

        public IsInstanceCheck(Expressible function, Literal parentKey, List<Transform> afterConverters) {
            super(function, parentKey, afterConverters);
        }

        @Override
        public void apply(Value target, LocalVariableAccess equalExpression, ParseResultView env, WalkContext scope, boolean immediate)
                throws MatchException {

            // Only a method call has an argument to compare, so any other function makes
            // the check a no-op.
            if (!(getOwner() instanceof Method)) {
                return;
            }

            Method argList = (Method) getOwner();
            // The element found for this call must be a condition. Without one there is
            // nothing to compare, so the check returns.
            ConditionExpression currentCheck = (ConditionExpression) env.getBindingFor(argList, scope);
            if (currentCheck == null) {
                return;
            }

            // The flag named currentNegated holds the condition's isTruthValue result as it is.
            boolean currentNegated = currentCheck.isTruthValue();

            // A null receiver, or a first argument that castArgument cannot give as a syntax node,
            // ends the check like a missing condition.
            Expressible currentTarget = argList.getReceiver();
            TreeNode currentArg = castArgument(argList, 0, TreeNode.class, scope);
            if (currentTarget == null || currentArg == null) {
                return;
            }

            // look for a non-negated isInstance check on the same argument
            for (ParseResultView contextEnv = env; null != contextEnv; contextEnv = ((com.velmetia.obf.cfg.TreeNode) contextEnv).getParent()) {
                // Every binding is cast to Expression; bindings whose variable is not a call named
                // isInstance, or whose first argument is not equal to this call's, are skipped.
                Iterator<?> chainContents = contextEnv.bindingIterator();
                while (chainContents.hasNext()) {
                    Expression element = (Expression) chainContents.next();
                    Expressible content = element.getVariable();
                    if (!(content instanceof Method)) {
                        continue;
                    }
                    Method contentArgList = (Method) content;
                    if (!"isInstance".equals(contentArgList.getName())) {
                        continue;
                    }
                    TreeNode contentArg = castArgument(contentArgList, 0, TreeNode.class, scope);
                    if (!currentArg.equals(contentArg)) {
                        continue;
                    }

                    // An isInstance element with an equal argument is cast to a condition, so
                    // it must be one.
                    ConditionExpression contentCheck = (ConditionExpression) element;
                    boolean contentNegated = contentCheck.isTruthValue();

                    // Stops searching once this call and a matching binding both have a false
                    // isTruthValue; any other pairing keeps searching. Whether or not a match is
                    // found, apply throws no MatchException of its own.
                    if (!contentNegated && !currentNegated) {
                        return;
                    }
                }
            }

        }

    }

    /**
     * Both the declaring type and the single parameter type come from the shared type system.
     */
    public IsInstanceFunction() {
        super(TypeSystemPlugin.getInstance().getTypeSystem().getTypeType(), "isInstance", new Object[] {
                TypeSystemPlugin.getInstance().getTypeSystem().getObjectType() });
    }

    @Override
    public Rule createRule(List<Expressible> targets, Literal parentKey, List<Transform> afterConverter) {
        return new IsInstanceCheck(targets, parentKey, afterConverter);
    }

    @Override
    public Rule createRule(Expressible target, Literal parentKey, List<Transform> afterConverter) {
        return new IsInstanceCheck(target, parentKey, afterConverter);
    }

    /**
     * With these two flags, isInstance accepts one target but not a list of targets, the inverse
     * of the length and prefix functions.
     */
    @Override
    public boolean allowsMultipleTargets() {
        return false;
    }

    @Override
    public boolean allowsSingleTarget() {
        return true;
    }

    /**
     * Neither targetOf nor adjust yields an expression: both return null for every input.
     */
    @Override
    public Expressible targetOf(Variable ref) {
        return null;
    }

    @Override
    public Expressible adjust(Expressible ref, boolean noList) {
        return null;
    }

}
