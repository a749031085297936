/*
 * Plugs ContextUriHandler into the model manager's resource set for as long as the bundle runs.
 * start records the shared instance and inserts a new handler at the front of the URI converter's
 * handler list; stop clears the instance and removes every ContextUriHandler found in that list.
 */
package com.velmetia.mylyn.uml;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;

import java.util.Iterator;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;
import org.osgi.framework.BundleContext;

public class UmlMylynActivator extends Plugin {

    public static final String PLUGIN_ID = "com.velmetia.mylyn.core"; //$NON-NLS-1$

    private static UmlMylynActivator instance;

    public static UmlMylynActivator getInstance() {
        return instance;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // The instance is set first because ContextUriHandler logs through getInstance; index 0
        // lets the converter ask this handler before any other.
        instance = this;

        ((ExtensibleURIConverterImpl) ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet().getURIConverter()).getURIHandlers().add(0,
                new ContextUriHandler());
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        instance = null;

        // Removal goes by type, so handlers added by repeated starts are all taken out.
        for (Iterator<URIHandler> iterator = ((ExtensibleURIConverterImpl) ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet()
                .getURIConverter()).getURIHandlers().iterator(); iterator.hasNext();) {
            URIHandler handler = iterator.next();
            if (handler instanceof ContextUriHandler) {
                iterator.remove();
            }
        }
    }

}
