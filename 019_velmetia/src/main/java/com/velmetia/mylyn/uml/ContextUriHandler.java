/*
 * Maps URIs of its own scheme onto files in a models folder under the Mylyn data directory, so EMF
 * can read, write, delete and inspect them there. Every stream, existence and attribute override
 * first rewrites the URI with resolveUri and then passes it to the file handler. The static
 * builders turn a task handle into scheme URIs whose leading segments are the repository URL and
 * the task id, each decoded and then URL-encoded. The resolved base folder is cached until the
 * data directory preference changes.
 */
package com.velmetia.mylyn.uml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.FileURIHandlerImpl;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.mylyn.internal.tasks.core.RepositoryTaskHandleUtil;
import org.eclipse.mylyn.tasks.core.IRepositoryElement;

/**
 * A resource handler for resources that are managed by Mylyn
 */
public class ContextUriHandler extends FileURIHandlerImpl {

    public static final String CONTEXT_FILE_NAME = "context.uml"; //$NON-NLS-1$
    public static final String SCHEME = "umllab+mylyn"; //$NON-NLS-1$

    private static final String MODELS_DIR_PATH = "com.velmetia/models"; //$NON-NLS-1$
    private static final String PREF_DATA_DIR = "org.eclipse.mylyn.data.dir"; //$NON-NLS-1$
    private static final String MYLYN_DIR_NAME = ".mylyn"; //$NON-NLS-1$

    /**
     * Cached file URI of the models folder; null means getBaseUri works it out again on next use.
     */
    private URI baseUri;

    /**
     * Builds the base from the data directory plus MODELS_DIR_PATH, creating the folders if
     * absent, and registers the listener each time the cache is rebuilt.
     */
    protected final URI getBaseUri() {
        if (baseUri == null) {
            String dataDirectory = getDataDirectory();

            File rootFile = new File(dataDirectory);
            File targetDir = new File(rootFile, MODELS_DIR_PATH);

            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            getPreferences().addPreferenceChangeListener(preferenceListener);

            this.baseUri = URI.createFileURI(targetDir.getAbsolutePath());
        }
        return baseUri;
    }

    private String getDefaultDataDirectory() {
        // Default used when the preference is unset: the workspace root location followed by
        // "/.metadata/.mylyn".
        return ResourcesPlugin.getWorkspace().getRoot().getLocation().toString() + "/" + ".metadata" + "/" + MYLYN_DIR_NAME;
    }

    protected final String getDataDirectory() {
        return getPreferences().get(PREF_DATA_DIR, getDefaultDataDirectory());
    }

    private final IEclipsePreferences.IPreferenceChangeListener preferenceListener = new IEclipsePreferences.IPreferenceChangeListener() {
        @Override
        public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
            // Only the data directory key matters; the listener removes itself here because
            // getBaseUri adds it again on the next rebuild.
            if (PREF_DATA_DIR.equals(event.getKey())) {
                ((IEclipsePreferences) event.getNode()).removePreferenceChangeListener(this);
                baseUri = null; // clear cached base URI when preference is changed
            }
        }
    };

    private IEclipsePreferences getPreferences() {
        // Looks up a new instance-scope node on each call; the same node is read for the data
        // directory and listened to for changes.
        return new InstanceScope().getNode("org.eclipse.mylyn.tasks.ui"); //$NON-NLS-1$
    }

    protected URI resolveUri(URI uri) {
        // Segments are normalized and then encoded once more, so a file name is the segment
        // encoded twice: "a%20b" decodes to "a b", encodes to "a+b", then to "a%2Bb".
        return getBaseUri().appendSegments(encodeSegments(normalizeSegments(uri.segments())));
    }

    @Override
    public boolean canHandle(URI uri) {
        // Only the scheme is compared; authority, path and fragment are not looked at.
        return isSchemeUri(uri);
    }

    @Override
    public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
        // This and the overrides below hand the file handler the URI from resolveUri, never the
        // scheme URI itself.
        return super.createOutputStream(resolveUri(uri), options);
    }

    @Override
    public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
        return super.createInputStream(resolveUri(uri), options);
    }

    @Override
    public void delete(URI uri, Map<?, ?> options) throws IOException {
        super.delete(resolveUri(uri), options);
    }

    @Override
    public Map<String, ?> contentDescription(URI uri, Map<?, ?> options) throws IOException {
        return super.contentDescription(resolveUri(uri), options);
    }

    @Override
    public boolean exists(URI uri, Map<?, ?> options) {
        return super.exists(resolveUri(uri), options);
    }

    @Override
    public Map<String, ?> getAttributes(URI uri, Map<?, ?> options) {
        return super.getAttributes(resolveUri(uri), options);
    }

    @Override
    public void setAttributes(URI uri, Map<String, ?> attributes, Map<?, ?> options) throws IOException {
        super.setAttributes(resolveUri(uri), attributes, options);
    }

    public static URI getContextUri(IInteractionContext context, String... segments) {
        String handleIdentifier = context.getHandleIdentifier();
        // A context without a handle yields no URI, so callers must handle null.
        if (handleIdentifier == null) {
            return null;
        }
        return buildUri(handleIdentifier, segments);
    }

    public static URI getElementUri(IRepositoryElement element, String... segments) {
        String handleIdentifier = element.getHandleIdentifier();
        if (handleIdentifier == null) {
            return null;
        }
        return buildUri(handleIdentifier, segments);
    }

    public static URI buildUri(String elementHandle, String... segments) {
        // The handle is split into repository URL and task id, which become the first two
        // segments, followed by any segments passed in.
        String serverUrl = RepositoryTaskHandleUtil.getRepositoryUrl(elementHandle);
        String taskId = RepositoryTaskHandleUtil.getTaskId(elementHandle);
        URI schemeUri = createSchemeUri(serverUrl, taskId);
        // Extra segments are appended as given; they are only decoded and encoded later, when
        // resolveUri runs.
        if (schemeUri != null && segments != null && segments.length != 0) {
            return schemeUri.appendSegments(segments);
        }
        return schemeUri;
    }

    public static URI createSchemeUri(String... segments) {
        // Decoding before encoding makes raw and already-encoded input end the same: both "a b"
        // and "a%20b" become "a+b".
        return URI.createHierarchicalURI(SCHEME, null, null, normalizeSegments(segments), null, null);
    }

    public static boolean isSchemeUri(URI uri) {
        return SCHEME.equals(uri.scheme());
    }

    private static String[] normalizeSegments(String... segments) {
        return encodeSegments(decodeSegments(segments));
    }

    private static String[] decodeSegments(String... segments) {
        // A null array gives an empty one; otherwise the loop overwrites the caller's array in
        // place.
        if (segments == null) {
            return new String[0];
        }
        try {
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLDecoder.decode(segments[i], "UTF-8"); //$NON-NLS-1$
            }
        } catch (UnsupportedEncodingException e) {
            UmlMylynActivator.getInstance().getLog().log(
                    new Status(IStatus.ERROR, UmlMylynActivator.PLUGIN_ID,
                            "Could not determine resource URI for context", e));
        }
        return segments;
    }

    private static String[] encodeSegments(String... segments) {
        if (segments == null) {
            return new String[0];
        }
        try {
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLEncoder.encode(segments[i], "UTF-8"); //$NON-NLS-1$
            }
        } catch (UnsupportedEncodingException e) {
            UmlMylynActivator.getInstance().getLog().log(
                    new Status(IStatus.ERROR, UmlMylynActivator.PLUGIN_ID,
                            "Could not determine resource URI for context", e));
        }
        return segments;
    }

    /**
     * Returns null when no context is active. Otherwise the URI is "context.uml" under the active
     * task's segments, so each task resolves to its own file.
     */
    public static URI getActiveContextUri() {
        IInteractionContext activeContext = ContextCore.getContextManager().getActiveContext();
        if (activeContext == null) {
            return null;
        }
        return getContextUri(activeContext, CONTEXT_FILE_NAME);
    }
}
