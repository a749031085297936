/*
 * Defines startsWith on strings, with one string parameter, and a check that enforces its outcome
 * against evaluated string values. The prefix comes from the call's first argument: a single
 * string literal is stored directly, and a feature call is evaluated at check time. getPathNode
 * accepts exactly these argument shapes, while initializeFrom throws IllegalStateException for any
 * other shape. A boolean result is applied to each receiver's evaluated string. A string result is
 * applied to the call's feature-transformed value under the resolved condition's polarity. Any
 * disagreement invalidates the ralp context and throws the shared CheckFailedException.
 */
package com.velmetia.obf.functions;

import com.velmetia.obf.base.FunctionCheck;
import com.velmetia.obf.base.FunctionDefinition;
import com.velmetia.obf.base.StringFunction;
import com.velmetia.obf.context.EvalContext;
import com.velmetia.obf.context.RalpEvalContext;
import com.velmetia.obf.errors.CheckFailedException;
import com.velmetia.obf.ralp.ArgumentRalp;
import com.velmetia.obf.ralp.Condition;
import com.velmetia.obf.results.BooleanResult;
import com.velmetia.obf.results.EvalResult;
import com.velmetia.obf.results.StringResult;
import com.velmetia.obf.scope.Scope;
import com.velmetia.obf.statements.AstNode;
import com.velmetia.obf.statements.ExpressionList;
import com.velmetia.obf.statements.FeatureCall;
import com.velmetia.obf.statements.FunctionCall;
import com.velmetia.obf.statements.StringLiteral;
import com.velmetia.obf.types.TypeSystemProvider;

import java.util.List;

/**
 * Implements a check if one particular string begins with another.
 */
public class StartsWithFunction extends FunctionDefinition
{
  private static final long serialVersionUID = 1L;

  private class StartsWithCheck extends FunctionCheck
  {
    /**
     * Set once initializeFrom has read the argument, so later rebinds keep the first prefix.
     */
    private boolean initialized = false;
    /**
     * Holds a literal prefix, and stays null when the prefix comes from prefixSource.
     */
    private String prefix;

    /**
     * Evaluated to a string on each check when no literal prefix exists.
     */
    private FeatureCall prefixSource;

    public StartsWithCheck(List<AstNode> iets, Scope supi,
      List<StringFunction> feattables)
    {
      // The list form leaves both prefix and prefixSource null until rebind initializes them; in
      // that state checkPrefix returns early.
      super(iets, supi, feattables);
    }

    public StartsWithCheck(AstNode iet, Scope supi,
      List<StringFunction> feattables)
    {
      super(iet, supi, feattables);
      initializeFrom(iet);
    }

    private void initializeFrom(AstNode iet)
    {
      if (initialized)
      {
        return;
      }

      // Shapes that getPathNode rejects with null make this method throw instead, during
      // construction or rebinding.
      if (iet instanceof FunctionCall == false)
      {
        // not applicable in this context
        throw new IllegalStateException();
      }

      FunctionCall fc = (FunctionCall)iet;
      AstNode param = fc.getFirstParameter();
      if (param instanceof FeatureCall)
      {
        // the prefix is evaluated from this call later on
        prefixSource = (FeatureCall)param;
      }
      else if (param instanceof ExpressionList == false)
      {
        // not applicable in this context
        throw new IllegalStateException();
      }
      else
      {
        ExpressionList p = (ExpressionList)param;
        // Requires exactly one element, and it must be a string literal: startsWith("ab") gives
        // the prefix ab, while two elements or a non-literal throw.
        if (p.getElementCount() != 1 || p.getFirstElement() instanceof StringLiteral == false)
        {
          // not applicable in this context
          throw new IllegalStateException();
        }
        prefix = ((StringLiteral)p.getFirstElement()).getLiteral();
      }
      initialized = true;
    }

    @Override
    public void check(EvalResult evalResult, ArgumentRalp argumentRalp, EvalContext evalContext,
      RalpEvalContext ralpEvalContext, boolean refactoringPath) throws CheckFailedException
    {
      if (evalResult instanceof BooleanResult)
      {
        // in this case, the result of the static analysis is a pure boolean value.
        BooleanResult bo = (BooleanResult)evalResult;
        // Unlike the length check, the boolean is used directly as the expected outcome.
        boolean eval = bo.getBooleanValue();

        AstNode[] tables = getReceivers();
        // Receivers whose string evaluates to null are skipped.
        for (AstNode et : tables)
        {
          String stringLit = evaluateString(et, argumentRalp, evalContext, ralpEvalContext, refactoringPath);
          if (stringLit != null)
          {
            checkPrefix(stringLit, argumentRalp, eval, evalContext, ralpEvalContext, refactoringPath);
          }
        }
        return;
      }
      else if (evalResult instanceof StringResult == false)
      {
        // only string results are checked
        return;
      }

      // For a string result, the expected outcome is the polarity of the condition resolved along
      // the path; with no condition there is no check.
      Condition ref = resolveCondition(getPath().getExpression(), argumentRalp, evalContext, ralpEvalContext, refactoringPath);
      if (ref == null)
      {
        return;
      }
      boolean myAffirmative = ref.isAffirmative();

      // The call node's feature functions transform the value first, and a null result skips the
      // check.
      String arg = applyFeatures(((StringResult)evalResult).getStringValue(), getCallNode());
      if (arg != null)
      {
        checkPrefix(arg, argumentRalp, myAffirmative, evalContext, ralpEvalContext, refactoringPath);
      }
    }

    /**
     * Example: prefix ab and input abc give is true, which passes when expected is true; when
     * expected is false the context is invalidated and the exception thrown.
     */
    private void checkPrefix(String input, ArgumentRalp argumentRalp,
      boolean expected, EvalContext evalContext,
      RalpEvalContext ralpEvalContext, boolean refactoringPath) throws CheckFailedException
    {
      String myPrefix;
      // A literal prefix takes precedence over prefixSource.
      if (prefix != null)
      {
        myPrefix = prefix;
      }
      else
      {
        if (prefixSource == null)
        {
          // nothing to be done
          return;
        }
        // Evaluated with the same argument and contexts as the input, so the prefix can differ on
        // each check; a null evaluation skips the check.
        myPrefix = evaluateString(prefixSource, argumentRalp, evalContext,
          ralpEvalContext, refactoringPath);
      }

      if (myPrefix == null)
      {
        return;
      }

      boolean is = input.startsWith(myPrefix);

      // Fails exactly when is differs from expected.
      if (expected ? !is : is)
      {
        ralpEvalContext.invalidate();
        throw CheckFailedException.INSTANCE;
      }
    }

    @Override
    public AstNode rebind(AstNode ast)
    {
      AstNode nast = super.rebind(ast);
      // Called with no type test, unlike the length check, so a node of another shape throws
      // IllegalStateException unless the check is already initialized.
      initializeFrom(ast);
      return nast;
    }

  }

  public StartsWithFunction()
  {

    super(TypeSystemProvider.getInstance().getTypeSystem().getStringType(), "startsWith",
      new Object[]{TypeSystemProvider.getInstance().getTypeSystem()
        .getStringType()});
  }

  @Override
  public FunctionCheck createCheck(List<AstNode> iets,
    Scope supi, List<StringFunction> feattables)
  {
    return new StartsWithCheck(iets, supi, feattables);
  }

  @Override
  public FunctionCheck createCheck(AstNode iet, Scope supi,
    List<StringFunction> feattables)
  {
    return new StartsWithCheck(iet, supi, feattables);
  }

  @Override
  public AstNode getReceiverNode(FeatureCall ase)
  {
    // the receiver is the target of the call
    return ase.getTarget();
  }

  @Override
  public AstNode getPathNode(AstNode aIe, boolean asParent)
  {
    if (aIe instanceof FunctionCall == false)
    {
      // not applicable in this context
      return null;
    }

    FunctionCall fc = (FunctionCall)aIe;
    AstNode param = fc.getFirstParameter();
    if (param instanceof FeatureCall)
    {
      // a feature call is accepted as prefix source
    }
    else if (param instanceof ExpressionList == false)
    {
      // not applicable in this context
      return null;
    }
    else
    {
      ExpressionList p = (ExpressionList)param;
      if (p.getElementCount() != 1 || p.getFirstElement() instanceof StringLiteral == false)
      {
        // not applicable in this context
        return null;
      }
    }

    // The call node itself is the path, not a parent expression, and asParent is never read.
    return aIe;
  }

  @Override
  public boolean hasReceiver()
  {
    return true;
  }

  @Override
  public boolean isTransparent()
  {
    return false;
  }
}
