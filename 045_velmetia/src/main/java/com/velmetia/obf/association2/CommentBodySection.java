package com.velmetia.obf.association2;

import com.velmetia.obf.commands.CommandSupport.Command2;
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
		// The text is filled only when exactly one comment is selected and the control still
		// exists. Otherwise the current text stays.
		if (!textControl.isDisposed() && elements.size() == 1) {
			textControl.setText(elements.get(0).getBody());
		}
	}

	/**
	 * The command takes whatever is in the text control when it is created.
	 */
	protected Command2 createCommand(Comment aComment) {
		return new com.velmetia.obf.textedit.BodyCommands.SetBodyCommand(aComment,
				textControl.getText());
	}

	@Override
	protected Command2 createUpdateCommand(Object aComment) {
		return createCommand((Comment) aComment);
	}
}
