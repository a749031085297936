/*
 * Builds hint strings for the current selection in a diagram editor. getHints finds the editor's
 * active tool through its GraphicalViewer adapter and adds a hint when a tool other than the
 * UniversalTool is active. It then stores the tool in a single reused ToolHintSwitch and appends
 * that switch's list for the model of every selected edit part. The tool must be stored before any
 * doSwitch call, because some cases choose their hints by it.
 */
package com.velmetia.obf.hints;

import com.velmetia.obf.classifieradapters.ClassifierSwitch;
import com.velmetia.umllab.hints.HintProvider;
import com.velmetia.diagrams.tools.UniversalTool;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.Operation2;
import com.velmetia.uml.diagrams.classifier.Property2;
import com.velmetia.uml.diagrams.classifier.Interface2;
import com.velmetia.uml.diagrams.classifier.Package;
import com.velmetia.uml.diagrams.classifier.Realization;
import com.velmetia.uml.diagrams.classifier.Type2;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Tool;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public class SelectionHintProvider implements HintProvider
{
	/**
	 * Returns one hint list per model type. Class, interface and diagram hints depend on
	 * activeTool, so it must be set before each doSwitch call. One instance is reused for every
	 * getHints call.
	 */
	private static class ToolHintSwitch extends ClassifierSwitch<Collection<String>>
	{
		/**
		 * Null when the editor has no viewer or no active tool; null counts as not a
		 * UniversalTool.
		 */
		private Tool activeTool;

		@Override
		public Collection<String> caseRealization(Realization diagram)
		{
			// Order is Message_ShowHidePalette, then the three universal-tool messages only when
			// that tool is active, then properties view, Shift-move and mouse-wheel zoom. That
			// gives four entries with any other tool and seven with the UniversalTool.
			Collection<String> hints = new ArrayList<String>();
			hints.add(com.velmetia.diagram.editorutil.Messages.Message_ShowHidePalette);
			if (activeTool instanceof UniversalTool)
			{
				hints.add(com.velmetia.diagram.editorutil.Messages.Message_UniversalToolDescription);
				hints.add(com.velmetia.diagram.editorutil.Messages.Message_ClickDragToCreateClass);
				hints.add(com.velmetia.diagram.editorutil.Messages.Message_RightClickDragToCreateInterfacesAndPackages);
			}
			hints.add(com.velmetia.diagram.editorutil.Messages.Message_UsePropertiesView);
			hints.add(com.velmetia.diagram.editorutil.Messages.Message_HoldShiftWhenMovingElement);
			hints.add(com.velmetia.diagram.editorutil.Messages.Message_UseMouseWheelToZoom);
			return hints;
		}

		@Override
		public Collection<String> casePackage(Package model)
		{
			// Package models get a single message.
			Collection<String> hints = new ArrayList<String>();
			hints.add(com.velmetia.diagram.editorutil.Messages.Message_DragNDropIntoPackageToAdd);
			return hints;
		}

		@Override
		public Collection<String> caseClassifier2(Classifier2 model)
		{
			// Three fixed messages, plus a fourth only under the UniversalTool.
			Collection<String> hints = new ArrayList<String>();
			hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_3);
			hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_4);
			hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_5);
			if (activeTool instanceof UniversalTool)
			{
				hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_6);
			}
			return hints;
		}

		@Override
		public Collection<String> caseInterface2(Interface2 model)
		{
			// Builds the same list as caseClassifier2, separately, for Interface2 models.
			Collection<String> hints = new ArrayList<String>();
			hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_3);
			hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_4);
			hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_5);
			if (activeTool instanceof UniversalTool)
			{
				hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_6);
			}
			return hints;
		}

		@Override
		public Collection<String> caseProperty2(Property2 model)
		{
			Collection<String> hints = new ArrayList<String>();
			hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_11);
			// This second hint is a fixed English literal rather than a Messages entry.
			hints.add("Press enter to edit the property's name, type, or visibility.");
			return hints;
		}

		@Override
		public Collection<String> caseOperation2(Operation2 model)
		{
			Collection<String> hints = new ArrayList<String>();
			hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_11);
			hints.add("Press enter to edit the operation's name, parameters, return type, or visibility.");
			return hints;
		}

		@Override
		public Collection<String> caseAssociationEndPair(AssociationEndPair model)
		{
			Collection<String> hints = new ArrayList<String>();
			// Association pairs, association ends and Type2 models each get only the shared
			// ClassdiagramSelectionHintProvider_11 message.
			hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_11);
			return hints;
		}

		@Override
		public Collection<String> caseAssociationEnd(AssociationEnd model)
		{
			Collection<String> hints = new ArrayList<String>();
			hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_11);
			return hints;
		}

		@Override
		public Collection<String> caseType2(Type2 model)
		{
			Collection<String> hints = new ArrayList<String>();
			hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_11);
			return hints;
		}

		public void setActiveTool(Tool activeTool)
		{
			this.activeTool = activeTool;
		}
	}

	/**
	 * Created once; its activeTool keeps the value from the latest getHints call.
	 */
	private ToolHintSwitch hintSwitch;

	public SelectionHintProvider()
	{
		hintSwitch = new ToolHintSwitch();
	}

	public Collection<String> getHints(IWorkbenchPart workbenchPart, ISelection selection)
	{
		// A selection that is not structured yields an empty list.
		Collection<String> hints = new ArrayList<String>();
		if (selection instanceof IStructuredSelection)
		{
			Tool activeTool = findActiveTool(workbenchPart);
			// Added once per call, ahead of all item hints, however many items are selected.
			if (activeTool != null && !(activeTool instanceof UniversalTool))
			{
				hints.add(com.velmetia.diagram.editorutil.Messages.ClassdiagramSelectionHintProvider_15);
			}
			// Set even when null, so a tool from an earlier call never carries into this one.
			hintSwitch.setActiveTool(activeTool);
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			if (!structuredSelection.isEmpty())
			{
				for (Object item : structuredSelection)
				{
					// Items that are not edit parts, or whose model is not an EObject, add
					// nothing.
					if (item instanceof EditPart)
					{
						Object model = ((EditPart) item).getModel();
						if (model instanceof EObject)
						{
							Collection<String> theseHints = hintSwitch.doSwitch((EObject) model);
							// Null results from the switch are skipped.
							if (theseHints != null)
							{
								// Lists are appended in selection order and duplicates are kept.
								// Selecting two properties gives four entries, with
								// ClassdiagramSelectionHintProvider_11 twice.
								hints.addAll(theseHints);
							}
						}
					}
				}
			}
		}
		return hints;
	}

	private Tool findActiveTool(IWorkbenchPart part)
	{
		Tool activeTool = null;
		// A part that does not adapt to GraphicalViewer gives a null tool.
		Object adapter = part.getAdapter(GraphicalViewer.class);
		if (adapter != null)
		{
			activeTool = ((GraphicalViewer) adapter).getEditDomain().getActiveTool();
		}
		return activeTool;
	}
}
