/*
 * Lists the layout problems of this package, each pairing a message template whose %s slots are
 * filled in order with a severity. Every constant reports under one fixed plugin identifier, the
 * same one WhitespaceError returns.
 */
package com.velmetia.obf.layout;

import com.velmetia.obf.report.ProblemType;
import com.velmetia.obf.report.ProblemType.MessageSeverity;

public enum LayoutError implements ProblemType {
   ELEMENT_NULL("Unable to preserve layout information as no element is available.", MessageSeverity.ERROR),
   WRONG_NESTING("Loop not correctly nested: was \'%s\', but is \'%s\'", MessageSeverity.ERROR),
   WRONG_NESTING_SEARCH("Loop not correctly nested: searching \'%s\'", MessageSeverity.ERROR),
   UNACCESSIBLE_ITERATOR("Unable to access iterator element (template \'%s\'", MessageSeverity.ERROR),
   NO_LAYOUT_NODE_FOUND("No LayoutNode found for node \'%s\'", MessageSeverity.WARNING),
   /**
    * Takes two arguments in order: the error text first and the target file name second.
    */
   IO_ERROR_ON_SAVE("Error \'%s\' while saving layout information to file \'%s\'.", MessageSeverity.ERROR),
   PROBLEMS_SERIALIZING_OBJECT("Problems occured while serealizing object of class \'%s\'.", MessageSeverity.WARNING),
   NULL_ALIAS("Null alias found.", MessageSeverity.WARNING),
   /**
    * Takes a label and then a duration in milliseconds, e.g. arguments "Saving" and 42 fill both
    * slots of the template.
    */
   TIMING("%s layout information took: %sms.", MessageSeverity.INFO),
   UNKNOWN_ALIAS("Unknown alias type \'%s\'.", MessageSeverity.WARNING);

   private final String message;
   private final MessageSeverity category;

   private LayoutError(String message, MessageSeverity kind) {
      this.message = message;
      this.category = kind;
   }

   public String getMessage() {
      return this.message;
   }

   public MessageSeverity getCategory() {
      return this.category;
   }

   /**
    * This is shared by all constants, so callers cannot tell problems of this enum apart by
    * plugin.
    */
   public String getPlugin() {
      return "com.velmetia.codegen.reverse";
   }
}
