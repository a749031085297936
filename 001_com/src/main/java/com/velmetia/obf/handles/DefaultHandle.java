/*
 * Tooltip handle whose images always come from one shared registry provider instead of the plugin
 * image registry used by default.
 */
package com.velmetia.obf.handles;

import com.velmetia.diagram.ui.ImageProvider;
import com.velmetia.diagram.ui.RegistryImageProvider;

import org.eclipse.gef.GraphicalEditPart;

public abstract class DefaultHandle extends TooltipHandle {
    private static final ImageProvider DEFAULT_PROVIDER =
        new RegistryImageProvider();
    
    public DefaultHandle(GraphicalEditPart owner, String iconPath, String tooltip) {
        super(owner, iconPath, tooltip, DEFAULT_PROVIDER);
    }
}
