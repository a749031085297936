/*
 * Base for image handles. The handle holds one inner figure, created lazily by the subclass and
 * stretched over the handle by a stack layout, and paints it with an adjustable alpha. Images are
 * looked up by path through an image provider, which is the shared plugin registry provider unless
 * another is passed in. Hit testing returns the handle itself for any point inside it, so the
 * inner figure is never the hit target.
 */
package com.velmetia.obf.handles;

import com.velmetia.diagram.ui.ImageProvider;
import com.velmetia.diagram.ui.ImageRegistryImageProvider;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.decorations.DecorationFigure;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.TreeSearch;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public abstract class BaseHandle<T extends IFigure> extends AbstractHandle implements DecorationFigure{

    /**
     * Built once when the class loads, from the editor plugin's image registry, and shared by
     * every handle that uses the two-argument constructor.
     */
    protected static final ImageProvider DEFAULT_IMAGE_PROVIDER =
        new ImageRegistryImageProvider(DiagramsEditorPlugin.getDefault().getImageRegistry());
    private final String imagePath;
    private final ImageProvider imageProvider;
    private T figure;
    private int alpha = 255;

    public BaseHandle(GraphicalEditPart owner, String imagePath) {
        this(owner, imagePath, DEFAULT_IMAGE_PROVIDER);
    }

    public BaseHandle(GraphicalEditPart owner, String imagePath, ImageProvider imageProvider) {
        // Path and provider are assigned before getFigure runs because createFigure
        // implementations may call getImage. That call happens before any subclass constructor
        // body runs, so subclass fields are not yet set.
        this.imagePath = imagePath;
        this.imageProvider = imageProvider;
        setOwner(owner);
        setLayoutManager(new StackLayout());
        add(getFigure());
    }

    public ImageProvider getImageProvider() {
        return imageProvider;
    }

    protected Image getImage() {
        return imageProvider.getImage(imagePath);
    }

    @Override
    public IFigure getOwnerFigure() {
        return super.getOwnerFigure();
    }

    /* (non-Javadoc)
     * @see org.eclipse.draw2d.Figure#findFigureAt(int, int, org.eclipse.draw2d.TreeSearch)
     */
    @Override
    public IFigure findFigureAt(int x, int y, TreeSearch search) {
        // Any point inside the handle resolves to the handle itself, never to its inner figure, unless
        // the search prunes or rejects the handle.
        if (containsPoint(x, y))
            return !search.prune(this) && search.accept(this) ? this : null;
        return super.findFigureAt(x, y, search);
    }

    @Override
    public void setLocator(Locator locator) {
        super.setLocator(locator);
    }

    @Override
    public void paint(Graphics g) {
        // Saving and restoring state keeps the alpha from leaking to figures painted after this
        // handle.
        g.pushState();
        g.setAlpha(getAlpha());
        super.paint(g);
        g.popState();
    }

    protected Display getDisplay() {
        // Uses the calling thread's display, and falls back to the default display on threads that
        // have none.
        Display display = Display.getCurrent();
        if (display == null) {
            display = Display.getDefault();
        }
        return display;
    }

    @Override
    public synchronized void setAlpha(int alpha) {
        // Alpha outside 0 to 255 is rejected before any state changes; an accepted value triggers
        // a repaint.
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("Unallowed alpha value " + alpha + ". Value must be in the range from 0-255");//$NON-NLS-1$ //$NON-NLS-2$
        }
        this.alpha = alpha;
        repaint();
    }

    public Integer getAlpha() {
        return Integer.valueOf(alpha);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.draw2d.Figure#validate()
     */
    @Override
    public void validate() {
        super.validate();
    }

    public T getFigure() {
        if (figure == null) {
            figure = createFigure();
        }
        return figure;
    }

    protected abstract T createFigure();

    /**
     * Reports false while no inner figure exists, rather than creating one.
     */
    public boolean isFigureEnabled() {
        return figure == null ? false : figure.isEnabled();
    }

}
