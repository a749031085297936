/*
 * Returns the view's visual style as the result, creating and attaching a new one only when the
 * view has none, so repeated runs reuse the same style.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

public class FindOrCreateStyleCommand extends AbstractElementCommand<VisualStyle> {
    
    private final DiagramObject view;
    
    public FindOrCreateStyleCommand(DiagramEditor editor, DiagramObject view) {
        
        super(EditorMessages.FindOrCreateVisualPropertiesCommand_0, editor);
        
        this.view = view;
    }

    @Override
    public void doExecute() {
        
        VisualStyle properties = view.getStyle();
        
        if (properties == null) {
            properties = DiagramsFactory.eINSTANCE.createVisualStyle();
            view.setStyle(properties);
        }
        
        // The result is never null here, so the after-callbacks of execute always fire once this
        // runs.
        setResult(properties);
    }
    
    public DiagramObject getView() {
        
        return view;
    }
}
