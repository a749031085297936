package com.velmetia.editor.handlers;

import com.velmetia.obf.actions.AbstractNeighborAction;
import com.velmetia.obf.actions.CreateStyleAction;
import com.velmetia.obf.common.AbstractNeighborActionHandler;

/**
 * Supplies a CreateStyleAction as the neighbor action for the shared handler.
 */
public class CreateStyleHandler
extends AbstractNeighborActionHandler
{

    /**
     * @see AbstractNeighborActionHandler#createAction(AbstractNeighborAction.ActionInput)
     */
    @Override
    protected AbstractNeighborAction createAction (
            AbstractNeighborAction.ActionInput actionInput)
    {
        return new CreateStyleAction(actionInput);
    }

}
