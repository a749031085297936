package com.velmetia.values;

import com.velmetia.obf.rules.ConditionOutcome;

public class NullState implements Value
{
   private static final long   serialVersionUID  = 1L;
   public static final String  NOT_NULL_LABEL    = "<<NOT NULL>>";
   public static final String  NULL              = "<<NULL>>";
   /**
    * of() hands out these two shared instances, so compareValue can compare states by identity.
    */
   private static final NullState NULL_INSTANCE  = new NullState(true);
   private static final NullState NOT_NULL_INSTANCE = new NullState(false);

   private final boolean isNull;
      
   private NullState(boolean isNull) {
      this.isNull = isNull;
   }
   
   public static NullState of(final boolean isNull) {
      if (isNull) {
        return NULL_INSTANCE;
      }
      return NOT_NULL_INSTANCE;
   }
   
   @Override
   public boolean getBooleanValue() {
      // Not null reads as true and null reads as false.
      return !isNull();
   }

   /**
    * Null is "<<NULL>>", not null is "<<NOT NULL>>".
    */
   @Override
   public String getStringValue() {
      if (isNull) {
         return NULL;
      }
      
      return NOT_NULL_LABEL;
   }

   /**
    * If we are null, only a null or empty string matches.
    * If we're not null, a null or empty string doesn't match and any other text is undecided.
    */
   @Override
   public ConditionOutcome compareString(String otherText) {
      // A null and an empty string count the same: a null state matches both, and a not-null state
      // matches neither.
      if (otherText == null || otherText.length() == 0) {
         return isNull ? ConditionOutcome.MATCH : ConditionOutcome.NO_MATCH;
      }
      return isNull ? ConditionOutcome.NO_MATCH : ConditionOutcome.UNDECIDED;
   }
   
   /**
    * Two NullStates match only if they are the same instance.
    * A StringValue is checked as a string.
    */
   @Override
   public ConditionOutcome compareValue(Value otherValue) {
      if (otherValue instanceof NullState) {
         if (this == otherValue) {
            return ConditionOutcome.MATCH;
         }
         return ConditionOutcome.NO_MATCH;
      }
      if (otherValue instanceof StringValue) {
         // For a null state the string comparison already gives the answer: MATCH for empty text,
         // NO_MATCH for any other text.
         if (isNull) {
            return compareString(otherValue.getStringValue());
         }
         // The only real test here is for an empty string against a null.
         if (otherValue.getStringValue().length() == 0) {
            return ConditionOutcome.NO_MATCH;
         }
         return ConditionOutcome.UNDECIDED;
      }
      return ConditionOutcome.UNDECIDED;
   }
   
   public boolean isNull() {
      return isNull;
   }
   
   @Override
   public void removeYou() {
      // Nothing to do here.
   }
}
