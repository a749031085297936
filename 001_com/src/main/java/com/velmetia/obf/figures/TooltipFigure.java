/*
 * Shows help text in an opaque rounded rectangle with no outline: a narrow column with a centered
 * info icon on its own rounded background, then a bordered flow page whose white text wraps to the
 * available width. The background is a vertical gradient between two registry colors, held in an
 * SWT Pattern that must be disposed. fillShape builds the pattern lazily, and invalidate,
 * removeNotify and a change of bounds release it.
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
 * Help tip popup with an info icon and wrapped text
 */
public class TooltipFigure extends RoundedRectangle {

	private Pattern backgroundPattern;
	private Rectangle patternBounds;
	
	/**
	 * These colors and the icon are read once, when the class is initialized, and shared by every
	 * tooltip.
	 */
	private static final Color fromColor = DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorHintBGFromColor"); //$NON-NLS-1$

	private static final Color toColor = DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorHintBGToColor"); //$NON-NLS-1$

	private static final Color infoBackgroundColor = DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorHintInfoBGToColor"); //$NON-NLS-1$

	private static final Image infoIcon = DiagramsEditorPlugin.getDefault().getImageRegistry().get("info_icon.gif"); //$NON-NLS-1$

	/**
	 * Only the left inset is non-zero, so the gradient fill is shifted 10 pixels to the right.
	 */
	private static final Insets textInsets = new Insets(0, 10, 0, 0);
	
	private TextFlow textFlow;

	public TooltipFigure() {
		this(null);
	}
	
	public TooltipFigure(String initialText) {
		
		setOpaque(true);
		setOutline(false);
		
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayoutManager(layout);
		
		RoundedRectangle infoFigure = new RoundedRectangle();
		infoFigure.setOutline(false);
		infoFigure.setLayoutManager(new GridLayout());
		infoFigure.setBackgroundColor(infoBackgroundColor);
		infoFigure.setOpaque(true);
		
		Label infoLabel = new Label(infoIcon);
		infoFigure.add(infoLabel, new GridData(SWT.CENTER, SWT.CENTER, true, true));
		// The icon column keeps its preferred width but stretches to the full height; the text
		// page to its right takes the remaining width.
		add(infoFigure, new GridData(SWT.FILL, SWT.FILL, false, true));
		
		// create text figure and arrange layout
		textFlow = new TextFlow();
		textFlow.setForegroundColor(ColorConstants.white);
		ParagraphTextLayout textLayout = new ParagraphTextLayout(textFlow, ParagraphTextLayout.WORD_WRAP_HARD);
		textFlow.setLayoutManager(textLayout);
		FlowPage page = new FlowPage();
		page.setBorder(new MarginBorder(10));
		page.add(textFlow);
		
		add(page, new GridData(SWT.FILL, SWT.FILL, true, true));
		
		textFlow.setText(initialText);
		
	}
	
	protected void fillShape(Graphics g) {
		Dimension arcDim = corner.getCopy();
		Rectangle r1 = getBounds().getCopy();

		// The pattern keeps the absolute bounds it was created with. It is rebuilt after
		// invalidate() or removeNotify() clears it, or when the bounds have changed since.
		if (backgroundPattern == null || !r1.equals(patternBounds)) {
			if (backgroundPattern != null) {
				backgroundPattern.dispose();
			}
			patternBounds = r1;
			// The gradient runs from the top center to the bottom center of the bounds, so it is
			// vertical. patternBounds keeps the copy taken above, so a later move or resize is
			// detected.
			backgroundPattern = new Pattern(Display.getCurrent(), 
										r1.getTop().x, r1.getTop().y,
										r1.getBottom().x, r1.getBottom().y,
										fromColor, toColor);
		}
		
		g.setBackgroundPattern(backgroundPattern);
		r1 = insetRectangle(r1);
		// The arcs use the RoundedRectangle corner size, and the pattern stays anchored to the
		// bounds before the inset.
		g.fillRoundRectangle(r1, arcDim.width, arcDim.height);
	}
	
	private Rectangle insetRectangle(Rectangle rectangle) {
		Rectangle result = rectangle.getCopy();
		result.x += textInsets.left;
		// Example: bounds (0,0,200,80) become (10,0,190,80).
		result.width -= (textInsets.left + textInsets.right);
		result.y += textInsets.top;
		result.height -= (textInsets.top + textInsets.bottom);
		return result;
	}

	/**
	 * @param text the text to show, <code>null</code> for none
	 */
	public void setText(String text) {
		if (text == null) {
			// Null becomes an empty string before it reaches the TextFlow.
			text = "";
		}
		textFlow.setText(text);
	}

	/**
	 * Any layout change drops the pattern, and the next fillShape rebuilds it.
	 */
	public void invalidate() {
		if (backgroundPattern != null) {
			backgroundPattern.dispose();
			backgroundPattern = null;
		}
		super.invalidate();
	}

	/**
	 * The pattern is disposed when the figure leaves the display; the next paint builds a new one.
	 */
	public void removeNotify() {
		if (backgroundPattern != null) {
			backgroundPattern.dispose();
			backgroundPattern = null;
		}
		super.removeNotify();
	}

}
