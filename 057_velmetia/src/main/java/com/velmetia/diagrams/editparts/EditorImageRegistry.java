package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.editpart.DiagramsPlugin;

/**
 * Image registry backed by the diagrams plugin's shared image registry.
 */
public class EditorImageRegistry extends ImageRegistryBase {
	
    public EditorImageRegistry() {
        super(DiagramsPlugin.getInstance().getImageRegistry());
    }

}
