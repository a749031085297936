/*
 * Defines the isInstance function on the type type, with one object-typed argument, and supplies a
 * check for calls to it that appear as conditions. The check looks up the condition recorded for
 * the call and resolves the call's first argument. It then walks the chain of evaluation contexts
 * from the given one up through each parent. In every context it scans the entries for other
 * isInstance calls whose resolved first argument equals this one. The definition reports no
 * receiver and no path node.
 */
package com.velmetia.obf.functions;

import com.velmetia.obf.base.FunctionCheck;
import com.velmetia.obf.base.FunctionDefinition;
import com.velmetia.obf.base.StringFunction;
import com.velmetia.obf.context.EvalContext;
import com.velmetia.obf.context.NestedEvalContext;
import com.velmetia.obf.context.RalpEvalContext;
import com.velmetia.obf.errors.CheckFailedException;
import com.velmetia.obf.ralp.ArgumentRalp;
import com.velmetia.obf.ralp.Condition;
import com.velmetia.obf.ralp.RalpEntry;
import com.velmetia.obf.results.EvalResult;
import com.velmetia.obf.scope.Scope;
import com.velmetia.obf.statements.AstNode;
import com.velmetia.obf.statements.Expression;
import com.velmetia.obf.statements.FeatureCall;
import com.velmetia.obf.statements.FunctionCall;
import com.velmetia.obf.types.TypeSystemProvider;

import java.util.Iterator;
import java.util.List;

public class IsInstanceFunction extends FunctionDefinition
{
  private static final long serialVersionUID = 1L;

  /**
   * Both constructors only forward to FunctionCheck, so the check keeps no state of its own.
   */
  private class IsInstanceCheck extends FunctionCheck
  {

    public IsInstanceCheck(List<AstNode> ietables, Scope scope, List<StringFunction> feattables)
    {
      super(ietables, scope, feattables);
    }

    public IsInstanceCheck(AstNode iet, Scope scope, List<StringFunction> feattables)
    {
      super(iet, scope, feattables);
    }

    @Override
    public void check(EvalResult evalResult, ArgumentRalp argRalp, EvalContext evalContext,
      RalpEvalContext ralpEvalContext, boolean asChild) throws CheckFailedException
    {
      // Only a direct function call carries the condition and argument this check reads; any other
      // call node ends the check with no effect.
      if (getCallNode() instanceof FunctionCall == false)
      {
        // not applicable in this context
        return;
      }

      FunctionCall sc = (FunctionCall)getCallNode();
      // The cast goes through Object so the lookup result can be treated as a Condition; null
      // means no condition is recorded for this call, and the check stops.
      Condition ref = (Condition)(Object)evalContext.findCondition(sc, ralpEvalContext);
      if (ref == null)
      {
        return;
      }
      boolean myAffirmative = ref.isAffirmative();

      AstNode ts = sc.getTarget();
      // Argument 0 is the type expression, resolved through the ralp context so it can be compared
      // by equals with the resolved arguments of other isInstance calls.
      Expression ta = resolveParameter(sc, 0, Expression.class, ralpEvalContext);

      if (ts == null || ta == null)
      {
        // ill-defined expression
        return;
      }

      // walk the alias contexts, looking for isInstance conditions on the same type
      for (EvalContext currentEvalContext = evalContext; currentEvalContext != null; 
        currentEvalContext = (EvalContext)((NestedEvalContext)currentEvalContext).getParentContext())
      {
        // Each context in the chain is cast to NestedEvalContext to reach its parent, and the walk
        // ends when a parent is null.
        Iterator it = currentEvalContext.entryIterator();
        while (it.hasNext())
        {
          RalpEntry ralp = (RalpEntry)it.next();
          AstNode ent = ralp.getNode();
          if (ent instanceof FunctionCall == false)
          {
            continue;
          }
          FunctionCall alt = (FunctionCall)ent;
          // Only entries made by other isInstance calls are compared, and the name test is exact
          // and case-sensitive.
          if (!"isInstance".equals(alt.getName()))
          {
            continue;
          }
          Expression aTypes = resolveParameter(alt, 0, Expression.class, ralpEvalContext);
          if (!ta.equals(aTypes))
          {
            continue;
          }
          Condition x = (Condition)(Object)ralp;
          // When both the found entry and this call's condition are negative, for example two
          // not-isInstance conditions on the same type, the search stops at the first such match;
          // any other combination keeps scanning.
          if (!x.isAffirmative() && !myAffirmative)
          {
            return;
          }
        }
      }

      // Reaching this point means the whole chain was scanned without a double-negative match.
      return;
    }

  }

  public IsInstanceFunction()
  {
    // The receiver type is the type type and the single parameter is the object type, both taken
    // from the shared type system provider.
    super(TypeSystemProvider.getInstance().getTypeSystem().getTypeType(), "isInstance", new Object[]{TypeSystemProvider.getInstance()
      .getTypeSystem().getObjectType()});
  }

  @Override
  public FunctionCheck createCheck(List<AstNode> receivers,
    Scope scope, List<StringFunction> features)
  {
    return new IsInstanceCheck(receivers, scope, features);
  }

  @Override
  public FunctionCheck createCheck(AstNode receiver, Scope scope,
    List<StringFunction> features)
  {
    return new IsInstanceCheck(receiver, scope, features);
  }

  @Override
  public AstNode getReceiverNode(FeatureCall abc)
  {
    // No receiver node is exposed, which matches hasReceiver returning false.
    return null;
  }

  @Override
  public AstNode getPathNode(AstNode aIe, boolean asParent)
  {
    // no backward path is supplied here
    return null;
  }

  @Override
  public boolean hasReceiver()
  {
    return false;
  }

  @Override
  public boolean isTransparent()
  {
    return true;
  }

}
