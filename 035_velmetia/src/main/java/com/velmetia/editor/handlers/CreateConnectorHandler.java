package com.velmetia.editor.handlers;

import com.velmetia.obf.actions.AbstractNeighborAction;
import com.velmetia.obf.commands.ShowNeighborsCommand;
import com.velmetia.obf.common.AbstractNeighborActionHandler;

/**
 * Supplies a ShowNeighborsCommand as the neighbor action for the shared handler.
 */
public class CreateConnectorHandler
extends AbstractNeighborActionHandler
{

    @Override
    protected AbstractNeighborAction createAction (AbstractNeighborAction.ActionInput actionInput)
    {
        return new ShowNeighborsCommand(actionInput);
    }

}
