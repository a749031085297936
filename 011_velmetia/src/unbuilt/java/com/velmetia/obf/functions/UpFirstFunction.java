/*
 * Defines toFirstUpper on strings, with no parameters, and exposes a string transformation that
 * upper-cases the first character through StringUtil.upFirstChar. Checks are delegated to a
 * StringFunctionCheck built with this definition. The call node itself serves as the path node,
 * whatever asParent says. The transformation is held in one static instance shared by every
 * UpFirstFunction.
 */
package com.velmetia.obf.functions;

import com.velmetia.codegen.util.StringUtil;
import com.velmetia.obf.base.FunctionCheck;
import com.velmetia.obf.base.FunctionDefinition;
import com.velmetia.obf.base.StringFunction;
import com.velmetia.obf.scope.Scope;
import com.velmetia.obf.statements.AstNode;
import com.velmetia.obf.statements.FeatureCall;
import com.velmetia.obf.types.TypeSystemProvider;

import java.util.List;

public class UpFirstFunction extends FunctionDefinition
{
  private static final long serialVersionUID = 1L;

  /**
   * A wrapper with no state; what it returns for null or empty input is whatever upFirstChar
   * returns.
   */
  static public final class FirstCharUpper implements StringFunction
  {
    private static final long serialVersionUID = 1L;

    @Override
    public String execute(String target) {
      return StringUtil.upFirstChar(target);
    }
  }
  
  /**
   * One instance is shared across all definitions, which works because it holds no state.
   */
  static private final StringFunction firstCharUpper = new FirstCharUpper();
 
  /**
   * @return the function that upper-cases the first character
   */
  public StringFunction getFirstCharUpper()
  {
    return firstCharUpper;
  }

  public UpFirstFunction()
  {
    super(TypeSystemProvider.getInstance().getTypeSystem().getStringType(), "toFirstUpper", new Object[0]);
  }

  @Override
  public boolean isTransparent()
  {
    return true;
  }

  @Override
  public boolean hasReceiver()
  {
    return true;
  }

  @Override
  public FunctionCheck createCheck(List<AstNode> iets,
    Scope supi, List<StringFunction> feattables)
  {
    // The generic check is given this definition together with the receivers, scope and feature
    // functions, and both overloads do the same.
    return new StringFunctionCheck(this, iets, supi, feattables);
  }

  @Override
  public FunctionCheck createCheck(AstNode iet, Scope supi,
    List<StringFunction> feattables)
  {
    return new StringFunctionCheck(this, iet, supi, feattables);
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
    return aIe;
  }
}
