package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * The begin delimiter made by {@link DelimiterInstruction#parse(String)}.
 */
public class MemberHandler extends DelimiterInstruction {

   private static final long serialVersionUID = 1L;

   @Override
   public <T extends Visitable> void accept(final Visitor<T> visitor, final T data) {
      visitor.visit(this, data);
   }

}
