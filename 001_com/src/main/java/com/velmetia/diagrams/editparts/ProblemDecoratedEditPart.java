/*
 * Shows problem marks on an edit part: each refreshVisuals reads the subclass's statuses, takes
 * the worst severity, and for an error or a warning adds a colored zigzag overlay under the
 * content figure and a bulleted tooltip of every status message; otherwise it removes them. A
 * MarkerHoverListener on the content figure shows a severity icon at the top right while the
 * pointer is over it. Clicking the icon opens a popup of marker resolutions for the UML element.
 * Hiding the icon is deferred through a display timer, and the shared pendingClose field lets a
 * later hover cancel a queued hide.
 */
package com.velmetia.diagrams.editparts;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.velmetia.diagrams.filter.QuickFixPopup;
import com.velmetia.obf.figures.OverlayProvider;
import com.velmetia.obf.figures.ZigzagLine;
import com.velmetia.diagram.locators.SideLocator;
import com.velmetia.uml.messages.UmlLabPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.TreeSearch;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.uml2.uml.Element;

/**
 * Editpart decorated with the problems found on this editpart.
 * 
 */
public abstract class ProblemDecoratedEditPart extends AbstractCommentableEditPart {

	/**
	 * Only the error decorator builds its icon with this subclass; warning and info use a plain
	 * Label.
	 */
	private static final class IconLabel extends Label
	{
		public IconLabel(Image icon) {
			super(icon);
		}

		@Override
		public IFigure findFigureAt(int x, int y, TreeSearch search) {
			return super.findFigureAt(x, y, search);
		}
	}

	/**
	 * Factory for the figures of one severity; each call builds a new figure, and the width is in
	 * pixels.
	 */
	public static interface Decorator
	{
		public IFigure createZigzagLine(int width);
		public IFigure createIconLabel();
	}

	public static final class ErrorDecorator implements Decorator
	{
		/**
		 * The image comes from the workbench shared images when the decorator is built, so
		 * constructing this edit part needs a running workbench.
		 */
		private final Image errorIcon = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);

		@Override
		public IFigure createZigzagLine(int width) {
			return new ZigzagLine(ColorConstants.red, width);
		}

		@Override
		public IFigure createIconLabel() {
			return new IconLabel(errorIcon);
		}
	}

	public static final class WarningDecorator implements Decorator
	{
		private final Image warningIcon = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK);

		@Override
		public IFigure createZigzagLine(int width) {
			return new ZigzagLine(ColorConstants.orange, width);
		}

		@Override
		public IFigure createIconLabel() {
			return new Label(warningIcon);
		}
	}

	public static final class InfoDecorator implements Decorator
	{
		private final Image infoIcon = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK);

		@Override
		public IFigure createZigzagLine(int width) {
			return new ZigzagLine(ColorConstants.black, width);
		}

		@Override
		public IFigure createIconLabel() {
			return new Label(infoIcon);
		}
	}

	/**
	 * Created once per shown decoration; its icon figure is built once from the decorator and
	 * reused for every hover until the listener is dropped.
	 */
	private final class MarkerHoverListener extends MouseMotionListener.Stub {
		private final Decorator decorator;
		
		private final IFigure decorationIcon;

		private HoverCloseTask pendingClose;

		private final class HoverCloseTask implements Runnable
		{
			@Override
			public void run() {
				// Only the most recently queued task may hide the icon: entering the icon or the
				// figure sets pendingClose to null, and a newer schedule replaces it, so older
				// tasks do nothing when their timer fires.
				if (pendingClose == this)
				{
					if (getDecorationTarget().containsOverlay(decorationIcon)) {
						getDecorationTarget().removeOverlay(decorationIcon);
					}
					pendingClose = null;
				}
			}
		}

		public MarkerHoverListener(Decorator decorator) {
			this.decorator = decorator;
			this.decorationIcon = this.decorator.createIconLabel();
			this.decorationIcon.addMouseMotionListener(new MouseMotionListener.Stub()
			{
				/** Cancel any hiding task */
				@Override
				public void mouseEntered(MouseEvent me) {
					pendingClose = null;
				}

				@Override
				public void mouseExited(MouseEvent me) {
					// If the pointer left the icon for the content figure, that figure's own
					// mouseEntered keeps the icon, so no hide is queued.
					IFigure target = getDecorationTarget().findFigureAt(me.getLocation());
					// ignore exit within this icon
					if (target == decorationIcon) {
						return;
					}
					// hide unless the pointer went back to the decorated figure
					else if (target == null ||  target != getDecorationTarget().getContentFigure()) {
						scheduleHide();
					}
				}
				
			});
			this.decorationIcon.addMouseListener(new MouseListener.Stub() {
				@Override
				public void mousePressed(MouseEvent me) {
					// Only model element parts have a UML element whose markers can be listed;
					// other subclasses get no popup.
					if (ProblemDecoratedEditPart.this instanceof AbstractModelElementEditPart)
					{
						Element element = ((AbstractModelElementEditPart) ProblemDecoratedEditPart.this).getUmlElement();
						Point mouse = Display.getCurrent().getCursorLocation();
						// The popup is a fixed 150 by 200 box whose corner is the cursor location
						// in display coordinates.
						int width = 150;
						int height = 200;
						Rectangle bounds = new Rectangle(mouse.x, mouse.y, width, height);
						QuickFixPopup popup = new QuickFixPopup(getViewer().getControl().getShell(), bounds);
						popup.setBlockOnOpen(false);
						popup.addCloseListener(new Listener(){
							@Override
							public void handleEvent(Event event) {
								// Closing the popup hides the icon at the next timer run, if it is
								// still in the overlay.
								scheduleHideAfter(0);
							}
						});
						// Every resolution of every marker is added; a marker with no resolutions
						// adds nothing to the popup.
						for (IMarker marker : (Collection<IMarker>) (Collection) UmlLabPlugin.getInstance()
								.getRegistry().getMarkers(element)) {
							for (IMarkerResolution resolution : IDE.getMarkerHelpRegistry().getResolutions(marker)) {
								popup.addResolution(marker, resolution);
							}
						}
						// Drops any queued hide so a timer started before the press does not
						// remove the icon while the popup opens; consuming the event keeps the
						// click from being handled further.
						pendingClose = null;
						popup.open();
						me.consume();
					}
				}
			});
		}

		@Override
		public void mouseEntered(MouseEvent me) {
			pendingClose = null;
			// The icon stays a child of the overlay layer between hovers, so it is added only when
			// absent, never twice.
			if (!getDecorationTarget().getOverlayLayer().getChildren().contains(decorationIcon)) {
				getDecorationTarget().addOverlay(decorationIcon,
						createTopRightLocator(getDecorationTarget().getContentFigure()));
			}
		}

		@Override
		public void mouseExited(MouseEvent me) {
			ProblemDecoratedEditPart.this.getFigure().findFigureAt(me.x, me.y);
			// schedule hide unless the pointer moved onto the icon
			if (decorationIcon.findFigureAt(me.x, me.y) != decorationIcon) {
				scheduleHide();
			}
		}

		/**
		 * Hide with a default delay of {@link ProblemDecoratedEditPart#HOVER_DELAY_MS}.
		 */
		private final void scheduleHide() {
			scheduleHideAfter(HOVER_DELAY_MS);
		}

		/**
		 * Hide with a given delay. Setting a delay of 0 is equivalent to hiding without delay.
		 */
		private final void scheduleHideAfter(int delayMS) {
			// Nothing is queued unless the icon is shown; the task runs on the UI thread of the
			// viewer control's display.
			if (decorationIcon != null && getDecorationTarget().containsOverlay(decorationIcon)) {
				pendingClose = new HoverCloseTask();
				getViewer().getControl().getDisplay().timerExec(delayMS, pendingClose);
			}
		}
	}
	
	/**
	 * Tooltip listing the status messages.
	 */
	private static final class MessageTooltip extends Figure {
		/** Maximal number of characters per line */
		private static final int lineWidth = 60;
		
		/**
		 * Each message is wrapped first, then all are merged into a single label, so the tooltip
		 * holds one Label in a flow layout.
		 */
		public MessageTooltip(String... messages) {
			super();
			this.setBackgroundColor(ColorConstants.lightBlue);
			this.setForegroundColor(ColorConstants.tooltipForeground);

			// wrap text
			String[] wrappedlines = new String[messages.length];
			for (int i = 0; i < messages.length; i++) {
				wrappedlines[i] = wrapLine(messages[i]);
			}
			
			FlowLayout layout = new FlowLayout();
			this.setLayoutManager(layout);
			
			// merge all messages into one bulleted text
			String summary = joinMessages(wrappedlines);
			Label label = new Label(summary);
			this.add(label);
		}

		/**
		 * For example, "a" and "b" give "- a\n- b"; no messages give an empty string.
		 */
		private String joinMessages(String... messages) {
			StringBuilder summary = new StringBuilder();
			boolean firstLine = true;
			for (String message : messages)
			{
				if (firstLine) {
					firstLine = false;
				}
				else {
					summary.append("\n");
				}
				summary.append("- ");
				summary.append(message);
			}
			return summary.toString();
		}

		/** Utility method to wrap a very long line into multi-lines */
		private String wrapLine(String just) {
			if (just.length() <= lineWidth) {
				return just;
			}
			StringBuilder wrappedLine = new StringBuilder(just);
			// The step is lineWidth plus 4, the length of the inserted "\n   ". For a 70-character
			// text with a space at 55: index 60 scans back to 55, inserts after it, then index
			// becomes 119, past the new length 74, and the loop ends.
			for (int index = lineWidth; index < wrappedLine.length(); index += 4, index += lineWidth) {
				int lineStart = index - lineWidth;
				// move back to the previous space
				for (; !Character.isWhitespace(wrappedLine.charAt(index)) //
						&& index > 0 && index >= lineStart; index--) {
					// continue
				}
				// just break wrongly a long word
				if (index == lineStart) {
					index += lineWidth;
				}
				if (index > wrappedLine.length()) {
					break;
				}
				// insert new line and indent the next one
				wrappedLine.insert(index + 1, "\n   ");
			}
			return wrappedLine.toString();
		}
	}

	/**
	 * Delay in milliseconds before the hover icon is hidden.
	 */
	public static final int HOVER_DELAY_MS = 300;

	private IFigure decorationFigure;

	private MarkerHoverListener hoverListener;

	/**
	 * Keyed by IStatus severity in insertion order; subclasses may replace entries, but
	 * refreshDecoration only looks up ERROR and WARNING.
	 */
	protected final Map<Integer, Decorator> decorators = new LinkedHashMap<Integer, Decorator>();

	/**
	 * Create a problem decorated edit part with corresponding icons.
	 */
	public ProblemDecoratedEditPart() {
		super();
		decorators.put(IStatus.ERROR, new ErrorDecorator());
		decorators.put(IStatus.WARNING, new WarningDecorator());
		decorators.put(IStatus.INFO, new InfoDecorator());
	}

	/** Return the problem status list of this part. */
	protected abstract IStatus[] getStatuses();

	/**
	 * Return the worst severity of status.
	 */
	public int getWorstSeverity() {
		// Starts at OK (0), so no statuses give OK. The loop returns at the first error, so
		// statuses after it are not read; for INFO then WARNING the result is WARNING.
		int severity = 0;
		for (IStatus status : getStatuses()) {
			int s = status.getSeverity();
			if (severity < s) {
				severity = s;
				// use any error found as the worst severity
				if (s == IStatus.ERROR) {
					return IStatus.ERROR;
				}
			}
		}
		return severity;
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractEditPart#refreshVisuals()
	 */
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		refreshDecoration();
	}

	/**
	 * Show problem marks if the worst severity is an error or a warning, else remove them.
	 */
	protected void refreshDecoration() {
		// INFO, OK and any other value clear the marks, so the info decorator is not used here.
		int completestatus = getWorstSeverity();
		switch (completestatus) {
			case IStatus.ERROR:
			case IStatus.WARNING:
				showDecoration(completestatus);
				break;

			default:
				clearDecoration();
				break;
		}
	}

	/** Figure carrying the problem decorations. */
	protected OverlayProvider getDecorationTarget() {
		return getCommentFigure();
	}

	private void showDecoration(int completestatus) {
		final OverlayProvider target = getDecorationTarget();
		Decorator decorator = decorators.get(completestatus);
		// With the decorators defined here each call builds a new figure, so it never equals
		// decorationFigure and every refresh clears and rebuilds the overlay, listener and
		// tooltip.
		IFigure zigzag = decorator.createZigzagLine(target.getBounds().width);
		// The width is set from the content figure's bounds, not the target's bounds passed to the
		// factory.
		matchWidth(zigzag);
		if (zigzag != decorationFigure) {
			clearDecoration();
			target.addOverlay(zigzag, createBottomLocator(target.getContentFigure()));
			hoverListener = new MarkerHoverListener(decorator);
			getDecorationTarget().getContentFigure().addMouseMotionListener(hoverListener);
			// The tooltip lists the message of every status, including ones below warning, in the
			// order returned.
			MessageTooltip tooltip = new MessageTooltip(messagesOf(getStatuses()));
			getDecorationTarget().getContentFigure().setToolTip(tooltip);
			decorationFigure = zigzag;
		}
	}

	private static String[] messagesOf(IStatus[] statuses) {
		String[] messages = new String[statuses.length];
		for (int i = 0; i < messages.length; i++) {
			messages[i] = statuses[i].getMessage();
		}
		return messages;

	}

	private void clearDecoration() {
		final OverlayProvider target = getDecorationTarget();

		// cleanup overlay icons and tooltip
		if (decorationFigure != null && target.containsOverlay(decorationFigure)) {
			target.removeOverlay(decorationFigure);
			decorationFigure = null;
		}
		getDecorationTarget().getContentFigure().setToolTip(null);
		if (hoverListener != null) {
			getDecorationTarget().getContentFigure().removeMouseMotionListener(hoverListener);
			// The detached listener still owns a possibly shown icon, which it hides after the
			// normal delay.
			hoverListener.scheduleHide();
			hoverListener = null;
		}
	}

	private void matchWidth(IFigure zigzag) {
		if (zigzag != null) {
			IFigure figure = getDecorationTarget().getContentFigure();
			zigzag.getBounds().width = figure.getBounds().width;
		}
	}

	private Locator createBottomLocator(IFigure contentFigure) {
		return new SideLocator(contentFigure, PositionConstants.SOUTH);
	}

	private Locator createTopRightLocator(IFigure contentFigure) {
		return new SideLocator(contentFigure, PositionConstants.EAST, 0, 2);
	}
}
