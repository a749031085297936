/*
 * Image registry that wraps the plugin's shared ImageRegistry, fetched from the running plugin
 * instance at construction.
 */
package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

public class EditorImageRegistry extends ImageRegistryBase {
	
    public EditorImageRegistry() {
        super(DiagramsEditorPlugin.getDefault().getImageRegistry());
    }

}
