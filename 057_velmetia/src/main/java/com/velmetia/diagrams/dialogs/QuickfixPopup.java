/*
 * Shows a popup table of quickfix labels, placed exactly over a given rectangle. Callers must add
 * marker and resolution pairs with addResolution before the popup opens, because createDialogArea
 * reads the two lists only once. Each row keeps its marker and resolution as widget data. A
 * mouse-up on a row, or Enter, runs that resolution on its marker and closes the popup. close
 * notifies the registered close listeners before the shell goes away.
 */
package com.velmetia.diagrams.dialogs;

import java.util.ArrayList;
import java.util.List;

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

import com.velmetia.diagrams.editor.EditorMessages;

/**
 * Displays a list of quickfixes and calls the resolution when one is selected.
 */
public class QuickfixPopup extends PopupDialog {

	/**
	 * These are the data keys under which each TableItem carries its marker and resolution.
	 */
	public static final String MARKER_DATA_KEY = "marker"; //$NON-NLS-1$
	public static final String RESOLUTION_DATA_KEY = "resolution"; //$NON-NLS-1$

	/**
	 * One listener handles both mouse and keyboard so that both paths share applyResolution.
	 */
	private final class ResolutionListener extends MouseAdapter implements KeyListener {

		public void mouseUp(MouseEvent e) {
			// The popup closes only when the click hit a row; clicks on empty table space leave it
			// open.
			if( runAtPointer(e) ) {
				close();
			}
		}

		public void keyPressed(KeyEvent e) {}

		public void keyReleased(KeyEvent e) {
			// Enter closes the popup even when nothing is selected or only the info row is
			// present.
			if( e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR ) {
				runSelected(e);
				close();
			}
		}

		private void runSelected(KeyEvent e) {
			TableItem[] selected = table.getSelection();
			if( selected.length > 0 ) {
				applyResolution(selected[0]);
			}
		}

		private boolean runAtPointer(MouseEvent e) {
			// Scanning starts at the first visible row, since rows scrolled above it are not under
			// the pointer.
			for( int idx = table.getTopIndex(); idx < table.getItemCount(); idx++ ) {
				TableItem item = table.getItem(idx);
				for( int col = 0; col < table.getColumnCount(); col++ ) {
					// Every column is tested because a click counts only inside a cell's bounds.
					if( item.getBounds(col).contains(e.x, e.y) ) {
						applyResolution(item);
						return true;
					}
				}
			}
			return false;
		}

		private void applyResolution(TableItem selected) {
			IMarker marker = (IMarker) selected.getData(MARKER_DATA_KEY);
			IMarkerResolution resolution = (IMarkerResolution) selected.getData(RESOLUTION_DATA_KEY);
			// The info row has no resolution data, so activating it does nothing.
			if( resolution != null ) {
				resolution.run(marker);
			}
		}
	}

	private Table table;
	private final Rectangle anchorBounds;

	private final List<IMarker> markers = new ArrayList<IMarker>();
	private final List<IMarkerResolution> resolutions = new ArrayList<IMarkerResolution>();
	private final List<Listener> closeListeners = new ArrayList<Listener>();

	public QuickfixPopup(Shell parent, Rectangle bounds) {
		super(parent, SWT.NONE, true, true, true, true, false, EditorMessages.QuickfixPopup_0, EditorMessages.QuickfixPopup_1);
		anchorBounds = bounds;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		table = new Table(parent, SWT.V_SCROLL | SWT.H_SCROLL);

		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(EditorMessages.QuickfixPopup_2);
		column.setWidth(150);

		// With no quickfixes, a single informational row is shown instead.
		if( markers.isEmpty() ) {
			addInfoItem();
		} else {
			// Rows are built only when the lists are equal in length, so each marker pairs with
			// the resolution at the same index.
			if( markers.size() == resolutions.size() ) {
				for( int idx = 0; idx < markers.size(); idx++ ) {
					IMarker marker = markers.get(idx);
					IMarkerResolution resolution = resolutions.get(idx);

					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(resolution.getLabel());
					item.setData(MARKER_DATA_KEY, marker);
					item.setData(RESOLUTION_DATA_KEY, resolution);
				}
			}
		}

		ResolutionListener listener = new ResolutionListener();
		table.addMouseListener(listener);
		table.addKeyListener(listener);

		return table;
	}

	public void addResolution(IMarker marker, IMarkerResolution resolution) {
		// A null resolution is dropped without its marker, which keeps the two lists aligned; the
		// marker itself may be null.
		if( resolution == null ) {
			return;
		}

		markers.add(marker);
		resolutions.add(resolution);
	}

	/**
	 * Needs the table, so it works only after createDialogArea has run.
	 */
	public void addInfoItem() {
		TableItem item = new TableItem(table, SWT.NONE);
		item.setText(EditorMessages.QuickfixPopup_3);
		item.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
	}

	@Override
	protected void adjustBounds() {
		// The popup takes the anchor's position and size, one pixel wider.
		getShell().setBounds(
				anchorBounds.x, anchorBounds.y,
				anchorBounds.width + 1, anchorBounds.height);
	}

	@Override
	public boolean close() {
		// Listeners are notified first, while the shell still exists.
		notifyClosed();
		return super.close();
	}

	protected void notifyClosed() {
		for( Listener listener : closeListeners ) {
			// Each listener receives a null event, so listeners must not read it.
			listener.handleEvent(null);
		}
	}

	public void addCloseListener(Listener listener) {
		if( listener != null ) {
			closeListeners.add(listener);
		}
	}
}
