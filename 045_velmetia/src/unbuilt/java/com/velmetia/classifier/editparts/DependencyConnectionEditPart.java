/*
 * Edit part for dependency connections: it builds a dashed polyline with an arrowhead at the
 * target and a name label in guillemets placed near the middle of the line. Each visual refresh
 * rewrites the label from the dependency's name, and deletion goes through a generic DeleteCommand
 * on the semantic element. A move-only policy is installed, and the connection cannot be
 * reconnected.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.diagrams.DiagramDependency;
import com.velmetia.diagram.locators.OffsetConnectionLocator;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.obf.support.ConnectionDecorationStyle;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.DelegatingLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Element;

public class DependencyConnectionEditPart extends com.velmetia.obf.graphical.ConnectionEditPart3 {

    /**
     * Dash lengths returned by getDashPattern: segments of 10 drawn, then gaps of 6. The static
     * array is shared by every instance.
     */
    private static final float[] dashPattern = {10, 6};

    private PolylineDecoration targetDecoration;

    private Label nameLabel;

    protected PolylineConnection createConnectionFigure() {

        PolylineConnection connection = new PolylineConnection();

        targetDecoration = new PolylineDecoration();
        targetDecoration.setBackgroundColor(ColorConstants.white);
        // The arrowhead has a white background and is scaled to 14 by 6.
        targetDecoration.setScale(14, 6);

        // A DelegatingLayout is needed so the label's locator places it: the locator puts it at
        // the middle of the line, offset by (10, -15).
        connection.setLayoutManager(new DelegatingLayout());
        connection.setTargetDecoration(targetDecoration);
        // getNameLabel creates the label on first use and stores it in nameLabel, which
        // refreshNameLabel later writes to.
        connection.add(getNameLabel(), new OffsetConnectionLocator(connection,
                ConnectionLocator.MIDDLE, new Point(10, -15)));

        return connection;
    }

    public boolean isRoutable() {
        return true;
    }

    protected ConnectionDecorationStyle createRouter() {
        return new ConnectionDecorationStyle() {

            // custom line style, drawn with the dash pattern below
            protected int getLineStyle(ConnectionModel model) {
                return 6;
            }

            @Override
            protected float[] getDashPattern(AbstractConnectionEditPart part, PolylineConnection connection,
                    ConnectionModel model) {
                return dashPattern;
            }
        };
    }

    protected Label createNameLabel() {

        nameLabel = new Label("\u00ab" + getDependency().getName() + "\u00bb");

        return nameLabel;
    }

    /**
     * Creates the label once; later calls return the same instance.
     */
    protected Label getNameLabel() {
        if (nameLabel == null) {
            nameLabel = createNameLabel();
        }
        return nameLabel;
    }

    public DiagramDependency getDependency() {
        return (DiagramDependency) getModel();
    }

    public Command createDeleteCommand(GroupRequest deleteRequest) {

        // No semantic element means no delete command.
        Element l_E = getSemanticElement();
        if (l_E == null) {
            return null;
        }
        return new DeleteCommand(com.velmetia.diagram.ui.DiagramUtils.getEditorOf(this), l_E, "dependency");
    }

    @Override
    protected void refreshVisuals() {

        super.refreshVisuals();

        refreshNameLabel();
    }

    /**
     * Builds the text from the current name: a null or whitespace-only name gives an empty label,
     * and "uses" gives «uses». It expects nameLabel to exist already, which createConnectionFigure
     * ensures.
     */
    protected void refreshNameLabel() {

        String l_s = "";
        String l_n = getDependency().getName();

        if (l_n != null && l_n.trim().length() > 0) {
            l_s = "\u00ab" + l_n + "\u00bb";
        }
        nameLabel.setText(l_s);
    }

    @Override
    protected void createEditPolicies() {

        super.createEditPolicies();

        // This policy understands move requests and nothing else; it contributes no commands of
        // its own.
        installEditPolicy("PrimaryDrag Policy", new AbstractEditPolicy() {

            public boolean understandsRequest(Request request) {

                if (REQ_MOVE.equals(request.getType()))
                    return true;
                return false;
            }
        });
    }

    public boolean isReconnectable() {
        return false;
    }

    /**
     * The class object itself is returned as the model type.
     */
    public Object getModelType() {
        return DependencyConnectionEditPart.class;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

}
