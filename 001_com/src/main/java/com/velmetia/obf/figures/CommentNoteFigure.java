/*
 * A comment note figure built on a GridLayout. A scrollable text area fills most of the note, and
 * a light-gray caption sits in its bottom-right corner. The text lives in a wrapping TextFlow
 * inside a FlowPage, which sits on a FreeformLayer shown through a ScrollPane. Horizontal
 * scrolling is disabled, and setBounds resets the FlowPage width on every resize so the text wraps
 * to the visible width and grows only downward. The close button is built lazily, and nothing in
 * this class adds it to a parent. isInternalFigure lets callers tell the figure's own parts apart
 * from other figures.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.swt.SWT;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;

public class CommentNoteFigure extends CommentFigure
{

	/**
	 * Null until getCloseButton is first called.
	 */
	private RoundedRectangle closeButton;

	private FlowPage flowPage;

	private final TextFlow textFlow;

	private ScrollPane scrollpane;

	private IFigure contentLayer;

	private Label commentLabel;

		
	/**
	 * Returns <code>true</code> if the given figure is an internal part of this
	 * figure.
	 * 
	 * @param figure
	 *            The figure to check
	 * @return <code>true</code> if the given figure is internal
	 */
	public boolean isInternalFigure(IFigure figure)
	{
		// Calling getCloseButton here creates the button if needed; the check compares identity
		// only, so the button's inner " X " label returns false.
		if (figure == getCloseButton())
		{
			return true;
		}
		
		if (figure == getCommentLabel())
			return true;

		// Only the pane itself matches; the flow page and text inside it return false.
		if (figure == scrollpane)
			return true;

		return false;
	}

	@Override
	public void setBounds(org.eclipse.draw2d.geometry.Rectangle rect)
	{
		super.setBounds(rect);
		
		// We need to ensure that contentLayer's child (textFlow) is resized
		// appropriately.
		int contentWidth = this.getClientArea().getCopy().width;
		// The bar's width is subtracted even while hideScrollBar has it set to NEVER.
		int scrollbarWidth = getScrollBarWidth();
		
		contentLayer.setConstraint(flowPage, new Rectangle(0, 0, contentWidth - scrollbarWidth - 1 ,-1));
	}

	public int getScrollBarWidth()
	{
		// Returns 0 if the scroll pane has not been built yet.
		if (scrollpane != null)
			return scrollpane.getVerticalScrollBar().getPreferredSize().width;
		
		return 0;
	}
	
	public CommentNoteFigure()
	{
		this(10);
	}

	public CommentNoteFigure(
			int cornerDimensions)
	{
		super(cornerDimensions);
		// The 8 pixel margin on all sides shrinks the client area by 16 pixels in each dimension.
		setBorder(new MarginBorder(8));

		GridLayout topLayout = new GridLayout();
		topLayout.marginHeight = 0;
		topLayout.marginWidth = 0;
		topLayout.verticalSpacing = 0;
		setLayoutManager(topLayout);

		textFlow = new TextFlow();
		textFlow.setLayoutManager(new ParagraphTextLayout(textFlow,
				ParagraphTextLayout.WORD_WRAP_HARD));

		flowPage = new FlowPage();
		flowPage.add(textFlow);

		contentLayer = new FreeformLayer();

		contentLayer.setLayoutManager(new FreeformLayout());
		// This first constraint uses the client area at construction time; setBounds replaces it
		// on each resize.
		contentLayer.add(flowPage, this.getClientArea().getCopy());

		// A non-opaque pane does not fill its own bounds, so what lies behind it shows through.
		scrollpane = new ScrollPane() {
			@Override
			public boolean isOpaque() {
				return false;
			}
		};

		scrollpane.setBackgroundColor(DiagramsEditorPlugin.getDefault().
				getColorRegistry().get("colorCommentBackground"));
		
		scrollpane.setScrollBarVisibility(ScrollPane.AUTOMATIC);
		scrollpane.setViewport(new FreeformViewport());
		// Width is already fitted in setBounds, so only vertical scrolling is needed.
		scrollpane.getHorizontalScrollBar().setEnabled(false);

		scrollpane.setContents(contentLayer);
		add(scrollpane, new GridData(SWT.FILL, SWT.FILL, true, true));

		Label commentLabel = getCommentLabel();

		// The caption is anchored to the end on both axes and grabs no space, leaving the rest to
		// the scroll pane.
		add(commentLabel, new GridData(SWT.END, SWT.END, false, false));

		setPreferredSize(200, 150);

	}

	public IFigure getCloseButton()
	{
		if (closeButton == null)
		{
			closeButton = new RoundedRectangle();

			closeButton.setForegroundColor(ColorConstants.lightGray);
			closeButton.setCornerDimensions(new Dimension(5, 5));

			closeButton.setLayoutManager(new StackLayout());
			closeButton.setFill(false);
			closeButton.setBorder(new MarginBorder(2));

			Label closeLabel = new Label(" X ");
			closeLabel.setForegroundColor(ColorConstants.black);
			closeLabel.setBackgroundColor(ColorConstants.lightGray);
			closeLabel.setFont(DiagramsEditorPlugin.getDefault().getFontRegistry().get("fontArialBold6"));
			closeLabel.setOpaque(true);
			closeButton.add(closeLabel);

		}
		return closeButton;
	}

	public void showCloseButton()
	{
		IFigure closeButton = getCloseButton();
		closeButton.setVisible(true);
	}

	public void hideCloseButton()
	{
		IFigure closeButton = getCloseButton();
		closeButton.setVisible(false);
	}

	public void showScrollBar()
	{
		scrollpane.setScrollBarVisibility(ScrollPane.AUTOMATIC);
	}

	/**
	 * With NEVER set, text taller than the pane is clipped rather than scrollable.
	 */
	public void hideScrollBar()
	{
		scrollpane.setScrollBarVisibility(ScrollPane.NEVER);
	}

	

	public Label getCommentLabel()
	{
		if (commentLabel == null)
		{
			commentLabel = new Label();
			commentLabel.setForegroundColor(ColorConstants.lightGray);
			commentLabel.setText(EditorMessages.CommentFigure_0);
			commentLabel.setFont(DiagramsEditorPlugin.getDefault().getFontRegistry().get("fontArialBold7"));
			commentLabel.setOpaque(false);
		}

		return commentLabel;
	}

	public TextFlow getTextFlow()
	{
		return textFlow;
	}

	public String getText()
	{
		return textFlow.getText();
	}

	public void setText(String text)
	{
		textFlow.setText(text);
	}
	
}
