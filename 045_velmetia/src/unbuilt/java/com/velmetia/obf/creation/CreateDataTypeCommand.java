/*
 * Creates a data type in the diagram's owning package with a unique default name, then adds its
 * diagram element and applies the requested bounds.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.RequestCommandBase;
import com.velmetia.obf.config.ElementTypes;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.util.NameUtil;

import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateDataTypeCommand extends RequestCommandBase<DataType> {

    public CreateDataTypeCommand(DiagramEditor editingDomain) {
        super("Create DataType", editingDomain, ElementTypes.DATA_TYPE); //$NON-NLS-1$
    }

    @Override
    public void doExecute() {
        DataType newDataType = UMLFactory.eINSTANCE.createDataType();
        Package owner = getDiagramContext().getOwningPackage();
        // Unlike the class and component commands, the name is chosen before the data type joins
        // the package, and the created element is recorded before that as well.
        newDataType.setName(NameUtil.uniqueName(owner, Messages.NewDataTypeDefaultName, true));
        setCreatedElement(newDataType);
        owner.getPackagedElements().add(newDataType);
        DiagramElement diagramElement = createDiagramElement(newDataType);
        SetBoundsCommand command = new SetBoundsCommand(diagramElement, getDiagramContext());
        command.setBounds(getBounds());
        // The bounds command runs at once, inside this command.
        command.execute();
    }

}
