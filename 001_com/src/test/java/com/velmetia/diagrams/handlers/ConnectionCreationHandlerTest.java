package com.velmetia.diagrams.handlers;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

import com.velmetia.diagrams.tools.ToolInput;

/**
 * A relation chosen from the menu of a link drag: the handler finds the drag's input in the
 * selection the menu was opened on.
 */
class ConnectionCreationHandlerTest {

	private static ExecutionEvent eventOn(Object selection) {
		return new ExecutionEvent(null, Collections.emptyMap(), null, new EvaluationContext(null, selection));
	}

	@Test
	void theDragInputIsFoundInTheMenuSelection() {
		CreateDependencyHandler handler = new CreateDependencyHandler();
		ToolInput<?> input = new ToolInput<>();

		assertSame(input, handler.getRequestContext(eventOn(new StructuredSelection(new Object[] { "label", input }))));
		assertSame(input, handler.getRequestContext(eventOn(List.of(input))));
		// a selection without a drag input gives none
		assertNull(handler.getRequestContext(eventOn(new StructuredSelection("label"))));
	}
}
