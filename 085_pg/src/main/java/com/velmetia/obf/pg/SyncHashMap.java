/*
 * A hash map whose public operations lock the map itself and whose iteration follows insertion
 * order. Each entry sits in two structures at once. The first is a bucket chain in table, linked
 * through next and used for lookups. The second is a circular list through header, linked through
 * after and before and walked by every view iterator. put appends to the tail of that list and
 * removal unlinks from it, while rehash rebuilds only the buckets, so the order survives resizing.
 */
package com.velmetia.obf.pg;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Synchronized hash map that keeps its entries in insertion order.
 */
public class SyncHashMap<K, V>
		extends AbstractMap<K, V>
{
	
	private transient HashEntry<K, V>[] table;
	private transient int size = 0;
	/**
	 * Incremented by clear. Each iterator records it at creation and ends its walk once the two
	 * differ.
	 */
	transient int clearCount = 0;
	private int threshold;
	private float loadFactor;
	/**
	 * Sentinel of the insertion-order ring. header.after is the oldest entry and header.before the
	 * newest, and header.after == header means the map is empty. The sentinel is never placed in a
	 * bucket.
	 */
	transient HashEntry<K, V> header = new HashEntry<K, V>( 0, null, null, null );
	
	public SyncHashMap()
	{
		this( DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR );
	}
	
	public SyncHashMap( int capacity )
	{
		this( capacity, DEFAULT_LOAD_FACTOR );
	}
	
	public SyncHashMap( Map<? extends K, ? extends V> m )
	{
		// Twice the source size, and at least 11, keeps putAll from rehashing: 10 entries give
		// capacity 20 and threshold 15.
		this( Math.max( 2 * m.size(), DEFAULT_INITIAL_CAPACITY ), DEFAULT_LOAD_FACTOR );
		putAll( m );
	}
	
	public SyncHashMap( int capacity, float loadFactorArg )
	{
		super();
		if( capacity < 0 )
		{
			throw new IllegalArgumentException( "Illegal Initial Capacity: " + capacity );
		}
		if( loadFactorArg <= 0 )
		{
			throw new IllegalArgumentException( "Illegal Load factor: " + loadFactorArg );
		}
		// A zero capacity becomes 1 so the modulo in each lookup never divides by zero. Its
		// threshold is (int)0.75 = 0, so the first put grows the table to 3.
		if( capacity == 0 )
		{
			capacity = 1;
		}
		this.loadFactor = loadFactorArg;
		this.table = new HashEntry[ capacity ];
		this.threshold = (int) ( capacity * loadFactorArg );
	}
	
	public synchronized int size()
	{
		return size;
	}
	
	public synchronized boolean isEmpty()
	{
		return size == 0;
	}
	
	public synchronized boolean containsValue( Object value )
	{
		HashEntry[] tab = this.table;
		
		// Null and non-null values are searched separately so equals is never called on null. The
		// scan visits every bucket, so its cost grows with capacity.
		if( value != null )
		{
			for( int i = tab.length - 1; i >= 0; i-- )
			{
				for( HashEntry<K, V> e = tab[ i ]; e != null; e = e.next )
				{
					if( value.equals( e.getValue() ) )
					{
						return true;
					}
				}
			}
		}
		else
		{
			for( int i = tab.length - 1; i >= 0; i-- )
			{
				for( HashEntry e = tab[ i ]; e != null; e = e.next )
				{
					if( e.getValue() == null )
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public synchronized boolean containsKey( Object key )
	{
		HashEntry[] tab = this.table;
		if( key != null )
		{
			// Masking the sign bit keeps the index non-negative: hash -5 becomes 2147483643, which
			// modulo 11 is bucket 8.
			int hash = key.hashCode();
			int index = ( hash & 0x7FFFFFFF ) % tab.length;
			
			for( HashEntry<K, V> e = tab[ index ]; e != null; e = e.next )
			{
				if( e.hash == hash && key.equals( e.key ) )
				{
					return true;
				}
			}
		}
		else
		{
			// A null key is stored with hash 0, so it always lives in bucket 0.
			for( HashEntry<K, V> e = tab[ 0 ]; e != null; e = e.next )
			{
				if( e.key == null )
				{
					return true;
				}
			}
		}
		return false;
	}

	public synchronized V get( Object key )
	{
		HashEntry[] tab = this.table;
		if( key != null )
		{
			int hash = key.hashCode();
			int index = ( hash & 0x7FFFFFFF ) % tab.length;

			for( HashEntry<K, V> e = tab[ index ]; e != null; e = e.next )
			{
				if( e.hash == hash && key.equals( e.key ) )
				{
					return e.getValue();
				}
			}
		}
		else
		{
			for( HashEntry<K, V> e = tab[ 0 ]; e != null; e = e.next )
			{
				if( e.key == null )
				{
					return e.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the stored key instance that equals the argument, which may be a different object
	 * from the argument. A null argument gives null.
	 */
	public synchronized K getKey( Object key )
	{
		HashEntry[] tab = this.table;
		if( key != null )
		{
			int hash = key.hashCode();
			int index = ( hash & 0x7FFFFFFF ) % tab.length;

			for( HashEntry<K, V> e = tab[ index ]; e != null; e = e.next )
			{
				if( e.hash == hash && e.key != null && e.key.equals( key ) )
				{
					return e.getKey();
				}
			}
		}
		return null;
	}
	
	public synchronized V put( K key, V value )
	{
		HashEntry tab[] = this.table;
		int hash = 0;
		int index = 0;
		
		if( key != null )
		{
			hash = key.hashCode();
			index = ( hash & 0x7FFFFFFF ) % tab.length;
			
			// An existing key keeps its entry, so only the value changes and its place in
			// insertion order stays the same.
			for( HashEntry e = tab[ index ]; e != null; e = e.next )
			{
				if( e.hash == hash && key.equals( e.key ) )
				{
					Object oldValue = e.getValue();
					e.setValue( value );
					return (V) oldValue;
				}
			}
		}
		else
		{
			for( HashEntry e = tab[ 0 ]; e != null; e = e.next )
			{
				if( e.key == null )
				{
					Object oldValue = e.getValue();
					e.setValue( value );
					return (V) oldValue;
				}
			}
		}
		
		// The check runs before the entry is added. With capacity 11 and threshold 8, the ninth
		// distinct key finds size 8, grows the table to 23 with threshold 17, and recomputes its
		// index for the new table.
		if( size >= threshold )
		{
			rehash();
			tab = this.table;
			index = ( hash & 0x7FFFFFFF ) % tab.length;
		}

		// The new entry becomes the head of its bucket chain and goes to the tail of the
		// insertion-order ring.
		HashEntry<K, V> e = newEntry( hash, key, value, tab[ index ] );
		tab[ index ] = e;
		linkEntry( e );
		size++;
		return null;
	}

	/**
	 * Removes every entry holding the value, not only the first, through the entry iterator. That
	 * iterator's remove takes this map's lock again from the same thread.
	 */
	public synchronized void removeValue( Object value )
	{
		Iterator it = entrySet().iterator();
		while( it.hasNext() )
		{
			Object v = ( (Map.Entry) it.next() ).getValue();
			if( ( value == null && v == null ) || ( value != null && value.equals( v ) ) )
			{
				it.remove();
			}
		}
	}

	public synchronized V remove( Object key )
	{
		HashEntry[] tab = this.table;
		int index = 0;
		HashEntry<K, V> prev = null;

		if( key != null )
		{
			int hash = key.hashCode();
			index = ( hash & 0x7FFFFFFF ) % tab.length;
			for( HashEntry<K, V> e = tab[ index ]; e != null; e = e.next )
			{
				if( e.hash == hash && key.equals( e.key ) )
				{
					// prev tracks the chain predecessor so the entry can be spliced out of its
					// bucket. unlinkEntry then takes it out of the ring.
					if( prev != null )
					{
						prev.next = e.next;
					}
					else
					{
						tab[ index ] = e.next;
					}
					unlinkEntry( e );
					size--;
					return e.getValue();
				}
				prev = e;
			}
		}
		else
		{
			for( HashEntry<K, V> e = tab[ 0 ]; e != null; e = e.next )
			{
				if( e.key == null )
				{
					if( prev != null )
					{
						prev.next = e.next;
					}
					else
					{
						tab[ index ] = e.next;
					}
					unlinkEntry( e );
					size--;
					return e.getValue();
				}
				prev = e;
			}
		}
		return null;
	}
	
	public synchronized void clear()
	{
		HashEntry[] tab = this.table;
		// Live iterators see the changed counter and stop, instead of following the cleared
		// entries' links, which still point at one another.
		clearCount++;
		for( int index = tab.length - 1; index >= 0; index-- )
		{
			tab[ index ] = null;
		}
		// Pointing the sentinel at itself empties the ring in one step without touching the
		// entries.
		header.after = header.before = header;
		size = 0;
	}
	
	private transient Set<K> keySet = null;
	public synchronized Set<K> keySet()
	{
		if( keySet == null )
		{
			keySet = new KeySet();
		}
		return keySet;
	}
	
	private transient Collection<V> valuesCollection = null;
	public synchronized Collection<V> values()
	{
		if( valuesCollection == null )
		{
			valuesCollection = new ValueCollection();
		}
		return valuesCollection;
	}
	
	private transient Set<Map.Entry<K, V>> entrySet = null;
	public synchronized Set<Map.Entry<K, V>> entrySet()
	{
		if( entrySet == null )
		{
			entrySet = new EntrySet();
		}
		return entrySet;
	}
	
	private class KeySet
			extends AbstractSet<K>
	{
		public Iterator<K> iterator()
		{
			return new KeyIterator();
		}
		
		public int size()
		{
			return SyncHashMap.this.size();
		}
		
		public boolean contains( Object o )
		{
			return SyncHashMap.this.containsKey( o );
		}
		
		public boolean remove( Object o )
		{
			// Holding the map lock makes the check and the removal one step. The result comes from
			// containsKey rather than the removed value, so a key mapped to null still reports
			// true.
			synchronized( SyncHashMap.this )
			{
				boolean had = SyncHashMap.this.containsKey( o );
				SyncHashMap.this.remove( o );
				return had;
			}
		}
		
		public void clear()
		{
			SyncHashMap.this.clear();
		}
	}
	
	private class ValueCollection
			extends AbstractCollection<V>
	{
		public Iterator<V> iterator()
		{
			return new ValueIterator();
		}
		
		public int size()
		{
			return SyncHashMap.this.size();
		}
		
		public boolean contains( Object o )
		{
			return SyncHashMap.this.containsValue( o );
		}
		
		public void clear()
		{
			SyncHashMap.this.clear();
		}
	}
	
	private class EntrySet
			extends AbstractSet<Map.Entry<K, V>>
	{
		public Iterator<Map.Entry<K, V>> iterator()
		{
			return new EntryIterator();
		}
		
		public boolean contains( Object o )
		{
			if( !( o instanceof Map.Entry ) )
			{
				return false;
			}
			return SyncHashMap.this.containsEntry( (Map.Entry) o );
		}
		
		public boolean remove( Object o )
		{
			if( !( o instanceof Map.Entry ) )
			{
				return false;
			}
			Map.Entry<K, V> e = (Map.Entry<K, V>) o;
			return SyncHashMap.this.removeEntry( e );
		}
		
		public int size()
		{
			return SyncHashMap.this.size();
		}
		
		public void clear()
		{
			SyncHashMap.this.clear();
		}
	}
	
	/**
	 * Walks the insertion-order ring from header. current holds the entry last returned by next
	 * until the following hasNext moves past it. hasAdvanced records whether that move has been
	 * made, so repeated hasNext calls skip nothing.
	 */
	private abstract class HashIterator<T>
			implements Iterator<T>
	{
		private int expectedClearCount;
		private HashEntry<K, V> header;
		protected HashEntry<K, V> current;
		private boolean hasAdvanced;
		private HashEntry<K, V> lastReturned;
		
		public HashIterator()
		{
			expectedClearCount = clearCount;
			this.header = SyncHashMap.this.header;
			this.current = null;
			this.hasAdvanced = false;
			synchronized( SyncHashMap.this )
			{
				// Starting at header.after with hasAdvanced set makes the first hasNext test the
				// oldest entry without stepping over it.
				current = header.after;
				hasAdvanced = true;
			}
		}
		
		public synchronized boolean hasNext()
		{
			synchronized( SyncHashMap.this )
			{
				if( !hasAdvanced )
				{
					// After a clear the walk jumps to the sentinel and ends.
					if( expectedClearCount != clearCount )
					{
						current = header;
					}
					else
					{
						// unlinkEntry leaves a removed entry's own links in place, so the walk can
						// still leave it. A live entry is one whose predecessor's after points
						// back to it.
						if( current != header )
						{
							// skip entries that were unlinked since the last step
							do
							{
								current = current.after;
							}
							while( ( current != header ) && ( current.before.after != current ) );
						}
					}
					hasAdvanced = true;
				}
				return current != this.header;
			}
		}
		
		public void remove()
		{
			if( lastReturned != null )
			{
				// Removes by key through the map, which takes the map lock and unlinks the entry.
				// current still refers to that entry, and the next hasNext steps off it through
				// its kept after link.
				SyncHashMap.this.remove( lastReturned.key );
				lastReturned = null;
			}
			else
			{
				throw new IllegalStateException();
			}
		}
		
		protected void advance()
		{
			if( !hasAdvanced )
			{
				hasNext();
			}
			if( current != header )
			{
				// Clearing hasAdvanced leaves current on the returned entry, which the subclasses'
				// next methods read right after this call.
				hasAdvanced = false;
				lastReturned = current;
			}
			else
			{
				throw new NoSuchElementException();
			}
		}
	}
	
	private final class EntryIterator
			extends HashIterator<Map.Entry<K, V>>
	{
		public synchronized Map.Entry<K, V> next()
		{
			advance();
			return current;
		}
	}
	
	private final class KeyIterator
			extends HashIterator<K>
	{
		public synchronized K next()
		{
			advance();
			return current.key;
		}
	}
	
	private final class ValueIterator
			extends HashIterator<V>
	{
		public synchronized V next()
		{
			advance();
			return current.getValue();
		}
	}
	
	/**
	 * A new entry starts linked to itself in the ring until linkEntry places it.
	 */
	static class HashEntry<K, V>
			implements Map.Entry<K, V>
	{
		int hash;
		K key;
		private V value;
		HashEntry<K, V> next;
		HashEntry<K, V> after;
		HashEntry<K, V> before;
		
		public HashEntry( int hash, K key, V value, HashEntry<K, V> next )
		{
			this.hash = hash;
			this.key = key;
			this.value = value;
			this.next = next;
			after = this;
			before = this;
		}
		
		public K getKey()
		{
			return key;
		}
		
		public V getValue()
		{
			return value;
		}
		
		public V setValue( V value1 )
		{
			V old = this.value;
			this.value = value1;
			return old;
		}
		
		public boolean equals( Object o )
		{
			if( !( o instanceof Map.Entry ) )
			{
				return false;
			}
			Map.Entry e = (Map.Entry) o;
			return valEquals( this.key, e.getKey() ) && valEquals( this.value, e.getValue() );
		}
		
		public int hashCode()
		{
			// hash is the key's hashCode, or 0 for a null key, so the result is key hash XOR value
			// hash as Map.Entry requires.
			return hash ^ ( value == null ? 0 : value.hashCode() );
		}
		
		public String toString()
		{
			return String.valueOf( key ) + "=" + String.valueOf( value );
		}
	}
	
	protected HashEntry<K, V> newEntry( int hash, K key, V value, HashEntry<K, V> next )
	{
		return new HashEntry<K, V>( hash, key, value, next );
	}
	
	private final void rehash()
	{
		int oldCapacity = table.length;
		HashEntry[] oldTable = table;

		// Capacity grows as 2n + 1 and stays odd: 11 becomes 23, then 47.
		int newCapacity = oldCapacity * 2 + 1;
		HashEntry[] newTable = new HashEntry[ newCapacity ];

		this.threshold = (int) ( newCapacity * loadFactor );
		this.table = newTable;

		// Each chain is re-hooked into the new table in place. The after and before links are
		// untouched, so iteration order is kept.
		for( int j = oldCapacity; j-- > 0; )
		{
			for( HashEntry<K, V> e = oldTable[ j ]; e != null; )
			{
				HashEntry<K, V> t = e;
				e = e.next;

				int index = ( t.hash & 0x7FFFFFFF ) % newCapacity;
				t.next = newTable[ index ];
				newTable[ index ] = t;
			}
		}
	}
	
	final synchronized boolean containsEntry( Map.Entry entry )
	{
		Object key = entry.getKey();
		HashEntry[] tab = this.table;
		int hash = ( key == null ) ? 0 : key.hashCode();
		int index = ( hash & 0x7FFFFFFF ) % tab.length;

		for( HashEntry<K, V> e = tab[ index ]; e != null; e = e.next )
		{
			if( e.hash == hash && e.equals( entry ) )
			{
				return true;
			}
		}
		return false;
	}
	
	final synchronized boolean removeEntry( Map.Entry<K, V> entry )
	{
		Object key = entry.getKey();
		HashEntry[] tab = this.table;
		int hash = ( key == null ) ? 0 : key.hashCode();
		int index = ( hash & 0x7FFFFFFF ) % tab.length;
		HashEntry<K, V> prev = null;

		for( HashEntry<K, V> e = tab[ index ]; e != null; e = e.next )
		{
			if( e.hash == hash && e.equals( entry ) )
			{
				if( prev != null )
				{
					prev.next = e.next;
				}
				else
				{
					tab[ index ] = e.next;
				}
				unlinkEntry( e );
				size--;
				return true;
			}
			prev = e;
		}
		return false;
	}
	
	final static boolean valEquals( Object val1, Object val2 )
	{
		return ( val1 == null ? val2 == null : val1.equals( val2 ) );
	}
	
	private final void linkEntry( HashEntry<K, V> entry )
	{
		HashEntry<K, V> myHeader;

		myHeader = header;
		// Inserts just before the sentinel, which is the tail of the ring.
		entry.after = myHeader;
		entry.before = myHeader.before;
		myHeader.before.after = entry;
		myHeader.before = entry;
	}
	
	private final void unlinkEntry( HashEntry<K, V> entry )
	{
		// The entry's own after and before are left unchanged, and HashIterator relies on this to
		// step off an entry that was removed while it pointed at it.
		entry.before.after = entry.after;
		entry.after.before = entry.before;
	}

	public int getCapacity()
	{
		return table.length;
	}
	
	public float getLoadFactor()
	{
		return loadFactor;
	}
	
	private static final int MAX_CAPACITY = 0x7FFFFFFF;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;
	private static final int DEFAULT_INITIAL_CAPACITY = 11;
}
