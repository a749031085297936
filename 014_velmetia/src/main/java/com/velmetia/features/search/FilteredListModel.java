package com.velmetia.features.search;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Shows the items of a source list model whose display text (and, if switched on, description)
 * matches a filter. In the filter '?' stands for any character and '*' for any text; an upper case
 * letter after the first character starts a new word of a camel case name, so "NPE" matches
 * "NullPointerException". A filter without upper case letters matches case-insensitively. The
 * filter matches from the start of the text.
 */
public class FilteredListModel extends AbstractListModel implements ListDataListener {

	private static final long serialVersionUID = 1L;

	private final ListModel source;

	private final Searchable searchable;

	private final List<Object> filtered = new ArrayList<Object>();

	private Pattern pattern;

	private boolean descriptionSearch;

	public FilteredListModel(final ListModel source, final Searchable<?> searchable) {
		this.source = source;
		this.searchable = searchable;
		source.addListDataListener(this);
		refilter();
	}

	public Searchable getSearchable() {
		return searchable;
	}

	public int getSize() {
		return filtered.size();
	}

	public Object getElementAt(final int index) {
		return filtered.get(index);
	}

	public boolean contains(final Object item) {
		return filtered.contains(item);
	}

	/**
	 * Switches matching the description on or off.
	 */
	public void toggleDescriptionSearch() {
		descriptionSearch = !descriptionSearch;
		refilter();
	}

	/**
	 * Shows only the items matching text; an empty or null text shows all.
	 */
	public void updateFilter(final String text) {
		pattern = text == null || text.length() == 0 ? null : toPattern(text);
		refilter();
	}

	static Pattern toPattern(final String filter) {
		final StringBuilder regex = new StringBuilder();
		boolean camelCase = false;
		for (int i = 0; i < filter.length(); i++) {
			final char c = filter.charAt(i);
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				if (i > 0 && Character.isUpperCase(c)) {
					// the rest of the previous word
					regex.append("[^\\p{Lu}]*");
				}
				camelCase |= Character.isUpperCase(c);
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		regex.append(".*");
		return camelCase ? Pattern.compile(regex.toString(), Pattern.DOTALL)
				: Pattern.compile(regex.toString(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	@SuppressWarnings("unchecked")
	private boolean matches(final Object item) {
		if (pattern == null) {
			return true;
		}
		final String text = searchable.getDisplayText(item);
		if (text != null && pattern.matcher(text).matches()) {
			return true;
		}
		if (descriptionSearch) {
			final String description = searchable.getDescription(item);
			return description != null && pattern.matcher(description).matches();
		}
		return false;
	}

	private void refilter() {
		final int oldSize = filtered.size();
		filtered.clear();
		if (oldSize > 0) {
			fireIntervalRemoved(this, 0, oldSize - 1);
		}
		for (int i = 0; i < source.getSize(); i++) {
			final Object item = source.getElementAt(i);
			if (matches(item)) {
				filtered.add(item);
			}
		}
		if (filtered.size() > 0) {
			fireIntervalAdded(this, 0, filtered.size() - 1);
		}
	}

	public void intervalAdded(final ListDataEvent e) {
		refilter();
	}

	public void intervalRemoved(final ListDataEvent e) {
		refilter();
	}

	public void contentsChanged(final ListDataEvent e) {
		refilter();
	}
}
