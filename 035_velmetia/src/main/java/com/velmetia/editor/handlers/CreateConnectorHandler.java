/*
 * Gives the inherited AbstractEditorActionHandler a new ShowNeighborsCommand built from the
 * parameters it passes in; all other behavior comes from that base class.
 */
package com.velmetia.editor.handlers;

import com.velmetia.commands.AbstractRelatedElementsCommand;
import com.velmetia.obf.commands.ShowNeighborsCommand;
import com.velmetia.diagrams.handlers.AbstractEditorActionHandler;

public class CreateConnectorHandler
extends AbstractEditorActionHandler
{

    @Override
    protected AbstractRelatedElementsCommand createAction (AbstractRelatedElementsCommand.RelatedElementsParameters actionInput)
    {
        return new ShowNeighborsCommand(actionInput);
    }

}
