/*
 * Sets up JFace content assist for text controls, by default with an OCL proposal provider. A
 * lazily created shared instance offers two entry points. attach creates a fresh provider for each
 * control, and attachWithProvider builds a ContentProposalAdapter bound to the content-assist key
 * stroke, with a fixed popup size and a custom label provider.
 */
package com.velmetia.umllab.ocl;

import com.velmetia.proposals.ProposalLabelProvider;
import com.velmetia.obf.ui.UiHelper;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

public class ContentProposalAdapters {

    public static ContentProposalAdapters instance;

    public static ContentProposalAdapters getInstance() {

        if (instance == null) {
            instance = new ContentProposalAdapters();
        }
        return instance;
    }

    private ContentProposalAdapters() {

    }

    public OclContentProposalProvider createProvider() {

        return new OclContentProposalProvider();
    }

    public ContentProposalAdapter attach(Control control) {

        // Each control gets its own provider, so context, kind and mapper set for one control
        // don't affect another.
        return attachWithProvider(control, createProvider());
    }

    /**
     * Attaches content assist with the given provider to the control; returns null when no content assist key
     * stroke is available.
     */
    public ContentProposalAdapter attachWithProvider(Control control, IContentProposalProvider provider) {

        KeyStroke keyStroke = UiHelper.getContentAssistKeyStroke();
        // With no key stroke available, no adapter is created and the control gets no content
        // assist.
        if (keyStroke == null) {
            return null;
        }

        ContentProposalAdapter adapter = new ContentProposalAdapter(control, new TextContentAdapter(), provider,
                keyStroke, new char[0]);

        adapter.setPopupSize(new Point(250, 150));
        adapter.setLabelProvider(new ProposalLabelProvider());
        adapter.setEnabled(true);

        return adapter;
    }

}
