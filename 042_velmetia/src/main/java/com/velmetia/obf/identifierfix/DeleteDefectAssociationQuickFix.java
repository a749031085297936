/*
 * Quick fix that deletes a defective Association from the model together with all of its
 * member-end properties in one delete command; any other element only gets an error logged.
 */
package com.velmetia.obf.identifierfix;

import com.velmetia.obf.command.ModelCommand.DeleteElementsCommand;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.plugin.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Association;

public class DeleteDefectAssociationQuickFix extends ElementQuickFix {

    public DeleteDefectAssociationQuickFix(String resourcePath, String uriFragment) {
        super("Delete Defect Association", "Removes the defect Association from the model.", null,
                resourcePath, uriFragment);
    }

    @Override
    public void run(IMarker marker) {
        EObject eObj = findElement();
        if (eObj instanceof Association) {
            Association assoc = (Association) eObj;
            List<EObject> toDelete = new ArrayList<EObject>();
            // Member ends are gathered first and the association last, so a single command removes
            // the ends and the association they belong to in one scheduled operation.
            toDelete.addAll(assoc.getMemberEnds());
            toDelete.add(assoc);
            executeCommand(new DeleteElementsCommand(toDelete));
        } else {
            UmlLabLogger.getInstance().log(Messages.MemberNameFix_1, new RuntimeException());
        }
    }
}
