/*
 * Extends GEF connection creation so that autoexpose, which scrolls the viewer near its edges,
 * keeps working while a connection is being dragged. Both constructors pass straight through, and
 * the factory one supplies the connection model.
 */
package com.velmetia.obf.tools;

import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.ConnectionCreationTool;

public class ConnectionTool extends ConnectionCreationTool
{
    public ConnectionTool()
    {
        super();
    }
    
    public ConnectionTool(CreationFactory factory)
    {
        super(factory);
    }
    
    @Override
    protected boolean handleDragInProgress()
    {
        // The superclass runs first, so the tool state already reflects this drag before the check
        // below. Its result is returned unchanged.
        boolean result = super.handleDragInProgress();
        // 64: the connection has been started
        if (isInState(64))
        {
            updateAutoexposeHelper();
        }

        return result;
    }
}
