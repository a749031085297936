package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.delete.DeleteAssociationCommand;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Association;

public class AssociationEditPart
    extends com.velmetia.diagrams.editparts.AssociationEditPart {

    /**
     * @return AssociationEndPair
     */
    public AssociationEndPair getClassifierModel() {
        // The model must be an AssociationEndPair or this cast fails.
        return (AssociationEndPair) getModel();
    }

    /**
     * @return boolean true if has source qualifiers
     */
    public boolean hasSourceQualifiers() {
        return hasQualifiers(getClassifierModel().getSourceEnd());
    }

    /**
     * @return boolean true if has target qualifiers
     */
    public boolean hasTargetQualifiers() {
        return hasQualifiers(getClassifierModel().getTargetEnd());
    }

    /**
     * @param end the end
     * @return boolean
     */
    private boolean hasQualifiers(AssociationEnd end) {
        // False for a missing end or missing property; true only when the property has at least
        // one qualifier.
        boolean result = false;

        if (end != null) {
            result = (end.getAssociationOwner() != null)
            && (!end.getAssociationOwner().getQualifiers().isEmpty());
        }

        return result;
    }

    public Command createDeleteCommand(GroupRequest request) {
        // Get the association
        Association prop = (Association) getUmlElement();
        // No UML association attached, so there is nothing to delete and no command is returned.
        if (prop == null) {
            return null;
        }

        // Create the command
        return new DeleteAssociationCommand(DiagramUtils.getEditorOf(this), prop);
    }
}
