/*
 * Creates a component in the diagram's owning package with a unique default name and records it.
 * It then creates the component's diagram element and sets that element's bounds from the request.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.RequestCommandBase;
import com.velmetia.obf.config.ElementTypes;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.util.NameUtil;

import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateComponentCommand extends RequestCommandBase<Component> {

    public CreateComponentCommand(DiagramEditor editingDomain) {
        super(Messages.CreateComponentCommand_0, editingDomain, ElementTypes.COMPONENT);
    }

    @Override
    public void doExecute() {
        Component newComponent = UMLFactory.eINSTANCE.createComponent();
        getDiagramContext().getOwningPackage().getPackagedElements().add(newComponent);
        // The component is added to the package before the name is chosen, so uniqueness is
        // checked against its final container.
        newComponent.setName(NameUtil.uniqueName(getDiagramContext().getOwningPackage(), Messages.NewComponentDefaultName, true));
        setCreatedElement(newComponent);
        DiagramElement diagramElement = createDiagramElement(newComponent);
        SetBoundsCommand command = new SetBoundsCommand(diagramElement, getDiagramContext());
        command.setBounds(getBounds());
        // Executed at once as part of this command.
        command.execute();
    }

}
