package com.velmetia.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.VisualStyle;

class ResetAppearanceTest {

	private static VisualStyle styled(boolean visible) {
		VisualStyle style = DiagramsFactory.eINSTANCE.createVisualStyle();
		style.setBold(Boolean.TRUE);
		style.setFontSize(Integer.valueOf(14));
		style.setFontFace("Courier");
		style.setLineWidth(Double.valueOf(3));
		style.setVisible(visible);
		return style;
	}

	private static void run(ResetAppearance operation) {
		operation.doExecute(null, null);
	}

	@Test
	void resetClearsTheStylesOfTheDiagramAndItsNodesAndTheRecordedChangeUndoesIt() {
		DiagramGraph diagram = DiagramsFactory.eINSTANCE.createDiagramGraph();
		DiagramNode node = DiagramsFactory.eINSTANCE.createDiagramNode();
		diagram.getNodes().add(node);
		VisualStyle diagramStyle = styled(true);
		VisualStyle nodeStyle = styled(false);
		diagram.setStyle(diagramStyle);
		node.setStyle(nodeStyle);
		Resource resource = new ResourceImpl();
		resource.getContents().add(diagram);

		ChangeRecorder recorder = new ChangeRecorder(resource);
		run(new ResetAppearance(new ResetAppearance.Parameters(diagram)));
		ChangeDescription change = recorder.endRecording();

		assertNull(nodeStyle.getBold());
		assertNull(nodeStyle.getFontSize());
		assertNull(nodeStyle.getFontFace());
		assertNull(nodeStyle.getLineWidth());
		assertTrue(nodeStyle.isVisible(), "a hidden node is shown again");
		assertNull(diagramStyle.getBold());

		change.apply();

		assertEquals(Boolean.TRUE, nodeStyle.getBold());
		assertEquals(Integer.valueOf(14), nodeStyle.getFontSize());
		assertEquals("Courier", nodeStyle.getFontFace());
		assertFalse(nodeStyle.isVisible());
		assertEquals(Boolean.TRUE, diagramStyle.getBold());
	}

	@Test
	void anAssociationEndKeepsItsVisibilityWhileAPlainPropertyIsShown() {
		Property associationEnd = UMLFactory.eINSTANCE.createProperty();
		associationEnd.setAssociation(UMLFactory.eINSTANCE.createAssociation());
		DiagramNode endNode = DiagramsFactory.eINSTANCE.createDiagramNode();
		endNode.setModelElement(associationEnd);
		endNode.setStyle(styled(false));

		DiagramNode attributeNode = DiagramsFactory.eINSTANCE.createDiagramNode();
		attributeNode.setModelElement(UMLFactory.eINSTANCE.createProperty());
		attributeNode.setStyle(styled(false));

		run(new ResetAppearance(new ResetAppearance.Parameters(endNode, attributeNode)));

		assertFalse(endNode.getStyle().isVisible());
		assertNull(endNode.getStyle().getBold());
		assertTrue(attributeNode.getStyle().isVisible());
	}
}
