package com.velmetia.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.commands.ShapeOperation;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

/**
 * The appearance tab's fill colour: a chosen colour goes to every selected diagram element as a
 * colour of its own, and the reset clears the colour of each element, both as the shape operation's
 * fill colour (property 17).
 */
class FillColorSectionTest {

	private final List<DiagramObject> selected = Arrays.asList(DiagramsFactory.eINSTANCE.createDiagramNode(),
			DiagramsFactory.eINSTANCE.createDiagramNode());

	private final List<UmlCommandArguments> executed = new ArrayList<UmlCommandArguments>();

	private final AppearanceContext context = new AppearanceContext() {
		public List<DiagramObject> getSelectedElements() {
			return selected;
		}

		public DiagramEditor getDiagramEditor() {
			return null;
		}

		public ISelection getSelection() {
			return new StructuredSelection(selected);
		}

		public IStatus executeCommands(String commandName, List<UmlCommandArguments> commands) {
			executed.addAll(commands);
			return Status.OK_STATUS;
		}

		public IStatus executeCommand(String commandName, UmlCommandArguments command) {
			executed.add(command);
			return Status.OK_STATUS;
		}
	};

	@Test
	void aChosenColourGoesToEachSelectedElementAsItsOwnCopy() {
		Color red = UtilFactory.eINSTANCE.createColor();
		red.setRed(255);

		new FillColorSection(context).applyToSelection("Fill", selected, 17, red);

		assertEquals(2, executed.size());
		Color first = fill(0, selected.get(0));
		Color second = fill(1, selected.get(1));
		assertNotSame(first, second);
		assertNotSame(red, first);
		assertEquals(255, first.getRed());
		assertEquals(255, second.getRed());
		assertEquals(0, second.getGreen());
	}

	@Test
	void theResetClearsTheColourOfEachGivenElement() {
		new FillColorSection(context).applyToSelection("Reset fill color", selected.subList(1, 2), 17, null);

		assertEquals(1, executed.size());
		assertNull(fill(0, selected.get(1)));
	}

	private Color fill(int index, DiagramObject element) {
		ShapeOperation.Parameters parameters = (ShapeOperation.Parameters) executed.get(index);
		assertSame(element, parameters.elements.iterator().next());
		assertEquals(1, parameters.propertyValues.size());
		return (Color) parameters.propertyValues.get(17);
	}
}
