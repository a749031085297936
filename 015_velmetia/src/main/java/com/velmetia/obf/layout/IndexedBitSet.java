/*
 * Reimplements BitSet's next-set-bit search, cardinality and range clear/set as loops over
 * single-bit get, clear and set calls, so each costs time in proportion to the range or allocated
 * size.
 */
package com.velmetia.obf.layout;

import java.util.BitSet;

/**
 * A BitSet Whose Search, Count And Range Methods Are Built On Single-Bit Access
 */

class IndexedBitSet extends BitSet
{

  public IndexedBitSet() {}

  public IndexedBitSet(int nbits)
  {
    super(nbits);
  }

  public int nextSetBit(int fromIndex)
  {
    // size() is the allocated capacity, so the scan covers every stored bit.
    int end = size();
    for(int i=fromIndex; i < end; ++i)
      if(get(i)) return (i);

    return (-1);
  }

  public int cardinality()
  {
    int end = size();
    int card = 0;
    for(int i=0; i < end; ++i)
      if(get(i))++card;

    return (card);
  }

  /**
   * If fromIndex is not below toIndex, the loop runs zero times and nothing changes.
   */
  public void clear(int fromIndex, int toIndex)
  {
    for(int i=fromIndex; i < toIndex; ++i) clear(i);
  }

  public void set(int fromIndex, int toIndex)
  {
    for(int i=fromIndex; i < toIndex; ++i) set(i);
  }

}
