package com.velmetia.collections;

import java.util.Iterator;

/**
 * A FilteredIterable&lt;E&gt; filters objects from another
 * {@link Iterable} to only contain elements that match the 
 * type of E.  The standard way to create an instance is by
 * using the static {@link FilteredIterable#of(Iterable, Class)}
 * method using a ? super E from the Iterable and a Class&lt;E&gt;.
 * @param <E>
 * @see FilteredIterator 
 * @see FilterIterator
 */
public class FilteredIterable<E> implements Iterable<E>
{
	/** The class of the kind of object to return */
	private final Class<E> elementType;
	
	/** The Iterable to filter over */
	private final Iterable<? super E> iterable;
	
	/**
	 * Creates a FilteredIterable&lt;E&gt; for the given Iterable&lt;? super E&gt
	 * with a Class&lt;E&gt;.
	 * @param input
	 * @param type
	 */
	public FilteredIterable(Iterable<? super E>input,Class<E> type)
	{
		// Stored as given. Elements are only filtered when iterator() is called.
		this.elementType = type;
		this.iterable = input;
	}
	
	/**
	 * Creates a FilteredIterable&lt;E&gt; for the given Iterable&lt;? super E&gt Iterable
	 * with a Class&lt;E&gt;. Example:<br /><b>Iterable&lt;Object&gt; it = ...<br/>
	 * FilteredIterable.of(it,String.class)<br/>Iterable&lt;CharSequence&gt; it = ...
	 * FilteredIterable.of(it,String.class)</b><br/>
	 * Return an FilteredIterable&lt;E&gt; where &lt;E&gt is equal to type.<br>
	 * &lt;E&gt; The data type of the filtered iterator items.<br>
	 * @param iterator The Iterable to be filtered from.<br>
	 * @param type The type to return in the Iterator.
	 * @return An FilteredIterable&lt;E&gt> since the compiler
	 * can infer &lt;E&gt; from the given type parameter.
	 */
	public static <E> Iterable<E> of(Iterable<? super E> iterator,Class<E>type)
	{
		// E is inferred from type, so of(objects, String.class) gives an Iterable<String> without
		// a cast at the call site.
		return new FilteredIterable<E>(iterator,type);
	}

	/** @see java.lang.Iterable#iterator() */
	@Override
	public Iterator<E> iterator()
	{
		// Each call wraps a new iterator of the source, so this Iterable can be traversed many
		// times. Each pass sees the source as it is at that time.
		return new FilteredIterator<E>(this.iterable.iterator(),this.elementType);
	}
	
	@Override
	public String toString(){ return "Filter objects of "+this.elementType
		+" from iterable " + this.iterable; }
}
