package com.velmetia.editor.handlers;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.handlers.HideElementHandler;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.editor.DiagramEditor;

/**
 * Creates a command which removes diagram elements of derived associations and derived attributes.
 */
public class RemoveDerivedCommandFactory
extends HideElementHandler
{
    /**
     * Returns null rather than an empty command when nothing qualifies; the recursive calls below
     * rely on that null check.
     */
    @Override
    protected Command createHideCommand (DiagramEditor domain, List<? extends DiagramObject> selection)
    {
        CompoundCommand command = new CompoundCommand();

        // The label lets an association with a derived end jump straight to the next diagram
        // element.
        outer: for (DiagramObject diagramElement : selection)
        {
            // if the selected element is a diagram
            if (diagramElement instanceof DiagramGraph)
            {
                // A compound element adds nothing itself; its edges and nodes are examined
                // instead, recursively to any depth.
                DiagramGraph groupElement = (DiagramGraph)diagramElement;

                // remove derived elements within the edges of the element
                Command edgeCommand =
                    createHideCommand(domain, groupElement.getEdges());

                if (edgeCommand != null) command.add(edgeCommand);

                // remove derived elements within the nodes of the element
                Command nodeCommand =
                    createHideCommand(domain, groupElement.getNodes());

                if (nodeCommand != null) command.add(nodeCommand);

                continue;
            }

            EObject modelElement = diagramElement.getModelElement();

            // if the selected element represents an Association
            if (modelElement instanceof Association)
            {
                for (Property end : ((Association)modelElement).getMemberEnds())
                {
                    // as soon as a derived end is found, add a hide command and
                    // prepare to process the next diagram element
                    if (end.isDerived())
                    {
                        // One command per association diagram element, however many of its ends
                        // are derived.
                        command.add(
                            new SetVisibilityCommand(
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
                    // every derived attribute without an association is removed
                    if ((attribute.getAssociation() == null) && attribute.isDerived())
                    {
                        Object nestedElement =
                            domain.getLayout().findExisting(attribute, diagramElement);

                        // If the attribute has no diagram element inside this one, nothing is
                        // added and the loop goes on to the next attribute.
                        if (nestedElement instanceof DiagramObject)
                        {
                            command.add(
                                new SetVisibilityCommand(
                                    domain,
                                    (DiagramObject)nestedElement,
                                    true));
                        }
                        continue;
                    }
                }
            }
        }

        return command.isEmpty() ? null : command;
    }

}
