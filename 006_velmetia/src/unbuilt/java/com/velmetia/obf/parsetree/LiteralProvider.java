/*
 * Elements that expose a Literal and can detach themselves through removeYou.
 */
package com.velmetia.obf.parsetree;

import com.velmetia.obf.ast.Literal;

public interface LiteralProvider
 {
  public void removeYou();

  public Literal getLiteral();
 }
