/*
 * Indexes resource paths in a tree of groups, folders and leaves, and also in a flat map from
 * normalized path to ResourceEntry, and answers lookups from both. addResource splits a path at
 * its separators: with no separator after the first character it becomes a root entry, with one it
 * becomes a group leaf, and with two or more the remainder goes into a group folder. Checksums
 * come from reading the URL that the subclass returns from resolveUrl, and signature keeps their
 * running XOR so that adding, removing or updating an entry adjusts it without a rescan.
 */
package com.velmetia.obf.resource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;

import com.velmetia.codegen.util.Checksums;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * Basic implementation for resource indexes.
 * 
 */
public abstract class AbstractResourceIndex implements ResourceIndex
{
   /**
    * Holds a group's direct leaves and its folders, keyed by the path segment that follows the
    * group name.
    */
   private class ResourceGroup
   {
      final String name;

      final Map<String, ResourceFolder> folders;

      final Set<String> leaves;

      ResourceGroup(String name)
      {
         this.name = name;
         this.folders = new LinkedHashMap<String, ResourceFolder>();
         this.leaves = new LinkedHashSet<String>();
      }
   }

   /**
    * Entries hold the rest of the path after group/folder, which may itself contain further
    * separators.
    */
   private class ResourceFolder
   {
      final String name;

      final Set<String> entries;

      ResourceFolder(String name)
      {
         this.name = name;
         this.entries = new LinkedHashSet<String>();
      }
   }

   private final Map<String, ResourceEntry> entries = new LinkedHashMap<String, ResourceEntry>();

   private final Map<String, ResourceGroup> groups = new LinkedHashMap<String, ResourceGroup>();

   private final Set<String> rootEntries = new LinkedHashSet<String>();

   /**
    * Filled by subclasses; getAlias returns the first candidate listed for a resource.
    */
   protected final Map<String, List<String>> aliases = new LinkedHashMap<String, List<String>>();

   /**
    * The XOR of the checksums of all entries. Because XOR undoes itself, XORing an entry's
    * checksum in again removes it. A resource whose checksum cannot be computed contributes -1.
    */
   private long signature;

   public Map<String, ResourceEntry> getEntries()
   {
      return Collections.unmodifiableMap(entries);
   }

   /**
    * First asks FileLocator for a file URL, then tries the given URL directly as a file URI. An
    * exception in either attempt falls through to the next step, and an unreadable file or two
    * failed attempts give -1.
    */
   public long getLastModified(URL url)
   {
      try
      {
         URL fileUrl = FileLocator.toFileURL(url);
         File file = new File(fileUrl.toURI());
         if (!file.canRead())
         {
            return -1;
         }
         return file.lastModified();
      }
      catch (Exception e)
      {
         // ignore
      }
      try
      {
         File file = new File(url.toURI());
         if (!file.canRead())
         {
            return -1;
         }
         return file.lastModified();
      }
      catch (Exception e)
      {
         // ignore
      }
      return -1;
   }

   protected final void addResource(String resourceEntry)
   {
      // TODO: reduce code duplication with removeResource()
      String leaf, folder, group;
      // The search starts at index 1 so that a leading separator is not taken as the end of the
      // group. Trace "/lib/tpl/a.txt": groupIdx 4 gives group "lib", folderIdx 8 gives folder
      // "tpl", the leaf is "a.txt", and the key is "lib/tpl/a.txt". "/x.txt" has no later
      // separator and becomes the root leaf "x.txt".
      int groupIdx = resourceEntry.indexOf(PATH_SEPARATOR_CHAR, 1);
      if (groupIdx > 0)
      {
         int folderIdx;
         group = normalizePath(resourceEntry.substring(0, groupIdx));
         ResourceGroup mGroup = groups.get(group);
         if (mGroup == null)
         {
            mGroup = new ResourceGroup(group);
            groups.put(group, mGroup);
         }
         folderIdx = resourceEntry.indexOf(PATH_SEPARATOR_CHAR, groupIdx + 1);
         if (folderIdx > 0)
         {
            folder = resourceEntry.substring(groupIdx + 1, folderIdx);
            ResourceFolder mFolder = mGroup.folders.get(folder);
            if (mFolder == null)
            {
               mFolder = new ResourceFolder(folder);
               mGroup.folders.put(folder, mFolder);
            }
            leaf = resourceEntry.substring(folderIdx + 1);
            mFolder.entries.add(leaf);
         }
         else
         {
            // Paths with exactly one separator after the group are stored as group leaves, and
            // their ResourceEntry gets an empty folder name.
            folder = "";
            leaf = resourceEntry.substring(groupIdx + 1);
            mGroup.leaves.add(leaf);
         }
      }
      else
      {
         leaf = normalizePath(resourceEntry);
         group = "";
         folder = "";
         rootEntries.add(leaf);
      }
      // The checksum is computed from the path as given, leading separator included, so resolveUrl
      // receives the unnormalized form.
      long checksum = computeChecksum(resourceEntry);
      ResourceEntry entry = new ResourceEntry(leaf, folder, group, checksum, this);
      // Because the key is normalized, "/a/b" and "a/b" refer to the same entry, and a second add
      // replaces the first.
      entries.put(normalizePath(resourceEntry), entry);

      signature ^= checksum;
   }

   /**
    * Returns -1 when the subclass resolves no URL or reading fails; an IOException is logged and
    * not rethrown.
    */
   private long computeChecksum(String resourceEntry)
   {
      long checksum = -1;
      URL url = resolveUrl(resourceEntry);
      if (url != null)
      {
         try
         {
            checksum = Checksums.streamChecksum(url.openStream());
         }
         catch (IOException ex)
         {
            String message = String.format("Error calculating checksum for resource '%s'.",
                  resourceEntry);
            ErrorReporter.getDefault().log(ErrorCode.ErrorCategory.ERROR, message, ex);
         }
      }
      return checksum;
   }

   /**
    * Uses the same splitting as addResource. The signature drops a checksum only if the entry was
    * indexed, and a missing group or folder leaves the tree unchanged. Groups and folders that end
    * up empty stay in place, so getGroupNames and getFolderNames still list them.
    */
   protected void removeResource(String resourceEntry)
   {
      ResourceEntry entry = entries.remove(normalizePath(resourceEntry));
      if (entry != null)
      {
         signature ^= entry.getChecksum();
      }
      int groupIdx = resourceEntry.indexOf(PATH_SEPARATOR_CHAR, 1);
      if (groupIdx > 0)
      {
         int folderIdx;
         String relPath;
         String group = normalizePath(resourceEntry.substring(0, groupIdx));
         ResourceGroup mGroup = groups.get(group);
         if (mGroup != null)
         {
            folderIdx = resourceEntry.indexOf(PATH_SEPARATOR_CHAR, groupIdx + 1);
            if (folderIdx > 0)
            {
               String folder = resourceEntry.substring(groupIdx + 1, folderIdx);
               ResourceFolder mFolder = mGroup.folders.get(folder);
               if (mFolder != null)
               {
                  relPath = resourceEntry.substring(folderIdx + 1);
                  mFolder.entries.remove(relPath);
               }
            }
            else
            {
               relPath = resourceEntry.substring(groupIdx + 1);
               mGroup.leaves.remove(relPath);
            }
         }
      }
      else
      {
         String leaf = normalizePath(resourceEntry);
         rootEntries.remove(leaf);
      }
   }

   /**
    * Updates checksum for changed resource.
    * 
    * @param resourceEntry
    */
   public void updateResource(String resourceEntry)
   {
      // Unknown paths are ignored. Since entries are immutable, a new one is built with the old
      // name parts. Example: signature 1100 in binary, old checksum 0100 and new 0010 give 1000
      // after the first XOR and 1010 after the second.
      String key = normalizePath(resourceEntry);
      ResourceEntry entry = entries.get(key);
      if (entry != null)
      {
         // adjust signature
         signature ^= entry.getChecksum();

         // ensure entry consistent after checksum update
         long checksum = computeChecksum(resourceEntry);
         entry = new ResourceEntry(entry.getName(), entry.getFolder(), entry.getGroup(), checksum,
               entry.getOwner());
         entries.put(key, entry);

         // adjust signature
         signature ^= checksum;
      }
   }

   /**
    * May return null, in which case the entry's checksum is -1 and getResourceUrl returns null.
    */
   protected abstract URL resolveUrl(String resource);

   public String getAlias(String resource)
   {
      List<String> candidates = aliases.get(resource);
      if (null != candidates && candidates.size() > 0)
         return candidates.get(0);
      return null;
   }

   public Set<String> getGroupNames()
   {
      return Collections.unmodifiableSet(groups.keySet());
   }

   /**
    * The path is matched as given, without normalizing. A path with no separator is checked
    * against the root entries and returned unchanged. "group/leaf" returns "group/leaf" with the
    * extension stripped, if that leaf is indexed. With a second separator, the middle segment is
    * ignored and every folder of the group that holds the leaf contributes a result. Example:
    * "lib/any/a.txt" with folders tpl and doc both holding "a.txt" gives ["lib/tpl/a",
    * "lib/doc/a"].
    */
   public List<String> listResources(String path)
   {
      int pathLength = path.length();

      int groupIndex = path.indexOf(PATH_SEPARATOR_CHAR);
      if (groupIndex == -1)
      {
         if (rootEntries.contains(path))
            return Collections.singletonList(path);
         return Collections.emptyList();
      }

      final String group = path.substring(0, groupIndex);
      final int leafIndex = path.indexOf(PATH_SEPARATOR_CHAR, groupIndex + 1);
      if (leafIndex == -1)
      {
         // file lookup
         ResourceGroup mGroup = groups.get(group);
         if (mGroup != null)
         {
            final String leaf = path.substring(groupIndex + 1);
            if (mGroup.leaves.contains(leaf))
            {
               final StringBuilder builder = new StringBuilder(pathLength + 10);
               builder.append(group);
               builder.append(PATH_SEPARATOR_CHAR);
               builder.append(stripExtension(leaf));
               return Collections.singletonList(builder.toString());
            }
         }
         return Collections.emptyList();
      }

      ResourceGroup mGroup = groups.get(group);
      if (mGroup == null)
         return Collections.emptyList();

      final String leaf = path.substring(leafIndex + 1);
      final String key = stripExtension(leaf);

      // wildcard lookup
      final List<String> result = new ArrayList<String>();
      for (ResourceFolder entry : mGroup.folders.values())
      {
         if (entry.entries.contains(leaf))
         {
            final StringBuilder builder = new StringBuilder(pathLength + 10);
            builder.append(group);
            builder.append(PATH_SEPARATOR_CHAR);
            builder.append(entry.name);
            builder.append(PATH_SEPARATOR_CHAR);
            builder.append(key);
            result.add(builder.toString());
         }
      }
      return result;
   }

   /**
    * Cuts at the last dot: "a.tar.gz" gives "a.tar", ".x" gives "", and a name with no dot is
    * returned unchanged.
    */
   public static String stripExtension(String leaf)
   {
      final int index = leaf.lastIndexOf('.');
      if (index > -1)
         return leaf.substring(0, index);
      return leaf;
   }

   /**
    * The key must match an entries key exactly, which means the normalized form without a leading
    * separator.
    */
   public final URL getResourceUrl(String key)
   {
      if (entries.containsKey(key))
         return resolveUrl(key);
      return null;
   }

   public Set<String> getFolderNames(String group)
   {
      ResourceGroup mGroup = groups.get(group);
      if (mGroup == null)
         return Collections.emptySet();
      return Collections.unmodifiableSet(mGroup.folders.keySet());
   }

   /**
    * Strips a single leading separator. An empty path throws StringIndexOutOfBoundsException at
    * charAt(0).
    */
   protected String normalizePath(String path)
   {
      return (path.charAt(0) == PATH_SEPARATOR_CHAR) ? path.substring(1) : path;
   }

   /**
    * Builds a new set of "group/folder/rel" strings on each call, so later changes to the index do
    * not show up in a set already returned.
    */
   public Set<String> listFolderEntries(String group, String folder)
   {
      ResourceGroup mGroup = groups.get(group);
      if (mGroup == null)
         return Collections.emptySet();
      ResourceFolder mFolder = mGroup.folders.get(folder);
      if (mFolder == null)
         return Collections.emptySet();
      String prefix = new StringBuilder().append(group).append(PATH_SEPARATOR).append(
            mFolder.name).append(PATH_SEPARATOR).toString();
      Set<String> entries = new LinkedHashSet<String>();
      for (String relPath : mFolder.entries)
      {
         entries.add(new StringBuilder().append(prefix).append(relPath).toString());
      }
      return entries;
   }

   public long getSignature()
   {
      return signature;
   }
}
