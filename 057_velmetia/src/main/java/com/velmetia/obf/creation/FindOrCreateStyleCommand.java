package com.velmetia.obf.creation;

import com.velmetia.diagrams.ChildModel;
import com.velmetia.diagrams.DiagramStyle;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editpart.Messages;

/**
 * Ensures the view has a style, creating one only when it is missing. The result is always the
 * style that is in use.
 */
public class FindOrCreateStyleCommand extends AbstractElementCommand<DiagramStyle> {
    
    private final ChildModel view;
    
    public FindOrCreateStyleCommand(DiagramEditor editor, ChildModel view) {
        
        super(Messages.FindOrCreateVisualPropertiesCommand_0, editor);
        
        this.view = view;
    }

    @Override
    public void doExecute() {
        
        DiagramStyle properties = view.getStyle();
        
        // Repeated runs reuse the first style created, so the view never gets a second one.
        if (properties == null) {
            properties = DiagramsFactory.eINSTANCE.createDiagramStyle();
            view.setStyle(properties);
        }
        
        setResult(properties);
    }
    
    public ChildModel getView() {
        
        return view;
    }
}
