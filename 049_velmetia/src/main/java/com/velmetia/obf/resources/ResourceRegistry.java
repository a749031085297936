/*
 * Indexes resource paths of up to three levels (language/style/name, language/name or name) into
 * language and style groups, plus an entry map keyed by the path without its leading slash.
 * Subclasses supply findUrl. register and refresh read each resource through it to compute a
 * checksum. A combined checksum is kept as the XOR of all entry checksums, so adding or removing
 * an entry is a single XOR. findResources, getResourcesIn and getStyles read the group structure,
 * while getResourceUrl only resolves keys present in the entry map. getAlias returns the first
 * path listed in the protected alias map. No method here takes a lock.
 */
package com.velmetia.obf.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.velmetia.codegen.util.Checksums;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;

import org.eclipse.core.runtime.FileLocator;

// Knows all resources
public abstract class ResourceRegistry implements ResourceIndex {

    /**
     * Keyed by path without its leading slash; the combined checksum relies on each key holding
     * exactly one entry.
     */
    private final Map<String, ResourceEntry> resourceEntries;

    /**
     * Holds only non-empty language names; resources without a language go to rootResources.
     */
    private final Map<String, LanguageGroup> languages;

    /**
     * Resources that sit directly under a language live in resources, not in any style group.
     */
    private class LanguageGroup {
        final String name;
        final Map<String, StyleGroup> styles = new LinkedHashMap<>();
        // resources without style
        final Set<String> resources = new LinkedHashSet<>();

        LanguageGroup(String name) {
            this.name = name;
        }

    }

    private class StyleGroup {
        final String name;
        final Set<String> resources = new LinkedHashSet<>();

        StyleGroup(String name) {
            this.name = name;
        }
    }

    /**
     * Resources whose path has no slash after its first character.
     */
    private final Set<String> rootResources;

    protected final Map<String, List<String>> pathAliases;

    /**
     * The XOR is independent of order. For example, entries with checksums 5 and 3 combine to 6,
     * and removing the 3 gives 5 again. An unreadable resource contributes -1.
     */
    private long combinedChecksum;

    public ResourceRegistry() {
        resourceEntries = new LinkedHashMap<>();
        languages = new LinkedHashMap<>();
        rootResources = new LinkedHashSet<>();
        pathAliases = new LinkedHashMap<>();
    }

    @Override
    public Map<String, ResourceEntry> getEntries() {
        return Collections.unmodifiableMap(resourceEntries);
    }

    @Override
	public long getLastModified(URL url) {
        // try the file url first, then the url itself
        try {
            // Tries FileLocator.toFileURL first and falls back to treating the URL itself as a
            // file URI; returns -1 when the file is unreadable or both attempts fail.
            final URL fileUrl = FileLocator.toFileURL(url);
            final File file = new File(fileUrl.toURI());
            if(!file.canRead())
                return -1L;
            return file.lastModified();
        } catch(final Exception t0) {
            try {
                final File file = new File(url.toURI());
                if(!file.canRead())
                    return -1L;
                return file.lastModified();
            } catch (Exception t1) {
                return -1L;
            }
        }
    }

    /**
     *
     * @param path
     * e.g. language/style/resource.xml, language/resource.xml
     * or resource.xml
     */
    protected final void register(String path) {
        String language;
        String style;
        String resource;
        // The search starts at index 1 so that a leading slash is not taken as the language
        // separator; for /de/x.xml, slash0 is 3 and the language is de.
        final int slash0 = path.indexOf('/', 1);
        if(slash0>0) {
            language = stripLeadingSlash(path.substring(0, slash0));
            LanguageGroup languageGroup = languages.get(language);
            if(languageGroup==null) {
                languageGroup = new LanguageGroup(language);
                languages.put(language, languageGroup);
            }
            // For de/dark/icon.gif this gives language de, style dark and resource icon.gif; any
            // further slashes stay in the resource name, so de/dark/a/b.gif gives resource
            // a/b.gif.
            final int slash1 = path.indexOf('/', slash0+1);
            if(slash1>0) {
                style = path.substring(slash0+1, slash1);
                StyleGroup styleGroup = languageGroup.styles.get(style);
                if(styleGroup==null) {
                    styleGroup = new StyleGroup(style);
                    languageGroup.styles.put(style, styleGroup);
                }
                resource = path.substring(slash1+1);
                styleGroup.resources.add(resource);
            } else {
                resource = path.substring(slash0+1);
                languageGroup.resources.add(resource);
                style = ""; //$NON-NLS-1$
            }
        } else {
            resource = stripLeadingSlash(path);
            language = ""; //$NON-NLS-1$
            style = ""; //$NON-NLS-1$
            rootResources.add(resource);
        }

        // The checksum is computed from the path as given, leading slash included, because that is
        // what findUrl receives.
        final long checksum = computeChecksum(path);
        final ResourceEntry entry = new ResourceEntry(resource, style, language, checksum, this);
        final ResourceEntry previous = resourceEntries.put(stripLeadingSlash(path), entry);
        // Re-registering a path first XORs out the old checksum, so each path is counted once in
        // the combined value.
        if (previous != null)
            combinedChecksum ^= previous.getChecksum();
        combinedChecksum ^= checksum;
    }

    /**
     * Returns -1 when findUrl finds nothing or the read fails; the IOException is logged rather
     * than thrown.
     */
    private long computeChecksum(String path) {
        long checksum = -1L;
        final URL url = findUrl(path);
        if (url != null) {
            try {
                InputStream stream = url.openStream();
                checksum = Checksums.streamChecksum(stream);
            } catch (IOException e) {
                final String message = String.format("Error calculating checksum for resource '%s'.",
                        path);
                ErrorReporter.getInstance().log(ErrorCode.ErrorCategory.ERROR, message, e);
            }
        }
        return checksum;
    }

    /**
     * unregister/remove the resource from index
     *
     * @param path
     */
    protected void unregister(String path) {
        // Group parsing mirrors register, but emptied language and style groups stay in their
        // maps, so getLanguages and getStyles still list them.
        final ResourceEntry remove = resourceEntries.remove(stripLeadingSlash(path));
        if (remove != null)
            combinedChecksum ^= remove.getChecksum();

        final int slash0 = path.indexOf(SEPARATOR_CHAR, 1);
        if (slash0 > 0) {
            final String language = stripLeadingSlash(path.substring(0, slash0));
            final LanguageGroup languageGroup = languages.get(language);
            if (languageGroup != null) {
                final int slash1 = path.indexOf(SEPARATOR_CHAR, slash0 + 1);
                if (slash1 > 0) {
                    final String style = path.substring(slash0 + 1, slash1);
                    final StyleGroup styleGroup = languageGroup.styles.get(style);
                    if (styleGroup != null) {
                        final String resource = path.substring(slash1 + 1);
                        styleGroup.resources.remove(resource);
                    }
                } else {
                    final String resource = path.substring(slash0 + 1);
                    languageGroup.resources.remove(resource);
                }
            }
        } else {
            final String resource = stripLeadingSlash(path);
            rootResources.remove(resource);
        }
    }

    /**
     * refresh the entry
     *
     * @param path
     */
    public void refresh(String path) {
        // Unknown paths are ignored. A known entry keeps its name, style, language and registry,
        // and only its checksum is recomputed and swapped in the XOR.
        final String stripped = stripLeadingSlash(path);
        final ResourceEntry oldEntry = resourceEntries.get(stripped);
        if (oldEntry != null) {
            combinedChecksum ^= oldEntry.getChecksum();
            final long checksum = computeChecksum(path);
            // rebuild entry
            final ResourceEntry entry = new ResourceEntry(oldEntry.getName(), oldEntry.getStyle(),
                    oldEntry.getLanguage(), checksum, oldEntry.getRegistry());
            // replace old entry
            resourceEntries.put(stripped, entry);
            combinedChecksum ^= checksum;
        }
    }

    /**
     * @param path
     * @return the URL to the resource
     */
    protected abstract URL findUrl(String path);

    @Override
    public String getAlias(String path) {
        // Returns null when a path has no alias list or an empty one.
        final List<String> aliases = pathAliases.get(path);
        if(aliases!=null && aliases.size()>0) {
            return aliases.get(0);
        }

        return null;
    }

    @Override
    public Set<String> getLanguages() {
        return Collections.unmodifiableSet(languages.keySet());
    }

    @Override
    public List<String> findResources(String path) {
        // Expects no leading slash. Root matches are returned unchanged, while language matches
        // drop the extension. In the three-level case the style segment of the path is not
        // consulted: every style of the language holding the same resource name adds one result,
        // for example de/dark/icon and de/light/icon.
        final int index = path.indexOf('/');
        if(index==-1) {
            if(rootResources.contains(path)) {
                return Collections.singletonList(path);
            }
            return Collections.emptyList();
        }
        final int length = path.length();
        final String language = path.substring(0, index);
        final int index2 = path.indexOf('/', index+1);
        if(index2==-1) {
            // path has a language but no style
            final LanguageGroup group = languages.get(language);
            if(group!=null) {
                final String resource = path.substring(index+1);
                if(group.resources.contains(resource)) {
                    final StringBuilder sb = new StringBuilder(length+10);
                    sb.append(language).append('/').append(stripExtension(resource));
                    return Collections.singletonList(sb.toString());
                }
            }
            return Collections.emptyList();
        }

        final LanguageGroup group = languages.get(language);
        if(group == null)
            return Collections.emptyList();
        final String resource = path.substring(index2+1);
        final String resourceNoExt = stripExtension(resource);
        final List<String> result = new ArrayList<String>();
        // look up the resource in every style of the language
        for (StyleGroup g: group.styles.values()) {
            if(g.resources.contains(resource)) {
                final StringBuilder sb = new StringBuilder(length+10);
                sb.append(language).append('/').append(g.name).append('/').append(resourceNoExt);
                result.add(sb.toString());
            }
        }

        return result;
    }

    /**
     * Cuts at the last dot anywhere in the path, so a.b.gif becomes a.b, and a name without a dot
     * is returned unchanged.
     */
    public static String stripExtension(String path) {
        final int last = path.lastIndexOf('.');
        if(last>-1)
            return path.substring(0, last);
        return path;
    }

    @Override
	public final URL getResourceUrl(String path) {
        // Requires an exact key match, so the path must not start with a slash.
        if(resourceEntries.containsKey(path))
            return findUrl(path);
        return null;
    }

    @Override
    public Set<String> getStyles(String language) {
        final LanguageGroup languageGroup = languages.get(language);
        if(languageGroup==null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(languageGroup.styles.keySet());
    }

    protected String stripLeadingSlash(String path) {
        // Requires a non-empty path, since charAt(0) throws on an empty string.
        if(path.charAt(0) == '/')
            return path.substring(1);
        return path;
    }

    /**
     * @param language
     * @param style
     * @return the resources for given style(path) per language
     */
    @Override
    public Set<String> getResourcesIn(String language, String style) {
        final LanguageGroup languageGroup = languages.get(language);
        if(languageGroup==null) {
            return Collections.emptySet();
        }
        final StyleGroup styleGroup = languageGroup.styles.get(style);
        if(styleGroup==null) {
            return Collections.emptySet();
        }
        // Unlike findResources, these full paths keep their extensions.
        final String path = language + "/" + styleGroup.name + "/"; //$NON-NLS-1$ //$NON-NLS-2$
        final Set<String> result = new LinkedHashSet<String>();
        for (String resource : styleGroup.resources) {
            result.add(path + resource);
        }
        return result;
    }

    @Override
    public long getCombinedChecksum() {
        return combinedChecksum;
    }

}
