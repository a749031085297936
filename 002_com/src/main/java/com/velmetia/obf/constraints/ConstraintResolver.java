package com.velmetia.obf.constraints;

import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.codegen.reverse.frontend.parser.conventions.AbsoluteValueConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.match.CallResolver;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.Iterator;

/**
 * Attempts to resolve coding convention rules for a {@link StringValueNode}.
 *
 */
public class ConstraintResolver
{
  /**
   * @param parseResults The parse results used to look up variable conventions.
   * @param stringValue A statement that contains a string node.
   * @param walkContext used for use a walker and to store events.
   * @return The coding convention for the string node of {@code stringValue} or {@code null}.
   */
  public Convention inferConstraint(ParseResultView parseResults, StringValueNode stringValue, WalkContext walkContext)
  {
    // Children are concatenated left to right, and each text node becomes a one-word absolute
    // value. Text "id_" followed by a variable with words {"1", "2"} gives {"id_1", "id_2"}.
    Convention result = null;

    for (Iterator<TreeNode> iter = stringValue.childIterator(); iter.hasNext();)
    {
      TreeNode element = iter.next();
      if (element instanceof TextNode)
      {
        TextNode textNode = (TextNode)element;
        AbsoluteValueConvention textConstraint = new AbsoluteValueConvention();
        textConstraint.addWord(textNode.getLiteral());
        result = mergeConventions(result, textConstraint, walkContext.getReporter());
        if (result == null)
        {
          break;
        }
      }
      else if (element instanceof Variable)
      {
        Variable variable = (Variable)element;
        Literal key = variable.getCache();
        Convention varConstraint = CallResolver.findConvention(variable, walkContext.getSettings(), parseResults, key, true, walkContext);
        if (varConstraint != null)
        {
          result = mergeConventions(result, varConstraint, walkContext.getReporter());
          if (result == null)
          {
            break;
          }
        }
        else
        {
          // One variable without a convention makes the whole string unresolvable, so the loop
          // stops.
          walkContext.getReporter().report(LogMessage.CONSTRAINT_RESOLVER_UTIL_NO_CONSTRAINT_FOR_VARIABLE, new Object[] { key });
          result = null;
          break;
        }
      }
    }

    // Also reached for a string with no children.
    if (result == null)
    {
      walkContext.getReporter().report(LogMessage.CONSTRAINT_RESOLVER_UTIL_CANNOT_INFER_CONSTRAINT, new Object[] { stringValue.getCache().getLiteral() });
    }

    return result;
  }

  /**
   * Builds the cross product with the base word first, so 2 words by 3 words give 6. Any other
   * pair of convention types is reported and yields null.
   */
  private Convention mergeConventions(Convention baseConstraint, Convention newConstraint, ErrorReporter reporter)
  {
    if (baseConstraint == null)
    {
      return newConstraint;
    }

    if (baseConstraint instanceof AbsoluteValueConvention)
    {
      AbsoluteValueConvention baseValue = (AbsoluteValueConvention)baseConstraint;
      if (newConstraint instanceof AbsoluteValueConvention)
      {
        AbsoluteValueConvention newValue = (AbsoluteValueConvention)newConstraint;
        AbsoluteValueConvention result = new AbsoluteValueConvention();
        for (char[] tword : baseValue.getWords())
        {
          String stword = new String(tword);
          for (char[] mword : newValue.getWords())
          {
            result.addWord(stword + new String(mword));
          }
        }

        return result;
      }
    }

    reporter.report(LogMessage.CONSTRAINT_RESOLVER_UTIL_TODO, new Object[] { baseConstraint.getClass(), newConstraint.getClass() });
    return null;
  }
}
