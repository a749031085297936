package com.velmetia.obf.testers;

import com.velmetia.diagrams.editparts.ProblemDecoratedEditPart;

import org.eclipse.core.expressions.PropertyTester;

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
            int severity = ((ProblemDecoratedEditPart) receiver).getSeverity2();
            // Only severities 2 and 4 enable quick fixes; every other value fails, and the
            // expected value is never consulted.
            switch (severity) {
            case 2:
            case 4:
                return true;
            default:
                // nothing to do.
            }
        }

        return false;
    }
}
