package com.velmetia.bidimap;

import java.util.Map;

/**
 * An entry keyed by its int index. setValue is unsupported.
 */
public abstract class AbstractIndexedEntry<V> implements IndexedEntry {
	
	protected final int index;
	
	protected AbstractIndexedEntry(final int index) {
		this.index = index;
	}
	
	@Override
	public int getIndex() {
		return index;
	}
	
	public Integer getBoxedIndex() {
		return index;
	}
	
	@Override
	abstract public V getValue();
	
	@Override
	public Object setValue(Object value) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Identifies the map entry by index and value
	 */
    @Override
	public int hashCode() {
    	final Object value = getValue();
		// Follows the Map.Entry formula, since Integer's hash is its value: index 3 with value
		// hash 5 gives 3^5=6.
		return index ^ (value == null ? 0 : value.hashCode());
	}
	
    /**
     * Compares the specified object with this entry for equality.
     * Returns true if the given object is map entry with (index)key
     * equals this key and the object value equals this value.
     * 
     * {@inheritDoc}
     */
   @Override
   public boolean equals(Object v) {
       if (v == null) return false;
       if (v == this)  return true;
       if (v instanceof Map.Entry) {
    	   final Map.Entry e = (Map.Entry)v;
    	   final Object value = getValue();
    	   final Object k = e.getKey();
    	   // index is boxed to Integer, so a key of another number type, such as 3L, never
    	   // matches.
    	   if (k != null && k.equals(index) &&
    		   (value == null ? e.getValue() == null : value.equals(e.getValue())))
    		   return true;
    	       
       }      
       return false;
   }
	
	@Override
	public Object getKey() {
		return getBoxedIndex();
	}

}
