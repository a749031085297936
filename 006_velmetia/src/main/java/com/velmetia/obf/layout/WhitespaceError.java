/*
 * Defines one error-severity problem that LayoutManager.processAll reports when an info node has
 * no store; its single %s takes the descriptor's name.
 */
package com.velmetia.obf.layout;

import com.velmetia.obf.report.ProblemType;
import com.velmetia.obf.report.ProblemType.MessageSeverity;

public final class WhitespaceError extends com.velmetia.obf.report.ProblemBase {
   public static final ProblemType WHITESPACE_ERROR = new WhitespaceError("Unable to store whitespaces and other layout information for \'%s\'.", MessageSeverity.ERROR);

   private WhitespaceError(String message, MessageSeverity type) {
      super(message, type);
   }

   public String getPlugin() {
      return "com.velmetia.codegen.reverse";
   }
}
