/*
 * Property-sheet text section for the body of a selected UML comment: setInput collects the
 * Comment elements in the selection, and updateBody shows the body (empty when null). Edits become
 * a set-body command built from the control's current text.
 */
package com.velmetia.obf.association2;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.sections.TextPropertySectionBase;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

public class CommentBodySection extends TextPropertySectionBase<Comment> {

	public CommentBodySection() {
		super("Body", 2);
	}

	public boolean shouldUseExtraSpace() {
		return true;
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);

		collectElements(selection, Comment.class, Element.class);
	}

	public void updateBody() {
		// The text is only filled while the control exists and exactly one comment is selected;
		// otherwise it is left unchanged.
		if (!textControl.isDisposed() && elements.size() == 1) {
			String body = elements.get(0).getBody();
			textControl.setText(body != null ? body : ""); //$NON-NLS-1$
		}
	}

	protected UmlCommand createCommand(Comment aComment) {
		return new com.velmetia.obf.textedit.BodyCommands.SetBodyCommand(aComment,
				textControl.getText());
	}

	@Override
	protected UmlCommand createUpdateCommand(Object aComment) {
		return createCommand((Comment) aComment);
	}
}
