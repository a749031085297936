/*
 * Editor input for the intro editor that carries no data: its name and tooltip are the intro
 * title, and it has no image or adapter.
 */
package com.velmetia.umllab.intro;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public final class IntroEditorInput implements IEditorInput {

    @Override
    public Object getAdapter(Class adapter) {
        return null;
    }

    @Override
    public String getToolTipText() {
        return IntroStartup.TITLE;
    }

    @Override
    public IPersistableElement getPersistable() {
        // The persistable element saves nothing and names IntroElementFactory, which builds a
        // fresh input when the workbench restores the editor.
        return new IPersistableElement(){

            @Override
            public void saveState(IMemento memento) {
            }

            @Override
            public String getFactoryId() {
                return IntroElementFactory.FACTORY_ID;
            }
            
        };
    }

    @Override
    public String getName() {
        return IntroStartup.TITLE;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public boolean exists() {
        return false;
    }
}
