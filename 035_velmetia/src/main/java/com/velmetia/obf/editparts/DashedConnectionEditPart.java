/*
 * Base for routable connections drawn with a fixed dash pattern and line style code. Deleting one
 * removes its UML element through DeleteUmlElementCommand, which is also given the connection's
 * label text.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.commands.delete.DeleteUmlElementCommand;
import com.velmetia.diagram.ui.LineConnectionStyler;
import com.velmetia.properties.LabelSource;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Element;

public abstract class DashedConnectionEditPart extends BaseConnectionEditPart
		implements LabelSource {
	/**
	 * Dash and gap lengths of 7 each. lineDashPattern hands out this one shared array for every
	 * connection.
	 */
	private static final float[] DASH_PATTERN = { 7.0F, 7.0F };

	@Override
	protected LineConnectionStyler createStyleUpdater() {
		return new LineConnectionStyler() {
			@Override
			protected float[] lineDashPattern(GraphicalEditPart part,
					IFigure connection,
					VisualStyle decorationContext) {
				return DashedConnectionEditPart.DASH_PATTERN;
			}

			@Override
			protected int resolveLineStyle(VisualStyle context) {
				// Style code 6 is used whatever the visual style. GeneralizationEditPart uses the
				// same code for its dashed case.
				return 6;
			}
		};
	}

	public Command createDeleteCommand(GroupRequest request) {
		Element element = (Element) DiagramUtils.getModelElementOf(this);
		// A connection with no UML element behind it contributes no delete command.
		if (element == null) {
			return null;
		}
		return new DeleteUmlElementCommand(DiagramUtils.getEditorOf(this), element, getLabelText());
	}

	@Override
	public boolean isRoutable() {
		return true;
	}
}
