/*
 * Builds an outline page that hosts a ScrollableThumbnail of the root viewport on a canvas inside
 * a LicenseView page book, drawn through a draw2d LightweightSystem. getControl returns that page
 * book, so createControl must run before it returns anything but null. The thumbnail is
 * deactivated when the editor viewer's control is disposed, through a dispose listener, or in
 * dispose. dispose also releases the page's own font and the LicenseView.
 */
package com.velmetia.diagram.ui;

import com.velmetia.umllab.ui.licensing.LicenseView;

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

/**
 * Outline page that shows a scrollable thumbnail of the diagram inside the LicenseView's
 * page book.
 */
public class ThumbnailOutlinePage extends ContentOutlinePage {

    private Font font;
    private Canvas thumbnailCanvas;
    private Thumbnail thumbnail;
    private final ScalableFreeformRootEditPart rootEditPart;
    private DisposeListener disposeListener;
    private LicenseView outlineView;

    public ThumbnailOutlinePage(ScalableFreeformRootEditPart rootEditPart) {
        this.rootEditPart = rootEditPart;
    }

    @Override
    public void createControl(Composite parent) {
        // The view is created once and kept if createControl runs again, but its part control is
        // built afresh in each new parent.
        if(outlineView == null) {
            outlineView = new LicenseView();
        }
        outlineView.createPartControl(parent);
        PageBook pb = outlineView.getPageBook();

        thumbnailCanvas = new Canvas(pb, SWT.NONE);
        // The page creates this font, so it must dispose it, and dispose does so.
        font = new Font(parent.getDisplay(), "Arial", 8, SWT.NORMAL); //$NON-NLS-1$
        thumbnailCanvas.setFont(font);

        this.thumbnail = new ScrollableThumbnail((Viewport)rootEditPart.getFigure());
        thumbnail.setBorder(new MarginBorder(3));
        // Only the printable layers are drawn, so handle and feedback layers do not appear in the
        // thumbnail.
        thumbnail.setSource(rootEditPart.getLayer(LayerConstants.PRINTABLE_LAYERS));
        
        // Detaches any listener left by an earlier createControl, so the viewer control never
        // holds two.
        unregisterDisposeListener();
        this.disposeListener = new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
                if (thumbnail != null) {
                    thumbnail.deactivate();
                    thumbnail = null;
                }
            }
        };
        // Ties the thumbnail to the editor's control, so closing the editor deactivates it even
        // while this page stays open.
        rootEditPart.getViewer().getControl().addDisposeListener(disposeListener);
        
        LightweightSystem lws = new LightweightSystem(thumbnailCanvas);
        lws.setContents(thumbnail);
        
        outlineView.setActiveControl(thumbnailCanvas);
    }

    @Override
    public void dispose() {
        unregisterDisposeListener();

        if (thumbnail != null) {
            thumbnail.deactivate();
            thumbnail = null;
        }
        
        if (font != null && !font.isDisposed()) {
            font.dispose();
            font = null;
        }

        outlineView.dispose();
        outlineView = null;
        
        super.dispose();
    }

    private void unregisterDisposeListener() {
        if (disposeListener != null) {
            Control viewerControl = rootEditPart.getViewer() != null ? rootEditPart.getViewer().getControl() : null;
            if (viewerControl != null && !viewerControl.isDisposed()) {
                viewerControl.removeDisposeListener(disposeListener);
            }
            disposeListener = null;
        }
    }

    @Override
    public Control getControl() {
        if(outlineView != null) {
            return outlineView.getPageBook();
        }
        return null;
    }
    
    @Override
    public void setFocus() {
        if(outlineView != null) {
            // License state is refreshed before focus moves to the page book.
            outlineView.refreshLicenseState();
        }
        Control contro = getControl();
        if(contro != null) {
            contro.setFocus();
        }
    }
}
