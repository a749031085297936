package com.velmetia.obf.common;

import org.eclipse.ui.intro.config.IIntroXHTMLContentProvider;

/**
 * Base of the intro content providers of the UI plug-in that render dynamic content into the
 * XHTML welcome page.
 */
public abstract class IntroContentProviderBase implements IIntroXHTMLContentProvider {
}
