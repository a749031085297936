/*
 * Composite that shows one message as an icon label followed by a text label. It is laid out in a
 * row with 10-pixel margins and outlined by MessageBorderPainter. Inside a grid parent it fills
 * horizontally. update swaps the icon and text, then asks for a new layout.
 */
package com.velmetia.obf.licensing;

import com.velmetia.obf.resources.PluginImages;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.RowLayoutFactory;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LicenseMessageWidget extends Composite {
	
	private Label iconLabel;

	private Label textLabel;

	public LicenseMessageWidget(Composite parent, MessageType level, String aMessage, ResourceManager r) {
		super(parent, 1074003968);
		
		// configure widget
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(this);
		RowLayoutFactory.fillDefaults().extendedMargins(10, 10, 10, 10).applyTo(this);
		
		addPaintListener(new MessageBorderPainter(r));

		// add icon and text
		iconLabel = new Label(this, SWT.NONE);
		// createIcon calls nextIconName, which advances the frame counter shared by every message
		// of that type.
		iconLabel.setImage(createIcon(level));

		textLabel = new Label(this, SWT.NONE);
		textLabel.setText(aMessage);
	}

	private Image createIcon(MessageType Level) {
		// The path is built as icons/<name>.png. For example, a loader on frame 2 gives
		// "icons/loader-2.png".
		return PluginImages.getPluginImage("com.velmetia.umllab.ui", String.format("icons/%s.png", Level.nextIconName()));
	}
	
	public void setIcon(Image image) {
		iconLabel.setImage(image);
	}

	public void update(MessageType level, String aMessage) {
		// configure icon
		Image icon = createIcon(level);
		iconLabel.setImage(icon);

		// configure message text
		textLabel.setText(aMessage);

		// resize as appropriate
		requestLayout();
	}

	@Override
	public void dispose() {
		// The child labels are disposed explicitly before the composite itself.
		iconLabel.dispose();
		textLabel.dispose();
		super.dispose();
	}
}
