/*
 * Quick fix that makes an unresolved type permanent by removing the UnresolvedElement stereotype
 * from the type of the marked element. It resolves the element, then its type through
 * TypeResolver, then the stereotype. A failure at any of these steps logs an error naming the
 * marker and stops without running a command. Only when all three succeed is the unapply command
 * executed.
 */
package com.velmetia.obf.identifierfix;

import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.obf.model.TypeResolver;
import com.velmetia.umllab.operation.UnapplyStereotypeCommand;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;

public class CreateDataTypeQuickFix extends ElementQuickFix {

    private static final String LABEL = "Create DataType Permanently";
    private static final String DESCRIPTION = "Removes the 'UnresolvedElement' Stereotype.";

    public CreateDataTypeQuickFix(String resourcePath, String uriFragment) {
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

        // A null result stops the fix; the log text describes this case as an element that is
        // neither a TypedElement nor an Operation.
        Type type = TypeResolver.resolveType(eObj);
        if (type == null) {
            String message = String.format(
                    "Element is neither a TypedElement nor an Operation (marker '%s').",
                    marker);
            StatusLog.getInstance().log3(Severity.ERROR, message);
            return;
        }

        // Null when the stereotype is not applicable to this type; then nothing is removed.
        Stereotype unresolvedElementStereotype = type
                .getApplicableStereotype("UMLLabProfile::UnresolvedElement");
        if (unresolvedElementStereotype == null) {
            String message = String.format(
                    "'%s' is not applicable for given Type '%s'.",
                    "UMLLabProfile::UnresolvedElement",
                    type);
            StatusLog.getInstance().log3(Severity.ERROR, message);
            return;
        }

        // Undo-context registration and scheduling of this command happen in
        // ElementQuickFix.executeCommand.
        executeCommand(new UnapplyStereotypeCommand.Arguments(type, unresolvedElementStereotype));
    }
}
