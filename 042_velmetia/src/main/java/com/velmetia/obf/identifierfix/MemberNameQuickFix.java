/*
 * Quick fix that lower-cases the first character of the marked element's name and submits it as a
 * text-edit command; an element that is not a NamedElement only causes an error log.
 */
package com.velmetia.obf.identifierfix;

import com.velmetia.obf.commands.TextEditCommand;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.plugin.Messages;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

public class MemberNameQuickFix extends ElementQuickFix {

    public MemberNameQuickFix(String resourcePath, String uriFragment) {
        super(Messages.MemberNameFix_0, Messages.MarkerResolutionGenerator_1, null, resourcePath,
                uriFragment);
    }

    @Override
    public void run(IMarker marker) {
        EObject eObj = findElement();
        if (eObj instanceof NamedElement) {
            NamedElement ne = (NamedElement) eObj;
            String name = ne.getName();

            // A null or empty name reaches the command unchanged. Example: "Total" becomes "total"
            // and "X" becomes "x"; characters after the first are untouched.
            if (name != null && name.length() > 0) {
                if (name.length() == 1) {
                    name = name.toLowerCase();
                } else {
                    name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
                }
            }
            executeCommand(new TextEditCommand.TextEditParams(ne, name));
        } else {
            UmlLabLogger.getInstance().log(Messages.MemberNameFix_1, new RuntimeException());
        }
    }
}
