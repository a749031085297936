/*
 * Mutable holder for the values one interaction passes around: editor, triggering mouse event,
 * drag mode, source and target parts, tool and viewer. Each setter stores the reference as given,
 * with no checks. Every field stays null until its setter runs, so readers must handle null.
 */
package com.velmetia.diagrams.tools;

import com.velmetia.editor.DiagramEditor;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.events.MouseEvent;

/**
 * 
 * Data for {@link UniversalTool}
 * 
 */
public class ToolInput<T extends DiagramEditor> {

	/**
	 * The type parameter lets getDiagram return the concrete editor type without a cast.
	 */
	private T diagram;
	private MouseEvent mouseEvent;
	private UniversalTool.ActiveTool dragMode;
	private EditPart sourcePart;
	private EditPart targetPart;
	private UniversalTool<?> activeTool;
	private EditPartViewer viewer;

	public void setDiagram(T _diagram) {
		diagram = _diagram;
	}

	public T getDiagram() {
		return diagram;
	}

	public MouseEvent getMouseEvent() {
		return mouseEvent;
	}

	public void setMouseEvent(MouseEvent mouseEvent) {
		this.mouseEvent = mouseEvent;
	}

	public UniversalTool.ActiveTool getDragMode() {
		return dragMode;
	}

	public void setDragMode(UniversalTool.ActiveTool dragMode) {
		this.dragMode = dragMode;
	}

	public EditPart getSourcePart() {
		return sourcePart;
	}

	public void setSourcePart(EditPart sourcePart) {
		this.sourcePart = sourcePart;
	}

	public EditPart getTargetPart() {
		return targetPart;
	}

	public void setTargetPart(EditPart targetPart) {
		this.targetPart = targetPart;
	}

	public UniversalTool<?> getActiveTool() {
		return activeTool;
	}

	public void setActiveTool(UniversalTool<?> activeTool) {
		this.activeTool = activeTool;
	}

	public EditPartViewer getViewer() {
		return viewer;
	}

	public void setViewer(EditPartViewer _viewer) {
		viewer = _viewer;
	}

}
