/*
 * Quick fix that clears the type of the marked element by running a set-type command with null.
 * Only TypedElements and Operations are changed. A missing element logs an error, and any other
 * element type is left alone without a log entry.
 */
package com.velmetia.obf.identifierfix;

import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.TypedElement;

public class RemoveTypeQuickFix extends ElementQuickFix {

    private static final String LABEL = "Remove Type";
    private static final String DESCRIPTION = "Sets the type of the current Element to null.";

    public RemoveTypeQuickFix(String resourcePath, String uriFragment) {
        super(LABEL, DESCRIPTION, null, resourcePath, uriFragment);
    }

    @Override
    public void run(IMarker marker) {
        EObject eObj = findElement();
        if (eObj == null) {
            String message = String.format("Cannot obtain element for marker '%s'.", marker);
            StatusLog.getInstance().log3(Severity.ERROR, message);
            return;
        }

        if (eObj instanceof TypedElement || eObj instanceof Operation) {
            // The cast to Element holds for both accepted kinds, since both are UML Elements.
            executeCommand(new SetTypeCommand.Arguments((Element) eObj, null));
        }
    }
}
