package com.velmetia.obf.matching;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.uml2.uml.NamedElement;

/**
 * Matches element names against a typed pattern: the name must start with the pattern, ignoring
 * case, where '*' stands for any text and '?' for any one character. An empty pattern matches
 * every element. Names are read through the first accessor whose type fits the element, else from
 * a NamedElement.
 */
public class PatternFilter {

	/**
	 * Reads the name of the elements of one type.
	 */
	public interface Accessor<T> {

		Class<T> getType();

		String getName(Object element);
	}

	private Pattern pattern;
	private final List<Accessor<?>> accessors;

	public PatternFilter(String text, List<? extends Accessor<?>> accessors) {
		this.accessors = accessors == null ? new ArrayList<Accessor<?>>() : new ArrayList<Accessor<?>>(accessors);
		setFilter(text);
	}

	/**
	 * Replaces the pattern that the names are matched against.
	 */
	public void setFilter(String text) {
		StringBuilder regex = new StringBuilder();
		for (char c : (text == null ? "" : text).toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		regex.append(".*");
		pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	public boolean matches(Object element) {
		String name = nameOf(element);
		return pattern.matcher(name == null ? "" : name).matches();
	}

	private String nameOf(Object element) {
		for (Accessor<?> accessor : accessors) {
			if (accessor.getType().isInstance(element)) {
				return accessor.getName(element);
			}
		}
		return element instanceof NamedElement ? ((NamedElement) element).getName() : null;
	}
}
