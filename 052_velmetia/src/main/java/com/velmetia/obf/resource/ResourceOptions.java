/*
 * Resource options that combine a strict switch with ChangeTracker, whose constructor receives
 * trackChanges; DEFAULT has both switches off.
 */
package com.velmetia.obf.resource;

import com.velmetia.codegen.util.ChangeTracker;

public class ResourceOptions extends ChangeTracker<ResourceEntry>
{
   public static final ResourceOptions DEFAULT = new ResourceOptions(false, false);

   private final boolean strict;
   
   public ResourceOptions(boolean strict, boolean trackChanges)
   {
      super(trackChanges);
      this.strict = strict;
   }
   
   public boolean isStrict()
   {
      return strict;
   }
}
