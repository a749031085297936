/*
 * Adds a rectangle shape labelled "Label" to the editor's diagram nodes and gives it the command's
 * bounds.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.shapes.Labeled;
import com.velmetia.diagrams.shapes.ShapesFactory;
import com.velmetia.diagrams.commands.SetConstraintCommand;
import com.velmetia.diagrams.editor.DiagramEditor;

public class CreateRectangleCommand extends AbstractElementCommand<Labeled> {

    public CreateRectangleCommand(DiagramEditor editor) {
        
        super("Create Rectangle", editor);
    }

    @Override
    public void doExecute() {
        
        Labeled rectangle = ShapesFactory.eINSTANCE.createRectangleModel();
        rectangle.setLabel("Label");
        // The rectangle is added to the diagram before SetConstraintCommand runs on it. No result
        // is set, so the after-callbacks of execute are skipped.
        getEditor().getResolvedDiagram().getNodes().add(rectangle);
        SetConstraintCommand constraintCommand = new SetConstraintCommand(rectangle, getEditor());
        constraintCommand.setBounds(getBounds());
        constraintCommand.execute();
    }
}
