package com.velmetia.values;

import com.velmetia.obf.rules.ConditionOutcome;

/**
 * The two states are shared instances handed out by of(), so compareValue can compare them by
 * identity.
 */
public class AssignmentState implements Value
{
   private static final long   serialVersionUID  = 1L;
   public static final String  ASSIGNED_LABEL    = "<<assigned>>";
   public static final String  UNASSIGNED_LABEL  = "<<unassigned>>";
   private static final AssignmentState ASSIGNED   = new AssignmentState(true);
   private static final AssignmentState UNASSIGNED = new AssignmentState(false);

   private final boolean assigned;
      
   private AssignmentState(boolean assigned) {
      this.assigned = assigned;
   }
   
   /**
    * Returns one of the two shared instances and never creates a new one; compareValue relies on
    * this.
    */
   public static AssignmentState of(final boolean assigned) {
      if (assigned) {
        return ASSIGNED;
      }
      return UNASSIGNED;
   }
   
   public boolean isAssigned() {
      return assigned;
   }

   @Override
   public boolean getBooleanValue() {
      return isAssigned();
   }

   /**
    * Assigned is "<<assigned>>", unassigned is "<<unassigned>>".
    */
   @Override
   public String getStringValue() {
      if (isAssigned()) {
         return ASSIGNED_LABEL;
      }
      return UNASSIGNED_LABEL;
   }

   /**
    * If the condition is asking about the text, then we don't know.
    */
   @Override
   public ConditionOutcome compareString(String otherText) {
      return ConditionOutcome.UNDECIDED;
   }
   
   /**
    * Two AssignmentStates match only if they are the same instance.
    * Any other kind of Value is undecided.
    */
   @Override
   public ConditionOutcome compareValue(Value otherValue) {
      if (otherValue instanceof AssignmentState) {
         // Identity stands for equality here because of() only ever hands out ASSIGNED or
         // UNASSIGNED.
         if (this == otherValue) {
            return ConditionOutcome.MATCH;
         }
         return ConditionOutcome.NO_MATCH;
      }
      return ConditionOutcome.UNDECIDED;
   }
   
   
   @Override
   public void removeYou() {
      // Nothing to do here.
   }
}
