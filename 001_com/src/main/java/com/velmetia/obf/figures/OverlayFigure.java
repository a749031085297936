package com.velmetia.obf.figures;

import java.util.Iterator;

import org.eclipse.draw2d.DelegatingLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IClippingStrategy;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.TreeSearch;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Wraps one content figure and a layer of overlay figures drawn over it. Its own bounds follow the
 * content, while hit testing, clipping and repainting also cover overlays that reach past those
 * bounds.
 */
public class OverlayFigure extends org.eclipse.draw2d.Figure implements
		OverlayProvider
{

	/**
	 * IFigure implementation that holds and manages any Figures that we are
	 * overlaying on our 'normal content'.
	 */
	private class OverlayLayer extends Figure
	{

		/**
		 * DelegatingLayout places each overlay child by the Locator given to addOverlay.
		 */
		public OverlayLayer()
		{
			setLayoutManager(new DelegatingLayout());
		}

		/**
		 * Union of the parent's bounds and every overlay child's bounds, so the result is never
		 * smaller than the parent, even with no children. Example: parent (0,0,100,50) and child
		 * (90,40,30,30) give (0,0,120,70).
		 */
		protected Rectangle getChildrenBounds()
		{
			Rectangle bounds = getParent().getBounds().getCopy();
			for (Iterator iter = getChildren().iterator(); iter.hasNext();)
			{
				IFigure child = (IFigure) iter.next();
				bounds.union(child.getBounds());
			}
			return bounds;
		}

		/**
		 * Finds the first descendant that contains the point (x, y) and returns
		 * it. Searches in reverse z-order. Will not return itself or any
		 * children marked as <code>!{@link IFigure#isVisible()visible}</code>.
		 * <p>
		 * 
		 * The provided TreeSearch can be used to discard certain figures and
		 * branches of the tree from consideration. The search objects methods
		 * will be called as the tree is descended through.
		 * 
		 * @param x
		 *            the x coordinate
		 * @param y
		 *            the y coordinate
		 * @param search
		 *            The search object to be used
		 * @return the first contained descendant figure, or <code>null</code>
		 */
		@Override
		protected IFigure findDescendantAtExcluding(int x, int y,
				TreeSearch search)
		{
			Point p = new Point(x, y);
			// Children are searched in this layer's coordinate space, so the point is translated
			// first.
			translateFromParent(p);
			// Topmost child first, so where overlays overlap the last added one wins.
			for (int i = getChildren().size(); i > 0;)
			{
				i--;
				IFigure temp = (IFigure) getChildren().get(i);
				if (temp.isVisible())
				{
					temp = temp.findFigureAt(p.x, p.y, search);
					if (temp != null)
						return temp;
				}
			}
			return null;
		}

		/**
		 * Finds the first descendant Figure that receives mouse events at the
		 * point <code>(x, y)</code>. Returns the descendant that receives mouse
		 * events or <code>null</code> if the point is outside of any of the
		 * descendant Figures.
		 * 
		 * @param x
		 *            x location of the mouse
		 * @param y
		 *            y location of the mouse
		 * @return Figure which receives MouseEvents or <code>null</code>
		 */
		protected IFigure findMouseEventTargetInDescendantsAt(int x, int y)
		{
			Point p = new Point(x, y);
			translateFromParent(p);
			IFigure temp = null;
			for (int i = getChildren().size() - 1; i >= 0; i--)
			{
				IFigure child = (IFigure) getChildren().get(i);
				// Hidden or disabled children, and children not containing the point, are skipped
				// before descending.
				if (child.isVisible() && child.isEnabled()
						&& child.containsPoint(p.x, p.y))
				{
					temp = (child).findMouseEventTargetAt(p.x, p.y);
					if (temp != null)
						return temp;
				}
			}
			return null;
		}

		/**
		 * @see IFigure#findMouseEventTargetAt(int, int)
		 */
		@Override
		public IFigure findMouseEventTargetAt(int x, int y)
		{
			IFigure temp = findMouseEventTargetInDescendantsAt(x, y);
			if (temp == null)
			{
				// The layer itself becomes the target only when no overlay child takes the event,
				// and only if it is a mouse-event target.
				if (isMouseEventTarget())
					temp = this;
			}
			return temp;
		}

		/**
		 * @see IFigure#findFigureAt(int,int,TreeSearch)
		 */
		@Override
		public IFigure findFigureAt(int x, int y, TreeSearch search)
		{
			IFigure result = null;
			// The layer never returns itself and does not test its own bounds; only overlay
			// children can be found.
			if (!search.prune(this))
				result = findDescendantAtExcluding(x, y, search);
			return result;
		}

		@Override
		protected void paintClientArea(Graphics graphics)
		{
			if (!isVisible() || getChildren().isEmpty())
				return;
			// Clip to the children's extent so overlays drawn outside the parent's bounds stay
			// visible.
			graphics.setClip(getChildrenBounds());

			if (useLocalCoordinates())
				graphics.translate(getBounds().x + getInsets().left, getBounds().y
						+ getInsets().top);

			graphics.pushState();
			paintChildren(graphics);
			graphics.popState();

			graphics.restoreState();
		}

		/**
		 * @see IFigure#intersects(Rectangle)
		 */
		@Override
		public boolean intersects(Rectangle rect)
		{
			// Uses the children's extent rather than the layer's own bounds, so overlays outside
			// the parent still get painted.
			return getChildrenBounds().intersects(rect);
		}

		@Override
		public void erase()
		{
			if (getParent() == null || !isVisible())
				return;
			repaint();
		}

		@Override
		public void repaint()
		{
			// With no overlays, repainting the layer's own bounds is enough.
			if (getChildren().isEmpty())
			{
				super.repaint();
				return;
			}

			if (getParent() == null || !isVisible())
				return;
			Rectangle rect = getChildrenBounds();

			// The overlay region can lie outside the parent's bounds, so both the grandparent and
			// the nearest viewport ancestor repaint it.
			IFigure parentsParent = getParent().getParent();

			// Repaint the overlay region in the parent of our parent as well
			if (parentsParent != null)
				parentsParent.repaint(rect);

			if (this.getViewportAncestor() != null)
				this.getViewportAncestor().repaint(rect);

		}

		private IFigure getContentFigure()
		{
			// Precondition: the parent must be an OverlayProvider, or this cast fails.
			return ((OverlayProvider) this.getParent()).getContentFigure();
		}

		@SuppressWarnings("deprecation")
		private IFigure getViewportAncestor()
		{
			// Walks up from the content figure to the first Viewport or
			// ScalableFreeformLayeredPane. On reaching an OverlayLayer it jumps to that layer's
			// content figure instead of its parent. Returns null when neither kind is found.
			IFigure contentFigure = getContentFigure();

			while (contentFigure != null)
			{
				if (contentFigure instanceof Viewport
						|| contentFigure instanceof ScalableFreeformLayeredPane)
				{
					return contentFigure;
				}
				else
				{
					contentFigure = contentFigure.getParent();
				}

				if (contentFigure instanceof OverlayLayer)
				{
					contentFigure = ((OverlayLayer) contentFigure)
							.getContentFigure();
				}
			}

			return null;
		}

		/**
		 * @see IFigure#containsPoint(int, int)
		 */
		@Override
		public boolean containsPoint(int x, int y)
		{
			// The point is made local first when the layer uses local coordinates; only children
			// are tested, never the layer's own bounds.
			if (useLocalCoordinates())
			{
				x = x - getBounds().x - getInsets().left;
				y = y - getBounds().y - getInsets().top;
			}

			for (int i = getChildren().size(); i > 0;)
			{
				i--;
				IFigure child = (IFigure) getChildren().get(i);

				if (child.containsPoint(x, y))
				{
					return true;
				}
			}
			return false;
		}

	}

	private final OverlayLayer overlay;

	private final IFigure content;

	/**
	 * This class will handle clipping of the contents that are drawn as needed
	 * due to the overlay figures.
	 */
	private final class ContentClipStrategy implements IClippingStrategy
	{

		public Rectangle[] getClip(IFigure requester)
		{
			// The content clip is widened to the extended bounds so overlay children beyond this
			// figure's bounds are not cut off.
			return new Rectangle[] { new Rectangle(getExtendedBounds()) };
		}

	}

	public OverlayFigure(IFigure contentPane)
	{
		setVisible(true);
		setOpaque(false);
		this.content = contentPane;

		overlay = new OverlayLayer();

		// The overlay is added after the content so that it paints on top.
		add(content);
		add(overlay);

		setClippingStrategy(new ContentClipStrategy());

		// No layout manager; layout() below sizes the content to this figure's bounds.
		setLayoutManager(null);

		// Bounds will only cover the content by default
		setBounds(this.content.getBounds().getCopy());
	}

	/**
	 * @see org.eclipse.draw2d.IFigure#containsPoint(int, int)
	 */
	@Override
	public boolean containsPoint(int x, int y)
	{
		// A point counts as inside when it hits any overlay child, even outside this figure's
		// bounds.
		if (overlay.containsPoint(x, y))
			return true;

		return super.containsPoint(x, y);
	}

	@Override
	public IFigure findMouseEventTargetAt(int x, int y)
	{
		// Overlays are checked before the content, matching their paint order.
		IFigure found = overlay.findMouseEventTargetAt(x, y);
		if (found != null)
			return found;

		return super.findMouseEventTargetAt(x, y);
	}

	@Override
	public IFigure findFigureAt(int x, int y, TreeSearch search)
	{
		IFigure found = null;

		if (!search.prune(this))
		{
			found = overlay.findFigureAt(x, y, search);

			if (found == null)
			{
				found = content.findFigureAt(x, y, search);
			}
		}

		return found;
	}

	@Override
	public Rectangle getClientArea(Rectangle rect)
	{
		// The client area is the one of the content figure.
		return content.getClientArea(rect);
	}

	@Override
	public void erase()
	{
		super.erase();
		overlay.erase();
	}

	/**
	 * This figure's bounds united with the overlay children's extent; the copy leaves getBounds()
	 * untouched.
	 */
	protected Rectangle getExtendedBounds()
	{
		Rectangle bounds = getBounds().getCopy();
		bounds.union(overlay.getChildrenBounds());
		return bounds;
	}

	public boolean intersects(Rectangle rect)
	{
		return getExtendedBounds().intersects(rect);
	}

	@Override
	public void invalidate()
	{
		// cachedBounds is cleared on invalidate, validate and move, so getCachedBounds recomputes
		// the extended bounds afterwards.
		cachedBounds = null;
		super.invalidate();
	}

	@Override
	public void validate()
	{
		cachedBounds = null;
		super.validate();
	}

	@Override
	protected void fireFigureMoved()
	{
		super.fireFigureMoved();
		cachedBounds = null;
	}

	@Override
	public void addOverlay(IFigure figure, Locator layout)
	{
		// Null figures are ignored.
		if (figure != null)
			overlay.add(figure, layout);
	}

	private Rectangle cachedBounds;

	@Override
	public Rectangle getCachedBounds()
	{
		// Recomputed only after invalidate, validate or a move has cleared it.
		if (cachedBounds == null)
		{
			cachedBounds = getExtendedBounds();
		}
		return cachedBounds;
	}

	@Override
	public void removeOverlay(IFigure figure)
	{
		overlay.remove(figure);
	}

	@Override
	public boolean containsOverlay(IFigure figure)
	{
		// A null figure gives false.
		if (figure != null && overlay.getChildren().contains(figure))
		{
			return true;
		}
		return false;
	}

	protected void layout()
	{
		// The content is resized only when its bounds differ, so layout passes without a change do
		// not erase.
		if (!content.getBounds().equals(getBounds()))
		{
			Rectangle r = getBounds().getCopy();

			content.setBounds(r);
			// Overlay locators depend on the content bounds, so the whole overlay tree is
			// invalidated.
			overlay.invalidateTree();

			// we have to redraw
			erase();
		}
	}

	@Override
	protected void primTranslate(int x, int y)
	{
		super.primTranslate(x, y);
		// Redraw the extended area (contents + overlay) after moving.
		erase();
	}

	@Override
	public void repaint()
	{
		super.repaint();
		overlay.repaint();
	}

	@Override
	public org.eclipse.draw2d.geometry.Dimension getPreferredSize(int wHint,
			int hHint)
	{
		// Size comes from the content alone; overlays never affect preferred or minimum size.
		return content.getPreferredSize(wHint, hHint);
	}

	@Override
	public Dimension getMinimumSize(int wHint, int hHint)
	{
		return content.getMinimumSize(wHint, hHint);
	}

	@Override
	public IFigure getOverlayLayer()
	{
		return overlay;
	}

	@Override
	public IFigure getContentFigure()
	{
		return content;
	}

	@Override
	public Rectangle getHandleBounds()
	{
		// Handles follow the content bounds and exclude overlays.
		return content.getBounds().getCopy();
	}

	private IClippingStrategy clippingStrategy;

	private void setClippingStrategy(IClippingStrategy strategy)
	{
		this.clippingStrategy = strategy;
		repaint();
	}

	/**
	 * Paints each visible child inside the clip rectangles of the clipping strategy (the 3.2 Figure
	 * has no clipping strategy of its own).
	 */
	@Override
	protected void paintChildren(Graphics graphics)
	{
		if (clippingStrategy == null) {
			super.paintChildren(graphics);
			return;
		}
		for (Object o : getChildren()) {
			IFigure child = (IFigure) o;
			if (!child.isVisible()) {
				continue;
			}
			for (Rectangle clip : clippingStrategy.getClip(child)) {
				if (clip.intersects(graphics.getClip(new Rectangle()))) {
					graphics.clipRect(clip);
					child.paint(graphics);
					graphics.restoreState();
				}
			}
		}
	}
}
