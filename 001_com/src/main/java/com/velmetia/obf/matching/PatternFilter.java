package com.velmetia.obf.matching;

import com.velmetia.emf.util.MarkerFilter;

import java.util.List;

/**
 * The marker filter under the name its callers give it: matches elements, files and other objects
 * against a typed pattern (see {@link MarkerFilter}); the text of objects of other types is read
 * through the first accessor whose type fits.
 */
public class PatternFilter extends MarkerFilter {

	/**
	 * Reads the name of the elements of one type.
	 */
	public interface Accessor<T> extends MarkerFilter.FilterTextSource<T> {

		String getName(Object element);

		@Override
		default String extractText(T element) {
			return getName(element);
		}
	}

	public PatternFilter(String text, List<? extends Accessor<?>> accessors) {
		super(text, accessors);
	}
}
