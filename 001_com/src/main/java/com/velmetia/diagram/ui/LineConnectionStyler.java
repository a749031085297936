/*
 * Styles polyline connections. Line width and color come from the visual style when it sets them,
 * and otherwise from a default thickness constant and a preference color; antialiasing is taken
 * from a preference. The generic hooks cast the part and figure to a connection edit part and a
 * PolylineConnection, so this styler applies only to connections.
 */
package com.velmetia.diagram.ui;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public class LineConnectionStyler extends ElementFigureStyler {
    public LineConnectionStyler() {
    }

    @Override
    protected int resolveLineWidth(VisualStyle style) {
        // A null style or an unset line width falls back to DEFAULT_LINE_THICKNESS. Only a width
        // that is actually set goes through the inherited resolution.
        return style != null && style.getLineWidth() != null ? super.resolveLineWidth(style) : DiagramConstants.DEFAULT_LINE_THICKNESS;
    }

    public void applyLineWidthToConnection(AbstractConnectionEditPart part, PolylineConnection connection, VisualStyle style) {
        connection.setLineWidth(this.resolveLineWidth(style));
    }

    public void applyForegroundToConnection(AbstractConnectionEditPart part, PolylineConnection connection, VisualStyle style) {
        connection.setForegroundColor(this.resolveBorderColor(style));
    }

    @Override
    protected Color resolveBorderColor(VisualStyle style) {
        // Without a set line color, the color is read from the preference store as an "r,g,b"
        // string. It is null when the stored value is not in that form.
        return style != null && style.getLineColor() != null ? super.resolveBorderColor(style) : this.colorFromPreference("com.velmetia.diagrams.editor.DefaultConnectionLineColor");
    }

    public void applyAntialiasToConnection(AbstractConnectionEditPart part, PolylineConnection connection, VisualStyle style) {
        super.applyRendering(part, connection, style);
        DiagramsEditorPlugin plugin = DiagramsEditorPlugin.getDefault();
        // Set after super.applyRendering, so the preference takes precedence over any antialias
        // set there.
        boolean antialias = plugin.getPreferenceStore().getBoolean("com.velmetia.diagrams.editor.antialias");
        connection.setAntialias(antialias ? SWT.ON : SWT.OFF);

        for (Object child : connection.getChildren()) {
            if (child instanceof RotatableDecoration) {
            }
        }

    }

    @Override
    public void applyStroke(GraphicalEditPart part, IFigure figure, VisualStyle style) {
        this.applyLineWidthToConnection((AbstractConnectionEditPart) part, (PolylineConnection) figure, style);
    }

    @Override
    public void applyLineWidth(GraphicalEditPart part, IFigure figure, VisualStyle style) {
        this.applyForegroundToConnection((AbstractConnectionEditPart) part, (PolylineConnection) figure, style);
    }

    @Override
    public void applyRendering(GraphicalEditPart part, IFigure figure, VisualStyle style) {
        // Casting fails with ClassCastException for any part or figure that is not a connection.
        this.applyAntialiasToConnection((AbstractConnectionEditPart) part, (PolylineConnection) figure, style);
    }
}
