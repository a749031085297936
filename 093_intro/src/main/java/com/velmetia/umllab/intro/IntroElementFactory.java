/*
 * Rebuilds an intro editor input during restore; the memento is ignored because the input holds no
 * state.
 */
package com.velmetia.umllab.intro;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class IntroElementFactory implements IElementFactory {
	
    public static final String FACTORY_ID = "com.velmetia.umllab.intro.IntroEditor.factory";
	
    @Override
    public IAdaptable createElement(IMemento memento) {
        return new IntroEditorInput();
    }
}
