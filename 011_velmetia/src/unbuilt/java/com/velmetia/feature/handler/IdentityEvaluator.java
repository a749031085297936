/*
 * Binds the call's target expression directly to the argument value, unless the target token is
 * already bound.
 */
package com.velmetia.feature.handler;

import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.bindings.ResultBinding;
import com.velmetia.obf.evaluation.CallContext;
import com.velmetia.obf.evaluation.EvalContext;
import com.velmetia.obf.evaluation.Scope;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.Expression3;
import com.velmetia.obf.statements.FunctionExpression;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class IdentityEvaluator extends AbstractFunction
{
  @Override
  public Set<Binding> evaluate(final Object aTarget,
    final List<Expression2> aArgs,
    final EvalResult aArgument,
    final FunctionExpression aCurrentExpression,
    final EvalContext aEvalContext,
    final Scope aScope,
    final CallContext aCallContext)
  {
    final Expression3 selfTypeExpression = (Expression3)aCurrentExpression.getTargetExpression();
    if (aEvalContext.getBindingState().isBound(
      selfTypeExpression.getToken()))
    {
      // Already bound: an empty set leaves the existing binding as it is.
      return Collections.emptySet();
    }
    // A new binding needs CREATE permission; otherwise null signals no outcome.
    if (aScope.allows(Scope.CREATE))
    {
      final ResultBinding binding = new ResultBinding();
      binding.setExpression(selfTypeExpression);
      binding.setValue(aArgument);
      // The cast widens ResultBinding to Binding so that singleton yields a Set<Binding>.
      return Collections.singleton((Binding)binding);
    }
    return null;
  }
}
