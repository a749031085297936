/*
 * Quick fix that upper-cases the first character of the marked Classifier's name and submits the
 * new name as a text-edit command; any other element only gets an error logged.
 */
package com.velmetia.obf.identifierfix;

import com.velmetia.obf.commands.TextEditCommand;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.plugin.Messages;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;

public class ClassifierNameQuickFix extends ElementQuickFix {

    public ClassifierNameQuickFix(String resourcePath, String uriFragment) {
        super(Messages.ClassifierNameFix_0, Messages.MarkerResolutionGenerator_2, null, resourcePath,
                uriFragment);
    }

    @Override
    public void run(IMarker marker) {
        EObject eObj = findElement();
        if (eObj instanceof Classifier) {
            Classifier classifier = (Classifier) eObj;
            String name = classifier.getName();
            // A null or empty name skips the change and is passed to the command as it is.
            // Example: "order" becomes "Order" and "x" becomes "X"; the rest of the name is kept
            // unchanged.
            if (name != null && name.length() > 0) {
                if (name.length() == 1) {
                    name = name.toUpperCase();
                } else {
                    name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                }
            }
            executeCommand(new TextEditCommand.TextEditParams(classifier, name));
        } else {
            UmlLabLogger.getInstance().log(Messages.ClassifierNameFix_1, new RuntimeException());
        }
    }
}
