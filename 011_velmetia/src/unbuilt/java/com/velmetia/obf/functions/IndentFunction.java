/*
 * Binds the static Utility method indent2 as a three-argument function and turns its text result
 * into a pair keyed by the call's first argument, after reformatting the text.
 */
package com.velmetia.obf.functions;

import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;
import com.velmetia.codegen.oaw.util.Utility;
import com.velmetia.obf.base.StaticMethodFunction;
import com.velmetia.obf.base.StaticResultMapper;
import com.velmetia.obf.collections.Pair;
import com.velmetia.obf.statements.AstNode;
import com.velmetia.obf.statements.FunctionCall;
import com.velmetia.feature.handler.TextBlockEvaluator;

import java.util.Map;

public class IndentFunction extends StaticMethodFunction implements StaticResultMapper
{
  private static final long serialVersionUID = 1L;

  public IndentFunction()
  {
    // The class array gives indent2's parameter types in call order: object, string, then
    // whitespace-preserving output.
    super(Utility.class, "indent2", new Object[]{Object.class, String.class, WhitespacePreservingOutput.class});
  }

  @Override
  public Map.Entry<AstNode, String> mapStaticResult(String aStaticResult, AstNode ast)
  {
    FunctionCall fc = (FunctionCall)ast;
    // Argument index 1, the string argument, is passed to formatText with the raw result, and the
    // third formatText argument is null.
    String s = TextBlockEvaluator.formatText(aStaticResult, fc.getParameter(1), null);
    AstNode inner = fc.getFirstParameter();
    Pair ralp = new Pair(inner, s);
    return ralp;
  }
}
