/*
 * Holds the available and referenced sets for a selection dialog; the subclass computes each set
 * on its first request, and later calls return the cached set.
 */
package com.velmetia.obf.association;

import java.util.Collection;
import java.util.Set;

import com.velmetia.obf.dialogs.ElementSelectionDialog;

public abstract class SelectionModel<T> implements ElementSelectionDialog.ReferenceSet<T>
{
   private Set<T> available;
   private Set<T> referenced;
   
   protected abstract Set<T> computeAvailable();
   protected abstract Set<T> computeReferenced();

   public Set<T> getAvailable()
   {
      if (available == null)
      {
         available = computeAvailable();
      }
      return available;
   }

   @Override
   public Set<T> getReferenced()
   {
      if (referenced == null)
      {
         referenced = computeReferenced();
      }
      return referenced;
   }

   /**
    * Moves elements from referenced to available; both sets must already have been fetched,
    * because this works on the cached fields directly.
    */
   public void unreference(Collection<T> elements)
   {
      referenced.removeAll(elements);
      available.addAll(elements);
   }
   
   public void reference(Collection<T> elements)
   {
      available.removeAll(elements);
      referenced.addAll(elements);
   }
}
