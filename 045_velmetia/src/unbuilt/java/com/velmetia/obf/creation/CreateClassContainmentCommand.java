/*
 * Nests one classifier inside another, taking the container from the source edit part and the
 * nested classifier from the target edit part. Both parts must be set through the setters before
 * execution. If a part or its model element is missing, an IllegalStateException is logged instead
 * of thrown, and the model is left unchanged.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.DiagramLink;
import com.velmetia.obf.commands.RequestCommandBase;
import com.velmetia.palette.DiagramContext;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.parts.NodeEditPart2;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Interface;

public class CreateClassContainmentCommand extends
        RequestCommandBase<DiagramLink> {
    private NodeEditPart2 source;
    private NodeEditPart2 target;
    
    public CreateClassContainmentCommand(DiagramContext diagramContext) {
        super(Messages.CreateClassContainmentCommand_0, diagramContext);
    }

    public void setSource(NodeEditPart2 source) {
        this.source = source;
    }

    public void setTarget(NodeEditPart2 target) {
        this.target = target;
    }

    @Override
    public void doExecute() {
        if (source == null || target == null) {
            UmlLabLogger.getInstance().log(Messages.CreateClassContainmentCommand_1,
                    new IllegalStateException());
        } else {
            // Both model elements are cast to Classifier, so both edit parts must stand for
            // classifiers.
            Classifier container = (Classifier) DiagramUtils.getModelElementOf(source);
            Classifier containee = (Classifier) DiagramUtils.getModelElementOf(target);
            if (container != null && containee != null) {
                // Only classes and interfaces accept nested classifiers here; for any other
                // container nothing changes and nothing is logged. Adding to the containment list
                // moves the containee out of its previous owner.
                if (container instanceof Class) {
                    ((Class) container).getNestedClassifiers().add(containee);
                } else if (container instanceof Interface) {
                    ((Interface) container).getNestedClassifiers().add(containee);
                }
            } else {
                UmlLabLogger.getInstance().log(Messages.CreateClassContainmentCommand_2,
                        new IllegalStateException());
            }
        }
    }
}
