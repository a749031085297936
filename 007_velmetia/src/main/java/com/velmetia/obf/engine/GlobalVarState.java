package com.velmetia.obf.engine;

import com.velmetia.ast.Expressible;
import com.velmetia.obf.ast.Template;

/**
 * An engine that records the values added to a global variable, per template.
 */
public interface GlobalVarState
{
  void addGlobalVarValue(Template pass, String name, Expressible value);
}
