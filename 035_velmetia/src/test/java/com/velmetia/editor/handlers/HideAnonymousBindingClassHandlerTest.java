package com.velmetia.editor.handlers;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.diagrams.Diagram;
import com.velmetia.obf.editparts.TemplateBindingEditPart;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;
import com.velmetia.uml.diagrams.classifier.TemplateBinding2;

import java.util.Collections;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISources;
import org.junit.jupiter.api.Test;

/**
 * The handler on a selected template binding part: its binding gets the hidden flag under the
 * handler's key, and a second run keeps that flag.
 */
class HideAnonymousBindingClassHandlerTest {

	@Test
	void aSelectedTemplateBindingGetsOneHiddenFlag() throws Exception {
		TemplateBinding2 binding = ClassifierFactory.eINSTANCE.createTemplateBinding2();
		TemplateBindingEditPart part = new TemplateBindingEditPart();
		part.setModel(binding);
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(new Object[] { "other", part }));
		ExecutionEvent event = new ExecutionEvent(null, Collections.emptyMap(), null, context);

		new HideAnonymousBindingClassHandler().execute(event);
		Diagram flag = binding.getVisualAttributeProperties().get(HideAnonymousBindingClassHandler.HIDE_ANONYMOUS_BINDING_KEY);
		assertNotNull(flag);
		new HideAnonymousBindingClassHandler().execute(event);
		assertSame(flag, binding.getVisualAttributeProperties().get(HideAnonymousBindingClassHandler.HIDE_ANONYMOUS_BINDING_KEY));
	}
}
