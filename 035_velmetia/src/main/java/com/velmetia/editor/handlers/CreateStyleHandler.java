/*
 * Plugs a ShowChildrenAction into AbstractEditorActionHandler, which passes the related-elements
 * parameters to createAction.
 */
package com.velmetia.editor.handlers;

import com.velmetia.commands.AbstractRelatedElementsCommand;
import com.velmetia.commands.ShowChildrenAction;
import com.velmetia.diagrams.handlers.AbstractEditorActionHandler;

/**
 * Supplies a ShowChildrenAction as the neighbor action for the shared handler.
 */
public class CreateStyleHandler
extends AbstractEditorActionHandler
{

    /**
     * @see AbstractEditorActionHandler#createAction(AbstractRelatedElementsCommand.RelatedElementsParameters)
     */
    @Override
    protected AbstractRelatedElementsCommand createAction (
            AbstractRelatedElementsCommand.RelatedElementsParameters actionInput)
    {
        // A new action is built on every call, so no action object is shared between executions.
        return new ShowChildrenAction(actionInput);
    }

}
