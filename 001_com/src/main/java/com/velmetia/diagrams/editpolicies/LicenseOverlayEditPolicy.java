/*
 * Shows a license overlay on a diagram and blocks editing while no license exists. The
 * viewport-tracking base asks isLayerEnabled whether the layer shows and collectFigures which
 * figures to place at which locators. A trial license gets its remaining-time text in all four
 * corners, while a missing license gets a white sheet over the whole root figure plus top and
 * bottom banners. getCommand rebuilds the figures when the license text changes and returns an
 * unexecutable command without a license. onLicenseReceived re-evaluates the layer on the display
 * thread.
 */
package com.velmetia.diagrams.editpolicies;

import java.util.Date;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.KeyEvent;
import org.eclipse.draw2d.KeyListener;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.model.License;
import com.velmetia.licensing.TrialLicense;
import com.velmetia.licensing.TrialLicenseAware;
import com.velmetia.licensing.LicenseCallback;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.diagram.locators.CornerLocator;
import com.velmetia.logging.StatusLog;
import com.velmetia.uml.messages.UmlLabPlugin;

/**
 * An EditPolicy that creates a transparent banner across the top and bottom of a diagram to indicate that it is being
 * edited with a trial or missing license.
 */
public class LicenseOverlayEditPolicy extends ViewportTrackingEditPolicy implements LicenseCallback {
    /**
     * Standard Figure for use with {@link LicenseOverlayEditPolicy}.
     */
    private static class TransparentLabel extends Label {
        /**
         * Never hit by mouse events.
         */
        @Override
        public boolean containsPoint(int arg0, int arg1) {
            // Returning false lets clicks pass through the corner text to the diagram underneath.
            return false;
        }
    }

    /**
     * Banner image that never takes mouse hits and whose preferred size is clipped to the root
     * figure.
     */
    private static class BoundedImageFigure extends ImageFigure {
        public BoundedImageFigure(Image image, int pos) {
            super(image, pos);
        }

        /**
         * Never hit by mouse events.
         */
        @Override
        public boolean containsPoint(int arg0, int arg1) {
            return false;
        }

        @Override
        public Dimension getPreferredSize(int wHint, int hHint) {
            // Walking to the root bounds the banner by the whole figure tree. An image with bounds
            // 0,0,1200,40 in a root 900 wide gets a preferred size of 900 by 40.
            Dimension rootSize = getRootFigure(this).getSize();
            Rectangle b = this.getImage().getBounds();

            Dimension preferredSize = new Dimension();
            preferredSize.width = Math.min(rootSize.width, b.x+b.width);
            preferredSize.height = Math.min(rootSize.height, b.y+b.height);

            return preferredSize;
        }
    }

    /**
     * White sheet covering the root figure that takes every mouse hit and turns each press or key
     * into a request to obtain a license.
     */
    private static class LicenseBlockerFigure extends RectangleFigure {
        public LicenseBlockerFigure() {
            this.setForegroundColor(ColorConstants.white);
            this.setBackgroundColor(ColorConstants.white);

            // Alpha 200 of 255 leaves the diagram faintly visible behind the white.
            this.setAlpha(200);

            addMouseListener(new MouseListener() {
                @Override
                public void mousePressed(MouseEvent arg0) {
                    try {
                        // A LicenseException is swallowed, so a failed attempt leaves the press
                        // with no further effect.
                        UmlLabPlugin.getInstance().getSharedState().obtainLicenseChecked(null, true, true);
                    }
                    catch (LicenseException e) {
                        // ignored
                    }
                }

                @Override
                public void mouseReleased(MouseEvent arg0) {
                }

                @Override
                public void mouseDoubleClicked(MouseEvent arg0) {
                }
            });

            addKeyListener(new KeyListener() {
                @Override
                public void keyReleased(KeyEvent arg0) {
                }
                @Override
                public void keyPressed(KeyEvent event) {
                    try {
                        UmlLabPlugin.getInstance().getSharedState().obtainLicenseChecked(null, true, true);
                    }
                    catch (LicenseException e) {
                        // ignored
                    }
                    // Consuming the event keeps the key from being handled further while the sheet
                    // has focus.
                    event.consume();
                }
            });
        }

        /**
         * Claiming every point makes this figure the hit target everywhere it covers, so clicks
         * never reach the diagram beneath.
         */
        @Override
        public boolean containsPoint(int arg0, int arg1) {
            // Intercept all mouse clicks
            return true;
        }

        @Override
        public Dimension getPreferredSize(int wHint, int hHint) {
            // Sized to the root figure so that, placed at the north-west corner, it covers the
            // whole canvas.
            return getRootFigure(this).getSize();
        }
    }
    
    /**
     * Recurses up the parent chain; a figure without a parent is its own root.
     */
    private static IFigure getRootFigure(final IFigure figure)
    {
        final IFigure parentFigure = figure.getParent();
        return (parentFigure == null) ? figure : getRootFigure(parentFigure);
    }

    /**
     * License manager consulted for its suspension state.
     */
    private final LicenseManager licenseManager = UmlLabPlugin.getInstance().getSharedState();

    /**
     * Key for this edit policy.
     */
    public static final String KEY = "LICENSE_OVERLAY_EDITPOLICY"; //$NON-NLS-1$

    @Override
    public void activate() {
        super.activate();

        // Registration follows super.activate and is undone in deactivate before the base
        // teardown, so license callbacks reach only an active policy.
        UmlLabPlugin.getInstance().getSharedState().addListener(this);
    }

    @Override
    public void deactivate()
    {
        UmlLabPlugin.getInstance().getSharedState().removeListener(this);

        super.deactivate();
    }

    /**
     * Determines if our Layer Figure should be visible.
     *
     * @return {@code true} if there is no current {@link License} or it is a trial license.
     */
    @Override
    protected boolean isLayerEnabled() {

        // Without a license the layer always shows; otherwise only when the shared license manager
        // judges the license a trial.
        License license = UmlLabPlugin.getInstance().getSharedState().getLicense();
        
        if (license == null)
        {
            // No valid license.
            return true;
        }
        return isTrialLicense(license);
    }

    private static boolean isTrialLicense(License license) {
        return UmlLabPlugin.getInstance().getSharedState().isTrial(license);
    }

    /**
     * Fills the map with the overlay figures and their locators for the current license.
     */
    @Override
    protected void collectFigures(IFigure layer, final Map<IFigure, Locator> figures) {
        final License license = UmlLabPlugin.getInstance().getSharedState().getLicense();

        // Records the text these figures are built from, so getCommand can tell when they are
        // stale. For a non-trial license it is empty.
        lastLicenseText = describeLicense(license);

        // A license that is not a trial reaches neither branch, so the map stays empty and nothing
        // is drawn.
        if (license != null) {
            if (isTrialLicense(license)) {
                // Just the corners with the license text for a trial license
                final IFigure topRightLine = LicenseOverlayEditPolicy.createLabel(lastLicenseText);
                // Four separate labels are created because one figure can sit at only one locator
                // in the map.
                final CornerLocator topRightLineLocator = new CornerLocator(layer, PositionConstants.NORTH_EAST);
                figures.put(topRightLine, topRightLineLocator);

                final IFigure topLeftLine = LicenseOverlayEditPolicy.createLabel(lastLicenseText);
                final CornerLocator topLeftLineLocator = new CornerLocator(layer, PositionConstants.NORTH_WEST);
                figures.put(topLeftLine, topLeftLineLocator);

                final IFigure bottomRightLine = LicenseOverlayEditPolicy.createLabel(lastLicenseText);
                final CornerLocator bottomRightLineLocator = new CornerLocator(layer, PositionConstants.SOUTH_EAST);
                figures.put(bottomRightLine, bottomRightLineLocator);

                final IFigure bottomLeftLine = LicenseOverlayEditPolicy.createLabel(lastLicenseText);
                final CornerLocator bottomLeftLineLocator = new CornerLocator(layer, PositionConstants.SOUTH_WEST);
                figures.put(bottomLeftLine, bottomLeftLineLocator);
            }
        } else {
            // Block any input to the diagram behind any license gui
            IFigure licenseBlocker = new LicenseBlockerFigure();
            // The blocker is put in the map first, ahead of the banners, and is anchored at the
            // north-west corner, where its root-sized preferred size lets it cover the full area.
            CornerLocator largeClearLocator = new CornerLocator(layer, PositionConstants.NORTH_WEST);
            figures.put(licenseBlocker, largeClearLocator);

            // License banner at top
            Image topImage = createImage("icons/license/license-banderole-top.png");
            // createImage returns null when loading fails, and a plain text label is then used for
            // the top banner.
            if (topImage != null)
            {
                BoundedImageFigure topFigure = new BoundedImageFigure(topImage, PositionConstants.WEST);
                CornerLocator topFigureLocator = new CornerLocator(layer, PositionConstants.NORTH_WEST);
                figures.put(topFigure, topFigureLocator);
            }
            else
            {
                final IFigure topLeftLine = LicenseOverlayEditPolicy.createLabel("LICENSE REQUIRED (You can still save this diagram.)");
                final CornerLocator topLeftLineLocator = new CornerLocator(layer, PositionConstants.NORTH_WEST);
                figures.put(topLeftLine, topLeftLineLocator);
            }

            // License banner at bottom right
            Image bottomImage = createImage("icons/license/license-banderole-bottom.png");
            // Declared final, and assigned in both branches, so the cursor Runnable below can
            // capture whichever banner was built.
            final IFigure figure;
            if (bottomImage != null)
            {
                figure = new BoundedImageFigure(bottomImage, PositionConstants.EAST);
                final CornerLocator clockLocator = new CornerLocator(layer, PositionConstants.SOUTH_EAST);
                figures.put(figure, clockLocator);
            }
            else
            {
                figure = LicenseOverlayEditPolicy.createLabel("Please provide a valid license key to enable your UML Lab features.");
                final CornerLocator clockLocator = new CornerLocator(layer, PositionConstants.SOUTH_EAST);
                figures.put(figure, clockLocator);
            }

            // Any exception while reaching the viewer's control or display is swallowed, so the
            // overlay still appears, only without the hand cursor.
            try {
                final Display display = getHost().getViewer().getControl().getDisplay();
                final Display threadDisplay = Display.getCurrent();

                final Runnable setCursor = new Runnable() {
                    @Override
                    public void run() {
                        // Hand cursor over the bottom banner
                        Cursor newCursor = display.getSystemCursor(SWT.CURSOR_HAND) ;
                        if (newCursor != null) {
                            figure.setCursor(newCursor);
                        }
                    }
                };

                // SWT cursor work belongs on the display's own thread: if collectFigures already
                // runs there the cursor is set at once, otherwise it is queued with asyncExec.
                if (display == threadDisplay) {
                    setCursor.run();
                } else {
                    display.asyncExec(setCursor);
                }
            }
            catch (Exception e) {
                // Ignore exception
            }
        }
    }

    private static Image createImage(String iconPath) {
        Image image = null;
        try
        {
            // Looks up the icon in the UI bundle, and the model manager turns the descriptor into
            // an image.
            ImageDescriptor descriptor = com.velmetia.obf.workbench.UmlLabPlugin.imageDescriptorFromPlugin("com.velmetia.umllab.ui",iconPath);

            image = com.velmetia.obf.workbench.UmlLabPlugin.getInstance().getModelManager().getImage(descriptor);
        }
        catch (Exception e1)
        {
            // Any failure is logged as an error and the method returns null, which callers treat
            // as image missing.
            StatusLog.getInstance().log(new Status(IStatus.ERROR, "com.velmetia.umllab.ui", "Unable to create image from file '" + iconPath + "'", e1));
        }

        return image;
    }

    private static IFigure createLabel(final String text) {
        // A TransparentLabel is used so the text never intercepts mouse events.
        final TransparentLabel licenseIndicator = new TransparentLabel();

        final String licenseText = text;
        licenseIndicator.setText(licenseText);
        return licenseIndicator;
    }

    /**
     * Reports the license text (with the license type and time to expire if it has
     * one) for the label.
     *
     * @param licence the current license, may be {@code null}
     * @return the text, empty unless the license is a trial license
     */
    private static String describeLicense(License licence) {
        // Builds text such as "TRIAL VERSION (3 days left - register to extend)". It returns an
        // empty string for a null or non-trial license.
        StringBuilder text = new StringBuilder();

        if (licence != null && isTrialLicense(licence)) {
            text.append("TRIAL VERSION");

            final LicenseManager manager = UmlLabPlugin.getInstance().getSharedState();
            TrialLicense trial = manager.getProvider(TrialLicense.class);
            // Without a trial provider or its trial info, only the bare "TRIAL VERSION" is
            // returned.
            if (trial == null || trial.getTrialInfo() == null)
            {
                return text.toString();
            }
            Date expiration = trial.getTrialInfo().getEndDate().getTime();
            Date now = new Date();

            if (now.before(expiration)) {
                // The difference is a long, and the int constants widen in the sums, so long spans
                // cannot overflow.
                long fullMilliseconds = expiration.getTime() - now.getTime();
                // Each unit count rounds up: 90 seconds left gives fullMinutes 2, and 25 hours
                // gives fullHours 25 and fullDays 2.
                long fullMinutes = (fullMilliseconds + ONE_MINUTE -1) / ONE_MINUTE;
                long fullHours = (fullMilliseconds + ONE_HOUR -1) / ONE_HOUR;
                long fullDays = (fullMilliseconds + ONE_DAY -1) / ONE_DAY;

                text.append(" (");

                // Get the smallest unit of time that provides information
                if (fullMinutes <= 1) {
                    // The first unit whose rounded count stays below the next unit wins. With 59
                    // min 30 s left, fullMinutes is 60, so the text falls to fullHours 1 and reads
                    // "1 hour". With 23 h 30 min left it reads "1 day".
                    text.append("1 minute");
                }
                else if (fullMinutes < 60){
                    text.append(fullMinutes);
                    text.append(" minutes");
                }
                else if (fullHours <= 1) {
                    text.append("1 hour");
                }
                else if (fullHours < 24) {
                    text.append(fullHours);
                    text.append(" hours");
                }
                else if (fullDays <= 1) {
                    text.append("1 day");
                }
                else {
                    text.append(fullDays);
                    text.append(" days");
                }
                text.append(" left");

                // See if we need to add more prompting to register
                if (trial.getTrialStatus() == TrialLicenseAware.TrialStatus.TRIAL_EXPANSION_AVAILABLE)
                {
                    // The registration hint appears only while time remains and the trial status
                    // says an extension is available.
                    text.append(" - register to extend");
                }

                text.append(")");
            }
            else {
                // A trial at or past its end date shows only "(expired)", without a count or a
                // hint.
                text.append(" (expired)");
            }
        }
        return text.toString();
    }

    // Keep track of the last text describing licence so we know when to update it
    private String lastLicenseText;

    /**
     * Milliseconds per unit. ONE_DAY is 86,400,000, well inside int range.
     */
    private static final int ONE_MINUTE = 60 * 1000;
    private static final int ONE_HOUR = ONE_MINUTE * 60;
    private static final int ONE_DAY = ONE_HOUR * 24;

    @Override
    protected String getLayerName() {
        // Name of the layer that the base class creates for these figures.
        return "License Layer";
    }

    @Override
    public void onLicenseReceived(final License newLicense) {
        // Do nothing while the license manager is suspended
        if (licenseManager.isSuspended()) {
            // Nothing is queued while the manager is suspended; the Runnable checks again because
            // suspension may begin before it runs.
            return;
        }

        final Display display = DisplayUtil.getStandardDisplay();
        // Figure and listener changes are deferred to the standard display's UI thread with
        // asyncExec.
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                // The license manager may have been suspended in the meantime
                if (licenseManager.isSuspended()) {
                    return;
                }

                if (isLayerEnabled()) {
                    if (!isActive()) {
                        installListeners();
                    }
                    // Old figures are removed before new ones are collected, so the blocker or
                    // corner text from the previous license does not remain alongside the new set.
                    removeLayerFigures();
                    refreshLayerFigures();
                }
                else {
                    // When the layer should no longer show, listeners are uninstalled only if
                    // still active, which avoids removing them twice.
                    if (isActive()) {
                        uninstallListeners();
                    }
                }
            }
        });
    }

    /**
     * Understands every request, so that {@link #getCommand(Request)} can block editing without a license.
     */
    @Override
    public boolean understandsRequest(final Request request) {
        // Claiming every request routes each one through getCommand, so the license check below
        // sees all editing attempts.
        return true;
    }


    /* (non-Javadoc)
     * @see org.eclipse.gef.editpolicies.AbstractEditPolicy#getCommand(org.eclipse.gef.Request)
     */
    @Override
    public Command getCommand(final Request request) {

        final License license = UmlLabPlugin.getInstance().getSharedState().getLicense();
        final String text = describeLicense(license);

        // Refresh the overlay when the license text has changed
        if ((text != null && !text.equals(lastLicenseText)) )
        {
            // The text comparison lets the trial countdown refresh on the next request once its
            // rounded value changes, for example from "3 days" to "2 days".
            removeLayerFigures();
            refreshLayerFigures();
        }

        // An unexecutable command makes any compound command that includes it unexecutable, so
        // edits stay disabled while no license exists.
        if (isLicenseMissing()) {
            // Don't do anything if there is no license
            return UnexecutableCommand.INSTANCE;
        }

        // With a license present, the request falls through to the base policy's handling.
        return super.getCommand(request);
    }

    /**
     * Determines if there is no current {@link License}.
     *
     * @return {@code true} if the license manager has no current {@link License}, {@code false} otherwise.
     */
    private boolean isLicenseMissing() {
        // Consults the shared license manager on each call, so the result follows license changes
        // at once.
        if (UmlLabPlugin.getInstance().getSharedState().getLicense() != null) {
            return false;
        }
        return true;
    }
}
