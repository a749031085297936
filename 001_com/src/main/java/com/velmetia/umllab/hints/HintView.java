/*
 * Workbench view that shows text hints for the active part and its selection. Its controls sit
 * inside a LicenseView panel, where a page book switches between a figure canvas holding one
 * tooltip figure per hint and a label shown when there are none. A selection listener on the
 * window's selection service finds or opens this view and calls updateHints on each selection
 * change. The listener and the service it was added to are static, so at most one listener exists
 * across view instances. Each update first refreshes the license panel's state, then replaces all
 * hint figures with those from the active part's HintProvider adapter.
 */
package com.velmetia.umllab.hints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.velmetia.obf.figures.TooltipFigure;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.umllab.ui.licensing.LicenseView;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.ViewPart;

public class HintView extends ViewPart {
    public static final String HINT_VIEW_ID = "com.velmetia.umllab.hintView";
    private IFigure contentFigure;
    private LicenseView hintPanel = new LicenseView();
    /**
     * Static, so it outlives a single view instance. startSelectionTracking does nothing while it
     * is set.
     */
    private static ISelectionListener selectionListener;
    /** The selection service that selectionListener was added to. */
    private static ISelectionService selectionListenerService;
    private PageBook pageBook;
    private FigureCanvas hintCanvas;
    private Label emptyLabel;

    public void startSelectionTracking() {
        if (selectionListener != null) {
            return;
        }
        // Kept final so that the anonymous listener can reach this site's page to find or open the
        // view.
        final IWorkbenchSite site = getSite();
        IWorkbenchWindow window = site.getWorkbenchWindow();
        ISelectionService selectionService = window.getSelectionService();
        selectionListener = new ISelectionListener() {
            // Set on the first event that finds or opens the view, then reused for every later
            // event.
            private HintView hintView;

            public void selectionChanged(IWorkbenchPart part, ISelection selection) {
                // Resolve the hints view lazily, opening it if it is not shown yet
                if (hintView == null) {
                    try {
                        IViewPart outlineViewPart = site.getPage().findView("com.velmetia.umllab.hintView");
                        if (outlineViewPart != null) {
                            hintView = (HintView) outlineViewPart;
                        } else {
                            // showView opens the view when it is not present. Any failure is
                            // logged and the event is dropped, leaving hintView null so the next
                            // event tries again.
                            outlineViewPart = site.getPage().showView("com.velmetia.umllab.hintView");
                            hintView = (HintView) outlineViewPart;
                        }
                    } catch (Exception e) {
                        UmlLabLogger.getInstance().log("Unable to open Hints view", e, new Object[0]);
                        return;
                    }
                }

                if (hintView != null) {
                    hintView.updateHints(part, selection);
                }
            }
        };

        selectionService.addSelectionListener(selectionListener);
        // Remembered so that stopSelectionTracking removes the listener only from the same service
        // it was added to.
        selectionListenerService = selectionService;
    }

	public void stopSelectionTracking() {
        // Removal happens only when this view's window owns the recorded service. Otherwise the
        // static fields are left unchanged.
        if (selectionListener != null && selectionListenerService == getSite().getWorkbenchWindow().getSelectionService()) {
			selectionListenerService.removeSelectionListener(selectionListener);
			selectionListenerService = null;
			selectionListener = null;
		}
	}

    @Override
    public void dispose() {
        // The listener is removed before the panel is disposed. The panel is then set to null,
        // which updateHints checks for.
        stopSelectionTracking();
        hintPanel.dispose();
        hintPanel = null;
        super.dispose();
    }

    /**
     * The given composite goes to the license panel, whose page book becomes the parent of this
     * view's own page book. The hint canvas and the empty label are the two pages of that page
     * book.
     */
    public void createPartControl(Composite linkWithEditorToolBar) {
        hintPanel.createPartControl(linkWithEditorToolBar);
        PageBook pages = hintPanel.getPageBook();
        pageBook = new PageBook(pages, SWT.NONE);

        hintCanvas = new FigureCanvas(pageBook, new LightweightSystem());
        hintCanvas.setContents(getContentFigure());
        // The contents follow the viewport's width and horizontal scrolling is turned off, so
        // hints are laid out to the width of the view.
        hintCanvas.getViewport().setContentsTracksWidth(true);
        hintCanvas.setHorizontalScrollBarVisibility(FigureCanvas.NEVER);

        emptyLabel = new Label(pageBook, SWT.NONE);
        emptyLabel.setText("No hints available at the moment.");

		hintPanel.setActiveControl(pageBook);

        // Tracking starts only after the page book and its pages exist, because the listener calls
        // updateHints, which switches pages.
        startSelectionTracking();

        IWorkbenchWindow window = getSite().getWorkbenchWindow();
        IWorkbenchPart activePart = window.getPartService().getActivePart();
        ISelection sel = window.getSelectionService().getSelection();
        // Fills the view for the part and selection already active when it opens, without waiting
        // for a selection change.
        updateHints(activePart, sel);
    }

    private void updateHints(IWorkbenchPart part, ISelection sel) {
        if (hintPanel != null) {
            hintPanel.refreshLicenseState();
        }

        // With no active part, only the license state is refreshed. A part without a HintProvider
        // adapter leaves the hints and page shown before unchanged.
        if (part == null) {
            return;
        }

        Object adapter = part.getAdapter(HintProvider.class);
        if (adapter != null) {
            HintProvider prov = (HintProvider) adapter;
            Collection<String> hints = prov.getHints(part, sel);
            // Old figures are removed before new ones are added, so the canvas shows only the
            // current hints. A null or empty collection switches to the empty label.
            clearHints();
            if (hints != null && !hints.isEmpty()) {
                pageBook.showPage(hintCanvas);
                for (String txt : hints) {
                    createHintFigure(txt);
                }
            } else {
                pageBook.showPage(emptyLabel);
            }
        }
    }

    private IFigure createHintFigure(String txt) {
        IFigure res = new TooltipFigure(txt);
        // Added to the content figure, whose vertical ToolbarLayout stacks the hints 5 pixels
        // apart and stretches them to its width.
        getContentFigure().add(res);
        return res;
    }

    private void clearHints() {
        if (getContentFigure().getChildren().isEmpty()) {
            return;
        }

        // The children are copied first because removing figures changes the live child list while
        // it is being iterated.
        List<?> children = new ArrayList<Object>(getContentFigure().getChildren());
        for (Object child : children) {
            getContentFigure().remove((IFigure) child);
        }
    }

    public void setFocus() {
        getContentFigure().requestFocus();
    }

    public IFigure getContentFigure() {
        // Created on first use, so createPartControl, createHintFigure and clearHints all work on
        // the same figure whichever of them runs first.
        if (contentFigure == null) {
            contentFigure = new Figure();
            contentFigure.setOpaque(true);
            contentFigure.setBorder(new MarginBorder(5));
            contentFigure.setBackgroundColor(ColorConstants.white);
            ToolbarLayout layout = new ToolbarLayout(false);
            layout.setSpacing(5);
            layout.setStretchMinorAxis(true);
            contentFigure.setLayoutManager(layout);
        }
        return contentFigure;
    }
}
