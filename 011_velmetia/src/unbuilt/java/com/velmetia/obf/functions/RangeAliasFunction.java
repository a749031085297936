/*
 * Registers the static Utility method getRangeAlias as a function over an EObject, a string and a
 * whitespace-preserving output. Its text result is mapped unchanged onto an argument node of the
 * call.
 */
package com.velmetia.obf.functions;

import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;
import com.velmetia.codegen.oaw.util.Utility;
import com.velmetia.obf.base.StaticMethodFunction;
import com.velmetia.obf.base.StaticResultMapper;
import com.velmetia.obf.collections.Pair;
import com.velmetia.obf.statements.AstNode;
import com.velmetia.obf.statements.FunctionCall;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * Maps the static result of getRangeAlias to the range argument of the call.
 */
public class RangeAliasFunction extends
  StaticMethodFunction implements StaticResultMapper
{
  private static final long serialVersionUID = 1L;

  public RangeAliasFunction()
  {
    super(Utility.class, "getRangeAlias", new Object[]{
      EObject.class, String.class,
      WhitespacePreservingOutput.class});
  }

  @Override
  public Map.Entry<AstNode, String> mapStaticResult(String aStaticResult, AstNode ast)
  {
    FunctionCall fc = (FunctionCall)ast;
    // Index 1 is the string argument, and the raw result is paired with it without any
    // reformatting.
    AstNode rangeAst = fc.getParameter(1);
    Pair ralp = new Pair(rangeAst, aStaticResult);
    return ralp;
  }

}
