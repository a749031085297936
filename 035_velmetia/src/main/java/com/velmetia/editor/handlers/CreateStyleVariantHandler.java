package com.velmetia.editor.handlers;

import com.velmetia.obf.actions.AbstractNeighborAction;
import com.velmetia.obf.actions.CreateStyleVariantAction;
import com.velmetia.obf.common.AbstractNeighborActionHandler;

/**
 * Supplies a CreateStyleVariantAction as the neighbor action for the shared handler.
 */
public class CreateStyleVariantHandler
extends AbstractNeighborActionHandler
{

    /**
     * @see AbstractNeighborActionHandler#createAction(AbstractNeighborAction.ActionInput)
     */
    @Override
    protected AbstractNeighborAction createAction (
            AbstractNeighborAction.ActionInput actionInput)
    {
        return new CreateStyleVariantAction(actionInput);
    }

}
