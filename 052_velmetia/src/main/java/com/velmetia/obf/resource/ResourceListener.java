/*
 * A callback contract for changes to a group's folder or to a single resource path.
 */
package com.velmetia.obf.resource;

public interface ResourceListener
{
   public void onFolderChanged(String group, String folder);

   public void onPathChanged(String path);
}
