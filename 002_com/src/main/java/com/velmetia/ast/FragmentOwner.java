package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * The end delimiter made by {@link DelimiterInstruction#parse(String)}; the fragment it closes
 * refers to it as its parent.
 */
public class FragmentOwner extends DelimiterInstruction {

   private static final long serialVersionUID = 1L;

   @Override
   public <T extends Visitable> void accept(final Visitor<T> visitor, final T data) {
      visitor.visit(this, data);
   }

}
