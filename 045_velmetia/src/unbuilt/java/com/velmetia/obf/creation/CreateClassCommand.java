/*
 * Creates a class in the diagram's owning package and gives it a unique default name. It then
 * records the class as the created element, adds its diagram element and applies the requested
 * bounds.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.RequestCommandBase;
import com.velmetia.obf.config.ElementTypes;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.util.NameUtil;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateClassCommand extends RequestCommandBase<Class> {

    public CreateClassCommand(DiagramEditor editingDomain) {
        super(Messages.CreateClassCommand_0, editingDomain, ElementTypes.CLASS);
    }

    @Override
    public void doExecute() {
        Class newClass = UMLFactory.eINSTANCE.createClass();
        
        getDiagramContext().getOwningPackage().getPackagedElements().add(newClass);
        // Naming happens after the class is already in the package that uniqueName checks.
        newClass.setName(NameUtil.uniqueName(getDiagramContext().getOwningPackage(), Messages.NewClassDefaultName, true));
        
        setCreatedElement(newClass);

        DiagramElement diagramElement = createDiagramElement(newClass);
        SetBoundsCommand command = new SetBoundsCommand(diagramElement, getDiagramContext());
        command.setBounds(getBounds());
        
        // The bounds command is executed directly inside this command rather than handed back to a
        // caller.
        command.execute();
    }
}
