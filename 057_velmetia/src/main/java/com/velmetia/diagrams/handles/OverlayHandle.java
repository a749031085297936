package com.velmetia.diagrams.handles;

import com.velmetia.obf.decorations.DecorationFigure;
import com.velmetia.diagram.ui.ImageProvider;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.TreeSearch;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * An abstract base class for handles that are painted on the workbench.
 * This class can cope with alpha values on
 * the file in a generic way. The derived handles only need to provide a GraphicalEditPart and  
 * the figure that should be painted on the workbench / surface.
 *
 * @param <T> the type of the figure
 */
public abstract class OverlayHandle<T extends IFigure> extends AbstractHandle implements DecorationFigure
{
	/**
	 * The alpha value of the handle
	 */
	private int alpha = 255;
	

	
	/**
	 * Created lazily by getHandleFigure and reused afterwards.
	 */
	private T handleFigure;
	
	/**
	 * The name of the requested image
	 */
	protected final String imageName;
	
	/**
	 * The image registry to use
	 */
	protected final ImageProvider imageRegistry;
	

	public OverlayHandle(GraphicalEditPart owner, String imageName, ImageProvider imageRegistry) 
	{
		this.imageName = imageName;
		this.imageRegistry = imageRegistry;
		setOwner(owner);
		setLayoutManager(new StackLayout());
		// imageName and imageRegistry must be assigned first, because this calls the subclass's
		// createFigure before any subclass field is set.
		add(getHandleFigure());
	}
	

	public ImageProvider getImageRegistry() {
		return imageRegistry;
	}


	/**
	 * 
	 * @return the Image for the handle
	 */
	protected Image getImage()
	{
		return imageRegistry.getImage(imageName);
	}
	
	public IFigure getOwnerFigure() {
		return super.getOwnerFigure();
	}
	
	public IFigure findFigureAt(int x, int y, TreeSearch search) {
		// Any point inside the handle hits the handle itself rather than its inner figure, unless the
		// search prunes or rejects the handle.
		if (containsPoint(x, y))
			return !search.prune(this) && search.accept(this) ? this : null;		
		return super.findFigureAt(x, y, search);
	}
	
	public void setLocator(Locator locator) {
		super.setLocator(locator);
	}
	
	public void paint(Graphics graphics) {
		// The alpha is set inside a pushed state so it does not carry over to figures painted
		// after this handle.
		graphics.pushState();
		graphics.setAlpha(getAlpha());
		super.paint(graphics);
		graphics.popState();
	}
	
	protected Display getDisplay() {
		// Off the UI thread there is no current display, so the default one is used.
		Display display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		return display;
	}
	
	public synchronized void setAlpha(int value) {
		// Only 0 to 255 is accepted; other values throw and leave the alpha unchanged.
		if (value < 0 || value > 255)
			throw new IllegalArgumentException(
					"Unallowed alpha value " + value //$NON-NLS-1$
							+ ". Value must be in the range from 0-255"); //$NON-NLS-1$
		alpha = value;
		repaint();
	}
	
	public Integer getAlpha() {
		return alpha;
	}
	
	public void validate() {
		super.validate();
	}
	

	/**
	 * by default the figure of the handle is only created once
	 * 
	 * @return the figure for this handle
	 */
	public T getHandleFigure() 
	{
	  if(handleFigure == null) {
		handleFigure = createFigure();
	  }
	  return handleFigure;
	}
	
	/**
	 * @return A new figure to be displayed.
	 */
	protected abstract T createFigure();
	
	
	/**
	 * 
	 * @return true if the handle is enabled
	 */
	public boolean isHandleEnabled()
	{
		// Reports false until the figure exists, without forcing it to be created.
		if(handleFigure == null) { 
			return false;
		}
		else {
			return handleFigure.isEnabled();
		}
	}
}
