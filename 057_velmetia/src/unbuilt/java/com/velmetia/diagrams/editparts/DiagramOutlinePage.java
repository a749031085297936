/*
 * Outline page showing a scrollable, scaled-down thumbnail of the whole diagram. createControl
 * builds a DiagramView in the parent and places a canvas in its page book. On that canvas a
 * ScrollableThumbnail mirrors the root edit part's printable layers inside its viewport. dispose
 * releases the listener, thumbnail, font and view, and it calls diagramView without a check, so it
 * needs createControl to have run first. getControl and setFocus go through the DiagramView, so
 * before createControl or after dispose they return null or do nothing.
 */
package com.velmetia.diagrams.editparts;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.parts.ScrollableThumbnail;
import org.eclipse.draw2d.parts.Thumbnail;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

import com.velmetia.obf.views.DiagramView;

public class DiagramOutlinePage
		extends ContentOutlinePage {

	private Font outlineFont;

	private Canvas thumbnailCanvas;

	private Thumbnail thumbnail;

	private final ScalableFreeformRootEditPart rootEditPart;

	private DisposeListener disposeListener;

	private DiagramView diagramView;

	/**
	 * <code>OutlinePage</code> by root editpart, to show whole diagram.
	 * 
	 * @param rootEditPart
	 */
	public DiagramOutlinePage(ScalableFreeformRootEditPart rootEditPart) {
		this.rootEditPart = rootEditPart;
	}

	public void createControl(Composite parent) {
		if (diagramView == null) {
			// Created lazily, so a second createControl call reuses the existing view.
			diagramView = new DiagramView("de.ixveza.feature.corediagrams", "UML Lab");
		}
		diagramView.createPartControl(parent);

		PageBook pb = diagramView.getPageBook();

		thumbnailCanvas = new Canvas(pb, SWT.NONE);

		// The page creates and owns this font, so dispose must release it; the canvas only uses
		// it.
		outlineFont = new Font(parent.getDisplay(), "Arial", 8, SWT.NORMAL);
		thumbnailCanvas.setFont(outlineFont);

		// A ScalableFreeformRootEditPart's figure is a viewport, so the cast holds. The thumbnail
		// follows its scrolling, and the printable-layers source leaves out handle and feedback
		// layers.
		thumbnail = new ScrollableThumbnail(
				(Viewport) rootEditPart.getFigure());
		thumbnail.setBorder(new MarginBorder(3));
		thumbnail.setSource(rootEditPart
				.getLayer(LayerConstants.PRINTABLE_LAYERS));

		// If the viewer control is disposed first, this listener stops the thumbnail. The listener
		// and dispose both null the field after deactivating, so deactivate runs at most once.
		disposeListener = new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
				if (thumbnail != null) {
					thumbnail.deactivate();
					thumbnail = null;
				}
			}
		};
		rootEditPart.getViewer().getControl().addDisposeListener(
				disposeListener);

		// Draw2d figures render onto an SWT canvas only through a LightweightSystem.
		LightweightSystem lws = new LightweightSystem(thumbnailCanvas);
		lws.setContents(thumbnail);

		diagramView.setContent(thumbnailCanvas);
	}

	@Override
	public void dispose() {
		// The listener is removed only while the viewer control is still alive, because SWT throws
		// when a listener is removed from a disposed widget.
		if (disposeListener != null) {
			if (rootEditPart.getViewer() != null) {
				Control viewerControl = rootEditPart.getViewer().getControl();
				if ((viewerControl != null) && !viewerControl.isDisposed()) {
					viewerControl.removeDisposeListener(disposeListener);
				}
			}
			disposeListener = null;
		}
		if (thumbnail != null) {
			thumbnail.deactivate();
			thumbnail = null;
		}
		if ((outlineFont != null) && !outlineFont.isDisposed()) {
			outlineFont.dispose();
			outlineFont = null;
		}
		diagramView.dispose();
		diagramView = null;
		super.dispose();
	}

	public Control getControl() {
		if (diagramView != null) {
			return diagramView.getPageBook();
		}
		return null;
	}

	public void setFocus() {
		if (diagramView != null) {
			diagramView.focus();
		}

		Control control = getControl();
		if (control != null) {
			control.setFocus();
		}
	}
}
