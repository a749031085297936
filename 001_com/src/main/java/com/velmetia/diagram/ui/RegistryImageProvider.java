/*
 * Binds the superclass image lookup to the editor plugin's image registry, which must exist at
 * construction; getImage only delegates.
 */
package com.velmetia.diagram.ui;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

import org.eclipse.swt.graphics.Image;

public class RegistryImageProvider extends ImageRegistryImageProvider {

    public RegistryImageProvider() {
        super(DiagramsEditorPlugin.getDefault().getImageRegistry());
    }

    @Override
    public Image getImage(String key) {
        return super.getImage(key);
    }

}
