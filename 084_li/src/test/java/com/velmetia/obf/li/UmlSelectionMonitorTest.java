package com.velmetia.obf.li;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.mylyn.uml.UmlStructureBridge;
import com.velmetia.obf.mylyn.tester.ActiveContextTester;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.mylyn.internal.context.core.ContextCorePlugin;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * With a task active, what the user selects in the model goes into the task's context, through
 * the selection monitor and the UML structure bridge as the Mylyn UI plug-in joins them.
 */
class UmlSelectionMonitorTest {

	@Test
	void selectedModelElementsEnterTheActiveTasksContext() {
		UmlStructureBridge bridge = new UmlStructureBridge();
		ContextCorePlugin.getDefault().addStructureBridge(bridge);
		Resource resource = new XMIResourceImpl(URI.createFileURI("/models/shop.uml"));
		new ResourceSetImpl().getResources().add(resource);
		Model model = UMLFactory.eINSTANCE.createModel();
		Class order = model.createOwnedClass("Order", false);
		Class item = model.createOwnedClass("Item", false);
		resource.getContents().add(model);
		ITask task = new TaskTask("local", "local", "1");
		ActiveContextTester tester = new ActiveContextTester();
		UmlSelectionMonitor monitor = new UmlSelectionMonitor(bridge);

		monitor.selectionChanged(null, new StructuredSelection(order));
		assertNull(ContextCore.getContextManager().getActiveContext());

		TasksUi.getTaskActivityManager().activateTask(task);
		monitor.selectionChanged(null, new StructuredSelection(List.of(order, "not a model element")));

		IInteractionContext context = ContextCore.getContextManager().getActiveContext();
		assertEquals(task.getHandleIdentifier(), context.getHandleIdentifier());
		assertTrue(tester.test(task, "isActive", null, Boolean.TRUE));
		assertEquals(List.of(bridge.getHandleIdentifier(order)),
				context.getInteresting().stream().map(e -> e.getHandleIdentifier()).toList());
		assertTrue(bridge.getHandleIdentifier(order).startsWith("file:/models/shop.uml#"));
		assertNull(context.get(bridge.getHandleIdentifier(item)));

		TasksUi.getTaskActivityManager().deactivateTask(task);
		assertTrue(tester.test(task, "isActive", null, Boolean.FALSE));
	}
}
