package com.velmetia.umllab.splash;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.misc.StatusUtil;
import org.eclipse.ui.internal.splash.EclipseSplashHandler;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Splash handler that loads the splash image for an overlay, while keeping everything else the
 * same as the {@link EclipseSplashHandler}.
 */
public class BrandingSplashHandler extends EclipseSplashHandler {

    private static final String BRANDING_PLUGIN_ID = "com.velmetia.umllab.branding";
    private Image splashImage;
    private Color backgroundColor;
    private Shell overlayShell;

    /**
     * The base handler's resources are released first, then the shell, image and color held by
     * this class.
     */
    @Override
	public void dispose() {
	    super.dispose();
	    disposeResources();
	}
    
    /**
     * May run more than once, from dispose and from a dispose listener. Null or already disposed
     * resources are skipped, so nothing is disposed twice.
     */
    private void disposeResources() {
    	if (overlayShell != null && !overlayShell.isDisposed()) {
    		overlayShell.dispose();
    	}
    	if (splashImage != null && !splashImage.isDisposed()) {
    		splashImage.dispose();
    	}
    	if (backgroundColor != null && !backgroundColor.isDisposed()) {
    		backgroundColor.dispose();
    	}
    }
    
	/**
	 * Save the splash image for later use.
	 * 
	 * @see org.eclipse.ui.internal.splash.EclipseSplashHandler#init(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	public void init(Shell splash) {
		// The launcher property holds the splash file path. When it is absent or names no existing
		// file, splashImage stays null and only the base handler's setup runs.
		String st = System.getProperty("org.eclipse.equinox.launcher.splash.location"); //$NON-NLS-1$
		if (st != null && new File(st).exists())
			this.splashImage = loadImage(splash.getDisplay(), st);
		// The image is loaded before delegating. When loading succeeded, the base handler
		// initializes an overlay shell; otherwise it initializes the given shell.
		if (this.splashImage != null)
			installOverlay(splash);
		else
			super.init(splash);
	}

    private void installOverlay(Shell splash)
    {
		// borderless shell that draws no background of its own
		Shell overlayShell = new Shell(splash.getDisplay(), SWT.NO_TRIM | SWT.NO_BACKGROUND);
		overlayShell.setBounds(splash.getBounds());
		this.overlayShell = overlayShell;
		super.init(this.overlayShell); //create primary splash handler on new shell
		splash.addDisposeListener(new DisposeListener() 
		{ 
			@Override
			public void widgetDisposed(DisposeEvent e) {
				BrandingSplashHandler.this.disposeResources();
			}
		});
		
		final int imageX = overlayShell.getSize().x - splashImage.getImageData().width;
		
		overlayShell.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.drawImage(BrandingSplashHandler.this.splashImage, imageX, 0);
			}
		});
		
		final int cropOffset = 15; //how much to crop around splash image that is overlayed
		this.getContent().addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// draw only the region of splashImage that accounts for the offsets, and copy it onto content area with same positioning
				int croppedWidth = BrandingSplashHandler.this.splashImage.getImageData().width - cropOffset*2;
				int croppedHeight = BrandingSplashHandler.this.splashImage.getImageData().height - cropOffset*2;
				e.gc.drawImage(BrandingSplashHandler.this.splashImage, 
						cropOffset, 0, croppedWidth, croppedHeight, 
						0, 0, croppedWidth, croppedHeight);
			}		
		});
		
		splash.setVisible(false); //hide the original splash shell
		this.getBundleProgressMonitor(); //ignored result, by calling this we ensure that the splash's progress bar is intialized

        // retrieve label widgets that are in content to customize
        Composite contentParent = (Composite) overlayShell.getChildren()[0];
        Composite progressParent = (Composite) contentParent.getChildren()[0];
        for (Control labelObj : progressParent.getChildren()) {
        	if (labelObj instanceof Label) {
        		if (backgroundColor == null || backgroundColor.isDisposed())
        			backgroundColor = new Color(overlayShell.getDisplay(), 228,228,228);
        		((Label)labelObj).setBackground(backgroundColor);
        	}
        }
        
        // shrink the content area by the crop offset
        Rectangle bounds = contentParent.getBounds();
        bounds.x += cropOffset;
        bounds.width -= cropOffset*2;
        bounds.height -= cropOffset*2;
        contentParent.setBounds(bounds);
        contentParent.getChildren()[0].setSize(bounds.width, bounds.height); //progress parent
        contentParent.layout();
        
        overlayShell.setVisible(true);
        overlayShell.forceActive();
        contentParent.update();
    }
    
    /**
     * Returns null when the file cannot be opened or decoded. The error goes to the status manager
     * rather than propagating, so startup goes on. The caller owns the returned image and must
     * dispose it.
     */
    private static Image loadImage(Display display, String imageRef)
	{
		Image result = null;
		InputStream source = null;
		try {
			source = new BufferedInputStream(new FileInputStream(imageRef));
			result = new Image(display, source);
		} catch (Exception e) {
			StatusManager.getManager().handle(
					StatusUtil.newStatus(BRANDING_PLUGIN_ID, e));
		} finally {
			// Runs on both success and failure so the file stream is always closed. A failure
			// while closing is ignored and does not discard an image already created.
			try {
				if (source != null) {
					source.close();
				}
			} catch (IOException e) {
			}
		}
		return result;
	}
}
