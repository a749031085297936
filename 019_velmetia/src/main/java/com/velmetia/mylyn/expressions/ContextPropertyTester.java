/*
 * Answers Eclipse expression property tests about whether an object is known to the Mylyn context
 * and how it can take part in it. test looks up the structure bridge for the receiver, reads the
 * expected value as a boolean, and compares it with the answer for the named property. The helpers
 * ask the bridge for the receiver's handle identifier and then ask the context manager for the
 * element with that handle.
 */
package com.velmetia.mylyn.expressions;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionElement;

public class ContextPropertyTester extends PropertyTester {

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {

        AbstractContextStructureBridge bridge = ContextCore.getStructureBridge(receiver);

        // A Boolean expected value is used directly; anything else goes through its string form,
        // so null or any text other than "true" (in any case) reads as false.
        boolean expected = (expectedValue instanceof Boolean) ? ((Boolean) expectedValue).booleanValue() : Boolean
                .parseBoolean(String.valueOf(expectedValue));

        // With no bridge, every property name, known or not, is answered as
        // isSupportedStructureType, so the helpers below always get a non-null bridge; e.g.
        // expected false and no bridge gives true.
        if (bridge == null || "isSupportedStructureType".equalsIgnoreCase(property)) {
            return (expected == (bridge != null));

        } else if ("canFilter".equalsIgnoreCase(property)) {
            return (expected == canFilter(receiver, bridge));

        } else if ("canBeLandmark".equalsIgnoreCase(property)) {
            return ((expected == isLandmarkable(receiver, bridge)));

        } else if ("canInteract".equalsIgnoreCase(property)) {
            // canFilter is asked first; the landmark check runs only when filtering is not
            // possible.
            return (expected == (canFilter(receiver, bridge) || isLandmarkable(receiver, bridge)));

        } else if ("isInteresting".equalsIgnoreCase(property)) {
            return (expected == isInteresting(receiver, bridge));

        } else if ("isLandmark".equalsIgnoreCase(property)) {
            return (expected == isLandmark(receiver, bridge));

        }

        // Reached only when a bridge exists and the name matches none of the six properties above.
        throw new IllegalArgumentException("Unknown property " + property);
    }

    private boolean isInteresting(Object receiver, AbstractContextStructureBridge bridge) {

        IInteractionElement element = getInteractionElement(receiver, bridge);

        // A handle the context manager has no element for counts as not interesting rather than
        // failing.
        return (element != null && element.getInterest().isInteresting());
    }

    private boolean isLandmark(Object receiver, AbstractContextStructureBridge bridge) {
        IInteractionElement element = getInteractionElement(receiver, bridge);

        return (element != null && element.getInterest().isLandmark());
    }

    private IInteractionElement getInteractionElement(Object receiver, AbstractContextStructureBridge bridge) {
        String aHandleIdentifier = bridge.getHandleIdentifier(receiver);

        return ContextCore.getContextManager().getElement(aHandleIdentifier);
    }

    private boolean isLandmarkable(Object o, AbstractContextStructureBridge bridge) {
        String handleIdentifier = bridge.getHandleIdentifier(o);

        // A null handle gives false without asking the bridge about it.
        if (handleIdentifier != null && bridge.canBeLandmark(handleIdentifier)) {
            return true;
        }

        return false;
    }

    private boolean canFilter(Object object, AbstractContextStructureBridge bridge) {
        return bridge.canFilter(object);
    }

}
