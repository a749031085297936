package com.velmetia.diagrams.editpolicies;

import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.PositionConstants;

import com.velmetia.diagram.locators.CornerLocator;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

/**
 * An EditPolicy that paints a watermark logo onto the graphical viewer.
 */
public class WatermarkEditPolicy
                extends ViewportTrackingEditPolicy {

  private static final String WATERMARK_PROPERTY = "ixveza.umllab.watermark";
  private static final String COPYRIGHT_PROPERTY = "ixveza.umllab.watermark.copyright";
  private static final String COPYRIGHT = "\u00A9 2010 Acme Example Ltd";

  /**
   * private Label subclass to manage the alpha for the image
   */
  private class WatermarkLabel
                  extends Label {

    public WatermarkLabel() {
      // The logo image is fetched from the plugin's image registry by key.
      super(DiagramsEditorPlugin.getDefault().getImageRegistry().get("IxvezaWatermark_160px.png"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.draw2d.Label#paint(org.eclipse.draw2d.Graphics)
     */
    @Override
    public void paint(Graphics graphics) {
      // Alpha is set between pushState and popState so the reduced opacity of 150 out of 255 does
      // not carry over to figures painted later.
      graphics.pushState();
      graphics.setAlpha(150);
      super.paint(graphics);
      graphics.popState();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.draw2d.Figure#containsPoint(int, int)
     */
    @Override
    public boolean containsPoint(int x, int y) {
      // Never contains a point, so the logo cannot be hit by mouse events or block clicks on
      // elements beneath it.
      return false;
    }
  }

  public static final String KEY = "WATERMARK_EDITPOLICY";

  @Override
  protected boolean isLayerEnabled() {
    return isWatermarkEnabled();
  }

  @Override
  protected void collectFigures(IFigure rootFigure, Map<IFigure, Locator> figures) {
    // Each figure is paired with a CornerLocator anchored on the root figure, and the map is
    // handed back to the base class.
    figures.put(new WatermarkLabel(), new CornerLocator(rootFigure, PositionConstants.NORTH_WEST, 20, 20));
    if (isCopyrightEnabled()) {
      Label copyRightLabel = new Label(COPYRIGHT);
      copyRightLabel.setForegroundColor(ColorConstants.darkGray);
      figures.put(copyRightLabel, new CornerLocator(rootFigure, PositionConstants.SOUTH_EAST, -10, -10));
    }
  }

  private boolean isWatermarkEnabled() {
    // parseBoolean yields false for a missing property, so the watermark stays off unless the
    // property is set to true.
    return Boolean.parseBoolean(System.getProperty(WATERMARK_PROPERTY));
  }

  private boolean isCopyrightEnabled() {
    String property = System.getProperty(COPYRIGHT_PROPERTY);
    if (property == null) {
      return true;
    }
    return Boolean.parseBoolean(property);
  }

  /*
   * (non-Javadoc)
   * 
   * @see ViewportTrackingEditPolicy#getLayerName()
   */
  @Override
  protected String getLayerName() {
    return "Watermark and Copyright Layer";
  }
}
