package com.velmetia.ocl.functions;

import com.velmetia.obf.condition.ChainElement;
import com.velmetia.obf.condition.ConditionCheck;
import com.velmetia.obf.condition.Expression2;
import com.velmetia.obf.evaluation.ConditionChain;
import com.velmetia.obf.evaluation.EvaluationEnvironment;
import com.velmetia.obf.evaluation.ExecutionScope;
import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ArgumentList;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.Operand;
import com.velmetia.obf.feature.Converter;
import com.velmetia.obf.feature.FeatureModuleType;
import com.velmetia.obf.feature.FunctionCheck;
import com.velmetia.obf.resolve.ResolveException;
import com.velmetia.obf.result.EvalResult;
import com.velmetia.obf.template.TemplateKey;
import com.velmetia.obf.types.TypeServices;

import java.util.Iterator;
import java.util.List;

/**
 * isInstance is declared on the type type and takes one object-typed argument. It reports no
 * target operand and no replacement operand.
 */
public class IsInstanceFunction extends FeatureModuleType {
    private static final long serialVersionUID = 1L;

    private class IsInstanceCheck extends FunctionCheck {

        public IsInstanceCheck(List<Operand> targets, TemplateKey parentKey, List<Converter> afterConverters) {
            super(targets, parentKey, afterConverters);
        }

        public IsInstanceCheck(Operand function, TemplateKey parentKey, List<Converter> afterConverters) {
            super(function, parentKey, afterConverters);
        }

        @Override
        public void check(EvalResult target, Expression2 equalExpression, EvaluationEnvironment env, ExecutionScope scope, boolean immediate)
                throws ResolveException {

            // Only an argument-list call has an argument to compare, so any other function makes
            // the check a no-op.
            if (!(getFunction() instanceof ArgumentList)) {
                return;
            }

            ArgumentList argList = (ArgumentList) getFunction();
            // The element found for this call must be a ConditionCheck. Without one there is
            // nothing to compare, so the check returns.
            ConditionCheck currentCheck = (ConditionCheck) env.findElement(argList, scope);
            if (currentCheck == null) {
                return;
            }

            boolean currentNegated = currentCheck.isNegated();

            Operand currentTarget = argList.getTarget();
            // Two isInstance checks are matched on their first argument, at index 0.
            Argument currentArg = getArgument(argList, 0, Argument.class, scope);
            if (currentTarget == null || currentArg == null) {
                return;
            }

            // look for a non-negated isInstance check on the same argument
            for (EvaluationEnvironment contextEnv = env; null != contextEnv; contextEnv = ((ConditionChain) contextEnv).getParent()) {
                Iterator<?> chainContents = env.getElements();
                while (chainContents.hasNext()) {
                    ChainElement element = (ChainElement) chainContents.next();
                    Operand content = element.getOperand();
                    if (!(content instanceof ArgumentList)) {
                        continue;
                    }
                    ArgumentList contentArgList = (ArgumentList) content;
                    if (!"isInstance".equals(contentArgList.getName())) {
                        continue;
                    }
                    Argument contentArg = getArgument(contentArgList, 0, Argument.class, scope);
                    if (!currentArg.equals(contentArg)) {
                        continue;
                    }

                    // An isInstance element with an equal argument is cast to ConditionCheck, so
                    // it must be one.
                    ConditionCheck contentCheck = (ConditionCheck) element;
                    boolean contentNegated = contentCheck.isNegated();

                    // The search ends when it finds a match where neither check is negated. A
                    // match where either side is negated does not end it.
                    if (!contentNegated && !currentNegated) {
                        return;
                    }
                }
            }

        }

    }

    public IsInstanceFunction() {
        super(TypeServices.getInstance().getTypeSystem().getTypeType(), "isInstance", new Object[] {
                TypeServices.getInstance().getTypeSystem().getObjectType() });
    }

    @Override
    public FunctionCheck createTargetsCheck(List<Operand> targets, TemplateKey parentKey, List<Converter> afterConverter) {
        return new IsInstanceCheck(targets, parentKey, afterConverter);
    }

    @Override
    public FunctionCheck createCheck(Operand target, TemplateKey parentKey, List<Converter> afterConverter) {
        return new IsInstanceCheck(target, parentKey, afterConverter);
    }

    @Override
    public boolean hasTargetOperand() {
        return false;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public Operand getTargetOperand(ExpressionNode ref) {
        return null;
    }

    @Override
    public Operand getReplacedOperand(Operand ref, boolean noList) {
        return null;
    }

}
