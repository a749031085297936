/*
 * Answers the isActive expression property by comparing the handle of the receiver, a task or an
 * interaction context, with the handle of the currently active Mylyn context, then matching that
 * result against the expected value. Any other receiver type or property name yields false.
 */
package com.velmetia.obf.mylyn.tester;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.mylyn.tasks.core.ITask;

/**
 * Contributes the following properties to the property tester:<p/>
 *
 * <UL>
 * <LI><code>isActive</code> (boolean)<ul>
 *   <li><code>true</code> -- the given ITask or IInteractionContext is the
 *       active Mylyn context</li>
 *   <li><code>false</code> -- otherwise</li>
 * </ul></LI>
 * </UL>
 */
public class ActiveContextTester extends PropertyTester {
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if ("isActive".equals(property)) {
            String handle;
            if (receiver instanceof ITask) {
                handle = ((ITask) receiver).getHandleIdentifier();
            } else if (receiver instanceof IInteractionContext) {
                handle = ((IInteractionContext) receiver).getHandleIdentifier();
            } else {
                return false;
            }
            IInteractionContext ac = ContextCore.getContextManager().getActiveContext();
            // With no active context nothing counts as active, so a test expecting false then
            // succeeds.
            boolean isActive = ac != null && ac.getHandleIdentifier().equals(handle);
            // A non-Boolean expected value is read from its string form, so null or any text other
            // than "true" (case ignored) means false.
            boolean expected = expectedValue instanceof Boolean ? ((Boolean)expectedValue).booleanValue() : Boolean.parseBoolean(String.valueOf(expectedValue));
            return isActive == expected;
        }

        return false;
    }
}
