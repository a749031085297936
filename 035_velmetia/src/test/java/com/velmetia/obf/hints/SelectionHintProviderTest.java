package com.velmetia.obf.hints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.tools.ToolInput;
import com.velmetia.diagrams.tools.UniversalTool;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Tool;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.tools.SelectionTool;
import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.junit.jupiter.api.Test;

/**
 * The hints the hint view shows for what is selected in a class diagram: per selected model type,
 * and depending on the tool active in the diagram's viewer.
 */
class SelectionHintProviderTest {

	private static EditPart partFor(Object model) {
		AbstractGraphicalEditPart part = new AbstractGraphicalEditPart() {
			@Override
			protected IFigure createFigure() {
				return null;
			}

			@Override
			protected void createEditPolicies() {
			}
		};
		part.setModel(model);
		return part;
	}

	/** A workbench part whose graphical viewer has the given tool active (none when null). */
	private static IWorkbenchPart partWithTool(Tool tool) {
		EditDomain domain = new EditDomain() {
			@Override
			public Tool getActiveTool() {
				return tool;
			}
		};
		Object viewer = tool == null ? null
				: Proxy.newProxyInstance(SelectionHintProviderTest.class.getClassLoader(),
						new Class<?>[] { GraphicalViewer.class },
						(p, m, a) -> m.getName().equals("getEditDomain") ? domain : null);
		return (IWorkbenchPart) Proxy.newProxyInstance(SelectionHintProviderTest.class.getClassLoader(),
				new Class<?>[] { IWorkbenchPart.class },
				(p, m, a) -> m.getName().equals("getAdapter") && a[0] == GraphicalViewer.class ? viewer : null);
	}

	private static Tool universalTool() {
		return new UniversalTool<DiagramEditor>() {
			@Override
			protected List<EditPart> findTargets(EditPartViewer viewer, Rectangle constraint2) {
				return new ArrayList<EditPart>();
			}

			@Override
			protected ModeType getCreateMode() {
				return null;
			}

			@Override
			public void contributeMenu(IMenuManager menuManager) {
			}

			@Override
			protected void setupDragTracker(DiagramEditor ddg, ToolInput<?> tracker) {
			}
		};
	}

	@Test
	void aSelectedClassGetsTheClassHintsAndTheDragHintOnlyUnderTheUniversalTool() {
		SelectionHintProvider provider = new SelectionHintProvider();
		ISelection selection = new StructuredSelection(partFor(ClassifierFactory.eINSTANCE.createClass()));

		Collection<String> universal = provider.getHints(partWithTool(universalTool()), selection);
		assertEquals(List.of(Messages.ClassdiagramSelectionHintProvider_3, Messages.ClassdiagramSelectionHintProvider_4,
				Messages.ClassdiagramSelectionHintProvider_5, Messages.ClassdiagramSelectionHintProvider_6),
				new ArrayList<String>(universal));

		Collection<String> selecting = provider.getHints(partWithTool(new SelectionTool()), selection);
		assertEquals(List.of(Messages.ClassdiagramSelectionHintProvider_15, Messages.ClassdiagramSelectionHintProvider_3,
				Messages.ClassdiagramSelectionHintProvider_4, Messages.ClassdiagramSelectionHintProvider_5),
				new ArrayList<String>(selecting), "another tool adds its own hint first and drops the drag hint");
	}

	@Test
	void eachSelectedElementAddsItsHintsInSelectionOrderAndTheDiagramHintsFollowTheTool() {
		SelectionHintProvider provider = new SelectionHintProvider();
		ISelection selection = new StructuredSelection(new Object[] {
				partFor(ClassifierFactory.eINSTANCE.createProperty2()),
				partFor(ClassifierFactory.eINSTANCE.createRealization()) });

		List<String> hints = new ArrayList<String>(provider.getHints(partWithTool(null), selection));
		assertEquals(Messages.ClassdiagramSelectionHintProvider_11, hints.get(0));
		assertEquals(Messages.Message_ShowHidePalette, hints.get(2));
		assertFalse(hints.contains(Messages.Message_UniversalToolDescription), "no tool, no universal tool hints");
		assertTrue(hints.contains(Messages.Message_UseMouseWheelToZoom));
	}

	@Test
	void onlyAStructuredSelectionOfEditPartsOnModelObjectsGivesHints() {
		SelectionHintProvider provider = new SelectionHintProvider();
		assertTrue(provider.getHints(partWithTool(null), new ISelection() {
			public boolean isEmpty() {
				return false;
			}
		}).isEmpty());
		assertTrue(provider.getHints(partWithTool(null),
				new StructuredSelection(new Object[] { "text", partFor("not a model object") })).isEmpty());
	}
}
