/*
 * Shows or hides one diagram object by setting its style's visible flag to the opposite of hidden.
 * When the object has no style yet, FindOrCreateVisualPropertiesCommand runs first. Without an
 * element, execute returns without doing anything.
 */
package com.velmetia.command;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.FindOrCreateVisualPropertiesCommand;
import com.velmetia.diagrams.editor.EditorMessages;

/**
 * Command to set the visibility of a {@link DiagramObject}
 */
public class SetVisibilityCommand extends ResultAwareCommand {

    // --------------------------------------------------------------------------------------------

	private final boolean hidden;

    // --------------------------------------------------------------------------------------------

    public SetVisibilityCommand(final DiagramEditor editor, final boolean hidden) {
        this(editor, null, hidden);
    }

    public SetVisibilityCommand(final DiagramEditor editor, final DiagramObject element, final boolean hidden) {
        // The label is chosen by the flag, so a hide command and a show command are named
        // differently.
        super(hidden ? EditorMessages.SetVisualVisibilityCommand_0
        		     : EditorMessages.SetVisualVisibilityCommand_1, element, editor);

        this.hidden = hidden;
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public void execute() {
    	final DiagramObject element = this.getElement();
		if (element != null) {
			if (element.getStyle() == null) {
				final FindOrCreateVisualPropertiesCommand vpCommand = new FindOrCreateVisualPropertiesCommand(
						this.getEditor(), element);
				// The result is not read; the next line reads element.getStyle() again, so it
				// depends on this command having set the style on the element.
				vpCommand.execute();
			}

			// hidden true sets visible to false, and hidden false sets it to true.
			element.getStyle().setVisible(!this.hidden);	
		}
    }
}
