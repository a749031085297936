package com.velmetia.values;

import com.velmetia.obf.rules.ConditionOutcome;

import java.io.Serializable;

/**
 * A value used in condition checks; comparisons answer MATCH, NO_MATCH or UNDECIDED rather than a
 * plain boolean.
 */
public interface Value extends Serializable
{
   public boolean getBooleanValue();
   
   /**
    * Returns this value as a String.
    */
   public String getStringValue();

   /**
    * @param otherText
    * @return MATCH, NO_MATCH, or UNDECIDED depending on the types of values contained.
    */
   ConditionOutcome compareString(String otherText);
   
   /**
    * @param otherValue
    * @return MATCH, NO_MATCH, or UNDECIDED depending on the types of values contained.
    */
   ConditionOutcome compareValue(Value otherValue);

   /**
    * Releases any references the value holds; several implementations do nothing.
    */
   void removeYou();
}
