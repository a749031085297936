/*
 * Exports a GEF diagram's printable layers as SVG via GMF's GraphicsSVG, or as PNG, JPEG or BMP
 * via an SWT image. The interactive save asks for a path, derives the format from its extension
 * and delegates to the path-and-format save, which turns failures into dialogs and a false result.
 * Both renderings cover only the leaf figures' bounds plus a margin, shifted so their top-left
 * corner becomes the image origin.
 */
package com.velmetia.diagram.ui;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayeredPane;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gmf.runtime.draw2d.ui.render.awt.internal.svg.export.GraphicsSVG;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

import com.velmetia.editor.DiagramEditor;

public class ImageExporter
{
    /**
     * writeImage tests for this key to take the SVG path; every other key goes to ImageLoader.save
     * as an SWT format.
     */
    private final static int SVG_FORMAT_ID = -42;
    /**
     * Extensions are matched in this insertion order, and a format absent here is rejected.
     */
    private final static Map<Integer, String> FORMATS = new LinkedHashMap<Integer, String>(5);
    static
    {
        FORMATS.put(SWT.IMAGE_PNG, ".png");
        FORMATS.put(SWT.IMAGE_JPEG, ".jpg");
        FORMATS.put(SWT.IMAGE_BMP, ".bmp");
        FORMATS.put(SVG_FORMAT_ID, ".svg");
    }

    /**
     * The first pattern minus its '*' gives the suggested name's extension, e.g. title plus
     * ".png".
     */
    private static final String[] extensions =
    { "*.png", "*.jpg", "*.bmp", "*.svg"};

    private static final int MARGIN = 10;

    /**
     * Asks the user for a target file and saves the diagram image in the format matching the file extension.
     *
     * @return <code>true</code> if the image was saved
     */
    public boolean save(DiagramEditor editor, GraphicalViewer graphicalViewer)
    {
        Assert.isNotNull(editor, "null editorPart passed to ImageExporter::save"); //$NON-NLS-1$
        Assert.isNotNull(graphicalViewer, "null viewer passed to ImageExporter::save"); //$NON-NLS-1$

        FileDialog saveFileDialog = new FileDialog(editor.getEditorSite().getShell(), SWT.SAVE);
        saveFileDialog.setFilterExtensions(extensions);
        saveFileDialog.setFilterIndex(0);
        saveFileDialog.setFileName(editor.getTitle() + extensions[0].substring(1));
        saveFileDialog.setText("Please select where to store the diagram image file");
        saveFileDialog.setOverwrite(true);
        String saveFilePath = saveFileDialog.open();

        if (saveFilePath == null) {
            return false;
        }

        // Matching is case-sensitive with PNG as fallback: "a.jpg" gives JPEG, while "a.JPG" or
        // "a.gif" is written as PNG under that name.
        int format = SWT.IMAGE_PNG;
        for (Map.Entry<Integer, String> entry : FORMATS.entrySet())
        {
            if (saveFilePath.endsWith(entry.getValue()))
            {
                format = entry.getKey();
                break;
            }
        }

        return save(editor, graphicalViewer, saveFilePath, format);
    }

    public boolean save(DiagramEditor editor, GraphicalViewer graphicalViewer, String saveFilePath, int format)
    {
        Assert.isNotNull(editor, "null editorPart passed to ImageExporter::save"); //$NON-NLS-1$
        Assert.isNotNull(graphicalViewer, "null viewer passed to ImageExporter::save"); //$NON-NLS-1$
        Assert.isNotNull(saveFilePath, "null saveFilePath passed to ImageExporter::save"); //$NON-NLS-1$
        // Rejected before anything is painted or written.
        if (FORMATS.get(format) == null)
        {
            throw new IllegalArgumentException("Save format not supported");
        }

        try
        {
            writeImage(editor, graphicalViewer, saveFilePath, format);
        }
        catch (OutOfMemoryError e)
        {
            // On the raster path writeImage shows the memory dialog before throwing, so none is
            // shown here.
            return false;
        }
        catch (Exception e)
        {
            // Any other failure, including the RuntimeException wrappers from the SVG path, gets a
            // generic error dialog.
            MessageDialog.openError(editor.getEditorSite().getShell(), "Save Error", "Could not save editor contents");
            return false;
        }

        return true;
    }

    @SuppressWarnings("deprecation")
	private void writeImage(DiagramEditor editor, GraphicalViewer graphicalViewer, String saveFilePath, int format)
    {
        LayerManager layerManager = (LayerManager) graphicalViewer.getEditPartRegistry().get(LayerManager.ID);
        IFigure figure = layerManager.getLayer(LayerConstants.PRINTABLE_LAYERS);
        Rectangle diagramBounds = getDiagramBounds(figure, MARGIN);
        if (format == SVG_FORMAT_ID)
        {
            // Translate diagram bounds to (0,0).
            Rectangle translatedBounds = new Rectangle(diagramBounds);
            // The SVG canvas has the bounds' size at (0,0), and drawing is shifted by the negative
            // bounds origin so the diagram's corner meets the canvas corner.
            translatedBounds.translate(-diagramBounds.x, -diagramBounds.y);
            GraphicsSVG graphicsSVG = GraphicsSVG.getInstance(translatedBounds);
            // As for the images below, the graphics start with the colours of the viewer's control.
            graphicsSVG.setBackgroundColor(graphicalViewer.getControl().getBackground());
            graphicsSVG.setForegroundColor(graphicalViewer.getControl().getForeground());
            graphicsSVG.translate(-diagramBounds.x, -diagramBounds.y);
            BufferedWriter wr = null;
            try
            {
                // Painting completes before the file is opened; stream then writes the gathered
                // document as UTF-8.
                figure.paint(graphicsSVG);
                wr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(saveFilePath), Charset.forName("UTF-8")));
                graphicsSVG.getSVGGraphics2D().stream(wr);
            }
            catch (SVGGraphics2DIOException e)
            {
                throw new RuntimeException("Error while saving image", e);
            }
            catch (FileNotFoundException e)
            {
                throw new RuntimeException("Error while saving image", e);
            }
            finally
            {
                // Runs on success and failure alike; a failing close is ignored.
                graphicsSVG.dispose();
                if (wr != null)
                {
                    try
                    {
                        wr.close();
                    }
                    catch (IOException e)
                    {

                    }
                }
            }
        }
        else
        {
            // Estimates four bytes per pixel in long arithmetic: 4000 x 3000 gives 48,000,000
            // bytes. A collection is requested first so freeMemory counts reclaimable space; if
            // too little is free, the user is told and OutOfMemoryError makes save return false.
            long emptyBitmapAllocationSize = (long) diagramBounds.width * diagramBounds.height * 4;
            System.gc();
            if (Runtime.getRuntime().freeMemory() < emptyBitmapAllocationSize)
            {
                showOutOfMemoryError(editor);
                throw new OutOfMemoryError("Insufficient memory for image export");
            }

            Control contents = graphicalViewer.getControl();
            // The control's GC supplies colours, font and line settings, so the buffer starts in
            // the screen's drawing state.
            GC sourcegc = new GC(contents);
            Image bufferImage = new Image(null, diagramBounds.width, diagramBounds.height);
            GC destgc = new GC(bufferImage);
            try
            {
                destgc.setBackground(sourcegc.getBackground());
                destgc.setForeground(sourcegc.getForeground());
                destgc.setFont(sourcegc.getFont());
                destgc.setLineStyle(sourcegc.getLineStyle());
                destgc.setLineWidth(sourcegc.getLineWidth());
                Graphics graphics = new SWTGraphics(destgc);
                // Maps the diagram's top-left corner, margin included, to pixel (0,0) of the
                // buffer.
                graphics.translate(-diagramBounds.x, -diagramBounds.y);
                figure.paint(graphics);

                // Load the SWT Image instance onto this SWT ImageLoader
                ImageLoader imageLoader = new ImageLoader();
                // The buffer's pixel data is copied into the loader, which then encodes it in the
                // requested SWT format.
                imageLoader.data = new ImageData[] { bufferImage.getImageData() };

                // Take the image data and write as the parameterized format and write to the file path
                imageLoader.save(saveFilePath, format);
            }
            catch (OutOfMemoryError e)
            {
                // A memory failure while painting or encoding gets the same dialog before being
                // rethrown.
                showOutOfMemoryError(editor);
                throw e;
            }
            finally
            {
                // Both GCs and the image hold operating system resources and are freed whatever
                // the outcome.
                sourcegc.dispose();
                destgc.dispose();
                bufferImage.dispose();
            }
        }

    }

    /**
     * Descends only through freeform layers and layered panes. Any other figure counts as one leaf
     * and its children are not visited.
     */
    private void collectLeaves(IFigure fig, Set<IFigure> leaves)
    {
        if (fig instanceof FreeformLayer || fig instanceof FreeformLayeredPane)
        {
            List<IFigure> children = fig.getChildren();
            for (IFigure f : children)
            {
                collectLeaves(f, leaves);
            }
        }
        else
        {
            leaves.add(fig);
        }
    }

    /**
     * @return bounds enclosing all diagram elements, increased by margin pixels
     */
    private Rectangle getDiagramBounds(IFigure fig, int margin)
    {
        Set<IFigure> leaves = new LinkedHashSet<IFigure>();
        collectLeaves(fig, leaves);

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (IFigure f : leaves)
        {
            Rectangle bounds = f.getBounds();
            minX = Math.min(minX, bounds.getTopLeft().x);
            maxX = Math.max(maxX, bounds.getTopRight().x);
            minY = Math.min(minY, bounds.getTopLeft().y);
            maxY = Math.max(maxY, bounds.getBottomLeft().y);
        }
        return new Rectangle(new Point(minX - margin, minY - margin), new Point(maxX + margin, maxY + margin));
    }

    /**
     * Information dialog on the editor's shell, raised only by the raster path.
     */
    private void showOutOfMemoryError(DiagramEditor editor)
    {
        String title = "Image export failed - Insufficient memory";
        String message = "Image creation failed due to insufficient memory.\n\nEither supply your VM with more memory or export the diagram in SVG format.";
        MessageDialog.openInformation(editor.getSite().getShell(), "Image export failed - Insufficient memory",
                "Image creation failed due to insufficient memory.\n\nEither supply your VM with more memory or export the diagram in SVG format.");
    }
}
