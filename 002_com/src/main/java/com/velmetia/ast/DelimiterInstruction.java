package com.velmetia.ast;

import com.velmetia.obf.constraints.LoggerRegistry;
import com.velmetia.obf.settings.ReversePreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An {@link Instruction} representing a begin or end fragment delimiter
 * with an index.
 * 
 */
public abstract class DelimiterInstruction extends Instruction {

   private static final long serialVersionUID = 1L;

   private static final Pattern delimiterPattern;

   static {
      // Matches the whole string, case-insensitively: "begin" or "end", then "delim", optional
      // whitespace, and brackets holding digits that may be empty. Example: "BeginDelim [3]" gives
      // a begin delimiter with index 3.
      delimiterPattern =
            Pattern.compile("(?i)^(begin|end)delim\\s*\\[(\\d*+)\\]$");
   }

   private int delimiterIndex;

   /**
    * Parses given string literal and instantiates a corresponding AST element.
    * 
    * @param literal the string literal to be parsed
    * @return the {@link DelimiterInstruction} instance representing the parsed literal;
    * <b>null</b>, if the literal can not be parsed
    */
   public static DelimiterInstruction parse(final String literal) {
      boolean bStartDelim = false;
      int index = 0;

      // The preference defaults to false. While it is off, every literal yields null.
      if (!ReversePreferences.getInstance().getBoolean(
            "com.velmetia.codegen.reverse.frontend.UseDelimiterInformation",
            false)) {
         return null;
      }

      // A null literal makes Pattern.matcher throw NullPointerException.
      Matcher delimMatcher = delimiterPattern.matcher(literal);
      if (!delimMatcher.matches()) {
         return null;
      }

      try {
         bStartDelim = "begin".equalsIgnoreCase(delimMatcher.group(1));
         // Empty brackets such as "enddelim[]", or digits beyond int range, throw here. The error
         // is logged only if a logger is present, and the result is null.
         index = Integer.parseInt(delimMatcher.group(2));
      } catch (NumberFormatException ex) {
         // the index may be empty or too large
         LoggerRegistry logger = LoggerRegistry.getInstance();
         if (logger != null) {
            logger.errorWithCause(DelimiterInstruction.class,
                  "Error parsing delimiter instruction: '" + ex.getMessage() + "'", ex);
         }

         return null;
      }

      // A begin delimiter yields a MemberHandler, and an end delimiter yields a FragmentOwner.
      if (bStartDelim) {
         MemberHandler di = new MemberHandler();
         di.setIndex(index);
         return di;
      }

      FragmentOwner di = new FragmentOwner();
      di.setIndex(index);
      return di;
   }

   /**
    * Attribute setter.
    * 
    * @param iIndex value to set
    */
   public void setIndex(final int iIndex) {
      this.delimiterIndex = iIndex;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   public int getIndex() {
      return this.delimiterIndex;
   }

}
