/*
 * Pairs each layout-module message template with a severity category and reports one fixed plugin
 * identifier for every constant. The %s placeholders take their arguments in order, so a template
 * with two placeholders, such as IO_ERROR_ON_SAVE, needs two arguments.
 */
package com.velmetia.layout;

import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;

/**
 * Error messages for the layout module
 */
public enum LayoutMessage implements ErrorCode {
   ELEMENT_NULL("Unable to preserve layout information as no element is available.", ErrorCategory.ERROR),
   WRONG_NESTING("Loop not correctly nested: was '%s', but is '%s'", ErrorCategory.ERROR),
   WRONG_NESTING_SEARCH("Loop not correctly nested: searching '%s'", ErrorCategory.ERROR),
   UNACCESSIBLE_ITERATOR("Unable to access iterator element (template '%s'", ErrorCategory.ERROR),
   NO_LAYOUT_NODE_FOUND("No LayoutNode found for node '%s'", ErrorCategory.WARNING),
   IO_ERROR_ON_SAVE("Error '%s' while saving layout information to file '%s'.", ErrorCategory.ERROR),
   PROBLEMS_SERIALIZING_OBJECT("Problems occured while serealizing object of class '%s'.", ErrorCategory.WARNING),
   NULL_ALIAS("Null alias found.", ErrorCategory.WARNING),
   /**
    * Logged after loading with the phase name and the elapsed milliseconds, so "Loading" and 120
    * give "Loading layout information took: 120ms.".
    */
   TIMING("%s layout information took: %sms.", ErrorCategory.INFO),
   UNKNOWN_ALIAS("Unknown alias type '%s'.", ErrorCategory.WARNING);

   private final String message;
   private final ErrorCategory category;

   private LayoutMessage(String message, ErrorCategory category) {
      this.message = message;
      this.category = category;
   }

   public String getMessage() {
      return message;
   }

   public ErrorCategory getCategory() {
      return category;
   }

   /**
    * Every constant returns this same identifier, whatever its category.
    */
   public String getPlugin() {
      return "com.velmetia.codegen.reverse";
   }
}
