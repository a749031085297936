package com.velmetia.bidimap;

import com.velmetia.collect.Decorators;
import com.velmetia.collect.ObservableList;
import com.velmetia.collect.hooks.CollectionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Creates ObservableLists bound to a CollectionListener. This is a singleton class.
 *
 * @param <E> the element type
 */
public class ListFactory<E> extends CollectionBinder {
	/**
	 * Created lazily by the first getInstance call. The raw type lets one instance serve every
	 * element type.
	 */
	private static ListFactory instance;
	public static <E> ListFactory<E> getInstance() {
		if (instance == null) instance = new ListFactory<E>();
		return instance;
	}
	protected ListFactory() {}
	/**
	 * Creates the backing list.
	 * @return a new empty list
	 */
	public List<E> newList() {
		return new ArrayList<E>();
	}
	
	/**
	 * Wraps the supplied delegate into an ObservableList reporting to the listener.
	 * @param delegate
	 * @param l
	 * @return the hooked list
	 */
	public ObservableList<E> wrapList(List<E> delegate, CollectionListener<E> l) {
		// The listener is adapted to list hooks before the list is wrapped.
		return new ObservableList<E>(delegate, Decorators.wrapCollection(l));
	}

	@Override
	public Collection wrap(Collection coll, CollectionListener listener) {
		// coll must be a List. createCollection always supplies an ArrayList.
		return wrapList((List) coll, listener);
	}

	@Override
	public Collection createCollection() {
		return newList();
	}
}
