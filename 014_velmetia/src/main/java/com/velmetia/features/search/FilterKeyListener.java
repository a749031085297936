/*
 * Keyboard handler that refilters a FilteredListModel from typed text and moves the selection with
 * the arrow keys. Subclasses supply the text and selection accessors and may override the Enter
 * and Escape hooks. Work that reads or changes the list runs later on the event dispatch thread
 * through invokeLater.
 */
package com.velmetia.features.search;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class FilterKeyListener extends KeyAdapter {

	private final JComponent component;

	private final FilteredListModel model;

	public FilterKeyListener(final JComponent component, final FilteredListModel model) {
		this.component = component;
		this.model = model;
	}

	public JComponent getComponent() {
		return component;
	}

	public FilteredListModel getModel() {
		return model;
	}

	protected abstract Object getSelectedItem();

	protected abstract void setSelectedItem(Object item);

	protected abstract int getSelectedIndex();

	protected abstract void setSelectedIndex(int index);

	protected abstract String getText();

	public void install() {
		component.addKeyListener(this);
	}

	public void uninstall() {
		component.removeKeyListener(this);
	}

	@Override
	public void keyTyped(final KeyEvent e) {
		// Typed keys from any component other than the one given at construction are ignored.
		if (e.getSource() != component) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {

			@SuppressWarnings("unchecked")
			public void run() {
				// When entries are present, the current selection is kept if it survives the new
				// filter; otherwise the first match is selected, if any remain. When the model is
				// empty the filter is only updated, and runtime failures are logged instead of
				// propagated.
				if (model.getSize() > 0) {
					final Object selectedItem = getSelectedItem();
					model.updateFilter(getText());
					if (model.contains(selectedItem)) {
						setSelectedItem(selectedItem);
					} else {
						if (model.getSize() > 0) {
							setSelectedIndex(0);
						}
					}
				} else {
					try {
						model.updateFilter(getText());
					} catch (final RuntimeException e) {
						TypeSearchDialog.LOGGER.log(Level.WARNING, "Update filter failed", e);
					}
				}
			}
		});
	}

	@Override
	public void keyReleased(final KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_DOWN:
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					selectNext();
				}
			});
			break;
		case KeyEvent.VK_UP:
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					selectPrevious();
				}
			});
			break;
		// Enter and Escape call their hooks directly, not through invokeLater.
		case KeyEvent.VK_ENTER:
			onEnter();
			break;
		case KeyEvent.VK_ESCAPE:
			cancel();
			break;
		default:
			break;
		}
	}

	protected void selectPrevious() {
		final int selected = getSelectedIndex();
		// Stops at the first entry; an index of 0 or -1 stays where it is.
		if (selected > 0) {
			setSelectedIndex(selected - 1);
		}
	}

	protected void selectNext() {
		final int selected = getSelectedIndex();
		// Stops at the last entry: with 3 entries and index 2, nothing changes. With nothing
		// selected (-1), the first entry is chosen.
		if (selected < model.getSize() - 1) {
			setSelectedIndex(selected + 1);
		}
	}

	/**
	 * Enter and Escape hooks that do nothing by default.
	 */
	protected void onEnter() {

	}

	protected void cancel() {

	}

}
