/*
 * Defines length on strings, with no parameters, and a check that enforces comparisons of the form
 * obj.length == n or obj.length != n. With asParent set, getPathNode accepts the enclosing equals
 * or not-equals expression only when the other operand is an integer literal. The check reads that
 * literal and the operator kind from the expression it is bound to. A boolean result is applied to
 * each receiver's evaluated string. A string result is tested under the polarity of the condition
 * resolved along the path. Any mismatch invalidates the ralp context and throws the shared
 * CheckFailedException.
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
import com.velmetia.obf.statements.BinaryExpression;
import com.velmetia.obf.statements.EqualsExpression;
import com.velmetia.obf.statements.Expression;
import com.velmetia.obf.statements.FeatureCall;
import com.velmetia.obf.statements.IntegerLiteral;
import com.velmetia.obf.statements.NotEqualsExpression;
import com.velmetia.obf.types.TypeSystemProvider;

import java.util.List;

public class LengthFunction extends FunctionDefinition
{
  private static final long serialVersionUID = 1L;

  private class LengthCheck extends FunctionCheck
  {

    // values derived from the comparison expression
    private boolean initialized = false;
    /**
     * True for ==, false for any other binary operator; it is combined with the evaluated boolean
     * to decide whether the length must match.
     */
    private boolean affirmative = false;
    /**
     * Stays -1 until a literal is read, and no string length can equal -1.
     */
    private int expectedLength = -1;

    public LengthCheck(List<AstNode> iets, Scope supi,
      List<StringFunction> feattables)
    {
      // The list form reads no expression, so expectedLength and affirmative keep their defaults
      // until rebind supplies a binary expression.
      super(iets, supi, feattables);
    }

    public LengthCheck(AstNode iet, Scope scope, List<StringFunction> featTables)
    {
      super(iet, scope, featTables);
      initializeFrom(iet);
    }

    private void initializeFrom(AstNode iet)
    {
      // Runs once: after the first expression is read, later calls, including those from rebind,
      // keep the first values.
      if (initialized)
      {
        return;
      }

      // The node must be a binary expression; any other node fails with ClassCastException on this
      // cast.
      BinaryExpression be = (BinaryExpression)iet;

      AstNode left = be.getLeft();
      AstNode right = be.getRight();
      // The left literal wins when both sides are literals; if neither side is one, expectedLength
      // keeps its previous value.
      if (left instanceof IntegerLiteral)
      {
        expectedLength = ((IntegerLiteral)left).getValue().intValue();
      }
      else if (right instanceof IntegerLiteral)
      {
        expectedLength = ((IntegerLiteral)right).getValue().intValue();
      }

      affirmative = iet instanceof EqualsExpression;
      initialized = true;
    }

    @Override
    public void check(EvalResult evalResult, ArgumentRalp argumentRalp, EvalContext evalContext, RalpEvalContext ralpEvalContext, boolean refactoringPath) throws CheckFailedException
    {
      if (evalResult instanceof BooleanResult)
      {
        BooleanResult bv = (BooleanResult)evalResult;

        // Example: for x.length != 3 and a true result, eval becomes false, so the string's length
        // must differ from 3.
        boolean eval = affirmative ? bv.getBooleanValue() : !bv.getBooleanValue();

        // Each receiver is evaluated to a string on its own, and receivers that evaluate to null
        // are skipped.
        AstNode[] tables = getReceivers();
        for (AstNode et : tables)
        {
          String stringLit = evaluateString(et, argumentRalp, evalContext, ralpEvalContext, refactoringPath);
          if (stringLit != null)
          {
            checkLength(stringLit, eval, ralpEvalContext);
          }
        }
        return;
      }
      else if (evalResult instanceof StringResult == false)
      {
        // only string results are checked
        return;
      }

      // A string result takes its polarity from the condition resolved along the path expression;
      // with no condition there is nothing to enforce.
      Condition ref = resolveCondition(getPath().getExpression(), argumentRalp, evalContext, ralpEvalContext, refactoringPath);
      if (ref == null)
      {
        return;
      }
      boolean myAffirmative = ref.isAffirmative();
      // Flipped again by affirmative, so a negative condition on an == comparison requires a
      // different length.
      boolean eval = affirmative ? myAffirmative : !myAffirmative;
      // The call node's feature functions are applied to the raw string first, and a null result
      // skips the check.
      String arg = applyFeatures(((StringResult)evalResult).getStringValue(), getCallNode());
      if (arg != null)
      {
        checkLength(arg, eval, ralpEvalContext);
      }
    }

    /**
     * Throws when the outcome disagrees with eval. Example: with expectedLength 3 and eval true,
     * "ab" has length 2, so the context is invalidated and the exception thrown, while "abc"
     * passes; with eval false the reverse holds.
     */
    private void checkLength(String stringLit, boolean eval,
      RalpEvalContext theRalpEvalContext) throws CheckFailedException
    {
      if (stringLit == null)
      {
        return;
      }

      if (stringLit.length() == expectedLength)
      {
        if (!eval)
        {
          theRalpEvalContext.invalidate();
          throw CheckFailedException.INSTANCE;
        }
      }
      else
      {
        if (eval)
        {
          theRalpEvalContext.invalidate();
          throw CheckFailedException.INSTANCE;
        }
      }
    }

    @Override
    public AstNode rebind(AstNode ast)
    {
      AstNode nast = super.rebind(ast);
      // Only binary expressions are read here, and initializeFrom runs once, so a check that is
      // already initialized keeps its first literal and operator.
      if (ast instanceof BinaryExpression)
      {
        initializeFrom(ast);
      }
      return nast;
    }

  }

  public LengthFunction()
  {
    super(TypeSystemProvider.getInstance().getTypeSystem().getStringType(), "length", new Object[0]);
  }

  /**
   * @see com.velmetia.obf.base.FunctionDefinition#isNumeric()
   */
  @Override
  public boolean isNumeric()
  {
    // Marked numeric because length yields an integer that is compared with literals.
    return true;
  }

  @Override
  public boolean isTransparent()
  {
    return false;
  }

  @Override
  public boolean hasReceiver()
  {
    return true;
  }

  @Override
  public AstNode getReceiverNode(FeatureCall ase)
  {
    // the receiver is the target of the call
    return ase.getTarget();
  }

  @Override
  public FunctionCheck createCheck(List<AstNode> iets,
    Scope supi, List<StringFunction> feattables)
  {
    return new LengthCheck(iets, supi, feattables);
  }

  @Override
  public FunctionCheck createCheck(AstNode iet, Scope supi,
    List<StringFunction> feattables)
  {
    return new LengthCheck(iet, supi, feattables);
  }

  @Override
  public AstNode getPathNode(AstNode aIe, boolean asParent)
  {
    if (asParent)
    {
      // in this case, obj.length is compared with an integer literal
      Expression parent = ((Expression)aIe).getParentExpression();
      // Any other parent, such as a less-than comparison, yields no path node.
      if (! (parent instanceof EqualsExpression || (Object)parent instanceof NotEqualsExpression))
      {
        return null;
      }

      BinaryExpression be = (BinaryExpression)parent;
      AstNode other;
      // An identity comparison picks the operand on the opposite side from aIe.
      if (be.getLeft() == aIe) {
        other = be.getRight();
      }
      else {
        other = be.getLeft();
      }

      if (other instanceof IntegerLiteral == false) {
        return null;
      }

      // The whole comparison is returned, so the check bound to it can read both the literal and
      // the operator.
      return be;
    }
    else
    {
      // Without asParent, the node itself is the path.
      return aIe;
    }
  }

  

}
