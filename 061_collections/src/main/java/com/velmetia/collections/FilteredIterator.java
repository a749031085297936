package com.velmetia.collections;

import java.util.Iterator;

/**
 * A FilteredIterator&lt;E&gt; filters objects from another
 * {@link Iterator} to only contain elements that match the 
 * type of E.  The standard way to create an instance is by
 * using the static {@link FilteredIterator#of(Iterator, Class)}
 * method using a ? super E from the Iterator and a Class&lt;E&gt;.</p>
 * <p><b>Examples:</b><br />
 * Iterator&lt;Object&gt; it = ...<br />
 * FilteredIterator.of(it,String.class)<br />
 * The compiler will infer that &lt;E&gt is of type String, since the
 * type is of Class&lt;String&gt;.  The maximum of &lt;E&gt; is Object,
 * but the code may use it as if it was String.</p>
 * <p>Iterator&lt;CharSequence&gt; it = ...<br />
 * FilteredIterator.of(it,String.class)<br />
 * The compiler will infer that &lt;E&gt is of type String. The code
 * may use it as if it was String.</p>
 * @param <E>
 * @see FilterIterator 
 */
public class FilteredIterator<E> implements Iterator<E>
{
	/** The class of the kind of object to return */
	private final Class<E> type;
	
	/** The iterator used in the filter */
	private final FilterIterator<? super E> filter;

	/**
	 * Creates a FilteredIterator for the given Iterator&lt;? super E&gt 
	 * with a Class&lt;E&gt;.
	 * @param iterator
	 * @param type
	 */
	public FilteredIterator(Iterator<? super E> iterator, Class<E> type)
	{
		// Acceptance is Class.isInstance, so null elements are always skipped and instances of
		// subclasses of type pass.
		this.filter = new FilterIterator<Object>(iterator)
		{
			@Override protected boolean accept(Object element)
				{ return type.isInstance(element); }
		};
		// Kept for next(). Class.cast checks each element at run time instead of relying on an
		// unchecked generic cast.
		this.type = type;
	}
	
	/**
	 * Creates a FilteredIterator for the given Iterator&lt;? super E&gt 
	 * with a Class&lt;E&gt;. Example:<br /><b>Iterator&lt;Object&gt; it = ...<br/>
	 * FilteredIterator.of(it,String.class)<br/>Iterator&lt;CharSequence&gt; it = ...
	 * FilteredIterator.of(it,String.class)</b><br/>
	 * Return an FilteredIterator&lt;E&gt; where &lt;E&gt is equal to type.<br>
	 * &lt;E&gt; The data type of the filtered iterator items.<br>
	 * @param iterator The Iterator to be filtered from.<br>
	 * @param type The type to return in the Iterator.
	 * @return An FilteredIterator&lt;E&gt> since the compiler
	 * can infer &lt;E&gt; from the given type parameter.
	 */
	public static <E> Iterator<E> of( 
		Iterator<? super E> iterator, Class<E>type ){
		// E is inferred from type, e.g. of(charSequences, String.class) returns Iterator<String>.
		return new FilteredIterator<E>(iterator,type);
	}

	/** @see java.util.Iterator#hasNext() */
	@Override
	public boolean hasNext(){ return this.filter.hasNext(); }

	/** @see java.util.Iterator#next() */
	@Override
	public E next(){ return this.type.cast(this.filter.next()); }

	/** @throws UnsupportedOperationException */
	@Override
	public void remove(){ throw new UnsupportedOperationException(); }

	/**
	 * Uses getName, so the text starts with the binary class name, e.g. "Class java.lang.String ".
	 */
	@Override
	public String toString(){ return "Class "+this.type.getName()
		+ " " + this.filter.toString(); }
}
