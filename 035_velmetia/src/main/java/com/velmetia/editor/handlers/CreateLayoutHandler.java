package com.velmetia.editor.handlers;

import com.velmetia.obf.actions.AbstractNeighborAction;
import com.velmetia.obf.actions.CreateLayoutAction;
import com.velmetia.obf.common.AbstractNeighborActionHandler;

/**
 * Supplies a CreateLayoutAction as the neighbor action for the shared handler.
 */
public class CreateLayoutHandler
extends AbstractNeighborActionHandler
{

    /**
     * @see AbstractNeighborActionHandler#createAction(AbstractNeighborAction.ActionInput)
     */
    @Override
    protected AbstractNeighborAction createAction (
            AbstractNeighborAction.ActionInput actionInput)
    {
        return new CreateLayoutAction(actionInput);
    }

}
