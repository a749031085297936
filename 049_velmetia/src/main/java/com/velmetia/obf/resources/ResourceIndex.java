package com.velmetia.obf.resources;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * this index contains all resources <br>
 * all resources are fqn like <br>
 * styleName/image.gif <br>
 * You only get URLs from this Wrapper, thus the implementing class may filter
 * suitable URLs.<br>
 *
 * It holds a Map of path aliases.
 *
 */
public interface ResourceIndex {

    public static final String START = "start"; //$NON-NLS-1$

    /**
     * DELIMITER and SEPARATOR_CHAR are the same slash, used to join and split resource paths.
     */
    public static final String DELIMITER = "/"; //$NON-NLS-1$

    char SEPARATOR_CHAR = '/';

    /**
     * Used by resource loading
     * @param path
     * @return the new path, may be null
     */
    String getAlias(String path);

    Set<String> getResourcesIn(String language, String style);

    Set<String> getLanguages();

    Set<String> getStyles(String language);

    // resourceNames pathes/urls fqn(no '/' at beginning!
    Map<String, ResourceEntry> getEntries();

    Class<?> loadClass(String className);

    List<String> findResources(String path);

    URL getResourceUrl(String path);

    long getLastModified(URL url);

    /**
     * resolves the path (fqn)
     *
     * @param path
     */
    String resolvePath(String path);

    /**
     * In ResourceRegistry this is the XOR of every registered entry's checksum, so it changes when
     * an entry with a nonzero checksum is added, removed or refreshed with a different checksum.
     */
    long getCombinedChecksum();
}
