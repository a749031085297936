package com.velmetia.features.search;

import javax.swing.JList;
import javax.swing.JTextField;

/**
 * Filters the list model of a list by the text of a text field, as the user types, and moves the
 * list's selection.
 */
public class ListFilterKeyListener extends FilterKeyListener {

	private final JTextField filterField;

	private final JList list;

	public ListFilterKeyListener(final JTextField filterField, final JList list) {
		super(filterField, (FilteredListModel) list.getModel());
		this.filterField = filterField;
		this.list = list;
	}

	@Override
	protected Object getSelectedItem() {
		return list.getSelectedValue();
	}

	@Override
	protected void setSelectedItem(final Object item) {
		list.setSelectedValue(item, true);
	}

	@Override
	protected int getSelectedIndex() {
		return list.getSelectedIndex();
	}

	@Override
	protected void setSelectedIndex(final int index) {
		list.setSelectedIndex(index);
		list.ensureIndexIsVisible(index);
	}

	@Override
	protected String getText() {
		return filterField.getText();
	}
}
