/*
 * Registers the .xpt and .ext entries of one OSGi bundle as template resources and addresses them
 * relative to the bundle root, which is derived from the bundle's manifest URL. The constructor
 * fixes that root and then scans both patterns. findUrl later resolves ids against the same root.
 * Classes are loaded through the bundle itself, and a missing class gives null so a caller can try
 * other sources.
 */
package com.velmetia.obf.templates;

import com.velmetia.obf.resources.ResourceRegistry;
import com.velmetia.obf.reporting.ErrorReporter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public class BundleTemplateProvider extends ResourceRegistry {

    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    private final URI baseURI;

    private final Bundle bundle;

    public BundleTemplateProvider(Bundle bundle) throws URISyntaxException {
        this.bundle = bundle;
        URL manifest = bundle.getResource(MANIFEST);
        // The manifest URL resolved against "/" gives the bundle root, which both the scan and
        // findUrl resolve ids against, so the bundle must expose META-INF/MANIFEST.MF.
        this.baseURI = manifest.toURI().resolve("/");
        loadDefaultTemplates();
    }

    public String resolvePath(String id) {
        return bundle.getSymbolicName();
    }

    protected URL findUrl(String id) {
        try {
            return baseURI.resolve(id).toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private void loadDefaultTemplates() {
        scanBundleEntries("*.xpt");
        scanBundleEntries("*.ext");
    }

    private void scanBundleEntries(String pattern) {
        @SuppressWarnings("unchecked")
        Enumeration<URL> urls = bundle.findEntries("/", pattern, true);
        if (urls == null) {
            return;
        }

        Set<URL> unmatchedURLs = new LinkedHashSet<URL>();
        Set<URL> matchedURLs = new LinkedHashSet<URL>();
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            String pathStr = url.getPath();
            int cp = 0;
            URL found = null;
            // Each pass looks for the next '/' after the previous one and resolves the rest of the
            // path against the bundle root, so for a stripped path a/b/c.xpt the candidates are
            // b/c.xpt and then c.xpt; the first candidate whose resolved location equals that of
            // the scanned URL is kept.
            do {
                cp = stripLeadingSlash(pathStr).indexOf('/', cp + 1);
                if (cp <= -1) {
                    // Inside a do-while, continue jumps to the loop condition, which ends the loop
                    // because cp is -1.
                    continue; // no further separator.
                }

                String str = stripLeadingSlash(pathStr).substring(cp + 1);
                str = stripLeadingSlash(str);

                URI uri = baseURI.resolve(str);
                try {
                    URL entry = uri.toURL();
                    if (entry.openConnection() != null) {
                        if (FileLocator.resolve(url).equals(FileLocator.resolve(entry))) {
                            // we have a found item.
                            found = entry;
                        }
                    }
                } catch (IOException e) {
                    // ignore this url.
                }
            } while (cp != -1 && found == null);

            if (found != null) {
                try {
                    if (FileLocator.resolve(url).equals(FileLocator.resolve(found))) {
                        matchedURLs.add(found);
                    }
                } catch (Exception e) {
                    // A resolution failure is logged as a warning, and the URL then goes into
                    // neither the matched nor the unmatched set.
                    ErrorReporter.getInstance().log(com.velmetia.obf.errors.ErrorCode.ErrorCategory.WARNING, e.getLocalizedMessage(), e);
                }
            } else {
                unmatchedURLs.add(url);
            }
        }

        // Unmatched URLs are registered only when no URL of this pattern matched at all; otherwise
        // they are dropped.
        if (matchedURLs.isEmpty()) {
            matchedURLs.addAll(unmatchedURLs);
        }

        // register pattern based match resources.
        for (URL url : matchedURLs) {
            // For matches the id is the path of the root-relative URL; in the fallback case it is
            // the path of the raw bundle entry URL.
            final String name = url.getPath();
            register(name);
        }
    }

    public Class<?> loadClass(String name) {
        try {
            return bundle.loadClass(name);
        } catch (ClassNotFoundException e) {
            // Null rather than an exception lets TemplateRegistry.loadClass move on to its next
            // provider.
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("DefaultTemplateProvider ");
        buf.append(Integer.toHexString(hashCode()));
        buf.append(": ");
        buf.append(bundle.toString());
        buf.append(" (");
        buf.append(baseURI.toString());
        buf.append(")");
        return buf.toString();
    }

}
