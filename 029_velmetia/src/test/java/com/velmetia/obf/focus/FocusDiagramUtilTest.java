package com.velmetia.obf.focus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;


import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * Rules the focus diagrams rest on: the active task's diagram lies in the task's context folder,
 * and a focus diagram is given the package that most of its elements belong to.
 */
class FocusDiagramUtilTest {

	@Test
	void theActiveTasksDiagramLiesInTheTasksContextFolder() {
		ITask task = new TaskTask("local", "local", "7");

		assertNull(FocusDiagramUtil.getActiveContextUri());
		TasksUi.getTaskActivityManager().activateTask(task);
		try {
			URI uri = FocusDiagramUtil.getActiveContextUri();
			assertEquals("umllab+mylyn", uri.scheme());
			assertEquals(List.of("local", "7", FocusDiagramUtil.CONTEXT_FILE_NAME), uri.segmentsList());
		} finally {
			TasksUi.getTaskActivityManager().deactivateTask(task);
		}
		assertNull(FocusDiagramUtil.getActiveContextUri());
	}

	@Test
	void focusDiagramTakesThePackageThatHoldsMostOfItsElements() {
		Model model = UMLFactory.eINSTANCE.createModel();
		Package sales = model.createNestedPackage("sales");
		Package orders = sales.createNestedPackage("orders");
		Package billing = sales.createNestedPackage("billing");
		List<EObject> shown = List.of(sales.createOwnedClass("Shop", false), sales.createOwnedClass("Clerk", false),
				orders.createOwnedClass("Order", false), orders.createOwnedClass("Item", false),
				orders.createOwnedClass("Line", false), billing.createOwnedClass("Invoice", false));

		assertEquals(orders, FocusDiagramUtil.findDominantPackage(shown));
		// each package counts for the package that nests it; a top-level package for none
		assertEquals(sales, FocusDiagramUtil.findDominantPackage(List.of(orders, billing)));
		assertNull(FocusDiagramUtil.findDominantPackage(List.of(model)));
		assertNull(FocusDiagramUtil.findDominantPackage(List.of()));
	}
}
