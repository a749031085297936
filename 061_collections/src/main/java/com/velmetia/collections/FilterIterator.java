/*
 * Wraps a source iterator and yields only the elements for which the subclass's accept returns
 * true, reading one element ahead so that hasNext can give an answer.
 */
package com.velmetia.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class FilterIterator<E> implements Iterator<E>
{
   private final Iterator<? extends E> source;
   private boolean nextReady;
   private E nextValue;

   public FilterIterator(Iterator<? extends E> source)
   {
      this.source = source;
   }

   @Override
   public boolean hasNext()
   {
      // A value that was already fetched stays buffered until next() takes it, so repeated hasNext
      // calls skip nothing.
      if (nextReady)
         return true;
      for (;;)
      {
         if (!source.hasNext())
            return false;
         E next = source.next();
         if (accept(next))
         {
            nextValue = next;
            nextReady = true;
            return true;
         }
      }
   }

   /**
    * Called once per source element, in source order, from within hasNext.
    */
   protected abstract boolean accept(E value);

   @Override
   public E next()
   {
      if (!hasNext())
         throw new NoSuchElementException();
      // Clearing the flag makes the following hasNext pull a fresh element from the source.
      nextReady = false;
      return nextValue;
   }

   @Override
   public void remove()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public String toString()
   {
      return "Filter from " + source.toString();
   }
}
