/*
 * An immutable description of one indexed resource: its leaf name, its folder and group segments,
 * its content checksum, and the index that owns it.
 */
package com.velmetia.obf.resource;

public class ResourceEntry
{
   private final String name;

   private final String group;

   private final String folder;

   private final long checksum;

   private final ResourceIndex owner;

   /**
    * The arguments come in the order name, folder, group, which is not the order of the fields.
    */
   public ResourceEntry(String name, String folder, String group, long checksum,
         ResourceIndex owner)
   {
      this.name = name;
      this.group = group;
      this.folder = folder;
      this.checksum = checksum;
      this.owner = owner;
   }

   /**
    * Joins the non-empty parts with the separator: group "lib", folder "" and name "a.txt" give
    * "lib/a.txt".
    */
   public String getFullPath()
   {
      StringBuilder builder = new StringBuilder();
      builder.append(group);
      if (group.length() > 0)
         builder.append(ResourceIndex.PATH_SEPARATOR);
      builder.append(folder);
      if (folder.length() > 0)
         builder.append(ResourceIndex.PATH_SEPARATOR);
      builder.append(name);
      return builder.toString();
   }

   /**
    * Returns the text after the last dot, "" for a trailing dot, and null when the name has no
    * dot.
    */
   public String getExtension()
   {
      int index = name.lastIndexOf('.');
      if (index != -1)
         return name.substring(index + 1);
      return null;
   }

   public String getName()
   {
      return name;
   }

   public String getFolder()
   {
      return folder;
   }

   public String getGroup()
   {
      return group;
   }

   public long getChecksum()
   {
      return checksum;
   }

   public ResourceIndex getOwner()
   {
      return owner;
   }

}
