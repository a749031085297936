package com.velmetia.obf.updatecheck;

import java.io.PrintWriter;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.intro.config.IIntroContentProviderSite;
import org.eclipse.ui.intro.config.IIntroXHTMLContentProvider;

/**
 * Base of the intro content providers that render a list into the welcome page. Subclasses
 * fill the XHTML element; the other forms show the text for an empty list.
 */
public abstract class ChangeLogIntroBase implements IIntroXHTMLContentProvider {

    /**
     * The text shown when there is nothing to list.
     */
    protected abstract String getEmptyMessage();

    @Override
    public void init(IIntroContentProviderSite site) {
    }

    @Override
    public void createContent(String id, PrintWriter out) {
        out.print(getEmptyMessage());
    }

    @Override
    public void createContent(String id, Composite parent, FormToolkit toolkit) {
        toolkit.createLabel(parent, getEmptyMessage());
    }

    @Override
    public void dispose() {
    }
}
