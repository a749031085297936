package com.velmetia.obf.testers;

import com.velmetia.diagrams.editparts.ProblemDecoratedEditPart;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.IStatus;

/**
 * A property tester used to determine whether quick fixes could/should be
 * applied to diagram elements.
 * 
 */
public class QuickfixStateTester extends PropertyTester {

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if ("quickfixesApply".equals(property) //$NON-NLS-1$
                && receiver instanceof ProblemDecoratedEditPart) {
            int severity = ((ProblemDecoratedEditPart) receiver).getWorstSeverity();
            // Only WARNING and ERROR enable quick fixes; every other value fails, and the
            // expected value is never consulted.
            switch (severity) {
            case IStatus.WARNING:
            case IStatus.ERROR:
                return true;
            default:
                // nothing to do.
            }
        }

        return false;
    }
}
