/*
 * A small clickable figure that turns a left-button release into a comment-toggle request for its
 * owning edit part. One dark-gray label fills it through a StackLayout. The figure prefers 10 by
 * 14 pixels and has a 3 pixel top margin. The mouse listener builds a ToggleCommentRequest at the
 * click point and hands it to owner.performRequest, so the edit part decides what toggling means.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.gef.GraphicalEditPart;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.request.ToggleCommentRequest;

public class ActionLabelFigure extends CommentFigure
{

	/**
	 * Edit part that receives every toggle request; set once in the constructor.
	 */
	private final GraphicalEditPart owner;
   private ActionLabelFigure.ClickListener clickListener;

	/**
	 * Press and double-click do nothing here, so a double click still yields two separate toggles.
	 */
	private class ClickListener implements MouseListener
	{

		public void mouseDoubleClicked(MouseEvent me)
		{
		}

		public void mousePressed(MouseEvent me)
		{
		}

		public void mouseReleased(MouseEvent me)
		{
			handleClick(me);
		}

		private void handleClick(MouseEvent me)
		{
			// Only button 1 counts. Only the release sends a request carrying the click location,
			// so one click shows the comments once.
			if (me.button == 1)
			{
				ToggleCommentRequest request = new ToggleCommentRequest();
				request.setLocation(me.getLocation());				
				owner.performRequest(request);
			}
		}
	}

	private Label label;

	public ActionLabelFigure(final GraphicalEditPart partOwner)
	{
		super(3);
		setPreferredSize(10, 14);

		this.owner = partOwner;

		setLayoutManager(new StackLayout());

		// The label is created on first use, so this call also builds it.
		add(getLabel());

		setBorder(new MarginBorder(3, 0, 0, 0));

		this.addMouseListener(getClickListener());

	}

	private ClickListener getClickListener()
	{
		if (clickListener == null)
			clickListener = new ClickListener();

		return clickListener;

	}

	public Label getLabel()
	{
		if (label == null)
		{
			label = new Label();
			// The font comes from the plugin's font registry under the key "fontArial6".
			label.setFont(DiagramsEditorPlugin.getDefault().getFontRegistry().get("fontArial6"));
			label.setForegroundColor(ColorConstants.darkGray);
		}

		return label;
	}

}
