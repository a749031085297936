/*
 * Replaces the standard Eclipse splash progress area with a borderless overlay shell that draws a
 * PNG found beside the launcher's splash bitmap, right-aligned at its top edge. It falls back to
 * the normal handler when no such image loads. init derives and loads the PNG, then openOverlay
 * builds the overlay, passes it to the superclass to host the progress controls, and hides the
 * original shell. The image, label color and overlay shell are shared fields freed by doDispose.
 */
package com.velmetia.splash;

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

@SuppressWarnings("restriction")
public class BrandedSplashHandler extends EclipseSplashHandler {
	private static final String PLUGIN_ID = "com.velmetia.umllab.branding";
	private Image splashImage;
	private Color backgroundColor;
	private Shell splashShell;
	
	@Override
	public void dispose() {
		super.dispose();
		doDispose();
	}
	
	/**
	 * Every resource is checked for null and earlier disposal, so running this from both dispose
	 * and the dispose listener is harmless.
	 */
	private void doDispose() {
		if(splashShell != null && !splashShell.isDisposed())
			splashShell.dispose();
		
		if(splashImage != null && !splashImage.isDisposed())
			splashImage.dispose();
		
		if(backgroundColor != null && !backgroundColor.isDisposed())
			backgroundColor.dispose();
	}

	@Override
	public void init(Shell splash) {

		final String splashHandle = System.getProperty("org.eclipse.equinox.launcher.splash.location");

		if (splashHandle != null) {
			// Strips a four-character extension, so "/x/splash.bmp" becomes "/x/splash.png"; the
			// path must be at least four characters long.
			String nameWithoutExtension = splashHandle.substring(0, (splashHandle.length() - ".bmp".length()));
			String imageFile = nameWithoutExtension + ".png";
			File file = new File(imageFile);
			if (file.exists()) {
				splashImage = loadImage(splash.getDisplay(), imageFile);
				if (splashImage != null) {
					openOverlay(splash);
					return;
				}
			}
		}
		// Reached when the property is absent, the PNG is missing or loading returned null.
		super.init(splash);
	}

	private void openOverlay(Shell progressShell) {
		// SWT.NO_BACKGROUND stops the shell erasing itself, leaving the paint listener to fill it.
		Shell overlayShell = new Shell(progressShell.getDisplay(), SWT.NO_TRIM | SWT.NO_BACKGROUND);
		overlayShell.setBounds(progressShell.getBounds());

		splashShell = overlayShell;
		super.init(splashShell);
		
		// Frees the shared resources even if the original shell is disposed before this handler.
		progressShell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				doDispose();
			}
		});
		
		// Right-aligns the image: with a 500-pixel-wide shell and a 400-pixel image it is drawn
		// from x = 100.
		final int overlayX = overlayShell.getSize().x - splashImage.getImageData().width;
		final int overlayY = 0;
		overlayShell.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				e.gc.drawImage(splashImage, overlayX, overlayY);
			}
		});

		// Paint the matching part of the splash image, inset by 15 pixels,
		// as background of the progress content area.
		getContent().addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// Trims 15 pixels from each side, so a 400x300 image yields a 370x270 region
				// copied from (15,15).
				int targetWidth = splashImage.getImageData().width - 30;
				int targetHeight = splashImage.getImageData().height - 30;

				e.gc.drawImage(splashImage, 15, 15, targetWidth, targetHeight, 0, 0, targetWidth, targetHeight);
			}
		});

		progressShell.setVisible(false);

		// Called so the superclass creates its progress controls before the children are looked up
		// below; the returned monitor is not kept.
		getBundleProgressMonitor();

		// Assumes the overlay's first child is the content composite and its first child the
		// status area.
		Composite content = (Composite)overlayShell.getChildren()[0];
		Composite statusArea = (Composite)content.getChildren()[0];
		
		for (Control control : statusArea.getChildren()) {
			if (control instanceof Label) {
				// One grey color is created lazily and shared by all labels, so only one Color
				// needs freeing.
				if (backgroundColor == null || backgroundColor.isDisposed()) {
					backgroundColor = new Color(overlayShell.getDisplay(), 228, 228, 228);
				}
				((Label)control).setBackground(backgroundColor);
			}
		}

		// Insets the content by 15 pixels per side, matching the background region painted above.
		Rectangle statusBounds = content.getBounds();
		statusBounds.x += 15;
		statusBounds.y += 15;
		statusBounds.width -= 30;
		statusBounds.height -= 30;
		content.setBounds(statusBounds);
		content.getChildren()[0].setSize(statusBounds.width, statusBounds.height);

		content.layout();
		overlayShell.setVisible(true);
		overlayShell.forceActive();

		content.update();
	}

	private static Image loadImage(Display display, String imageFile) {
		InputStream stream = null;
		try {
			stream = new BufferedInputStream(new FileInputStream(imageFile));
			return new Image(display, stream);
		} catch (Exception e) {
			// Any failure is reported and gives a null return, which makes init fall back to the
			// standard splash.
			StatusManager.getManager().handle(
					StatusUtil.newStatus(PLUGIN_ID, e));
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e1) {
				}
		}
		return null;
	}

}
