/*
 * Draws a classifier node with an InterfaceFigure2 main figure. On top of the inherited edit
 * policies, it installs a tentacle policy that offers a connection tool for drawing
 * generalizations from the node.
 */
package com.velmetia.obf.editparts;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.gef.GraphicalEditPart;

import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.diagrams.classdiagram.figures.InterfaceFigure2;
import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.diagrams.editpolicies.TentacleHandlePolicy;
import com.velmetia.obf.handles.BaseHandle;
import com.velmetia.editparts.node.ConnectionToolEditPart;

public class ClassDiagramEditPart extends ClassifierEditPart {
	@Override
	protected BaseNodeFigure createMainFigure() {
		return new InterfaceFigure2(this);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		// Each getTentacles call builds a new list holding one tool. The tool is bound to the host
		// part, keyed by the generalization palette id and shown with the generalization icon.
		installEditPolicy("tentacleRole", new TentacleHandlePolicy() {
			protected Collection<BaseHandle<?>> getTentacles() {
				Collection tools = new ArrayList();
				tools
						.add(new ConnectionToolEditPart(
								(GraphicalEditPart) getHost(),
								"com.velmetia.diagrams.classdiagram.gef.PaletteGeneralization",
								ElementTypeIcons.generalizationIcon));
				return tools;
			}
		});
	}
}
