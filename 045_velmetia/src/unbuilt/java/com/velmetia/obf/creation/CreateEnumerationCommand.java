/*
 * Creates an enumeration in the diagram's owning package with a name unique in that package. It
 * then creates its diagram element at the requested bounds.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.RequestCommandBase;
import com.velmetia.obf.config.ElementTypes;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.util.NameUtil;

import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateEnumerationCommand extends RequestCommandBase<Enumeration> {

    public CreateEnumerationCommand(DiagramEditor editingDomain) {
        super(Messages.CreateEnumerationCommand_0, editingDomain, ElementTypes.ENUMERATION);
    }

    @Override
    public void doExecute() {
        Enumeration newEnumeration = UMLFactory.eINSTANCE.createEnumeration();
        
        // The unique name is computed while the enumeration is still detached, so it is compared
        // only with what the package already holds.
        newEnumeration.setName(NameUtil.uniqueName(getDiagramContext().getOwningPackage(), Messages.NewEnumerationDefaultName, true));

        setCreatedElement(newEnumeration);

        getDiagramContext().getOwningPackage().getPackagedElements().add(newEnumeration);
        
        DiagramElement diagramElement = createDiagramElement(newEnumeration);
        // Bounds returned by getBounds are applied by running a SetBoundsCommand directly.
        SetBoundsCommand command = new SetBoundsCommand(diagramElement, getDiagramContext());
        command.setBounds(getBounds());
        command.execute();
    }
}
