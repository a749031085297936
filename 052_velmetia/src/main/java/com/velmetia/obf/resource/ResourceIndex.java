package com.velmetia.obf.resource;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Paths are group, folder, then the rest, joined by PATH_SEPARATOR. The signature is an XOR, so it
 * ignores entry order, and two equal checksums cancel: 5 ^ 3 ^ 3 = 5.
 */
public interface ResourceIndex
{
   /**
    * Reserved key, value <code>start</code>.
    */
   public static final String START_KEY = "start";
   
   /**
    * Constant to separate the elements of a <b>resources path</b> on indexes, value <code>/</code>.
    * Instance of platform independent separator.
    */
   public static final String PATH_SEPARATOR = "/";
   
   /**
    * Separator character for resource paths.
    */
   public static final char PATH_SEPARATOR_CHAR = '/';
   
   /**
    * In AbstractResourceIndex this is the first registered alias, or null.
    */
   public String getAlias(String resource);
   
   /**
    * Returns <b>paths</b> of all known resources located in the given
    * sub-<b>folder</b> of the given <b>group</b>.
    * 
    * @param group
    * @param folder
    * @return a view on the set of resource entries available under the given
    *         group/folder pair
    */
   public Set<String> listFolderEntries(String group, String folder);

   /**
    * @return a view on the set of known resource <b>groups</b>.
    */
   public Set<String> getGroupNames();

   /**
    * Returns all known <b>folders</b> of given resource <b>group<b>.
    * 
    * @param group a resource group
    * @return a view on the set of resource folders available in given group
    */
   public Set<String> getFolderNames(String group);
   
   /**
    * Returns a view on all known <b>resource entries</b> as a map with full
    * path as key.
    */
   public Map<String, ResourceEntry> getEntries();
   
   public Class<?> loadClass(String classname);

   /**
    * In AbstractResourceIndex, a path in the group/folder form searches every folder of the group
    * and returns paths without extensions.
    */
   public List<String> listResources(String resource);

   public URL getResourceUrl(String resource);

   /**
    * In AbstractResourceIndex, -1 means the URL could not be resolved or read.
    */
   public long getLastModified(URL url);
   
   /**
    * Returns an XOR over the checksums of all indexed resources.
    * 
    * @return the combined checksum of the indexed resources
    */
   public long getSignature();

   public String toResourceKey(String resourcePath);
}
