/*
 * Edits the body of a selected UML comment in a multi-line text field. Refresh shows the body only
 * when exactly one comment is selected, showing an empty string for a null body. Edits become
 * CommentEditCommand arguments carrying the field's current text.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.properties.TextPropertySection;
import com.velmetia.obf.commands.CommentEditCommand;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

public class CommentBodySection extends TextPropertySection<Comment> {
    
    public CommentBodySection() {
        super("Body", SWT.MULTI); //$NON-NLS-1$
    }
    
    public boolean shouldUseExtraSpace() {
        return true;
    }
    
    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);
        loadElements(selection, Comment.class, Element.class);
    }

    @Override
    public void doRefresh() {
        // The text is skipped once disposed, and skipped when several or no comments are selected.
        if (!text.isDisposed() && elements.size() == 1) {
            String body = elements.get(0).getBody();
            text.setText(body != null ? body : ""); //$NON-NLS-1$
        }
    }
    
    protected UmlCommandArguments createCommand(Comment element) {
        return new CommentEditCommand.CommentEditParams(element, text.getText());
    }

    /**
     * Assumes each element passed in is a Comment, since it casts without a check.
     */
    protected UmlCommandArguments createCommandFor(Object element) {
        return createCommand((Comment) element);
    }

}
