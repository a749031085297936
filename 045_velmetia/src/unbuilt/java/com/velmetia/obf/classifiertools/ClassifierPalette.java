/*
 * Supplies the tools of the classifier palette and, on each refresh, passes the current selection
 * to every tool so that each can show or hide its own controls. The two visibility tools in this
 * package receive this palette as their context and call back into containsClassifier to decide
 * whether to hide.
 */
package com.velmetia.obf.classifiertools;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.palette.ClassifierTool;
import com.velmetia.obf.palette.InterfaceTool;
import com.velmetia.obf.palette.Tool;
import com.velmetia.obf.palette.ToolPalette;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierModel3;
import com.velmetia.uml.diagrams.classifier.CompartmentModel;
import com.velmetia.uml.diagrams.classifier.NamedClassifierModel;

import java.util.ArrayList;
import java.util.List;

public class ClassifierPalette extends ToolPalette {
	/**
	 * These are the types checked by containsClassifier. Matching uses isAssignableFrom, so a
	 * subclass of any listed type also counts as a classifier.
	 */
	private static final Class[] classifierTypes = new Class[] { ClassifierModel3.class, Classifier2.class, CompartmentModel.class, NamedClassifierModel.class };


	/**
	 * Each tool is built with this palette as its context. That is what lets the visibility tools
	 * cast the context back to ClassifierPalette.
	 */
	public List<Tool> createTools() {
		final List<Tool> list = new ArrayList<Tool>();

		ClassifierTool classTool = new ClassifierTool(this);
		list.add(classTool);
		InterfaceTool interfaceTool = new InterfaceTool(this);
		list.add(interfaceTool);
		ClassifierVisibilityBase vTool = new ClassifierVisibilityBase(this);
		list.add(vTool);
		ClassifierVisibilityTool vTool2 = new ClassifierVisibilityTool(this);
		list.add(vTool2);

		return list;
	}
	
	@Override
	protected void refresh() {
		// Tools update their visibility before super.refresh runs, so the base refresh already
		// sees the controls shown or hidden for this selection.
		for (Tool tool : (List<Tool>) (List) tools) {
			tool.updateVisibility(getSelectedElements());
		}
		
		
		super.refresh();
	}

	/**
	 * Returns true at the first element that is an instance of any type in classifierTypes, and
	 * false for an empty list. Example: a selection holding one subclass of NamedClassifierModel
	 * and any number of other elements returns true.
	 */
	public boolean containsClassifier(List<DiagramElement> list) {
		for (final DiagramElement de : list) {
			for (final Class cls : classifierTypes) {
				if (cls.isAssignableFrom(de.getClass())) {
					return true;
				}
			}
		}

		return false;
	}
}
