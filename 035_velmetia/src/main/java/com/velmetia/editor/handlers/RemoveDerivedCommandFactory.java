package com.velmetia.editor.handlers;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;

import com.velmetia.diagrams.CompoundDiagramElement;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.common.AbstractCommandFactory;
import com.velmetia.obf.deletion.RemoveDerivedElementCommand;
import com.velmetia.editor.DiagramEditor;

/**
 * Creates a command which removes diagram elements of derived associations and derived attributes.
 */
public class RemoveDerivedCommandFactory
extends AbstractCommandFactory
{
    /**
     * Returns null rather than an empty command when nothing qualifies; the recursive calls below
     * rely on that null check.
     */
    @Override
    protected Command buildRemovalCommand (DiagramEditor domain, List<? extends DiagramElement> selection)
    {
        CompoundCommand command = new CompoundCommand();

        // The label lets an association with a derived end jump straight to the next diagram
        // element.
        outer: for (DiagramElement diagramElement : selection)
        {
            // if the selected element is a CompoundDiagramElement
            if (diagramElement instanceof CompoundDiagramElement)
            {
                // A compound element adds nothing itself; its edges and nodes are examined
                // instead, recursively to any depth.
                CompoundDiagramElement groupElement = (CompoundDiagramElement)diagramElement;

                // remove derived elements within the edges of the element
                Command edgeCommand =
                    buildRemovalCommand(domain, groupElement.getEdges());

                if (edgeCommand != null) command.add(edgeCommand);

                // remove derived elements within the nodes of the element
                Command nodeCommand =
                    buildRemovalCommand(domain, groupElement.getNodes());

                if (nodeCommand != null) command.add(nodeCommand);

                continue;
            }

            EObject modelElement = diagramElement.getModelElement();

            // if the selected element represents an Association
            if (modelElement instanceof Association)
            {
                for (Property end : ((Association)modelElement).getMemberEnds())
                {
                    // as soon as a derived end is found, add a RemoveDerivedElementCommand and
                    // prepare to process the next diagram element
                    if (end.isDerived())
                    {
                        // One command per association diagram element, however many of its ends
                        // are derived.
                        command.add(
                            new RemoveDerivedElementCommand(
                                domain,
                                diagramElement,
                                true));

                        continue outer;
                    }
                }

                // Process next diagram element
                continue;
            }

            // if the selected element represents a Classifier
            if (modelElement instanceof Classifier)
            {
                // Attributes that belong to an association are left out here; association diagram
                // elements are handled above.
                for (Property attribute : ((Classifier)modelElement).getAttributes())
                {
                    // only the first derived attribute without an association is removed
                    if ((attribute.getAssociation() == null) && attribute.isDerived())
                    {
                        Object nestedElement =
                            domain.getResolver().findDiagramElement(attribute, diagramElement);

                        // If the attribute has no diagram element inside this one, nothing is
                        // added, yet the loop still stops at it.
                        if (nestedElement instanceof DiagramElement)
                        {
                            command.add(
                                new RemoveDerivedElementCommand(
                                    domain,
                                    (DiagramElement)nestedElement,
                                    true));
                        }
                        break;
                    }
                }
            }
        }

        return command.isEmpty() ? null : command;
    }

}
