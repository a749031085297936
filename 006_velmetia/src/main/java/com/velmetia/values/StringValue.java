/*
 * Wraps one piece of text as a Value that can be read as a boolean and compared against plain text
 * or other Values. Comparisons against a NullState are handed to that NullState, and comparisons
 * against an AssignmentState give UNDECIDED.
 */
package com.velmetia.values;

import com.velmetia.obf.rules.ConditionOutcome;

public class StringValue implements Value
{
   private static final long serialVersionUID = 1L;

   private final String stringValue;
   
   public StringValue(final String stringValue) {
      this.stringValue = stringValue;
   }

   @Override
   public boolean getBooleanValue()
   {
      // Case is ignored for the two literal words, so "TRUE" gives true and "False" gives false.
      // Any other non-empty text, such as "no", counts as true, and only "" gives false.
      if ("true".equalsIgnoreCase(getStringValue()))
         return true;
      if ("false".equalsIgnoreCase(getStringValue()))
         return false;
      if (getStringValue().length() > 0)
         return true;
      return false;
   }

   @Override
   public ConditionOutcome compareString(String otherText) {
      // The comparison is exact and case-sensitive, so "ABC" against "abc" gives NO_MATCH, and a
      // null otherText also gives NO_MATCH.
      if (getStringValue().equals(otherText)) {
         return ConditionOutcome.MATCH;
      }
      return ConditionOutcome.NO_MATCH;
   }
   
   @Override
   public ConditionOutcome compareValue(Value otherValue) {
      if (otherValue instanceof StringValue) {
         return compareString(otherValue.getStringValue());
      } else if (otherValue instanceof NullState) {
         return ((NullState)otherValue).compareString(stringValue);
      } else if (otherValue instanceof AssignmentState) {
         return ConditionOutcome.UNDECIDED;
      }
      // The incoming Value is of unknown type.
      return ConditionOutcome.UNDECIDED;
   }
   
   @Override
   public String getStringValue() {
      return stringValue;
   }
   
   @Override
   public String toString() {
      return new StringBuilder("StringValue '").append(stringValue).append("'").toString();
   }

   @Override
   public void removeYou() {
      // NOP
   }
}
