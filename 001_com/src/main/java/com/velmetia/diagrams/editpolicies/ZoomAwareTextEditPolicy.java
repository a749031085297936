/*
 * A direct-edit manager for a text cell editor that scales the editor font with the viewer's
 * ZoomManager and keeps the editor placed by its locator. initCellEditor applies the current zoom
 * and registers the zoom listener; bringDown removes it and disposes any scaled font.
 * hookListeners attaches control, cell-editor and edit-part listeners and stores them in fields,
 * so unhookListeners can detach the same objects. Moving or resizing the control relocates the
 * editor, and each value change marks the edit dirty and relocates it. Applying commits, while
 * cancelling or deactivating the part brings the editor down.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

import com.velmetia.obf.figures.OverlayProvider;

/**
 * Edit Policy used for working with a CellEditor in a GraphicalEditPart. Makes
 * editor resize/move properly centered over figure on zoom and scroll. Also
 * keeps it from dropping out from under scrolling.
 */

public abstract class ZoomAwareTextEditPolicy extends DecoratedDirectEditManager {

	/**
	 * Each listener field is set by hookListeners and cleared once it is removed.
	 */
	private ControlAdapter resizeListener;
	private ICellEditorListener editorListener;
	private EditPartListener partListener;

	/**
	 * Creates the manager for the given edit part, editor type and locator
	 */
	public ZoomAwareTextEditPolicy(GraphicalEditPart source, Class<? extends CellEditor> editorType, CellEditorLocator locator) {
		super(source, editorType, locator);
		this.locator = locator;
	}

	/** The locator, kept here because the 3.2 DirectEditManager keeps its own private. */
	private CellEditorLocator locator;

	/**
	 * Updating both copies keeps relocateEditor on the current locator.
	 */
	@Override
	public void setLocator(CellEditorLocator locator) {
		super.setLocator(locator);
		this.locator = locator;
	}

	protected CellEditorLocator getLocator() {
		return locator;
	}

	/**
	 * Runs on every keystroke-level value change, so the editor follows the text as it grows.
	 */
	private void handleValueChanged() {
		setDirty(true);
		showFeedback();
		relocateEditor();
	}


	/**
	 * A single instance, so bringDown removes the same listener that initCellEditor added.
	 */
	private ZoomListener zoomListener = new ZoomListener() {
		public void zoomChanged(double newZoom) {
			applyZoom(newZoom);
		}
	};
	
	/**
	 * -1 marks that no zoom is applied; any real zoom differs from it, so the next applyZoom sets
	 * a font.
	 */
	private double zoomLevel = -1;
	/**
	 * Font created by applyZoom and owned here; it is disposed when replaced or at bringDown.
	 */
	private Font scaledFont;

	public void bringDown() {
		// The zoom listener is removed only while the part still has a parent.
		if (getEditPart().getParent() != null) {
			ZoomManager zoomManager = (ZoomManager) getEditPart().getViewer().getProperty(ZoomManager.class.toString());
			if (zoomManager != null)
				zoomManager.removeZoomListener(zoomListener);
		}
		super.bringDown();
		disposeScaledFont();
	}

	 protected void initCellEditor() {
	        super.initCellEditor();
	        ZoomManager zoomManager = (ZoomManager) getEditPart().getViewer().getProperty(ZoomManager.class.toString());
	        if (zoomManager != null) {
	            // Resetting forces a font to be set even when the zoom equals that of the previous
	            // edit.
	            zoomLevel = -1;
	            applyZoom(zoomManager.getZoom());
	            zoomManager.addZoomListener(zoomListener);
	        } else {
	        	getCellEditor().getControl().setFont(getDefaultFont());
	        }
	    }
	
	public void showWithText(String text){
		super.show();
		TextCellEditor editor = (TextCellEditor)getCellEditor();
		if (editor == null)
			return;
		Text textControl = (Text)editor.getControl();
		textControl.setText(text);
		// Selecting at the text length puts the caret after the last character with nothing
		// selected.
		textControl.setSelection(text.length());
	}
	
	
	protected Font getDefaultFont() {
		return getEditPart().getFigure().getFont();
	}

	private void disposeScaledFont() {
		if (scaledFont != null) {
			scaledFont.dispose();
			scaledFont = null;
		}
	}

	private void applyZoom(double newZoom) {
		if (zoomLevel == newZoom) {
			return;
		}

		Text text = (Text) getCellEditor().getControl();
		Font defaultFont = getDefaultFont();
		disposeScaledFont();
		zoomLevel = newZoom;
		// At zoom 1.0 the figure's own font is used and no font is created. Otherwise only the
		// first FontData is scaled: height 10 at zoom 1.5 gives 15, and at 0.75 gives 7 after
		// truncation.
		if (newZoom == 1.0) {
			text.setFont(defaultFont);
		} else {
			FontData data = defaultFont.getFontData()[0];
			data.setHeight((int) (data.getHeight() * newZoom));
			if (scaledFont != null && !scaledFont.isDisposed()) {
				scaledFont.dispose();
			}
			scaledFont = new Font(getEditPart().getViewer().getControl().getDisplay(), data);
			text.setFont(scaledFont);
		}
	}

	protected void unhookListeners() {
		super.unhookListeners();
		IFigure contentPane = getEditPart().getFigure();
		if (contentPane instanceof OverlayProvider) {
			((OverlayProvider) contentPane).getContentFigure();
		}
		if (partListener != null) {
			getEditPart().removeEditPartListener(partListener);
			partListener = null;
		}
		// Removal stops here when there is no cell editor or its control is gone.
		if (getCellEditor() == null) {
			return;
		}
		if (editorListener != null) {
			getCellEditor().removeListener(editorListener);
			editorListener = null;
		}
		Control control = getCellEditor().getControl();
		if (control == null || control.isDisposed()) {
			return;
		}
		if (resizeListener != null) {
			control.removeControlListener(resizeListener);
			resizeListener = null;
		}
	}

	protected void hookListeners() {
		// Needs a cell editor whose control already exists.
		Control control = getCellEditor().getControl();
		resizeListener = new ControlAdapter() {
			public void controlMoved(final ControlEvent moveEvent) {
				// The move is handled later on the UI thread, and skipped if the control has been
				// disposed by then.
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						if (!moveEvent.widget.isDisposed())
							relocateEditor();
					}
				});
			}

			public void controlResized(ControlEvent event) {
				relocateEditor();
			}
		};
		control.addControlListener(resizeListener);
		editorListener = new ICellEditorListener() {
			public void applyEditorValue() {
				commit();
			}

			public void cancelEditor() {
				bringDown();
			}

			public void editorValueChanged(boolean oldValidState, boolean newValidState) {
				handleValueChanged();
			}
		};

		getCellEditor().addListener(editorListener);

		partListener = new EditPartListener.Stub() {
			public void partDeactivated(EditPart editpart) {
				bringDown();
			}
		};
		// Deactivating the edit part brings the editor down.
		getEditPart().addEditPartListener(partListener);
	}

	private void relocateEditor() {
		getLocator().relocate(getCellEditor());
	}
}
