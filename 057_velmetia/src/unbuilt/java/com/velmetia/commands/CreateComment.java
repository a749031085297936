/*
 * Creates a UML Comment owned by a given element and sets its body when one is supplied. It
 * records the comment as the operation's result and adds the owner to the comment's annotated
 * elements. A null element turns the operation into a no-op that still reports OK.
 */
package com.velmetia.commands;

import com.velmetia.obf.operations.Commands;
import com.velmetia.obf.creation.AbstractCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

public class CreateComment extends AbstractCommand<CreateComment.Parameters, Comment> {

    /**
     * Static factory implementation for {@link CreateComment}.
     */
    public static class Factory extends Commands.Factory<CreateComment, Parameters>  {
        @Override
        public CreateComment create(Parameters parameters) {
            return new CreateComment(parameters);
        }
    }

    /**
     * Parameters for the {@link CreateComment}.
     */
    public static class Parameters extends Commands.BaseParameters  {
        public final Element element;
        public final String body;

        public Parameters(Element element, String body) {
            super();
            this.element = element;
            this.body = body;
        }
    }

    public CreateComment(Parameters parameters) {
        super("Create Comment", parameters);
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
        Element element = getParameters().element;
        if (element != null) {
            Comment comment = element.createOwnedComment();

            String body = getParameters().body;
            // A null body leaves the new comment's body unset instead of assigning null.
            if (body != null) {
            	comment.setBody(body);
            }

            attachResult(comment);
            // The owning element is also added as an annotated element, so the new comment both
            // belongs to that element and annotates it.
            comment.getAnnotatedElements().add(element);
        }
        return Status.OK_STATUS;
    }

}
