/*
 * Popup that lists marker resolutions in a one-column table and runs the one the user picks.
 * Callers add marker and resolution pairs before the popup is opened, because createDialogArea
 * builds one row per pair from the two parallel lists and stores both objects on the row under the
 * MARKER and RESOLUTION keys. A click on a row, or Enter on the selection, runs that resolution
 * and closes the popup. Every close first notifies the registered listeners.
 */
package com.velmetia.diagrams.filter;

import java.util.ArrayList;
import java.util.List;

import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class QuickFixPopup extends PopupDialog
{
	/**
	 * Handles both mouse picks and keyboard picks on the resolution table.
	 */
	private final class ResolutionSelectionListener extends MouseAdapter implements KeyListener
	{
		@Override
		public void mouseUp(MouseEvent e) {
			// The popup closes only when the click landed on a row; a click on empty table space
			// leaves it open.
			if(resolveClickedItem(e)) {
				close();
			}
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// only key release is handled
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Enter on either the main keyboard or the keypad closes the popup even when no row is
			// selected.
			if(e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
				runSelectedResolution(e);
				close();
			}
		}

		private void runSelectedResolution(KeyEvent e) {
			TableItem[] selection = resolutionTable.getSelection();
			if(selection.length > 0) {
				applyResolution(selection[0]);
			}
		}

		private boolean resolveClickedItem(MouseEvent evt) {
			// The scan starts at the top visible row, because rows scrolled above it cannot be
			// under the pointer; the first row whose cell bounds contain the point is used.
			int topIndex = resolutionTable.getTopIndex();
			for (int i = topIndex; i < resolutionTable.getItemCount(); i++) {
				// if you click in any column apply resolution
				TableItem tableItem = resolutionTable.getItem(i);
				for (int j = 0; j < resolutionTable.getColumnCount(); j++) {
					Rectangle rectangle = tableItem.getBounds(j);
					if(rectangle.contains(evt.x, evt.y)) {
						applyResolution(tableItem);
						return true;
					}
				}
			}
			return false;
		}

		private void applyResolution(final TableItem tableItem) {
			final IMarker marker = (IMarker) tableItem.getData(MARKER);
			final IMarkerResolution resolution = (IMarkerResolution) tableItem.getData(RESOLUTION);
			// The no-resolution row carries no data, so picking it runs nothing.
			if(resolution != null) {
				resolution.run(marker);
			}
		}
	}

	public static final String MARKER = "marker";
	public static final String RESOLUTION = "resolution";

	/**
	 * markers and resolutions are parallel lists: the entries at index i of both belong to the
	 * same row.
	 */
	private final List<IMarker> markers = new ArrayList<IMarker>();
	private final List<IMarkerResolution> resolutions = new ArrayList<IMarkerResolution>();
	private final List<Listener> closeListeners = new ArrayList<Listener>();

	private Table resolutionTable;

	private final Rectangle bounds;

	public QuickFixPopup(Shell parent, Rectangle bounds) {
		super(parent, SWT.NONE, true, true, true, true, false, 
				EditorMessages.QuickfixPopup_0, 
				EditorMessages.QuickfixPopup_1);
		this.bounds = bounds;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		resolutionTable = new Table(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		TableColumn column = new TableColumn(resolutionTable, SWT.LEFT);
		column.setText(EditorMessages.QuickfixPopup_2);
		column.setWidth(150);

		// When there are no pairs, a single informational row is shown instead.
		if(markers.isEmpty()) {
			addNoResolutionItem();
		} else if(markers.size() == resolutions.size()) {
			for (int i = 0; i < markers.size(); i++) {
				IMarker marker = markers.get(i);
				IMarkerResolution resolution = resolutions.get(i);

				TableItem tableItem = new TableItem(resolutionTable, SWT.NONE);
				tableItem.setText(resolution.getLabel());
				tableItem.setData(MARKER, marker);
				tableItem.setData(RESOLUTION, resolution);
			}
		}

		ResolutionSelectionListener resolutionListener = new ResolutionSelectionListener();
		resolutionTable.addMouseListener(resolutionListener);
		resolutionTable.addKeyListener(resolutionListener);

		return resolutionTable;
	}

	public void addResolution(IMarker marker, IMarkerResolution resolution) {
		if(resolution != null) {
			// Pairs are added together and only when the resolution is non-null, which keeps both
			// lists the same length; the marker itself is not checked.
			markers.add(marker);
			resolutions.add(resolution);
		}
	}

	public void addNoResolutionItem() {
		// Needs resolutionTable, so it works only after createDialogArea has run.
		final TableItem tableItem = new TableItem(resolutionTable, SWT.NONE);
		tableItem.setText(EditorMessages.QuickfixPopup_3);
		tableItem.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
	}

	@Override
	protected void adjustBounds() {
		// Uses the bounds given at construction, made one pixel wider.
		getShell().setBounds(bounds.x, bounds.y, bounds.width + 1, bounds.height);
	}

	@Override
	public boolean close() {
		// Listeners run before the shell is closed.
		notifyCloseListeners();
		return super.close();
	}

	protected void notifyCloseListeners() {
		for (Listener listener : closeListeners) {
			// Listeners receive a null event, so they must not read anything from it.
			listener.handleEvent(null);
		}
	}

	public void addCloseListener(Listener listener) {
		if(listener != null) {
			closeListeners.add(listener);
		}
	}

}
