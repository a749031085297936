/*
 * Creates a UML comment owned by the element in the Parameters and sets its body when one is
 * given. The same element is added as the comment's annotated element, and the comment is
 * published as the operation's result. Callers obtain instances from Parameters through the
 * Factory.
 */
package com.velmetia.commands;


import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

/**
 * An operation that creates a comment on a model element.
 */
public class CreateComment extends ResultCommand<CreateComment.Parameters, Comment>
{

    public static class Factory extends UmlCommand.UmlCommandFactory<CreateComment, CreateComment.Parameters>
    {

        @Override
        public CreateComment create(CreateComment.Parameters parameters)
        {
            return new CreateComment(parameters);
        }

    }

    public static class Parameters extends UmlCommand.UmlCommandArguments
    {

        public final Element element;
        public final String body;

        public Parameters(Element element, String body)
        {
            this.element = element;
            this.body = body;
        }

    }

    /**
     * Initialize my specified editing parameters.
     * 
     * @param parameters my parameters
     */
    public CreateComment(CreateComment.Parameters parameters)
    {
        super("Create Comment", parameters);
    }


    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
    {
        Element element = getData().element;
        // With a null element nothing is created and no result is set, yet the operation still
        // returns OK.
        if (element != null)
        {
            Comment comment = element.createOwnedComment();

            String body = getData().body;
            // A null body leaves the body of the new comment untouched.
            if (body != null)
            {
                comment.setBody(body);
            }

            setResult(comment);
            // The comment ends up both owned by the element and annotating it, so it refers back
            // to the element it was created on.
            comment.getAnnotatedElements().add(element);
        }

        return org.eclipse.core.runtime.Status.OK_STATUS;
    }

}
