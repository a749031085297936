/*
 * Draws a help hint: a rounded, outline-free panel filled with a vertical gradient, with an info
 * icon in a tinted box on the left and word-wrapped white text on the right. The gradient is an
 * SWT Pattern created at paint time and kept while the bounds stay the same. It is freed on
 * invalidate and on erase, so the figure owns that native resource. The text can be passed to the
 * constructor or replaced later through setText.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.widgets.Display;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

/**
 * This is the Figure used for displaying help information.
 * 
 */
public class InfoHintFigure extends RoundedRectangle {

	private Pattern gradientPattern;
	private Rectangle patternBounds;
	/**
	 * The colours and the icon are looked up from the plugin registries once, when the class is
	 * initialized, so the plugin must be running before this class is first used.
	 */
	private static final Color gradientFrom = DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorHintBGFromColor"); //$NON-NLS-1$
	private static final Color gradientTo = DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorHintBGToColor"); //$NON-NLS-1$
	private static final Color infoBackground =  DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorHintInfoBGToColor"); //$NON-NLS-1$
	private static final Image infoIcon = DiagramsEditorPlugin.getDefault().getImageRegistry().get("info_icon.gif"); //$NON-NLS-1$
	/**
	 * Only the left side is inset, by 10 pixels, so the gradient leaves that strip unfilled.
	 */
	private static final Insets padding = new Insets(0, 10, 0, 0);

	private TextFlow textFlow;

	public InfoHintFigure() {
		this(null);
	}

	public InfoHintFigure(String hint) {
		setOpaque(true);
		// remove border
		setOutline(false);

		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight =0;
		layout.marginWidth = 0;
		setLayoutManager(layout);

		RoundedRectangle infoBox = new RoundedRectangle();
		infoBox.setOutline(false);
		infoBox.setLayoutManager(new GridLayout());
		infoBox.setBackgroundColor(infoBackground);
		infoBox.setOpaque(true);

		Label infoIconLabel = new Label(infoIcon);
		// add label to container, label should not be allowed to fill more than the defined width
		infoBox.add(infoIconLabel, new GridData(SWT.CENTER, SWT.CENTER, true, true));

		// add container to layout
		add(infoBox, new GridData(SWT.FILL, SWT.FILL, false, true));

		textFlow = new TextFlow();
		textFlow.setForegroundColor(ColorConstants.white);
		// Hard wrapping breaks lines at the available width, even inside a word when needed.
		ParagraphTextLayout textLayout = new ParagraphTextLayout(textFlow, ParagraphTextLayout.WORD_WRAP_HARD);
		textFlow.setLayoutManager(textLayout);
		
		FlowPage fp = new FlowPage();
		fp.setBorder(new MarginBorder(10));
		
		fp.add(textFlow);
		
		add(fp, new GridData(SWT.FILL, SWT.FILL, true, true));

		if (hint != null) {
			textFlow.setText(hint);
		}
	}

	@Override
	protected void fillShape(Graphics graphics) {
		Dimension corners = corner.getCopy();

		Rectangle r = getBounds().getCopy();
		
		// The pattern is a native resource built from the bounds at paint time, from top centre
		// to bottom centre. invalidate() and erase() dispose it, and a paint with bounds other
		// than those it was built for rebuilds it.
		if(gradientPattern == null || !r.equals(patternBounds)) {
			disposePattern();
			patternBounds = r;
			gradientPattern = new Pattern(Display.getCurrent(), r.getTop().x, r.getTop().y, r.getBottom().x, r.getBottom().y, gradientFrom, gradientTo);
		}
		
		graphics.setBackgroundPattern(gradientPattern);
		graphics.fillRoundRectangle(insetRect(r), corners.width, corners.height);
	}

	/**
	 * Works on a copy so the cached patternBounds is not changed; for example, bounds (0,0,200,60)
	 * become (10,0,190,60).
	 */
	private Rectangle insetRect(Rectangle r) {
		r = r.getCopy();
		r.x += padding.left;
		r.width -= padding.left + padding.right;
		r.y += padding.top;
		r.height -= padding.top + padding.bottom;
		return r;
	}

	public void setText(String text) {
		// Null is mapped to an empty string, which clears the text.
		textFlow.setText(text != null ? text : "");
	}
	
	@Override
	public void erase() {
		super.erase();
		disposePattern();
	}
	
	@Override
	public void invalidate() {
		disposePattern();
		super.invalidate();
	}
	
	private void disposePattern() {
		if(gradientPattern != null) {
			gradientPattern.dispose();
			gradientPattern = null;
		}
	}
}
