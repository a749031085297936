package com.velmetia.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.junit.jupiter.api.Test;

import com.velmetia.commands.CleanUpDiagramCommand.CleanUpDiagramParameters;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.ink.InkFactory;
import com.velmetia.diagrams.ink.InkNote;

class CleanUpDiagramCommandTest {

	private static DiagramGraph diagramWithNode(DiagramNode node) {
		DiagramGraph diagram = DiagramsFactory.eINSTANCE.createDiagramGraph();
		diagram.getNodes().add(node);
		Resource resource = new ResourceImpl();
		resource.getContents().add(diagram);
		return diagram;
	}

	private static IStatus cleanUp(DiagramGraph diagram) throws Exception {
		return new CleanUpDiagramCommand(new CleanUpDiagramParameters(diagram, null)).doExecute(null, null);
	}

	@Test
	void aReferenceToADetachedDiagramElementIsRemovedAndReported() throws Exception {
		DiagramNode node = DiagramsFactory.eINSTANCE.createDiagramNode();
		DiagramGraph diagram = diagramWithNode(node);
		InkNote detached = InkFactory.eINSTANCE.createInkNote();
		node.getDisplayedBy().add(detached);

		IStatus status = cleanUp(diagram);

		assertTrue(node.getDisplayedBy().isEmpty(), "the dangling reference is cleared");
		assertTrue(status.isMultiStatus());
		assertEquals(1, status.getChildren().length);
		assertEquals(IStatus.INFO, status.getChildren()[0].getSeverity());
	}

	@Test
	void aDetachedTreeReferencedTwiceIsRemovedAndReportedOnce() throws Exception {
		DiagramNode node = DiagramsFactory.eINSTANCE.createDiagramNode();
		DiagramGraph diagram = diagramWithNode(node);
		DiagramNode other = DiagramsFactory.eINSTANCE.createDiagramNode();
		diagram.getNodes().add(other);
		DiagramGraph detached = DiagramsFactory.eINSTANCE.createDiagramGraph();
		InkNote first = InkFactory.eINSTANCE.createInkNote();
		InkNote second = InkFactory.eINSTANCE.createInkNote();
		detached.getNodes().add(first);
		detached.getNodes().add(second);
		node.getDisplayedBy().add(first);
		other.getDisplayedBy().add(second);

		IStatus status = cleanUp(diagram);

		assertEquals(1, status.getChildren().length);
	}

	@Test
	void aDiagramWithoutDanglingReferencesIsLeftAsItIs() throws Exception {
		DiagramNode node = DiagramsFactory.eINSTANCE.createDiagramNode();
		DiagramGraph diagram = diagramWithNode(node);

		IStatus status = cleanUp(diagram);

		assertTrue(status.isOK());
		assertEquals(0, status.getChildren().length);
		assertSame(diagram, node.eContainer());
	}
}
